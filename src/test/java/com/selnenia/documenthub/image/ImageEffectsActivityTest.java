/*
 * Draws a 40x20 two-colour JPEG, opens ImageEffectsActivity on its path, turns it twice, raises
 * brightness with the seek bar and leaves through the home item. The test then decodes the file,
 * which was overwritten in place, and checks size and colours. NATIVE graphics mode makes drawing,
 * JPEG encoding and decoding run real pixel code.
 */
package com.selnenia.documenthub.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.SeekBar;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.PrintTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEffectsActivityTest {

	/**
	 * Compares only red, green and blue, each within 12 either way, to absorb JPEG loss; alpha is
	 * ignored.
	 */
	private static void assertColor(int expected, int actual) {
		int[] e = { Color.red(expected), Color.green(expected), Color.blue(expected) };
		int[] a = { Color.red(actual), Color.green(actual), Color.blue(actual) };
		for (int i = 0; i < 3; i++) {
			assertTrue("expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual),
					Math.abs(e[i] - a[i]) <= 12);
		}
	}

	@Test
	public void rotateTwiceBrightenAndSaveOverwritesTheFile() throws Exception {
		// A JPEG, dark blue on the left and dark red on the right, as a scan would leave it.
		File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "scan1.jpg");
		// The left half is filled with (40,40,120) and the right half with (120,40,40). Even at
		// quality 100 the encoding is lossy.
		Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(source);
		Paint paint = new Paint();
		paint.setColor(Color.rgb(40, 40, 120));
		canvas.drawRect(0, 0, 20, 20, paint);
		paint.setColor(Color.rgb(120, 40, 40));
		canvas.drawRect(20, 0, 40, 20, paint);
		FileOutputStream out = new FileOutputStream(file);
		source.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageEffectsActivity.class)
				.putExtra(ImageEffectsActivity.KEY_EDIT_IMAGE_PATH, file.getPath());
		ImageEffectsActivity activity = Robolectric.buildActivity(ImageEffectsActivity.class, intent).setup().get();

		// Two clicks of the lotright button give the half turn checked at the end.
		activity.findViewById(R.id.act_imgeffects_btn_lotright).performClick();
		activity.findViewById(R.id.act_imgeffects_btn_lotright).performClick();
		activity.findViewById(R.id.act_imgeffects_btn_brightness).performClick();
		SeekBar seek = (SeekBar) activity.findViewById(R.id.act_imgeffects_seek_value);
		seek.setProgress(150);
		// setProgress alone does not end a drag, so onStopTrackingTouch is called by hand to apply
		// the value.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);

		shadowOf(activity).clickMenuItem(android.R.id.home);
		// The home item saves and finishes the screen; the looper is pumped for up to ten seconds
		// until it is finishing.
		assertTrue(PrintTestSupport.idleUntil(activity::isFinishing, 10000));

		// Turned half way round and 50 brighter (the filter adds twice the step to each channel).
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		// A half turn keeps the 40x20 size.
		assertEquals(40, saved.getWidth());
		assertEquals(20, saved.getHeight());
		// After the turn, the left pixel comes from the red half: (120,40,40) plus 100 per channel
		// gives (220,140,140). The right pixel comes from the blue half, (40,40,120) giving
		// (140,140,220).
		assertColor(Color.rgb(220, 140, 140), saved.getPixel(5, 10));
		assertColor(Color.rgb(140, 140, 220), saved.getPixel(35, 10));
	}
}
