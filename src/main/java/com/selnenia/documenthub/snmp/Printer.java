/*
 * Mutable holder for a printer's model name, integer status code and service tag. The
 * three-argument constructor fills every field, while the no-argument one leaves the strings null
 * and the status 0 until the setters run.
 */
package com.selnenia.documenthub.snmp;

public class Printer {


	private String modelName;
	private int deviceStatus;
	private String serviceTag;
	public Printer(String modelName, int deviceStatus,String serviceTag) {
		super();
		this.modelName = modelName;
		this.deviceStatus = deviceStatus;
		this.serviceTag = serviceTag;
	}


	public String getServiceTag() {
		return serviceTag;
	}
	public void setServiceTag(String serviceTag) {
		this.serviceTag = serviceTag;
	}
	public Printer(){

	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public int getDeviceStatus() {
		return deviceStatus;
	}
	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}


}
