/*
 * Writes a print job ticket as tab-indented XML to an output stream, taking every setting from one
 * PrintJob. A complete ticket needs putHeader, putBeginSession and putEndSession in that order:
 * the first writes the declaration and opens the root, the second writes the JobDescription,
 * JobProcessing and DocumentProcessing sections, and the last closes the root. Each section method
 * tabs by the shared _indent counter, raises it before its children and lowers it after, so
 * nesting in the text follows call depth. String output goes through the overridden put as UTF-8.
 */
package com.selnenia.documenthub.print.utility;

import java.io.OutputStream;

public class JobTicketWriter extends PrintStreamWriter implements JobTicket {

	/**
	 * The job whose settings fill the ticket; it is read by the put methods and never changed
	 * here.
	 */
	private PrintJob _job;

	/**
	 * Nesting depth in tabs for the next putTab; every method that raises it lowers it again
	 * before returning, so it is back to 0 after putBeginSession.
	 */
	private int _indent;

	public JobTicketWriter(OutputStream out, PrintJob job) {
		super(out);
		_job = job;
		_indent = 0;
	}

	/**
	 * The root tag is written at depth 0 with no tabs and followed by a line feed.
	 */
	public void putHeader() {
		put(str_Header_Xml);

		putTag(str_Header_JobTicket, str_line_feed);
	}

	/**
	 * Raising depth to 1 puts the three sections one tab inside the root; from there
	 * DocumentProcessing sits at one tab, Copies at two and Lowerbound at four.
	 */
	public void putBeginSession() {
		_indent++;

		putJobDescription();
		putJobProcessing();
		putDocumentProcessing();

		_indent--;
	}

	private void putJobDescription() {
		putTab();
		putTag(str_JobDescription, str_line_feed);

		_indent++;

		putContentsBridgeMode();
		putJobName();

		_indent--;

		putTab();
		putEndTag(str_JobDescription, str_line_feed);
	}

	/**
	 * The empty second argument keeps the value on the tag's line, and the line feed comes after
	 * the end tag.
	 */
	private void putContentsBridgeMode() {
		putTab();
		putTag(str_ContentsBridgeMode, "");
		put("5");
		putEndTag(str_ContentsBridgeMode, str_line_feed);
	}

	/**
	 * The file name is the only free text taken from the job, so it is escaped before writing.
	 */
	private void putJobName() {
		putTab();
		putTag(str_JobName, "");
		put(escapeXml(_job.getJobFileName()));
		putEndTag(str_JobName, str_line_feed);
	}

	/**
	 * Ampersand must be replaced first, or the &lt; made for a < would become &amp;lt;. For
	 * example a<b&c becomes a&lt;b&amp;c. A null name is handed back as null.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private void putJobProcessing() {
		putTab();
		putTag(str_JobProcessing, str_line_feed);

		_indent++;

		putAdditionalContentType();

		_indent--;

		putTab();
		putEndTag(str_JobProcessing, str_line_feed);
	}

	private void putAdditionalContentType() {
		putTab();
		putTag(str_AdditionalContentType, "");
		put("DocumentAndMarkups");
		putEndTag(str_AdditionalContentType, str_line_feed);
	}

	/**
	 * Children are written in a fixed order; PageRanges and NumberUp may be left out, the others
	 * always appear.
	 */
	private void putDocumentProcessing() {
		putTab();
		putTag(str_DocummentProcessing, str_line_feed);

		_indent++;

		putColoerEffectsType();
		putPrintQuality();
		putCopies();
		putSheetCollate();
		putPageRange();
		putSides();
		putNumbeUp();
		putMediaCol();

		_indent--;

		putTab();
		putEndTag(str_DocummentProcessing, str_line_feed);
	}

	/**
	 * Only Color is written as Color; every other color space type, null included, becomes
	 * MonochromeGrayscale.
	 */
	private void putColoerEffectsType() {
		putTab();
		putTag(str_ColorEffectsType, "");
		if (_job.getColorSpaceType() == eColorSpaceType.Color) {
			put("Color");
		} else {
			put("MonochromeGrayscale");
		}
		putEndTag(str_ColorEffectsType, str_line_feed);
	}

	private void putPrintQuality() {
		putTab();
		putTag(str_PrintQuality, "");
		put("Normal");
		putEndTag(str_PrintQuality, str_line_feed);
	}

	/**
	 * The copy count is written exactly as getPageCopies returns it.
	 */
	private void putCopies() {
		putTab();
		putTag(str_Copies, "");
		put(String.valueOf(_job.getPageCopies()));
		putEndTag(str_Copies, str_line_feed);
	}

	private void putSheetCollate() {
		putTab();
		putTag(str_SheetCollate, "");
		if (_job.isCollateOn()) {
			put("Collated");
		} else {
			put("Uncollated");
		}
		putEndTag(str_SheetCollate, str_line_feed);
	}

	/**
	 * Written only when the range type is not _All; it then holds one PageRange, so start 2 and
	 * end 5 give Lowerbound 2 and Upperbound 5.
	 */
	private void putPageRange() {
		if (_job.getPrintRangeType() != ePrintRangeType._All) {
			putTab();
			putTag(str_PageRanges, str_line_feed);

			_indent++;

			putTab();
			putTag(str_PageRange, str_line_feed);

			_indent++;

			putLowerBound();
			putUpperBound();

			_indent--;

			putTab();
			putEndTag(str_PageRange, str_line_feed);

			_indent--;

			putTab();
			putEndTag(str_PageRanges, str_line_feed);
		}
	}

