/*
 * Queries a device over SNMP with a community string and summarises it as a Printer. getModelName
 * pulls a model name out of sysDescr with an ordered list of regular expressions. getPrinterStatus
 * merges detected-error bits, printer status and device status into one status code, and
 * getServiceTag reads a tag with a validated fallback. getPrinterInfo runs these three in order
 * and stores the result for getPrinter. Every read goes through the inherited get...Mib helpers
 * and indexes into the oid array, so reordering that array changes what each method queries.
 */
package com.selnenia.documenthub.snmp;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterManager extends FuncManager{
	private Printer printer;

	/**
	 * The code refers to entries only by position: [0] sysDescr, [1] printer status, [2] detected
	 * error state, [3] and [4] service tag sources, [9] device status, [10] sysName, [11] device
	 * type, [12] sysOID.
	 */
	final String[] oid = {
			/* 1.3.6.1.2.1.1.1
			 * SNMPv2-MIB sysDescr
			 */
			"1.3.6.1.2.1.1.1 ",

			/* 1.3.6.1.2.1.25.3.5.1.1
			 * Host Resources MIB
			 * hrPrinterStatus
			 * Desc: The current status of this printer device.
			 * Value 1 : other
			 * Value 2 : unknown
			 * Value 3 : idle
			 * Value 4 : printing
			 * Value 5 : warmup
			 */
			"1.3.6.1.2.1.25.3.5.1.1",

			/* 1.3.6.1.2.1.25.3.5.1.2
			 * Host Resources MIB
			 * hrPrinterDetectedErrorState
			 * DESCRIPTION: This object represents any error conditions
			 * detected by the printer. The error conditions are 
			 * encoded as follows:

        		 'lowPaper(0)'
        		 'noPaper(1)'			'lowToner(2)'
			 'noToner(3)'			'doorOpen(4)'
			 'jammed(5)'			'offline(6)'
			 'serviceRequested(7)'	'inputTrayMissing(8)'
			 'outputTrayMissing(9)'	'markerSupplyMissing(10)'
			 'outputNearFull(11)'	'outputFull(12)'
			 'inputTrayEmpty(13)'	'overduePreventMaint(14)'
			 */
			"1.3.6.1.2.1.25.3.5.1.2",

			/* PRINTER-PORT-MONITOR-MIB
			 * Service tag
			 */
			"1.3.6.1.4.1.674.10898.1.1.1",

			/* 1.3.6.1.2.1.43.5.1.1.17
			 * Printer MIB
			 * Serial number, used as alternate service tag
			 */
			"1.3.6.1.2.1.43.5.1.1.17",

			/* MFA-MIB
        		 *  mfaIdTag
			 */
			"1.3.6.1.4.1.2699.1.6.1.2.1.1.4",
			/* 
        		 *  1.3.6.1.2.1.43.15.1.1.2
        		 *  RFC3805-PRINTER-MIB::prtConsoleDescription
			 */
			"1.3.6.1.2.1.43.15.1.1.2",

			"1.3.6.1.2.1.43.15.1.1.5",
                        
                        /* 1.3.6.1.2.1.43.10.2.1.6
                         * RFC3805-PRINTER-MIB::prtPageDescLanguage
			 */
                        "1.3.6.1.2.1.43.10.2.1.6",
                        
                        /* 1.3.6.1.2.1.25.3.2.1.5
        		 * Host Resources MIB
        		 * hrDeviceStatus
        		 * Desc : The current operational status of the device.
        		 * Value 1 : unknown
        		 * Value 2 : running
        		 * Value 3 : warning
        		 * Value 4 : testing
        		 * Value 5 : down
			*/
			"1.3.6.1.2.1.25.3.2.1.5",
			
			/*
			 * 1.3.6.1.2.1.1.5
			 * sysName
			 */
			"1.3.6.1.2.1.1.5",
			
			/* 1.3.6.1.2.1.25.3.2.1.2 - Device type
			 */
			"1.3.6.1.2.1.25.3.2.1.2",
			/*
			 * sysOID
			 * 1.3.6.1.2.1.1.2
			 */
			"1.3.6.1.2.1.1.2",
	};

//Used to identify printer name excluding service tag
final String[] nameRegex = {
	"(^|\\s)(dell [^;,]+?)(; )(.+?, |)(controller )(\\S+)(, |$)",
	"(^|\\s)(dell [^;,]+?)(\\s*;\\s*ESS\\s*)((|EM|PS)\\S+?)(\\s*)(,|$)",
	"(^|\\s)(dell [^;,]+?)( version )(\\S+)(\\s|$)",
	"(^|\\s)(dell [^;,]+?)(;? )(V[0-9.]+)(\\s|;|$)",
	"(^|\\s)(dell [^;,]+?)(; )([0-9.]+)(\\s|;|$)",
	"(^|\\s)(dell [^;,]+?)(; )(.+?, |)(PS [0-9.]+)(, |$)",
	"(^|\\s)(dell [^;,]+?)( version |; | V\\d)",
	"(^|\\s)(dell \\S+( laser| multi-?function| printer| color| mfp| mono| monochrome| wireless| all in one| inkjet| network)*)$",
	"(^|\\s)(dell [-a-z0-9\\s]+)",
};
/**
 * Anchored at both ends, so a candidate must be exactly seven uppercase letters or digits;
 * lowercase or longer values fail.
 */
final String serviceTagRegex = "^[A-Z0-9]{7}$";

final int STATUS_BIT_MIN = 1; 
final int STATUS_BIT_MAX = 5;

final int POW_MONITOR_SCANNER_INDEX = 50;
/**
 * Device-type value that marks a table row as a printer; getPrinterStatus compares type strings
 * against it exactly.
 */
final String HR_DEVICE_PRINTER = "1.3.6.1.2.1.25.3.1.5";
final int TWO_BYTE_LENGTH = 16;
	
	/**
	 * Reads model, status and service tag in that order. If either of the first two throws,
	 * printer is not replaced, and getPrinter keeps returning the previous Printer, or null before
	 * any successful call.
	 */
	public void getPrinterInfo(String ip,String community) throws SnmpException{
		String model = "";
		int status;
		String serviceTag;
		
		model = getModelName(ip, community);
		
		status = getPrinterStatus(ip, community);

		serviceTag = getServiceTag(ip, community);
		
		this.printer = new Printer(model,status,serviceTag);
	}
	public String getSysName(String ipAddress, String community) {
		String sysName = "";
		// Uses the helper without ErrorNotice, and unlike getSysOid this method declares no
		// SnmpException.
		sysName = getFirstStringMib(oid[10], ipAddress, community);
		return sysName;
	}

	public int getPrinterStatus(String ipAddress, String community) throws SnmpException {
		String hrPrinterDetectedErrorStatus;
		String targetTypeOID = HR_DEVICE_PRINTER;
		int hrPrinterStatus;
		int hrDeviceStatus;
		int identifiedResult;

		HashMap<Integer, String> hrDeviceTypeList = null;
		// All three tables are keyed by the same row index, which joins a printer row's type to
		// its two statuses.
		hrDeviceTypeList = getIndexAndStringValueErrorNotice(oid[11], ipAddress, community);
		
		HashMap<Integer, Integer> hrDeviceStatusList = null;
		hrDeviceStatusList = getIndexAndIntValueErrorNotice(oid[9], ipAddress, community);
		
		HashMap<Integer, Integer> hrPrinterStatusList = null;
		hrPrinterStatusList = getIndexAndIntValueErrorNotice(oid[1], ipAddress, community);
		
		// Only the first element of the converted error-state bits is used, and it applies to
		// whichever printer row is picked below.
		hrPrinterDetectedErrorStatus = Converter.toBinary(getFirstBitMibErrorNotice(oid[2], ipAddress, community))[0];
		
		// HashMap iteration order is unspecified, so with several printer rows the one chosen is
		// unpredictable. The first match returns, and no match gives STATUS_UNKNOWN.
		for(Map.Entry<Integer, String> ret: hrDeviceTypeList.entrySet()){
			if(!ret.getValue().equals(targetTypeOID)){
				continue;
			}
			int key = (int) ret.getKey();
			hrDeviceStatus = hrDeviceStatusList.get(key);
			hrPrinterStatus = hrPrinterStatusList.get(key);

			Log.d("test", "device status : " + Integer.valueOf(hrDeviceStatus).toString());
			Log.d("test", "print status : " + Integer.valueOf(hrPrinterStatus).toString());
			Log.d("test", "hrdetected bit : " + hrPrinterDetectedErrorStatus);
			identifiedResult = identyfyStatus(hrPrinterDetectedErrorStatus, hrPrinterStatus, hrDeviceStatus);
			return identifiedResult;
		}
		return Constant.STATUS_UNKNOWN;
	}
	/**
	 * Checks its sources in priority order, with -1 meaning undecided: error bits, then printer
	 * status, then device status. Example: no error bits, printer status 1 (other) and device
	 * status 2 (running) give STATUS_N_STANDBY.
	 */
	public int identyfyStatus(String hrPrinterDetectedErrorStatus, int hrPrinterStatus, int hrDeviceStatus){
		int identifiedStatus = -1;
		Log.d("PrinterManager", "HrPrinterDetectedErrorStatus : " + hrPrinterDetectedErrorStatus);
		Log.d("PrinterManager", "HrPrinterStatus : " + Integer.valueOf(hrPrinterStatus).toString());
		Log.d("PrinterManager", "HrDeviceState : " + Integer.valueOf(hrDeviceStatus).toString());

		identifiedStatus = identifyStatusFromHPDES(hrPrinterDetectedErrorStatus);
		if(identifiedStatus == -1){
			identifiedStatus = identifyStatusFromHPS(hrPrinterStatus);
		}
		if(identifiedStatus == -1){
			identifiedStatus = identifyStatusFromHDS(hrDeviceStatus);
		}
		if(identifiedStatus == -1){
			return Constant.STATUS_UNKNOWN;
		}
		return identifiedStatus;
	}
	/**
	 * Example: with bits 0 and 2 set, index 2 first sets low toner and index 0 then overwrites it
	 * with low paper. In effect noPaper (bit 1) outranks every other bit and low toner (bit 2)
	 * ranks lowest.
	 */
	private final int[] statusOrder = {2,0,7,6,5,4,3,1};
	// The last set bit in statusOrder determines the status
	public int identifyStatusFromHPDES(String hrPrinterDetectedErrorStatus) {
		int identifiedStatus = -1;
		if (hrPrinterDetectedErrorStatus != null){
			int i;
			for(i=0;i<statusOrder.length;i++){
				int id = statusOrder[i];
				// Reads indices up to 7, so the string must hold at least eight characters, with
				// '1' marking a set bit; a null string returns -1.
				char c = hrPrinterDetectedErrorStatus.charAt(id);
				if(c == '1'){
					switch(id){
					
						case 0: identifiedStatus = Constant.STATUS_W_LOWPAPER; break;
						case 1: identifiedStatus = Constant.STATUS_E_NOPAPER; break;
						case 2: identifiedStatus = Constant.STATUS_W_LOWTONER; break;
						case 3: identifiedStatus = Constant.STATUS_E_NOTONER; break;
						case 4: identifiedStatus = Constant.STATUS_E_COVEROPEN; break;
						case 5: identifiedStatus = Constant.STATUS_E_JAMMED; break;
						case 6: identifiedStatus = Constant.STATUS_E_OFFLINE; break;
						case 7: identifiedStatus = Constant.STATUS_E_SVCREQ; break;
					}
					
				}
			}
		}
		return identifiedStatus;
	}
	public int identifyStatusFromHPS(int hrPrinterStatus) {
		// Values 1 and 2 (other, unknown) return -1, so identyfyStatus falls through to the device
		// status.
		switch(hrPrinterStatus){
		case 3: return Constant.STATUS_N_IDLE; //idle
		case 4: return Constant.STATUS_N_PRINTING; //printing
		case 5: return Constant.STATUS_N_WARMUP; //warmup
		default: return -1;
		}
	}
	public int identifyStatusFromHDS(int hrDeviceStatus) {
		// Unknown (1) and testing (4) return -1, which identyfyStatus turns into STATUS_UNKNOWN.
		switch(hrDeviceStatus){
		case 2: return Constant.STATUS_N_STANDBY; //running
		case 3: return Constant.STATUS_W_SVCREQ; //warning
		case 5: return Constant.STATUS_E_DOWN; //down
		default: return -1;
		}
	}

	
	public String getModelName(String ipaddress, String community) throws SnmpException 
	{
		int i;
		String sysDescr="";
		String tmpName="";
		// Only the first value of the sysDescr subtree is used, and an empty result returns an
		// empty name.
		ArrayList<String> descriptions = getStringMibTreeErrorNotice(oid[0], ipaddress, community);
		if(descriptions.size() <= 0){
			return tmpName;
		}
		sysDescr=descriptions.get(0);
		// Use regexp to lookup service tag specific name or fallback to generic
		for (i = 0; i < nameRegex.length; i++) {
			// Patterns run in array order, case-insensitively, with the broadest ones last. The
			// first pattern that finds a match wins, and its group 2, the name before any version,
			// controller or firmware text, becomes the result.
			Pattern p = Pattern.compile(nameRegex[i],Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(sysDescr);
			if (m.find()) {
				tmpName = m.group(2);
				break;
			}
		}

		// If nothing found, use full name
		if (tmpName.length() == 0) {
			tmpName = sysDescr;
		}
		return tmpName;
	}

	public String getSysOid(String ipaddress, String community) throws SnmpException 
	{
		String sysOid="";
		sysOid = getFirstStringMibErrorNotice(oid[12],ipaddress, community);
		return sysOid;
	}

	public String getSysDesc(String ipaddress, String community) throws SnmpException 
	{
		String sysDesc="";
		sysDesc = getFirstStringMibErrorNotice(oid[0],ipaddress,community);
		return sysDesc;
	}
	
	
	public String getServiceTag(String ipaddress,String community){
		String encodedTempTag = "";
		encodedTempTag = getFirstStringMib(oid[3], ipaddress, community);
		
		// Only an empty primary value triggers the fallback; any non-empty string is returned
		// without the seven-character check.
		if (encodedTempTag.length() == 0){
			encodedTempTag = getAlternateServiceTag(ipaddress,community);
		}
		return encodedTempTag;
	}
	public String getAlternateServiceTag(String ipaddress,String community){
		String alternateTempTag = "" ;
		// The serial number is encoded and trimmed before the check, so " AB12CD3 " passes as
		// AB12CD3 while AB12CD34 becomes empty.
		alternateTempTag = Converter.encode(getFirstBitMib(oid[4], ipaddress,community)).trim();
		// Check for a valid Service Tag
		Pattern p = Pattern.compile(serviceTagRegex);
		Matcher m = p.matcher(alternateTempTag);
		if(!m.find()){
			alternateTempTag = "";
		}
		return alternateTempTag;
	}
	public Printer getPrinter(){
		return this.printer;
	}
}
