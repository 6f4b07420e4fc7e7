/*
 * Turns print job settings into PJL text lines on the output stream handed to the parent writer.
 * Most settings go through putSET_JOBATTR, which writes a JOBATTR setting carrying a quoted
 * name=value pair; the rest use the parent's putSET and putCOMMENT. Enum settings are mapped to
 * fixed value strings before writing. Each method writes its lines at once, so the caller decides
 * their order in the job header.
 */
package com.selnenia.documenthub.print.utility;

import android.os.Build;

import java.io.OutputStream;
import java.util.Calendar;

public class XPJLWriter extends PJLWriter {
	private static final String TAG = XPJLWriter.class.getCanonicalName();
	public XPJLWriter(OutputStream outputStream) {
		super(outputStream);
	}
	
	
	
	
	@Override
	public void putACNA() {
		putSET_JOBATTR("@ACNA", "Dell Document Hub app for Android");
	}

	/**
	 * Writes the same attribute as putACNA(), using a name chosen by the caller instead of the
	 * fixed one.
	 */
	public void putACNA(String appName) {
    	putSET_JOBATTR("@ACNA", appName);
	}


	@Override
	public void putOutputInfo(PrintJob printjob) {
	}
	
	@Override
	public void putUnknownUser() {
		putSET_JOBATTR("@JOAU", "UnknownUser");
	}
	
    @Override
	public void putUserID(){
		putSET_JOBATTR("@JOAU", getUserID());
	}
    
    /**
     * Appends a space and Build.MODEL to "Android" when the model is non-empty, so model "X1"
     * gives "Android X1"; otherwise the result is just "Android".
     */
    public static String getUserID(){
		String userId = "Android";		
		String model = Build.MODEL;
    	if (model != null && model.length() != 0){
    		userId += " ";
    		userId += model;
    	}
    	
		return userId;
    }

	@Override
	public boolean putAuthInfo(String userID, String password, String domain, String accountID, String authID, String authPassword){
		return true;
	}

    @Override
    public void putComputerName(){
		// Builds the same string as getUserID() and sends it as the computer name.
		String computerName = "Android";		
    	String model = Build.MODEL;
    	if (model != null && model.length() != 0){
    		computerName += " ";
            computerName += model;
    	}
    
		putSET_JOBATTR("@CNAM", computerName);
    }
    
    @Override
    public void putPaperInfo(ePrintPaperType paperType, boolean isManualFeed) {
		String paperName = "";
		switch (paperType) {
		case Plain:
			paperName = "NORMAL";
			break;
		case Covers:
			paperName = "THICK";
			break;
		case Covers_Side2:
			paperName = "THICKSIDE2";
			break;
		case Plain_Rev:
			paperName = "NORMALREV";
			break;
		}

		// The same paper name goes to @MSIP for manual feed and to @APSP otherwise.
		if (isManualFeed) {
	    	putSET_JOBATTR("@MSIP", paperName);
		} else {
	    	putSET_JOBATTR("@APSP", paperName);
		}
    }
	

    @Override
    public void putColorAdjustmentInfo(eColorAdjustment colorAdjustment, boolean isHBPL) {
    	// per row: T, G, I color matching ids
    	final int[][] adjustID = {{11, 11, 12}, {15, 15, 16}, {13, 13, 14}, {17, 17, 18}, {19, 19, 20}};
		int[] c;
		
		switch (colorAdjustment) {
		case Photo:
			c = adjustID[2];
			break;
		case Web:
			c = adjustID[isHBPL ? 3 : 4];
			break;
		case None:
		default:
			// None writes nothing, not even the @PMOD and RET settings below.
			return;
		}
		
		putSET_JOBATTR("@PMOD", "STANDARD");
		putSET("RET", "ON");

		
		// Only HBPL output gets per-channel matching, DFT values of 0, a resolution of 600 at 1
		// bit per pixel, and raster mode.
		if (isHBPL) {
			putColorMatchingInfo("T", c[0]);
			putColorMatchingInfo("G", c[1]);
			putColorMatchingInfo("I", c[2]);

			int d = 0;
			putDFTInfo("T", d);
			putDFTInfo("G", d);
			putDFTInfo("I", d);
			
			putSET("RESOLUTION", "600");
			putSET("BITSPERPIXEL", "1");
			
			putSET_JOBATTR("@DRDM", "RASTER");
		}
    }
    
