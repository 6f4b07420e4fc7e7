/*
 * Builds uncompressed TIFF structure in big-endian order. header writes the 8-byte file header and
 * iFD writes one image file directory with its out-of-line values; each is assembled in memory and
 * then copied to the given stream. File offsets carry across calls in nextIFDOffset, so callers
 * write the header once, then for each page an IFD followed directly by exactly the strip data it
 * reserved, because the next IFD is placed right after those bytes. Each call returns false if
 * assembling or writing failed.
 */
package com.selnenia.documenthub.print.utility;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

public class TIFFWriter {

	private static final int ASCII                     = 2;
	private static final int BitsPerSample             = 258;
	private static final int Compression               = 259;
	private static final int ImageLength               = 257;
	private static final int ImageWidth                = 256;
	private static final int PhotometricInterpretation = 262;
	private static final int PlanarConfiguration       = 284;
	private static final int ResolutionUnit            = 296;
	private static final int RowsPerStrip              = 278;
	private static final int SamplesPerPixel           = 277;
	private static final int StripByteCounts           = 279;
	private static final int StripOffsets              = 273;
	private static final int TYPE_BYTE                 = 1;
	private static final int TYPE_LONG                 = 4;
	private static final int TYPE_RATIONAL             = 5;
	private static final int TYPE_SHORT                = 3;
	private static final int XResolution               = 282;
	private static final int YResolution               = 283;

	private static final String TAG = TIFFWriter.class.getCanonicalName();

	/**
	 * Absolute file offset where the next IFD will start: 8 after the header, then past each
	 * page's strip data.
	 */
	private long          nextIFDOffset;
	/**
	 * Offset of the current page's first strip; advanced while the strip offsets are listed.
	 */
	private long          stripOffset;
	/**
	 * Buffer index of the StripOffsets value field to patch for a single strip, or 0 when the
	 * offsets went out of line.
	 */
	private int           stripOffsetsMark;

	public boolean header(OutputStream outputStream) {
		boolean isOK;
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		HeaderOutputStream    setter     = new HeaderOutputStream(dataStream);

		writeHeader(setter);

		// The header bytes reach the stream only if every field was assembled.
		if (setter.isFailed()) {
			isOK = false;
		} else {
			try {
				outputStream.write(dataStream.toByteArray());
				isOK = true;
			} catch (Throwable t) {
				isOK = false;
				Log.e(TAG, "outputStream.write(dataStream.toByteArray()) failed. " + t);
			}
		}

		return isOK;
	}

	public boolean iFD(
			  OutputStream     outputStream
			, long             imageWidth
			, long             imageLength
			, int              bitsPerSample
			, int              samplesPerPixel
			, int              photometricInterpretation
			, float            xResolution
			, float            yResolution
			, int              planarConfiguration
			, boolean          last
	) {

		boolean isOK;
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		HeaderOutputStream    setter     = new HeaderOutputStream(dataStream);

		writeIFD(
				setter
				, imageWidth
				, imageLength
				, bitsPerSample
				, samplesPerPixel
				, photometricInterpretation
				, xResolution
				, yResolution
				, planarConfiguration
				, last
		);

		if (setter.isFailed()) {
			isOK = false;
		} else {
			byte[] outputData = dataStream.toByteArray();

			// The single strip's offset is patched into the assembled bytes before they are
			// written.
			setStripOffsetIfNeed(outputData);

			try {
				outputStream.write(outputData);
				isOK = true;
			} catch (Throwable t) {
				isOK = false;
				Log.e(TAG, "outputStream.write(outputData) failed. " + t);
			}
		}

		return isOK;
	}

	public long getNextIFDOffset() {
		return nextIFDOffset;
	}

	/**
	 * Writes the header and places the first IFD directly after it, at offset 8.
	 */
	protected void writeHeader(HeaderOutputStream setter) {
		setter.setSHORT(0x4d4d);
		setter.setSHORT(42); // magic number (TIFF 6.0 spec)
		setter.setLONG(8);  // offset of first IFD
		nextIFDOffset = 8;
	}

	/**
	 * A DataOutputStream that logs and records write failures instead of throwing, so a whole IFD
	 * can be built and then checked once with isFailed.
	 */
	private static class HeaderOutputStream extends DataOutputStream {

		boolean failed;

		public boolean isFailed() {
			return failed;
		}

		public HeaderOutputStream(OutputStream stream) {
			super(stream);
			failed = false;
		}

