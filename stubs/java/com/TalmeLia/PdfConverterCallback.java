/* Stand-in for a vendor PDF-to-JPEG library (not to be had) that DHPdfRenderer uses below API 21:
 * only the members the app calls. */
package com.TalmeLia;

import android.content.Context;

/** Told once per converted page: result, 0-based page, JPEG path. */
public interface PdfConverterCallback {
	void pdfConverterCallback(Context context, int result, int page, String jpgPath);
}
