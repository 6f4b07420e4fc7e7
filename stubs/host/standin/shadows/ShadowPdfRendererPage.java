/*
 * Robolectric shadow standing in for android.graphics.pdf.PdfRenderer.Page: draws the page with
 * Apache PDFBox into the Bitmap given, over what the bitmap holds, with the platform's rules (no
 * transform: the page fills the destination clip, or the whole bitmap).
 */
package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
	private ShadowPdfRenderer owner;
	private int index;
	private PDPage page;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index) {
		this.owner = Shadow.extract(renderer);
		this.index = index;
		this.page = owner.document.getPage(index);
	}

	private PDRectangle box() {
		return page.getCropBox();
	}

	@Implementation
	protected int getIndex() {
		return index;
	}

	/** Width in points, turned as the page is shown. */
	@Implementation
	protected int getWidth() {
		int rotation = page.getRotation() % 180;
		return (int) (rotation == 0 ? box().getWidth() : box().getHeight());
	}

	@Implementation
	protected int getHeight() {
		int rotation = page.getRotation() % 180;
		return (int) (rotation == 0 ? box().getHeight() : box().getWidth());
	}

	@Implementation
	protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
		int width = clip.width();
		int height = clip.height();
		// PDFBox clears the page area with the background before drawing, so the page is drawn on
		// a transparent layer and that layer over the bitmap's pixels.
		BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = layer.createGraphics();
		graphics.setBackground(new Color(0, 0, 0, 0));
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		try {
			if (transform != null) {
				float[] v = new float[9];
				transform.getValues(v);
				graphics.translate(-clip.left, -clip.top);
				graphics.transform(new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]));
				owner.renderer.renderPageToGraphics(index, graphics, 1f, 1f);
			} else {
				owner.renderer.renderPageToGraphics(index, graphics,
						(float) width / getWidth(), (float) height / getHeight());
			}
		} catch (IOException e) {
			throw new IllegalStateException("page " + index + " could not be drawn", e);
		} finally {
			graphics.dispose();
		}
		int[] pixels = new int[width * height];
		destination.getPixels(pixels, 0, width, clip.left, clip.top, width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		Graphics2D over = image.createGraphics();
		over.drawImage(layer, 0, 0, null);
		over.dispose();
		image.getRGB(0, 0, width, height, pixels, 0, width);
		destination.setPixels(pixels, 0, width, clip.left, clip.top, width, height);
	}

	@Implementation
	protected void close() {
	}
}
