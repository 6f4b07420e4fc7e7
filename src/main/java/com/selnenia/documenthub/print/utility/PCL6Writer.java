/*
 * Turns page-building calls into a PCL XL byte stream through the inherited put methods. Each
 * public method sends its attributes through the private encoders and then the operator byte. Each
 * encoder writes a type tag, the value bytes low byte first, and the attribute marker. The only
 * state is the units-per-inch value fixed at construction. putBeginSession announces it, and
 * units() uses it to scale every point coordinate. Under the PCL XL format, pages from
 * putBeginPage to putEndPage sit between putOpenDataSource and putCloseDataSource, inside a
 * session opened after putHeader.
 */
package com.selnenia.documenthub.print.utility;

import java.io.OutputStream;

/**
 * Encodes PCL XL operators. Each operator is written as its attribute list (value tag, value,
 * type_attr_ubyte, attribute id) followed by the operator byte. The stream is low byte first
 * (header ')'), and coordinates given in 72-dpi points are scaled to the session's units per
 * inch.
 */
public class PCL6Writer extends PrintStreamWriter implements PCL6 {
	private static final String TAG = "PrintUtil.PCL6Writer";

	/**
	 * Units per inch on both axes; at 600, one point (1/72 inch) becomes 600 / 72 ≈ 8.33 units.
	 */
	private final int unitsPerMeasure_;

	public PCL6Writer(OutputStream outputStream, int unitsPerMeasure) {
		super(outputStream);
		unitsPerMeasure_ = unitsPerMeasure;
	}

	/** Byte order of the stream: eBinaryLowByteFirst. */
	public int getEndian() {
		return eBinaryLowByteFirst;
	}

	public void putHeader() {
		put(str_Header_Little);
	}

	public void putBeginSession() {
		// The same value goes to X and Y, so units are square; it must agree with the scaling in
		// units(), or every coordinate lands at the wrong size.
		putUInt16XY(unitsPerMeasure_, unitsPerMeasure_, attr_UnitsPerMeasure);
		putUByte(eInch, attr_Measure);
		putUByte(eNoReporting, attr_ErrorReport);
		put(op_BeginSession);
	}

	public void putEndSession() {
		put(op_EndSession);
	}

	public void putOpenDataSource() {
		putUByte(eDefaultDataSource, attr_SourceType);
		// Declaring the data order through getEndian keeps it in step with putInt16, which always
		// writes the low byte first.
		putUByte(getEndian(), attr_DataOrg);
		put(op_OpenDataSource);
	}

	public void putCloseDataSource() {
		put(op_CloseDataSource);
	}

	/**
	 * -1 (or null) leaves an attribute out. A media size code below 0 sends the custom size, given in
	 * points, in inches. pageAngle is not sent.
	 */
	public void putBeginPage(int orientation, int mediaSource, int mediaSize, float customWidth,
			float customHeight, String mediaType, int pageAngle, int simplexPageMode,
			int duplexPageMode, int duplexPageSide) {
		putUByte(orientation, attr_Orientation);
		if (mediaSize >= 0) {
			putUByte(mediaSize, attr_MediaSize);
		} else {
			// The custom size is sent in inches to match eInch below; a 612 by 792 point page
			// becomes 8.5 by 11.
			putReal32XY(customWidth / 72f, customHeight / 72f, attr_CustomMediaSize);
			putUByte(eInch, attr_CustomMediaSizeUnits);
		}
		if (mediaSource >= 0) {
			putUByte(mediaSource, attr_MediaSource);
		}
		if (mediaType != null) {
			putUByteArray(mediaType.getBytes(), attr_MediaType);
		}
		if (simplexPageMode >= 0) {
			putUByte(simplexPageMode, attr_SimplexPageMode);
		}
		if (duplexPageMode >= 0) {
			putUByte(duplexPageMode, attr_DuplexPageMode);
		}
		if (duplexPageSide >= 0) {
			putUByte(duplexPageSide, attr_DuplexPageSide);
		}
		put(op_BeginPage);
	}

	public void putEndPage(int copies) {
		// Copies go out as a 16-bit value, so only the low 16 bits of the count are written.
		putUInt16(copies, attr_PageCopies);
		put(op_EndPage);
	}

	public void putEndPage() {
		put(op_EndPage);
	}

	/** A comment telling the printer not to count the page. */
	public void putNonAccounting() {
		putUByteArray(cmt_accounting_none.getBytes(), attr_CommentData);
		put(op_Comment);
	}

	public void putSetPageDefaultCTM() {
		put(op_SetPageDefaultCTM);
	}

	public void putSetPageOrigin(float x, float y) {
		// The origin uses signed 16-bit values so it can be negative or left of the page edge.
		putSInt16XY(units(x), units(y), attr_PageOrigin);
		put(op_SetPageOrigin);
	}

	public void putSetPageScale(float x, float y) {
		putReal32XY(x, y, attr_PageScale);
		put(op_SetPageScale);
	}

	public void putSetPageRotation(int degrees) {
		// Signed, so -90 is written as the two bytes 0xA6 then 0xFF.
		putTag(type_sint16);
		putInt16(degrees);
		putAttr(attr_PageAngle);
		put(op_SetPageRotation);
	}

