/*
 * Robolectric shadow standing in for android.graphics.pdf.PdfDocument, whose native side the host
 * lacks: each page's Canvas draws into a bitmap at 300 dpi, and writeTo writes a PDF (Apache
 * PDFBox) with one page per finished page, the page's picture filling it.
 */
package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	private static final float SCALE = 300f / 72f;

	private final List<PdfDocument.PageInfo> pages = new ArrayList<PdfDocument.PageInfo>();
	private final List<Bitmap> pictures = new ArrayList<Bitmap>();
	private Bitmap current;
	private boolean closed;

	@Implementation
	protected void __constructor__() {
	}

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
		if (closed) {
			throw new IllegalStateException("document is closed!");
		}
		if (current != null) {
			throw new IllegalStateException("Previous page not finished!");
		}
		current = Bitmap.createBitmap(Math.round(pageInfo.getPageWidth() * SCALE),
				Math.round(pageInfo.getPageHeight() * SCALE), Bitmap.Config.ARGB_8888);
		current.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(current);
		canvas.scale(SCALE, SCALE);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
	}

	/**
	 * The platform also rejects a null page, a page other than the current one and a closed
	 * document; this stub checks only that a page was started.
	 */
	@Implementation
	protected void finishPage(PdfDocument.Page page) {
		if (current == null) {
			throw new IllegalStateException("current page not started!");
		}
		ReflectionHelpers.setField(page, "mCanvas", null);
		pages.add(page.getInfo());
		pictures.add(current);
		current = null;
	}

	@Implementation
	protected List<PdfDocument.PageInfo> getPages() {
		return new ArrayList<PdfDocument.PageInfo>(pages);
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		if (closed) {
			throw new IllegalStateException("document is closed!");
		}
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages.size(); i++) {
				PdfDocument.PageInfo info = pages.get(i);
				PDRectangle box = new PDRectangle(info.getPageWidth(), info.getPageHeight());
				PDPage page = new PDPage(box);
				document.addPage(page);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				// Each page is stored as a quality-90 JPEG of its bitmap, so the written PDF holds
				// images where the platform's keeps drawn vectors and text.
				pictures.get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				PDImageXObject image = JPEGFactory.createFromByteArray(document, jpeg.toByteArray());
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.drawImage(image, 0, 0, box.getWidth(), box.getHeight());
				}
			}
			document.save(out);
		}
	}

	@Implementation
	protected void close() {
		for (Bitmap picture : pictures) {
			picture.recycle();
		}
		pictures.clear();
		closed = true;
	}
}