	/**
	 * Simplex and any unmatched value both give OneSided; only the two duplex edges give two-sided
	 * values.
	 */
	private void putSides() {
		putTab();
		putTag(str_Sides, "");
		if (_job.getDuplexSimplex() == eDuplexSimplex.Simplex) {
			put("OneSided");
		} else if (_job.getDuplexSimplex() == eDuplexSimplex.Duplex_LongEdge) {
			put("TwoSidedLongEdge");
		} else if (_job.getDuplexSimplex() == eDuplexSimplex.Duplex_ShortEdge) {
			put("TwoSidedShortEdge");
		} else {
			put("OneSided");
		}
		putEndTag(str_Sides, str_line_feed);
	}

	/**
	 * Nothing is written for 1-up; 2-up and 4-up give 2 and 4, and any other type writes a
	 * NumberUp element with no text.
	 */
	private void putNumbeUp() {
		ePrintNUPType nupType = _job.getNUpType();
		if (nupType != ePrintNUPType._1UP) {
			putTab();
			putTag(str_NumberUp, "");
			if (nupType == ePrintNUPType._2UP) {
				put(String.valueOf("2"));
			} else if (nupType == ePrintNUPType._4UP) {
				put(String.valueOf("4"));
			}
			putEndTag(str_NumberUp, str_line_feed);
		}
	}

	/**
	 * MediaCol is always written, even when its size name is left out, so it may hold only
	 * MediaLocations.
	 */
	private void putMediaCol() {
		putTab();
		putTag(str_MediaCol, str_line_feed);

		_indent++;

		putMediaSizeName();
		putMediaLocation();

		_indent--;

		putTab();
		putEndTag(str_MediaCol, str_line_feed);
	}

	private void putMediaSizeName() {
		if (_job.getMediaType() != ePrintMediaType._SameAsPaperSize) {
			putTab();
			putTag(str_MediaSizeName, "");
			put(getMediaType(_job.getMediaType()));
			putEndTag(str_MediaSizeName, str_line_feed);
		}
	}

	/**
	 * Maps each listed media type to its ticket keyword, with _Tabloid written as ledger; any type
	 * not listed returns an empty string, which yields a MediaSizeName with no text.
	 */
	private String getMediaType(ePrintMediaType mediaType) {
		String returnValue = "";

		if (mediaType == ePrintMediaType._A4) {
			returnValue = "a4";
		} else if (mediaType == ePrintMediaType._A3) {
			returnValue = "a3";
		} else if (mediaType == ePrintMediaType._A5) {
			returnValue = "a5";
		} else if (mediaType == ePrintMediaType._B4) {
			returnValue = "b4";
		} else if (mediaType == ePrintMediaType._B5) {
			returnValue = "b5";
		} else if (mediaType == ePrintMediaType._Letter) {
			returnValue = "letter";
		} else if (mediaType == ePrintMediaType._Legal) {
			returnValue = "legal";
		} else if (mediaType == ePrintMediaType._Tabloid) {
			returnValue = "ledger";
		} else if (mediaType == ePrintMediaType._Hagaki) {
			returnValue = "hagaki";
		}

		return returnValue;
	}

	private void putMediaLocation() {
		putTab();
		putTag(str_MediaLocations, str_line_feed);

		_indent++;

		putTab();
		putTag(str_MediaLocation, "");
		// Only Auto gives AutoSelect; any other tray type, null included, is written as
		// ManualTray.
		if (_job.getPrintTrayType() == ePrintTrayType.Auto) {
			put("AutoSelect"); 
		} else {
			put("ManualTray"); 
		}
		putEndTag(str_MediaLocation, str_line_feed);

		_indent--;

		putTab();
		putEndTag(str_MediaLocations, str_line_feed);
	}

	private void putLowerBound() {
		putTab();
		putTag(str_Lowerbound, "");
		put(String.valueOf(_job.getPrintRangeStart()));
		putEndTag(str_Lowerbound, str_line_feed);
	}

	private void putUpperBound() {
		putTab();
		putTag(str_Upperbound, "");
		put(String.valueOf(_job.getPrintRangeEnd()));
		putEndTag(str_Upperbound, str_line_feed);
	}

	/**
	 * Depth is 0 again once putBeginSession returns, so this tab writes nothing and the root's end
	 * tag sits at the left margin.
	 */
	public void putEndSession() {
		putTab();
		putEndTag(str_Header_JobTicket, str_line_feed);
	}

	/**
	 * Builds one tab per depth level and writes it through the inherited byte-array put, not the
	 * string override below.
	 */
	private void putTab() {
		StringBuffer tab = new StringBuffer();

		for (int i = 0; i < _indent; i++) {
			tab.append("\t");
		}

		put(tab.toString().getBytes());
	}

	/**
	 * Every string write goes out as UTF-8, matching the header's declaration; an exception is
	 * printed and dropped, so a failed write does not stop the later ticket calls.
	 */
	@Override
	protected void put(String string) {
		try {
			super.put(string, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