		/**
		 * Count and offset are cast to int, so only their low 32 bits are written.
		 */
		void setIFDEntry(int inTag, int inType, long inNum, long inOff) {

			// 12-byte big-endian IFD entry: tag, type, count, value or offset

			try {
				writeShort((short)inTag);
				writeShort((short)inType);
				writeInt((int)inNum);
				writeInt((int)inOff);

			} catch (Throwable t) {
				Log.e(TAG, "SetIFDEntry failed. " + t);
				failed = true;
			}
		}

		void setIFDEntryWithLONGValue(int inTag, long inVal) {
			setIFDEntry(inTag, TYPE_LONG, 1, inVal);
		}

		void setIFDEntryWithSHORTValue(int inTag, int inVal1) {
			setIFDEntryWithSHORTValue(inTag, 1, inVal1, 0);
		}

		/**
		 * SHORT values sit left-justified in the 4-byte value field, two at most; the one-value
		 * overload pads with 0.
		 */
		void setIFDEntryWithSHORTValue(int inTag, long inNum, int inVal1, int inVal2) {
			try {
				writeShort((short)inTag);
				writeShort((short)TYPE_SHORT);
				writeInt((int)inNum);
				writeShort((short)inVal1);
				writeShort((short)inVal2);

			} catch (Throwable t) {
				Log.e(TAG, "SetIFDEntryWithSHORTValue failed. " + t);
				failed = true;
			}
		}

		void setSHORT(int inValue) {

			try {
				writeShort(inValue);

			} catch (Throwable t) {
				Log.e(TAG, "SetSHORT failed. " + t);
				failed = true;
			}
		}

		void setLONG(long inValue) {
			int i = (int)inValue;
			try {
				writeInt(i);

			} catch (Throwable t) {
				Log.e(TAG, "SetLONG failed. " + t);
				failed = true;
			}
		}

		void setRATIONAL(long inNume, long inDeno) {
			int i = (int)inNume;
			try {
				writeInt(i);
				writeInt((int)inDeno);

			} catch (Throwable t) {
				Log.e(TAG, "SetRATIONAL failed. " + t);
				failed = true;
			}
		}
	}

