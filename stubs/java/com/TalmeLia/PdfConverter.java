/* Stand-in for a vendor PDF-to-JPEG library (not to be had) that DHPdfRenderer uses below API 21:
 * only the members the app calls. It renders nothing: getPageNum reports an error (0), so
 * DHPdfRenderer reports RESULT_ERRORED; on API 21 and later the app uses PdfRenderer instead. */
package com.TalmeLia;

import android.content.Context;

public class PdfConverter {
	public static final int RESULT_SUCCESS = 0;
	public static final int FUNC_CREATE_JPG = 1;

	private final PdfConverterCallback callback;
	private final Context context;

	public PdfConverter(PdfConverterCallback callback, Context context, String sourcePdf, String destDir,
			int dpi, int function) {
		this.callback = callback;
		this.context = context;
	}

	/** Pages in the document: -1 for a protected document, 0 when it can't be read. */
	public int getPageNum() {
		return 0;
	}

	/** Converts pages startPage..endPage (1-based), one callback per page. */
	public void convert(int startPage, int endPage) {
		for (int page = startPage; page <= endPage; page++) {
			callback.pdfConverterCallback(context, -1, page - 1, null);
		}
	}

	public void stopConvert() throws InterruptedException {
	}
}
