/*
 * Exercises the native image routines that Util wraps. These are two-bit packing, reading from a
 * direct ByteBuffer, screening to four levels, RGBA to CMYK planes at twice the size, JBIG
 * encoding and the file-to-file alla5Proc step. Inputs are direct ByteBuffers built by direct(),
 * which JNI code can reach without copying.
 */
package com.selnenia.documenthub.print.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

// The rules the HBPL contexts rest on, through Util's wrappers of libUtil-jni (run in their own
// JVM: see pom.xml, a JNI library binds to one class loader).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilNativeTest {

	/**
	 * Rewinding sets the position back to 0 so reads start at the first byte.
	 */
	private static ByteBuffer direct(byte... bytes) {
		ByteBuffer bb = ByteBuffer.allocateDirect(bytes.length);
		bb.put(bytes).rewind();
		return bb;
	}

	@Test
	public void packingPutsFourLevelsInAByteAndKeepsAShortTailOnlyWhenAsked() {
		byte[] line = { 1, 2, 3, 0, 3, 3 };
		// Four 2-bit values per byte, first value in the top bits: 1,2,3,0 gives 01 10 11 00 =
		// 0x6C, and the tail 3,3 padded with zeros gives 0xF0.
		Util.packing(line, 6, true);
		assertEquals((byte) 0x6C, line[0]);
		assertEquals((byte) 0xF0, line[1]);
		byte[] line2 = { 1, 2, 3, 0, 3, 3 };
		// With false the two-value tail is not packed, so byte 1 keeps its old value.
		Util.packing(line2, 6, false);
		assertEquals(2, line2[1]); // left as it was
	}

	@Test
	public void byteBufferGetReadsAtThePositionAndAdvancesIt() {
		ByteBuffer bb = direct(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		bb.position(3);
		byte[] dst = new byte[4];
		// Copies dst.length bytes from position 3 and moves the position by 4, to 7.
		Util.byteBufferGet(bb, dst);
		assertArrayEquals(new byte[] { 3, 4, 5, 6 }, dst);
		assertEquals(7, bb.position());
	}

	@Test
	public void screeningGivesTwoBitLevelsKeepingTheInkAmount() {
		int w = 16, h = 16;
		for (int value : new int[] { 0, 64, 128, 255 }) {
			byte[] plane = new byte[w * h];
			java.util.Arrays.fill(plane, (byte) value);
			ByteBuffer src = direct(plane);
			// The duplicate shares the same content, so the result overwrites the source. Every
			// level must lie in 0 to 3, and the mean must stay within 0.25 of value*3/255; for
			// example, 128 gives about 1.51.
			Util.screening(src.duplicate(), src, w, h, 3, null);
			int sum = 0;
			for (int i = 0; i < w * h; i++) {
				int q = src.get(i);
				assertTrue(q >= 0 && q <= 3);
				sum += q;
			}
			assertEquals(value * 3 / 255.0, sum / (double) (w * h), 0.25);
		}
	}

	@Test
	public void dlutDoublerSeparatesCmykAtTwiceTheSize() {
		// RGBA as Bitmap.copyPixelsToBuffer gives it: opaque red, then a transparent pixel
		ByteBuffer src = direct(new byte[] { (byte) 255, 0, 0, (byte) 255, 9, 9, 9, 0 });
		ByteBuffer[] planes = new ByteBuffer[4];
		for (int i = 0; i < 4; i++) {
			planes[i] = ByteBuffer.allocateDirect(8);
		}
		// A 2 by 1 RGBA image doubles to 4 by 2, 8 bytes per plane. Red gives full ink in planes 1
		// and 2 and none in 0 and 3. The transparent pixel gives no ink in any plane despite its
		// RGB of 9,9,9.
		Util.dlutDoubler(src, planes[0], planes[1], planes[2], planes[3], 2, 1, false);
		byte f = (byte) 255;
		byte[][] expected = { { 0, 0, 0, 0, 0, 0, 0, 0 }, { f, f, 0, 0, f, f, 0, 0 }, { f, f, 0, 0, f, f, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0 } };
		for (int i = 0; i < 4; i++) {
			byte[] got = new byte[8];
			planes[i].get(got);
			assertArrayEquals("plane " + i, expected[i], got);
		}
	}

	@Test
	public void jbigEncodeWritesATwoPlaneImageOrZeroWhenItDoesNotFit() {
		// Two bits per pixel: 16 pixels make 4 bytes per row, 32 bytes for 8 rows.
		int w = 16, h = 8, rowBytes = (w * 2 + 7) / 8;
		byte[] rows = new byte[rowBytes * h];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (byte) (i % 3 == 0 ? 0x1B : 0);
		}
		ByteBuffer dst = ByteBuffer.allocateDirect(rows.length * 4);
		int n = Util.jBIGEncode(dst, direct(rows), w, h, null);
		assertTrue(n > 20);
		// Byte 2 holds the plane count, and width and height are read as big-endian ints at
		// offsets 4 and 8.
		assertEquals(2, dst.get(2)); // planes
		assertEquals(w, dst.getInt(4));
		assertEquals(h, dst.getInt(8));
		// A 4-byte destination cannot hold the image, and the result is then 0.
		assertEquals(0, Util.jBIGEncode(ByteBuffer.allocateDirect(4), direct(rows), w, h, null));
	}

	@Test
	public void alla5ProcReportsTheSizesItWroteAndFailsWithoutSource() throws Exception {
		File dir = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
		File src = new File(dir, "argb"), dst = new File(dir, "alla5");
		// 6 by 2 pixels at 4 bytes each, all 0xFF.
		byte[] argb = new byte[4 * 6 * 2];
		java.util.Arrays.fill(argb, (byte) 0xff);
		FileOutputStream out = new FileOutputStream(src);
		out.write(argb);
		out.close();
		int[] sizes = new int[3];
		// sizes receives width, height and the byte length of the written file.
		assertTrue(Util.alla5Proc(src.getPath(), dst.getPath(), dir.getPath(), 6, 2, true, sizes, null));
		assertEquals(6, sizes[0]);
		assertEquals(2, sizes[1]);
		assertEquals(dst.length(), sizes[2]);
		// A missing source file makes the call return false.
		assertFalse(Util.alla5Proc(new File(dir, "none").getPath(), dst.getPath(), dir.getPath(), 6, 2, false,
				sizes, null));
	}
}