	/**
	 * Lays out one IFD: the tag count, 12 or 13 twelve-byte entries and the next-IFD offset.
	 * Out-of-line data follows in this order: BitsPerSample when there are more than two samples,
	 * strip offsets and byte counts when there is more than one strip, then X and Y resolution,
	 * after which the strips begin. filePos reserves these slots in the same order the tail of
	 * this method writes them.
	 */
	public void writeIFD(
			  HeaderOutputStream setter
			, long               imageWidth
			, long               imageLength
			, int                bitsPerSample
			, int                samplesPerPixel
			, int                photometricInterpretation
			, float              xResolution
			, float              yResolution
			, int                planarConfiguration
			, boolean last
	) {
		// Each row is one strip. Example: 8-bit gray, 100 x 50, planar 1 gives 50 strips of 100
		// bytes and 12 tags, so filePos = 8 + 2 + 144 + 4 = 158. Offsets go at 158, counts at 358
		// and resolutions at 558 and 566, so the strips start at 574 and the next IFD at 574 + 50
		// * 100 = 5574.
		long i;
		long rowsPerStrip   = 1;
		long stripsPerImage = imageLength;

		// Planar 2 stores each sample plane separately, so each row yields one strip per sample.
		if (planarConfiguration == 2)
			stripsPerImage *= samplesPerPixel;

		long stripByteCount = imageWidth;

		// 1-bit rows round up to whole bytes, so width 100 gives 13 bytes; interleaved samples
		// multiply the row size, so 3 samples at width 10 give 30.
		if (bitsPerSample == 1)
			stripByteCount = (stripByteCount+7)/8;
		if (planarConfiguration == 1)
			stripByteCount *= samplesPerPixel;

		stripByteCount *= rowsPerStrip;

		int numberOfTags;
		// PlanarConfiguration is written only for more than one sample, and it is the 13th tag.
		if (samplesPerPixel > 1) {
			numberOfTags = 13;
		} else {
			numberOfTags = 12;
		}

		long filePos = nextIFDOffset + 2 + numberOfTags * 12 + 4;

		setter.setSHORT(numberOfTags);
		setter.setIFDEntryWithLONGValue(ImageWidth, imageWidth);
		setter.setIFDEntryWithLONGValue(ImageLength, imageLength);

		// Up to two sample sizes fit in the entry itself; more go to an array at filePos.
		if (samplesPerPixel <= 2) {
			setter.setIFDEntryWithSHORTValue(BitsPerSample
					, samplesPerPixel
					, bitsPerSample
					, bitsPerSample);
		} else {
			setter.setIFDEntry(BitsPerSample, TYPE_SHORT, samplesPerPixel, filePos);
			filePos += samplesPerPixel * 2;
		}

		setter.setIFDEntryWithSHORTValue(Compression, 1);
		setter.setIFDEntryWithSHORTValue(PhotometricInterpretation, photometricInterpretation);

		// A single strip's offset fits in the entry but is not yet known, so 0 is written and the
		// buffer position is remembered for setStripOffsetIfNeed.
		if (stripsPerImage == 1) {
			setter.setIFDEntry(StripOffsets, TYPE_LONG, stripsPerImage, 0);
			// position of the entry's value field, patched later
			stripOffsetsMark = setter.size() - 4;
		} else {
			setter.setIFDEntry(StripOffsets, TYPE_LONG, stripsPerImage, filePos);
			filePos += 4 * stripsPerImage;
			stripOffsetsMark = 0;
		}

		setter.setIFDEntryWithSHORTValue(SamplesPerPixel, samplesPerPixel);

		// rowsPerStrip is 1 here, so the SHORT form is used.
		if (rowsPerStrip >= 65536)
			setter.setIFDEntryWithLONGValue(RowsPerStrip, rowsPerStrip);
		else
			setter.setIFDEntryWithSHORTValue(RowsPerStrip, (int)rowsPerStrip);

		if (stripsPerImage == 1) {
			setter.setIFDEntry(StripByteCounts, TYPE_LONG, stripsPerImage, stripByteCount);
		} else {
			setter.setIFDEntry(StripByteCounts, TYPE_LONG, stripsPerImage, filePos);
			filePos += 4 * stripsPerImage;
		}

		setter.setIFDEntry(XResolution, TYPE_RATIONAL, 1, filePos);
		filePos += 8;
		setter.setIFDEntry(YResolution, TYPE_RATIONAL, 1, filePos);
		filePos += 8;

		if (samplesPerPixel > 1) {
			setter.setIFDEntryWithSHORTValue(PlanarConfiguration, planarConfiguration);
		}

		setter.setIFDEntryWithSHORTValue(ResolutionUnit, 2);

		// All reserved slots end at filePos, so the first strip begins there.
		stripOffset = filePos;

		nextIFDOffset = stripOffset + stripsPerImage * stripByteCount;

		Log.v(TAG, "Next IFD offset " + (last ? 0 : nextIFDOffset));
		// The last page writes 0 as the next-IFD offset to end the chain, while nextIFDOffset
		// still advances.
		setter.setLONG(last ? 0 : nextIFDOffset);

		if (samplesPerPixel > 2) {
			for (i = samplesPerPixel; i > 0; --i)
				setter.setSHORT(bitsPerSample);
		}

		if (stripsPerImage != 1) {
			for (i = stripsPerImage; i > 0; --i) {
				setter.setLONG(stripOffset);
				stripOffset += stripByteCount;
			}
		}

		if (stripsPerImage > 1) {
			for (i = stripsPerImage; i > 0; --i)
				setter.setLONG(stripByteCount);
		}

		// Resolutions are stored as value * 1000 over 1000, keeping three decimals, so 300.0
		// becomes 300000/1000; any further fraction is truncated.
		setter.setRATIONAL((long)(xResolution*1000), 1000);
		setter.setRATIONAL((long) (yResolution * 1000), 1000);
	}

	private void setStripOffsetIfNeed(byte[] outputData) {
		// A single strip's offset is written in place into the StripOffsets entry;
		// 0 means the offsets were written as a separate array.
		if (stripOffsetsMark != 0) {
			// Most significant byte first, matching the order DataOutputStream used for the rest
			// of the buffer.
			outputData[stripOffsetsMark + 0 ] = (byte)(stripOffset >> 24);
			outputData[stripOffsetsMark + 1 ] = (byte)(stripOffset >> 16);
			outputData[stripOffsetsMark + 2 ] = (byte)(stripOffset >> 8);
			outputData[stripOffsetsMark + 3 ] = (byte)(stripOffset >> 0);
		}
	}
}
