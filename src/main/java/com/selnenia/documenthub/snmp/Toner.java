/*
 * Data holder for one supply: a display name, a level (a percentage or a negative sentinel, as
 * TonerManager fills it) and an integer color code.
 */
package com.selnenia.documenthub.snmp;

public class Toner {
	private String tonerName;
	private int tonerLevel;
	private int tonerColor;
	
	public Toner(String tonerName, int tonerLevel, int tonerColor) {
		this.tonerName = tonerName;
		this.tonerLevel = tonerLevel;
		this.tonerColor = tonerColor;
	}

	/**
	 * Leaves the name null and both numbers zero until setters are called.
	 */
	public Toner() {
	}


	public int getTonerColor() {
		return tonerColor;
	}

	public void setTonerColor(int tonerColor) {
		this.tonerColor = tonerColor;
	}

	public String getTonerName() {
		return tonerName;
	}

	public void setTonerName(String tonerName) {
		this.tonerName = tonerName;
	}

	public int getTonerLevel() {
		return tonerLevel;
	}

	public void setTonerLevel(int tonerLevel) {
		this.tonerLevel = tonerLevel;
	}
	
	 
}
