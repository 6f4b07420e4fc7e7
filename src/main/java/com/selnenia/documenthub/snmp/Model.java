/*
 * Holds the fixed description of one printer model: its sysObjectID, display name, PDL category,
 * color and multifunction flags, manual and driver keys, order number and URL pattern number. The
 * nine-argument constructor sets rotateRequiredFor2Up to true. The ten-argument one delegates to
 * it and then overwrites that flag, so the assignment must come after the delegation. Fields are
 * package-private, so code in this package can change them without going through the setters.
 */
package com.selnenia.documenthub.snmp;

import com.selnenia.documenthub.snmp.ModelDiscoverer.PDL_CATEGOLY;

public class Model {
	String sysoid;

	public Model(String sysoid, String name, PDL_CATEGOLY pdlCategoly,
			boolean color, boolean mfp, String manualKey, String driverKey,
			String orderNum,int urlPattern) {
		this.sysoid = sysoid;
		this.name = name;
		this.pdlCategoly = pdlCategoly;
		this.color = color;
		this.mfp = mfp;
		this.manualKey = manualKey;
		this.driverKey = driverKey;
		this.orderNum = orderNum;
		this.urlPattern = urlPattern;
		// Defaults to true whenever the caller does not pass the flag.
		this.rotateRequiredFor2Up = true;
	}

	public Model(String sysoid, String name, PDL_CATEGOLY pdlCategoly,
			boolean color, boolean mfp, String manualKey, String driverKey,
			String orderNum, int urlPattern, boolean rotateRequiredFor2Up) {
		this(sysoid, name, pdlCategoly, color, mfp, manualKey, driverKey,
				orderNum, urlPattern);

		// Assigned after this(...) returns, so the caller's value replaces the default true.
		this.rotateRequiredFor2Up = rotateRequiredFor2Up;
	}

	boolean rotateRequiredFor2Up;

	public boolean isRotateRequiredtFor2Up() {
		return rotateRequiredFor2Up;
	}

	public void setRotateRequiredFor2Up(boolean rotateRequiredFor2Up) {
		this.rotateRequiredFor2Up = rotateRequiredFor2Up;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	String name;
	PDL_CATEGOLY pdlCategoly;
	boolean color;

	public PDL_CATEGOLY getPdlCategoly() {
		return pdlCategoly;
	}

	public void setPdlCategoly(PDL_CATEGOLY pdlCategoly) {
		this.pdlCategoly = pdlCategoly;
	}

	public boolean isMfp() {
		return mfp;
	}

	public void setMfp(boolean mfp) {
		this.mfp = mfp;
	}

	public boolean isColor() {
		return color;
	}

	public void setColor(boolean color) {
		this.color = color;
	}

	public String getManualKey() {
		return manualKey;
	}

	public void setManualKey(String manualKey) {
		this.manualKey = manualKey;
	}

	public String getDriverKey() {
		return driverKey;
	}

	public void setDriverKey(String driverKey) {
		this.driverKey = driverKey;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	boolean mfp;

	String manualKey;
	String driverKey;
	String orderNum;

	public String getSysoid() {
		return sysoid;
	}

	public void setSysoid(String sysoid) {
		this.sysoid = sysoid;
	}

	/**
	 * Stored as given; nothing here checks its range.
	 */
	int urlPattern;

	public int getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(int urlPattern) {
		this.urlPattern = urlPattern;
	}

}
