/*
 * Numeric codes of a tagged page format: tag values, element types, attribute identifiers from 129
 * to 177, the enumerated values each attribute takes, and command codes for job, page and image.
 * Values repeat across groups; for example, 0 is eLetter, eSEF, eInch and eNoCompress. A value
 * therefore means something only beside the attribute it is written with.
 */
package com.selnenia.documenthub.print.utility;

public interface HBPL_SFP {

    // tag
    int type_Number = 160;
    int type_XY = 192;
    int type_BOX = 208;
    int type_Array = 176;

    int type_ubyte = 1;
    int type_uint16 = 2;
    int type_int16 = 3;
    int type_uint32 = 4;
    int type_int32 = 5;
    int type_float = 6;

    int eYoukei2 = 224;
    int eYoukei3 = 225;
    int eYoukei4 = 226;
    int eYouChoukei3 = 227;
    int eChoukei3 = 228;

    int eType_Entei_FX_N_AP = 1;

    int eVer_Entei_FX_N_AP = 1;

    int eType_Konan = 2;

    int eVer_Konan = 1;

    int eType_Mint = 4;

    int eVer_Mint = 1;

    int eType_DFAX = 5;

    int eVer_DFAX = 1;

    int eType_Turbot = 6;

    int eVer_Turbot = 1;

    int eType_ULC = 7;

    int eVer_ULC = 1;

    int attr_PaperSizeMismatch = 129;

    int attr_HBPLType = 130;

    int attr_HBPLVersion = 131;

    int attr_Orientation = 145;

    int attr_MediaSource = 146;

    int attr_MediaDestination = 147;

    int attr_MediaSize = 148;

    int attr_CustomMediaSize = 149;

    int attr_CustomMediaSizeUnit = 150;

    int attr_Offset = 151;

    int attr_DuplexSide = 152;

    int attr_PageID = 153;

    int attr_PrintArea = 154;

    int attr_NoCharge = 155;

    int eOrderPixel = 0;

    int eOrderLine = 1;

    int eOrderPlane = 2;

    int attr_CompressMode = 156;

    int eNoCompress = 0;

    int eYDoubler = 2;

    int eXDoubler = 1;

    /**
     * Numerically, eXYDoubler equals eXDoubler | eYDoubler (1 | 2 = 3).
     */
    int eXYDoubler = 3;

    int eNoDoubler = 0;

    int attr_ColorSpace = 157;

    int eDeviceK = 1;

    int eDeviceKYMC = 3;

    int eDeviceW = 17;

    int eDeviceRGB = 18;

    int eDeviceSK = 9;

    int eDeviceTRGB = 22;

    int eDeviceSKCMY = 139;

    int eLEF = 1;

    int eSEF = 0;

    int eDuplexFront = 1;

    int eDuplexBack = 2;

    int eSide = 2;

    int eSimplex = 0;

    int eInch = 0;

    int eMilimeter = 1;

    int eDeciMilimeter = 2;

    int ePixel = 3;

    /**
     * Tray codes run consecutively, so eTrayN is N + 1 for N from 1 to 8, with eBypass just below
     * at 1.
     */
    int eTray1 = 2;

    int eTray2 = 3;

    int eTray3 = 4;

    int eTray4 = 5;

    int eTray5 = 6;

    int eTray6 = 7;

    int eTray7 = 8;

    int eTray8 = 9;

    int eBypass = 1;

    int eLetter = 0;

    int eLegal = 1;

    int eLedger = 4;

    int eTokuA3 = 201;

    int e12x18 = 202;

    int e13x18 = 203;

    int eStatement = 204;

    int eFolio = 205;

    int eMexicoFolio = 206;

    int eHakkai = 19;

    int eHakkaiGCO = 211;

    int eJuurokkai = 20;

    int eJuurokkaiGCO = 212;

    int eChargeON = 0;

    int eChargeOFF = 1;

    /**
     * This has the value 160, the same as type_Number, so tags and attribute identifiers cannot be
     * told apart by value alone.
     */
    int attr_ColorDepth = 160;

    int attr_NumPlanes = 159;

    int attr_PixelOrder = 158;

    int attr_DataArea = 162;

    int attr_PlaneNumber = 163;

    int attr_ImageData = 164;

    int attr_ImageRotation = 167;

    int eRotated = 1;

    int eNotRotated = 0;

    int attr_ImageType = 166;

    int attr_ImageOffset = 168;

    int attr_ImageSize = 169;

    int eImageRect = 1;

    int eImageRaster = 0;

    int attr_PageAbort = 175;

    int eAbort = 1;

    int eIgnore = 1;

    int eContinue = 0;

    int cmd_BeginJob = 65;

    /**
     * Begin and end codes pair up: job 65 and 66, page 67 and 68, and image 81 and 83, with
     * cmd_DrawImage at 82 between them.
     */
    int cmd_BeginPage = 67;

    int cmd_BeginImage = 81;

    int cmd_DrawImage = 82;

    int cmd_EndImage = 83;

    int cmd_EndJob = 66;

    int cmd_EndPage = 68;

    int cmd_YOffset = 84;

    int cmd_NOP = 0;

    int decodeParam_Mono = 264;

    int decodeParam_Color = 256;

    int defMaxLen = 17057;

    int eError = 0;

    int eExec = 3;

    int eC5 = 8;

    int eDL = 9;

    int eB4 = 10;

    int eB5 = 11;

    int eB6 = 17;

    int eA3 = 5;

    /**
     * eA4 is 2 here, while HBPL_AIO.eA4 is 1. eA5, eB5, eLetter, eLegal, eFolio, eStatement and
     * eAuto are also in both interfaces. A class implementing both must qualify these names, or
     * using them is a compile error.
     */
    int eA4 = 2;

    int eA5 = 15;

    int eA6 = 16;

    int eB5Envelope = 12;

    int eMonarch = 7;

    int eCOM10 = 6;

    int eLRLE = 4;

    int eN_Compress = 3;

    int ePrinterCurrent = 255;

    int eDefaultPaper = 96;

    int eCenter = 1;

    int eDeltaRow_DFAX = 6;

    int eFree = 255;

    int eDefault = 0;

    int attr_Rotate = 165;

    int attr_Yoffset = 177;

    int eAuto = 0;

    int eDeltaRow = 2;

    int eJBIG = 5;

    int eALLA = 1;

    int defEstimageOrder = 274960;

    int decodeAlla5Param_Color = 65792;

    int eVer_Entei_FX_N_AP_Scanner = 2;

    /**
     * This shares type 1 with eType_Entei_FX_N_AP and differs only in version, 2 against 1. Types
     * 6 and 7 are each named twice.
     */
    int eType_Entei_FX_N_AP_Scanner = 1;

    int eType_NLM = 3;

    int eVer_NLM = 1;

    int eType_ALLA5CH = 6;

    int eType_ALLA5CH_LPH = 7;

    int ePostcard = 13;

    int e4x6 = 215;

    int eDoublePostCard = 14;

    int alla5HeaderSize = 32;

    int attr_ExpandOption = 161;

}
