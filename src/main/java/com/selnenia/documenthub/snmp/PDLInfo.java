/*
 * Mutable pair of an integer language family and a text description of a page description
 * language; setters can replace either value after construction.
 */
package com.selnenia.documenthub.snmp;

public class PDLInfo {

	private int langFamily;
	private String pdlDesc;
	public PDLInfo(int langFamily, String pdlDesc) {
		super();
		this.langFamily = langFamily;
		this.pdlDesc = pdlDesc;

	}
	public int getLangFamily() {
		return langFamily;
	}
	public void setLangFamily(int langFamily) {
		this.langFamily = langFamily;
	}
	public String getPdlDesc() {
		return pdlDesc;
	}
	public void setPdlDesc(String pdlDesc) {
		this.pdlDesc = pdlDesc;
	}
}
