/*
 * Holds one printer entry (service name, IPv4 and IPv6 addresses, port, model name, status and an
 * optional manufacturer) and answers two filter questions about it. The five-argument constructor
 * turns null addresses into empty strings and cuts the IPv6 address at the first '%'. The other
 * two constructors chain to it and then add a status or a manufacturer. PrinterRegister reads the
 * address, port, service and model getters when it saves a printer passed to its PrinterInfo
 * overload.
 */
package com.selnenia.documenthub.devices;

public class PrinterInfo {

    private String mServiceName = "";
    private String mInet4Address = "";
    private String mInet6Address = "";
    private String mPort = "";
    private int mStatus = 0;
    private String mModelName = "";
    /**
     * Stays null unless the manufacturer constructor is used, and isSupportedDevice then checks
     * the model name instead.
     */
    private String mManufacturer = null;

    /**
     * This is a compile-time true, so isSupportedDevice always applies the manufacturer check.
     */
    private final static boolean FILTER_DEVICE = true;
    private final static String MANUFACTURER_NAME = "dell";

    public PrinterInfo(String _serviceName, String _inet4Address, String _inet6Address, String _port, String _modelName) {
        if (_inet4Address == null) _inet4Address = "";
        if (_inet6Address == null) _inet6Address = "";

        mServiceName = _serviceName;
        mInet4Address = _inet4Address;
        mInet6Address = removeSocketID(_inet6Address);
        mPort = _port;
        mModelName = _modelName;
    }

    private String removeSocketID(String _inet6Address) {
        // For example "fe80::1%wlan0" becomes "fe80::1". An address with no '%' comes back
        // unchanged, and empty input is returned as is.
        if (_inet6Address == null || _inet6Address.length() == 0) return _inet6Address;

        String[] pos = _inet6Address.split("%");
        return pos[0];
    }

    public PrinterInfo(String _serviceName, String _inet4Address, String _inet6Address, String _port, String _modelName, int mStatus) {
        this(_serviceName, _inet4Address, _inet6Address, _port, _modelName);

        this.mStatus = mStatus;
    }

    public PrinterInfo(String _serviceName, String _inet4Address, String _inet6Address, String _port, String _modelName, String _manufacturer) {
        this(_serviceName, _inet4Address, _inet6Address, _port, _modelName);

        mManufacturer = _manufacturer;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public String getserviceName() {
        return mServiceName;
    }

    public String getinet4Address() {
        return mInet4Address;
    }

    public String getinet6Address() {
        return mInet6Address;
    }

    public String getport() {
        return mPort;
    }

    public String getmodelName() {
        if (mModelName != null) {
            return mModelName;
        } else {
            return mServiceName;
        }
    }

    public boolean isSupportedDevice() {
        boolean supportedFlag = true;
        if (FILTER_DEVICE) {
            if (mManufacturer != null) {
                // This is a case-insensitive substring test against MANUFACTURER_NAME. Without a
                // manufacturer, getmodelName supplies the model name, or the service name when the
                // model name is null.
                supportedFlag = mManufacturer.toLowerCase().contains(MANUFACTURER_NAME);
            } else {
                supportedFlag = getmodelName().toLowerCase().contains(MANUFACTURER_NAME);
            }
        }

        return supportedFlag;
    }

    public boolean checkAddress() {
        // True when an IPv4 address is present, or when the IPv6 address does not begin with
        // "fe80". For example, "" with "fe80::1" gives false, while "" with "2001:db8::1" gives
        // true.
        return (getinet4Address().length() > 0 || !getinet6Address().toLowerCase().startsWith("fe80"));
    }

}
