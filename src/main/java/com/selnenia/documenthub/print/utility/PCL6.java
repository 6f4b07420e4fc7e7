/*
 * Collects the byte codes and fixed strings a PCL6 stream is built from: the stream header,
 * operator tags, attribute identifiers, data type tags and the enumerated values that attributes
 * take. Because it is an interface of constants, an implementing class such as the graphics
 * context can use these names without qualification. In the stream a value comes first, led by its
 * data type tag, then the attribute it belongs to, and the operator comes last, consuming the
 * attributes written just before it.
 */
package com.selnenia.documenthub.print.utility;

public interface PCL6 {
	/* Version */
	public static final String str_Header_Big 					= "( HP-PCL XL;2;1\n";
	public static final String str_Header_Little 				= ") HP-PCL XL;2;1\n";

	/* For comment. */
	public static final String cmt_color_none 					= "FXPC=00";
	public static final String cmt_accounting_none 				= "FXCC=00";

	/* operator */
	public static final int op_BeginImage 						= 0xB0;
	public static final int op_BeginPage 						= 0x43;
	public static final int op_BeginSession 					= 0x41;
	public static final int op_CloseDataSource 					= 0x49;
	public static final int op_CloseSubPath 					= 0x84;
	public static final int op_Comment 							= 0x47;
	public static final int op_EndImage 						= 0xB2;
	public static final int op_EndPage 							= 0x44;
	public static final int op_EndSession 						= 0x42;
	public static final int op_LinePath 						= 0x9B;
	/**
	 * A stroke is built as NewPath, SetCursor to the start point, one LinePath per segment, then
	 * PaintPath with the current pen.
	 */
	public static final int op_NewPath 							= 0x85;
	public static final int op_OpenDataSource 					= 0x48;
	public static final int op_PaintPath 						= 0x86;
	public static final int op_PopGS 							= 0x60;
	/**
	 * PushGS saves the graphics state and PopGS restores it, so the two have to be balanced.
	 */
	public static final int op_PushGS 							= 0x61;
	public static final int op_ReadImage 						= 0xB1;
	public static final int op_SetBrushSource 					= 0x63;
	public static final int op_SetCharAttributes 				= 0x56;
	public static final int op_SetCharScale 					= 0x65;
	public static final int op_SetClipRectangle 				= 0x68;
	public static final int op_SetClipToPage 					= 0x69;
	public static final int op_SetColorSpace 					= 0x6A;
	public static final int op_SetCursor 						= 0x6B;
	public static final int op_SetFillMode 						= 0x6E;
	public static final int op_SetFont 							= 0x6F;
	public static final int op_SetLineCap 						= 0x71;
	public static final int op_SetLineDash 						= 0x70;
	public static final int op_SetLineJoin 						= 0x72;
	public static final int op_SetMiterLimit 					= 0x73;
	/**
	 * These four act on the page's coordinate transform, which applies to coordinates written
	 * after them.
	 */
	public static final int op_SetPageDefaultCTM 				= 0x74;
	public static final int op_SetPageOrigin 					= 0x75;
	public static final int op_SetPageRotation 					= 0x76;
	public static final int op_SetPageScale 					= 0x77;
	public static final int op_SetPaintTxMode 					= 0x78;
	public static final int op_SetPenSource 					= 0x79;
	public static final int op_SetPenWidth 						= 0x7A;
	public static final int op_SetROP 							= 0x7B;
	public static final int op_SetSourceTxMode 					= 0x7C;
	public static final int op_Text 							= 0xA8;

