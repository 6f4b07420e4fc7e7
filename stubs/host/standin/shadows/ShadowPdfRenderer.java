/*
 * Robolectric shadow standing in for android.graphics.pdf.PdfRenderer, whose native side the host
 * lacks: the document is read and its pages drawn with Apache PDFBox, so the app's PdfRenderer
 * calls run unchanged. Pages are drawn by ShadowPdfRendererPage.
 */
package standin.shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	@RealObject
	private PdfRenderer realRenderer;
	PDDocument document;
	PDFRenderer renderer;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		if (input == null) {
			throw new NullPointerException("input cannot be null");
		}
		// The descriptor stays the caller's: it is read, not closed.
		byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
		try {
			document = Loader.loadPDF(bytes);
		} catch (InvalidPasswordException e) {
			throw new SecurityException("password required or incorrect password");
		}
		renderer = new PDFRenderer(document);
	}

	@Implementation
	protected int getPageCount() {
		return document.getNumberOfPages();
	}

	@Implementation
	protected boolean shouldScaleForPrinting() {
		return true;
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		if (index < 0 || index >= document.getNumberOfPages()) {
			throw new IllegalArgumentException("Invalid page index");
		}
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
		try {
			document.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
