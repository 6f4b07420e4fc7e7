/*
 * Tests the byte-level PCL XL encoders. The DeltaRow tests call BitmapUtil.compressDeltaRow
 * directly. They check its output by decoding it with applyDeltaRow against the same seed row. The
 * writer tests build a stream with a PCL6Writer at 600 units, put the header first and run the
 * given commands. They then parse the bytes back into Ops with readPclXl and inspect operators and
 * attributes.
 */
package com.selnenia.documenthub.print.utility;

import static com.selnenia.documenthub.print.PrintTestSupport.applyDeltaRow;
import static com.selnenia.documenthub.print.PrintTestSupport.ops;
import static com.selnenia.documenthub.print.PrintTestSupport.readPclXl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selnenia.documenthub.print.PrintTestSupport.Op;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Random;

/** The PCL XL encoding rules: attribute encoding, units, omitted attributes and DeltaRow rows. */
public class PCL6WriterTest {

	@Test
	public void deltaRowRowsRebuildTheRowFromTheSeed() {
		// A fixed seed of 7 makes every run produce the same rows.
		Random random = new Random(7);
		// The first seed row is all zeros; each round's row then becomes the next seed, as
		// consecutive image rows would.
		byte[] seed = new byte[900];
		for (int round = 0; round < 200; round++) {
			byte[] row = seed.clone();
			// Runs of changes of any length at any distance, including gaps of 31, 286 and more.
			for (int at = random.nextInt(40); at < row.length; at += 1 + random.nextInt(round % 2 == 0 ? 40 : 400)) {
				int run = 1 + random.nextInt(20);
				for (int i = at; i < Math.min(row.length, at + run); i++) {
					// Adding 1 to 254 modulo 256 guarantees every byte in a run differs from the
					// seed.
					row[i] = (byte) (row[i] + 1 + random.nextInt(254));
				}
				at += run;
			}
			// Twice the row length leaves room even if every byte changes.
			byte[] out = new byte[row.length * 2];
			int written = BitmapUtil.compressDeltaRow(seed, row, row.length, out, PCL6.eBinaryLowByteFirst);
			byte[] data = java.util.Arrays.copyOf(out, written);
			// The two-byte prefix is the length of the rest, low byte first; for example, written
			// 12 gives bytes 10 and 0.
			assertEquals(written - 2, (data[0] & 0xFF) | (data[1] & 0xFF) << 8);
			byte[] decoded = seed.clone();
			// applyDeltaRow returns how many bytes it consumed; matching written shows the prefix
			// and commands agree in length.
			assertEquals(written, applyDeltaRow(decoded, data, 0));
			assertArrayEquals(row, decoded);
			seed = row;
		}
	}

	@Test
	public void anUnchangedRowIsOnlyItsZeroLength() {
		byte[] row = {1, 2, 3, 4};
		byte[] out = new byte[8];
		// Identical rows compress to the two-byte zero length alone, so the result is 2.
		assertEquals(2, BitmapUtil.compressDeltaRow(row, row.clone(), 4, out, PCL6.eBinaryLowByteFirst));
		assertEquals(0, out[0]);
		assertEquals(0, out[1]);
	}

	@Test
	public void theRowLengthFollowsTheStreamByteOrder() {
		byte[] seed = new byte[300];
		byte[] row = new byte[300];
		java.util.Arrays.fill(row, (byte) 9);
		byte[] out = new byte[600];
		int written = BitmapUtil.compressDeltaRow(seed, row, 300, out, PCL6.eBinaryHighByteFirst);
		// With eBinaryHighByteFirst the same prefix is big-endian, high byte first.
		assertEquals(written - 2, (out[0] & 0xFF) << 8 | (out[1] & 0xFF));
	}

	private static List<Op> write(java.util.function.Consumer<PCL6Writer> commands) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The 600 reappears as the session's UnitsPerMeasure of 600 by 600.
		PCL6Writer writer = new PCL6Writer(bytes, 600);
		writer.putHeader();
		commands.accept(writer);
		return readPclXl(bytes.toByteArray());
	}

	@Test
	public void pointsAreSentInTheSessionUnits() {
		List<Op> all = write(w -> {
			w.putBeginSession();
			// Points are scaled by 600/72: 72 and 36 points become 600 and 300 units.
			w.putSetCursor(72, 36);
			// Source width and height stay in pixels, while the 144 by 72 point destination
			// becomes 1200 by 600 units.
			w.putBeginImage(100, 50, 144, 72);
		});
		assertArrayEquals(new long[] {600, 600}, (long[]) all.get(0).attrs.get(PCL6.attr_UnitsPerMeasure));
		assertArrayEquals(new long[] {600, 300}, (long[]) ops(all, PCL6.op_SetCursor).get(0).attrs.get(PCL6.attr_Point));
		Op image = ops(all, PCL6.op_BeginImage).get(0);
		assertEquals(100, image.num(PCL6.attr_SourceWidth));
		assertEquals(50, image.num(PCL6.attr_SourceHeight));
		assertArrayEquals(new long[] {1200, 600}, (long[]) image.attrs.get(PCL6.attr_DestinationSize));
	}

	@Test
	public void minusOneLeavesAPageAttributeOutAndAnUnlistedSizeIsSentInInches() {
		// The -1 arguments drop MediaSource, MediaSize and DuplexPageMode, and 0 gives
		// SimplexPageMode 0. With no listed size, 288 by 432 points goes out as CustomMediaSize 4
		// by 6 inches (288/72, 432/72) as float bits.
		List<Op> all = write(w -> w.putBeginPage(0, -1, -1, 288f, 432f, null, -1, 0, -1, -1));
		Op page = all.get(0);
		assertEquals(PCL6.op_BeginPage, page.code);
		assertFalse(page.attrs.containsKey(PCL6.attr_MediaSource));
		assertFalse(page.attrs.containsKey(PCL6.attr_MediaSize));
		assertFalse(page.attrs.containsKey(PCL6.attr_DuplexPageMode));
		assertEquals(0, page.num(PCL6.attr_SimplexPageMode));
		long[] size = (long[]) page.attrs.get(PCL6.attr_CustomMediaSize);
		assertEquals(4f, Float.intBitsToFloat((int) size[0]), 0f);
		assertEquals(6f, Float.intBitsToFloat((int) size[1]), 0f);
		assertEquals(PCL6.eInch, page.num(PCL6.attr_CustomMediaSizeUnits));
	}

	@Test
	public void readImageIsFollowedByItsDataLength() {
		List<Op> all = write(w -> {
			w.putReadImage(400, 2, PCL6.eDeltaRowCompression, 3);
			try {
				// The image bytes go straight to the writer's stream after the ReadImage operator.
				w._outputStream.write(new byte[] {7, 8, 9});
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			w.putEndImage();
		});
		Op read = all.get(0);
		assertEquals(400, read.num(PCL6.attr_StartLine));
		assertEquals(2, read.num(PCL6.attr_BlockHeight));
		assertEquals(PCL6.eDeltaRowCompression, read.num(PCL6.attr_CompressMode));
		assertArrayEquals(new byte[] {7, 8, 9}, read.data);
		// EndImage being the next op shows the three bytes were taken as ReadImage data, not
		// parsed as operators.
		assertEquals(PCL6.op_EndImage, all.get(1).code);
	}
}