	/* attribute */
	public static final int attr_BlockHeight 					= 0x63;
	public static final int attr_BoundingBox 					= 0x42;
	public static final int attr_CharScale 						= 0xA4;
	public static final int attr_CharSize 						= 0xA6;
	public static final int attr_ClipMode 						= 0x54;
	public static final int attr_ClipRegion 					= 0x53;
	public static final int attr_ColorDepth 					= 0x62;
	public static final int attr_ColorMapping 					= 0x64;
	public static final int attr_ColorSpace 					= 0x03;
	public static final int attr_CommentData 					= 0x81;
	public static final int attr_CompressMode 					= 0x65;
	public static final int attr_ControlPoint1 					= 0x51;
	public static final int attr_ControlPoint2 					= 0x52;
	public static final int attr_CustomMediaSize 				= 0x2F;
	public static final int attr_CustomMediaSizeUnits 			= 0x30;
	/**
	 * DataOrg takes eBinaryHighByteFirst or eBinaryLowByteFirst, the same byte-order choice the
	 * two headers make.
	 */
	public static final int attr_DataOrg 						= 0x82;
	public static final int attr_DestinationSize 				= 0x67;
	public static final int attr_DuplexPageMode 				= 0x35;
	public static final int attr_DuplexPageSide 				= 0x36;
	public static final int attr_EndPoint 						= 0x45;
	public static final int attr_ErrorReport 					= 0x8F;
	public static final int attr_FillMode 						= 0x46;
	public static final int attr_FontName 						= 0xA8;
	public static final int attr_GrayLevel 						= 0x09;
	public static final int attr_LineCapStyle 					= 0x47;
	public static final int attr_LineDashStyle 					= 0x4A;
	public static final int attr_LineJoinStyle 					= 0x48;
	/**
	 * Measure and UnitsPerMeasure together define one user unit; eInch with 600 units per measure
	 * makes one unit 1/600 inch.
	 */
	public static final int attr_Measure 						= 0x86;
	public static final int attr_MediaSize 						= 0x25;
	public static final int attr_MediaSource 					= 0x26;
	public static final int attr_MediaType 						= 0x27;
	public static final int attr_MiterLength 					= 0x49;
	public static final int attr_NullPen 						= 0x05;
	public static final int attr_NumberOfPoints 				= 0x4D;
	public static final int attr_Orientation 					= 0x28;
	public static final int attr_PadBytesMultiple 				= 0x6E;
	public static final int attr_PageAngle 						= 0x29;
	public static final int attr_PageCopies 					= 0x31;
	public static final int attr_PageOrigin 					= 0x2A;
	public static final int attr_PageScale 						= 0x2B;
	public static final int attr_PenWidth 						= 0x4B;
	public static final int attr_Point 							= 0x4C;
	public static final int attr_PointType 						= 0x50;
	public static final int attr_RGBColor 						= 0x0B;
	public static final int attr_ROP3 							= 0x2C;
	public static final int attr_SimplexPageMode 				= 0x34;
	public static final int attr_SolidLine 						= 0x4E;
	public static final int attr_SourceHeight 					= 0x6B;
	public static final int attr_SourceType 					= 0x88;
	public static final int attr_SourceWidth 					= 0x6C;
	/**
	 * StartLine and BlockHeight place a ReadImage band inside the whole image; for example, rows
	 * 400 to 799 are sent as StartLine 400 and BlockHeight 400.
	 */
	public static final int attr_StartLine 						= 0x6D;
	public static final int attr_StartPoint 					= 0x4F;
	public static final int attr_SymbolSet 						= 0xAA;
	public static final int attr_TextData 						= 0xAB;
	public static final int attr_TxMode 						= 0x2D;
	public static final int attr_UnitsPerMeasure 				= 0x89;
	public static final int attr_WritingMode 					= 0xAD;
	public static final int attr_XSpacingData 					= 0xAF;

	/* data type tag. */
	public static final int type_attr_ubyte 					= 0xF8;
	public static final int type_attr_uint16 					= 0xF9;
	public static final int type_dataLength 					= 0xFA;
	public static final int type_dataLengthByte 				= 0xFB;

	/**
	 * Scalar value tags run from 0xC0 to 0xC5 in the order ubyte, uint16, uint32, sint16, sint32,
	 * real32.
	 */
	public static final int type_real32 						= 0xC5;
	public static final int type_sint16 						= 0xC3;
	public static final int type_sint32 						= 0xC4;
	public static final int type_ubyte 		 					= 0xC0;
	public static final int type_uint16 	 					= 0xC1;
	public static final int type_uint32                         = 0xC2;

	/**
	 * Compound tags keep the scalar order in the low nibble. Arrays add 8, so sint16 0xC3 becomes
	 * 0xCB; xy pairs start at 0xD0 and boxes at 0xE0. Real32 is therefore 0xCD, 0xD5 and 0xE5.
	 */
	public static final int type_real32_array					= 0xCD;
	public static final int type_real32_box						= 0xE5;
	public static final int type_real32_xy						= 0xD5;
	public static final int type_sint16_array 					= 0xCB;
	public static final int type_sint16_box 					= 0xE3;
	public static final int type_sint16_xy 						= 0xD3;
	public static final int type_sint32_array 					= 0xCC;
	public static final int type_sint32_box 					= 0xE4;
	public static final int type_sint32_xy 						= 0xD4;
	public static final int type_uint16_array 					= 0xC9;
	public static final int type_uint16_box 					= 0xE1;
	public static final int type_uint16_xy 						= 0xD1;
	public static final int type_uint32_array 					= 0xCA;
	public static final int type_uint32_box 					= 0xE2;
	public static final int type_uint32_xy 						= 0xD2;
	public static final int type_ubyte_array 					= 0xC8;
	public static final int type_ubyte_box 						= 0xE0;
	public static final int type_ubyte_xy 						= 0xD0;

	/* attribute value */
	public static final int eButtCap 							= 0;
	public static final int eRoundCap 							= 1;
	public static final int eSquareCap 							= 2;
	public static final int eTriangleCap 						= 3;