	public void putSetROP(int rop) {
		putUByte(rop, attr_ROP3);
		put(op_SetROP);
	}

	public void putSetPaintTxMode(int mode) {
		putUByte(mode, attr_TxMode);
		put(op_SetPaintTxMode);
	}

	public void putSetSourceTxMode(int mode) {
		putUByte(mode, attr_TxMode);
		put(op_SetSourceTxMode);
	}

	public void putSetClipToPage() {
		put(op_SetClipToPage);
	}

	public void putSetClipRectancle(float left, float top, float right, float bottom) {
		// The box values follow in the order left, top, right, bottom, each scaled from points.
		putUByte(eInterior, attr_ClipRegion);
		putTag(type_sint16_box);
		putInt16(units(left));
		putInt16(units(top));
		putInt16(units(right));
		putInt16(units(bottom));
		putAttr(attr_BoundingBox);
		put(op_SetClipRectangle);
	}

	public void putSetCursor(float x, float y) {
		putSInt16XY(units(x), units(y), attr_Point);
		put(op_SetCursor);
	}

	public void putSetColorSpace(int colorSpace) {
		putUByte(colorSpace, attr_ColorSpace);
		put(op_SetColorSpace);
	}

	/** 8 bits per sample, direct pixels; the destination size is given in points. */
	public void putBeginImage(int sourceWidth, int sourceHeight, float destinationWidth, float destinationHeight) {
		putUByte(eDirectPixel, attr_ColorMapping);
		putUByte(e8Bit, attr_ColorDepth);
		putUInt16(sourceWidth, attr_SourceWidth);
		putUInt16(sourceHeight, attr_SourceHeight);
		// The destination size is in session units; 144 points at 600 units per inch gives 1200.
		putUInt16XY(units(destinationWidth), units(destinationHeight), attr_DestinationSize);
		put(op_BeginImage);
	}

	/**
	 * ReadImage and the data length that introduces the image data; the caller writes the data. An
	 * uncompressed block has unpadded rows.
	 */
	public void putReadImage(int startLine, int blockHeight, int compressMode, int dataLength) {
		putUInt16(startLine, attr_StartLine);
		putUInt16(blockHeight, attr_BlockHeight);
		putUByte(compressMode, attr_CompressMode);
		if (compressMode == eNoCompression) {
			// This attribute is sent only for eNoCompression; other modes leave it out.
			putUByte(1, attr_PadBytesMultiple);
		}
		put(op_ReadImage);
		// The 32-bit length follows the operator, and the caller must then write exactly that many
		// bytes.
		putTag(type_dataLength);
		putInt32(dataLength);
	}

	public void putEndImage() {
		put(op_EndImage);
	}

	public void putPushGS() {
		put(op_PushGS);
	}

	public void putPopGS() {
		put(op_PopGS);
	}

	public void putNewPath() {
		put(op_NewPath);
	}

	public void putLinePath(float x, float y) {
		putSInt16XY(units(x), units(y), attr_EndPoint);
		put(op_LinePath);
	}

	public void putSetPenWidth(float width) {
		putUInt16(units(width), attr_PenWidth);
		put(op_SetPenWidth);
	}

	public void putPaintPath() {
		put(op_PaintPath);
	}

	// Encoding

	private int units(float points) {
		// Rounds to the nearest unit; 10 points at 600 units per inch is 83.33, which is sent as
		// 83.
		return Math.round(points * unitsPerMeasure_ / 72f);
	}

	private void putTag(int tag) {
		put(tag);
	}

	private void putAttr(int attr) {
		put(type_attr_ubyte);
		put(attr);
	}

	private void putInt16(int value) {
		// Only the low 16 bits are kept; higher bits of value are dropped.
		put(value & 0xFF);
		put((value >> 8) & 0xFF);
	}

	private void putInt32(int value) {
		putInt16(value);
		putInt16(value >> 16);
	}

	private void putUByte(int value, int attr) {
		putTag(type_ubyte);
		// Masked to 8 bits, so a value of 256 is written as 0.
		put(value & 0xFF);
		putAttr(attr);
	}

	private void putUInt16(int value, int attr) {
		putTag(type_uint16);
		putInt16(value);
		putAttr(attr);
	}

	private void putUInt16XY(int x, int y, int attr) {
		putTag(type_uint16_xy);
		putInt16(x);
		putInt16(y);
		putAttr(attr);
	}

	private void putSInt16XY(int x, int y, int attr) {
		putTag(type_sint16_xy);
		putInt16(x);
		putInt16(y);
		putAttr(attr);
	}

	private void putReal32XY(float x, float y, int attr) {
		putTag(type_real32_xy);
		// The IEEE 754 bit pattern of each float goes out as a 32-bit little-endian integer.
		putInt32(Float.floatToIntBits(x));
		putInt32(Float.floatToIntBits(y));
		putAttr(attr);
	}

	private void putUByteArray(byte[] data, int attr) {
		putTag(type_ubyte_array);
		// The element count is itself a tagged uint16 value placed before the bytes.
		putTag(type_uint16);
		putInt16(data.length);
		put(data);
		putAttr(attr);
	}
}