	public void putPageCopies(PrintJob job) {
		int copies = job.getPageCopies();
		// With collation the whole count goes to QTY; without it QTY is 1 and COPIES carries the
		// count, so 3 uncollated copies write QTY=1 and COPIES=3.
		if (job.isCollateOn()) {
			putSET("QTY", copies);
		} else {
			putSET("QTY", 1);
			putSET("COPIES", copies);
		}
	}
	

	@Override
	public void putNUpInfo(ePrintNUPType nup) {
		String s = "";
		switch (nup) {
		// 1-up is written as a plain "1"; the others get an "N" before the page count.
		case _1UP:  s = "1";   break;
		case _2UP:  s = "N2";  break;
		case _4UP:  s = "N4";  break;
		case _8UP:  s = "N8";  break;
		case _16UP: s = "N16"; break;
		case _32UP: s = "N32"; break;
		}
		putSET_JOBATTR("@NLPP", s);
	}


	@Override
	public void putRenderMode(eColorSpaceType colorSpace){
		// Any value other than Color, including Gray, gives GRAYSCALE.
		boolean isColor = colorSpace == eColorSpaceType.Color;
		putSET("RENDERMODE", isColor ? "COLOR" : "GRAYSCALE");
	}
	
	/**
	 * Writes the same level under three attribute names, each built from the channel letter plus
	 * an L, M or H suffix.
	 */
	public void putTonnerDencityInfo(String CYMK, int tdInfo) {
		putSET_JOBATTR("@AJ" + CYMK + "L", tdInfo);
		putSET_JOBATTR("@AJ" + CYMK + "M", tdInfo);
		putSET_JOBATTR("@AJ" + CYMK + "H", tdInfo);
	}
	
	/**
	 * Writes the CPR, UCR, TRC and SCR attributes for one channel, all with the same id.
	 */
	public void putColorMatchingInfo(String CYMK, int id){
		putCPRInfo(CYMK, id);
		putUCRInfo(CYMK, id);
		putTRCInfo(CYMK, id);
		putSCRInfo(CYMK, id);
	}
	public void putDFTInfo(String CYMK, int id){
		putSET_JOBATTR("@" + CYMK + "DFT", id);
	}
	public void putCPRInfo(String CYMK, int id){
		putSET_JOBATTR("@" + CYMK + "CPR", id);
	}
	public void putUCRInfo(String CYMK, int id){
		putSET_JOBATTR("@" + CYMK + "UCR", id);
	}
	public void putTRCInfo(String CYMK, int id){
		putSET_JOBATTR("@" + CYMK + "TRC", id);
	}
	public void putSCRInfo(String CYMK, int id){
		putSET_JOBATTR("@" + CYMK + "SCR", id);
	}
	
	public void putSET_JOBATTR(String name, Object value){
		// Calls the parent's putSET for JOBATTR, then writes name=value inside double quotes and
		// ends the line with CRLF.
		putSET("JOBATTR"); put('"'); put(name); put('='); put(value); put('"'); put("\r\n");
	}
	
	
	
	
    public void putDATE() {
    	Calendar cal = Calendar.getInstance();
		// Calendar months start at 0, hence the +1; the fields are zero-padded as
		// month/day/four-digit year.
		String date = String.format("DATE=%02d/%02d/%04d", 
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 
				cal.get(Calendar.YEAR));
		putCOMMENT(date);
	}
	public void putTIME() {
    	Calendar cal = Calendar.getInstance();
		// Uses the 24-hour clock in the default time zone of Calendar.getInstance.
		String time = String.format("TIME=%02d:%02d:%02d", 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 
				cal.get(Calendar.SECOND));
		putCOMMENT(time);
	}
	public void putDNAME(String documentName){
		// Only null is replaced by the default name; an empty string is written as it is.
		if (documentName == null) {
			documentName = "Dell Document Hub app for Android";
		}
		putCOMMENT("DNAME=" + documentName);
	}
	public void putDPDLTYPE(String PDLType, String PDLVersion){
	}
	
	public void putDuplex(eDuplexSimplex duplex) {
		switch (duplex) {
		case Simplex:
			putSET("DUPLEX", "OFF");
			break;
		case Duplex:
		// Plain Duplex is handled the same as long-edge binding.
		case Duplex_LongEdge:
			putSET("DUPLEX", "ON");
			putSET("BINDING", "LONGEDGE");
			break;
		case Duplex_ShortEdge:
			putSET("DUPLEX", "ON");
			putSET("BINDING", "SHORTEDGE");
			break;
		}
	}
	
	
}