	public static final int eMiterJoin 							= 0;
	public static final int eRoundJoin 							= 1;
	public static final int eBevelJoin 							= 2;
	public static final int eNoJoin 							= 3;

	/**
	 * MediaSize values; eExecPaper and eMonarchEnvelope sit at the end of the list although their
	 * numbers fall between the others.
	 */
	public static final int eLetterPaper 						= 0;
	public static final int eLegalPaper 						= 1;
	public static final int eA4Paper 							= 2;
	public static final int eLedgerPaper 						= 4;
	public static final int eA3Paper 							= 5;
	public static final int eCOM10Envelope 						= 6;
	public static final int eC5Envelope 						= 8;
	public static final int eDLEnvelope 						= 9;
	public static final int eJB4Paper 							= 10;
	public static final int eB5Envelope 						= 12;
	public static final int eJPostcard 							= 14;
	public static final int eJDoublePostcard 					= 15;
	public static final int eA5Paper 							= 16;
	public static final int eA6Paper 							= 17;
	public static final int eJB6Paper 							= 18;
	public static final int eExecPaper 							= 3;
	public static final int eMonarchEnvelope 					= 7;
	/**
	 * MediaSource values, from eDefaultSource 0 up to eThirdCassette 7, are mixed in with paper
	 * sizes and with the data source value eDefaultDataSource.
	 */
	public static final int eAutoSelect 						= 1;
	public static final int eDefaultSource 						= 0;
	public static final int eJB5Paper 							= 11;
	public static final int eMultiPurposeTray 					= 3;
	public static final int eLowerCassette 						= 5;
	public static final int eEnvelopeTray 						= 6;
	public static final int eDefaultDataSource 					= 0;
	public static final int eUpperCassette 						= 4;
	public static final int eThirdCassette 						= 7;
	public static final int eManualFeed 						= 2;

	/**
	 * CompressMode values; eDeltaRowCompression encodes each row against the one before it, which
	 * is why the graphics context keeps a copy of the previous row.
	 */
	public static final int eJPEGCompression                     = 2;
	public static final int eNoCompression 						 = 0;
	public static final int eRLECompression 					 = 1;
	public static final int eDeltaRowCompression 				 = 3;

	/**
	 * ColorDepth values; e8Bit selects 8 bits per component.
	 */
	public static final int e1Bit 								= 0;
	public static final int e4Bit 								= 1;
	public static final int e8Bit 								= 2;

	public static final int eDirectPixel 						= 0;
	public static final int eIndexedPixel 						= 1;

	/**
	 * FillMode values for filling a path.
	 */
	public static final int eNonZeroWinding 					= 0;
	public static final int eEvenOdd 							= 1;

	public static final int eFrontMediaSide 					= 0;
	public static final int eBackMediaSide 						= 1;

	public static final int eSimplexFrontSide					= 0;

	/**
	 * TxMode values: eOpaque 0 here and eTransparent 1 further down.
	 */
	public static final int eOpaque 							= 0;

	public static final int eInterior 							= 0;
	public static final int eExterior 							= 1;

	public static final int eVertical 							= 1;
	public static final int eHorizontal 						= 0;

	/**
	 * ColorSpace value for RGB; eGray, 1, is declared below, and the graphics context picks one of
	 * the two for each image.
	 */
	public static final int eRGB 								= 2;

	public static final int eLandscapeOrientation 				= 1;
	public static final int ePortraitOrientation 				= 0;
	public static final int eReverseLandscape 					= 3;
	public static final int eReversePortrait 					= 2;

	/**
	 * Measure values naming the unit that UnitsPerMeasure divides.
	 */
	public static final int eInch 								= 0;
	public static final int eTenthsOfMilimeter 					= 2;
	public static final int eMilimeter 							= 1;

	/**
	 * ErrorReport values; each eNW value is its plain counterpart plus 3, so eBackChannel 1
	 * becomes eNWBackChannel 4.
	 */
	public static final int eBackChAndErrPage 					= 3;
	public static final int eBackChannel 						= 1;
	public static final int eErrorPage 							= 2;
	public static final int eNWBackChAndErrPage 				= 6;
	public static final int eNWBackChannel 						= 4;
	public static final int eNWErrorPage 						= 5;

    public static final int eBinaryHighByteFirst                 = 0;
    public static final int eBinaryLowByteFirst                  = 1;
	public static final int eNoReporting 						 = 0;

	public static final int eGray 								= 1;

	public static final int eTransparent 						= 1;

	/**
	 * DuplexPageMode values for the binding edge.
	 */
	public static final int eDuplexVerticalBinding 				= 1;
	public static final int eDuplexHorizontalBinding 			= 0;

	/**
	 * Personality name string for the PCL6 language.
	 */
	public static final String str_personality 				= "PCLXL";
}
