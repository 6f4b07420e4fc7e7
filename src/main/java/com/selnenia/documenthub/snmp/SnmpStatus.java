/*
 * Holds one device's polled status: its IP string, a Printer object, a list of Toner entries and a
 * flag for an SNMP exception.
 */
package com.selnenia.documenthub.snmp;

import java.util.ArrayList;

public class SnmpStatus {
	private String ip;
	private Printer printer;
	private ArrayList<Toner> tonerList;
	/**
	 * Starts false; only setSnmpException changes it.
	 */
	private boolean snmpException;

	/**
	 * Both constructors give a non-null printer and toner list; this one sets ip to an empty
	 * string.
	 */
	public SnmpStatus() {
		ip = "";
		printer = new Printer();
		tonerList = new ArrayList<Toner>();
	}

	public SnmpStatus(String _ip) {
		this.ip = _ip;
		printer = new Printer();
		tonerList = new ArrayList<Toner>();
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Printer getPrinter() {
		return printer;
	}

	public void setPrinter(Printer printer) {
		this.printer = printer;
	}

	/**
	 * Returns the stored list itself, so changes made by callers show up here.
	 */
	public ArrayList<Toner> getTonerList() {
		return tonerList;
	}

	public void setTonerList(ArrayList<Toner> tonerList) {
		this.tonerList = tonerList;
	}

	public boolean isSnmpException() {
		return snmpException;
	}

	public void setSnmpException(boolean snmpException) {
		this.snmpException = snmpException;
	}

}
