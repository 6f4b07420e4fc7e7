/*
 * Holds the fixed text a job ticket writer needs: the XML declaration and the element names of a
 * PwgPrintJobTicket document, which JobTicketWriter picks up by implementing this interface. Each
 * field is implicitly public, static and final, so an implementer reads them as plain names
 * without a prefix.
 */
package com.selnenia.documenthub.print.utility;

public interface JobTicket {
	final static String str_line_feed = "\n";

	/**
	 * Ends with the line feed, so the root tag written right after the declaration starts on its
	 * own line.
	 */
	final static String str_Header_Xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ str_line_feed;

	final static String str_Header_JobTicket = "PwgPrintJobTicket";
	final static String str_JobDescription = "JobDescription";
	final static String str_ContentsBridgeMode = "ContentsBridgeMode";
	final static String str_JobName = "JobName";
	final static String str_JobProcessing = "JobProcessing";
	final static String str_AdditionalContentType = "AdditionalContentType";
	final static String str_DocummentProcessing = "DocumentProcessing";
	final static String str_ColorEffectsType = "ColorEffectsType";
	final static String str_PrintQuality = "PrintQuality";
	final static String str_Copies = "Copies";
	final static String str_SheetCollate = "SheetCollate";
	final static String str_PageRanges = "PageRanges";
	/**
	 * PageRange is the single child written inside PageRanges, and Lowerbound and Upperbound nest
	 * under it.
	 */
	final static String str_PageRange = "PageRange";
	final static String str_Lowerbound = "Lowerbound";
	final static String str_Upperbound = "Upperbound";
	final static String str_Sides = "Sides";
	final static String str_NumberUp = "NumberUp";
	final static String str_MediaCol = "MediaCol";
	final static String str_MediaSizeName = "MediaSizeName";
	final static String str_MediaLocations = "MediaLocations";
	final static String str_MediaLocation = "MediaLocation";

	public static final String str_personality_pdf = "PDF";
	public static final String str_personality_x_dw = "";
}
