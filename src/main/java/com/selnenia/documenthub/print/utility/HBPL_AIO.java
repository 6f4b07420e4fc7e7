/*
 * Constants for the writer's job and page commands: imageable and output pixel sizes per paper,
 * tray, compression, paper size and media type codes, and mode values. Output sizes equal
 * imageable sizes except the A4 width (5120 against 4800) and the Letter width (5120 against
 * 4932). Every output size stays within OUTPUT_SIZE_MAX_WIDTH by OUTPUT_SIZE_MAX_HEIGHT.
 */
package com.selnenia.documenthub.print.utility;

public interface HBPL_AIO {

    int IMAGEABLE_SIZE_A4_WIDTH = 4800;
    int IMAGEABLE_SIZE_A4_HEIGHT = 6828;
    int IMAGEABLE_SIZE_B5_WIDTH = 4608;
    int IMAGEABLE_SIZE_B5_HEIGHT = 5886;
    int IMAGEABLE_SIZE_A5_WIDTH = 3584;
    int IMAGEABLE_SIZE_A5_HEIGHT = 4769;
    int IMAGEABLE_SIZE_C5_WIDTH = 4096;
    int IMAGEABLE_SIZE_C5_HEIGHT = 5219;
    int IMAGEABLE_SIZE_Com10_WIDTH = 2560;
    int IMAGEABLE_SIZE_Com10_HEIGHT = 5511;
    int IMAGEABLE_SIZE_Monarch_WIDTH = 2560;
    int IMAGEABLE_SIZE_Monarch_HEIGHT = 4311;
    int IMAGEABLE_SIZE_DL_WIDTH = 3072;
    int IMAGEABLE_SIZE_DL_HEIGHT = 5011;
    int IMAGEABLE_SIZE_Folio_WIDTH = 5120;
    int IMAGEABLE_SIZE_Folio_HEIGHT = 7611;
    int IMAGEABLE_SIZE_Legal_WIDTH = 5120;
    int IMAGEABLE_SIZE_Legal_HEIGHT = 8211;
    int IMAGEABLE_SIZE_Letter_WIDTH = 4932;
    int IMAGEABLE_SIZE_Letter_HEIGHT = 6411;
    int IMAGEABLE_SIZE_Executive_WIDTH = 4608;
    int IMAGEABLE_SIZE_Executive_HEIGHT = 6111;

    int OUTPUT_SIZE_MAX_WIDTH = 5200;
    int OUTPUT_SIZE_MAX_HEIGHT = 8400;
    int OUTPUT_SIZE_A4_WIDTH = 5120;
    int OUTPUT_SIZE_A4_HEIGHT = 6828;
    int OUTPUT_SIZE_B5_WIDTH = 4608;
    int OUTPUT_SIZE_B5_HEIGHT = 5886;
    int OUTPUT_SIZE_A5_WIDTH = 3584;
    int OUTPUT_SIZE_A5_HEIGHT = 4769;
    int OUTPUT_SIZE_C5_WIDTH = 4096;
    int OUTPUT_SIZE_C5_HEIGHT = 5219;
    int OUTPUT_SIZE_Com10_WIDTH = 2560;
    int OUTPUT_SIZE_Com10_HEIGHT = 5511;
    int OUTPUT_SIZE_Monarch_WIDTH = 2560;
    int OUTPUT_SIZE_Monarch_HEIGHT = 4311;
    int OUTPUT_SIZE_DL_WIDTH = 3072;
    int OUTPUT_SIZE_DL_HEIGHT = 5011;
    int OUTPUT_SIZE_Folio_WIDTH = 5120;
    int OUTPUT_SIZE_Folio_HEIGHT = 7611;
    int OUTPUT_SIZE_Legal_WIDTH = 5120;
    int OUTPUT_SIZE_Legal_HEIGHT = 8211;
    int OUTPUT_SIZE_Letter_WIDTH = 5120;
    int OUTPUT_SIZE_Letter_HEIGHT = 6411;
    int OUTPUT_SIZE_Executive_WIDTH = 4608;
    int OUTPUT_SIZE_Executive_HEIGHT = 6111;

    /**
     * eAuto shares the value 0 with eNoCompression, eColor and eCustomSize.
     */
    int eAuto = 0;

    int eMultiPurposeTray = 1;
    int eManualTray = 2;

    int eNoCompression = 0;
    int eJBIGCompression = 1;

    /**
     * Paper size and media type codes share plain ints. eA5 and eCovers are both 3, and
     * ePlain_Side2, eStatement and ePostCard are all 8, so a value is read by the parameter it
     * fills, not by its name.
     */
    int eA4 = 1;
    int eA5 = 3;
    int eB5 = 2;
    int eExecutive = 5;
    int eFolio = 6;
    int eLegal = 7;
    int eLetter = 4;
    int eCovers = 3;
    int eCoated = 4;
    int eCoated_Side2 = 11;
    int eCovers_Side2 = 10;
    int ePlain_Side2 = 8;
    int ePalinThick_Side2 = 9;
    int eRecycled_Side2 = 12;
    int ePlain = 1;
    int ePlainThick = 2;
    int eRecycled = 7;
    int eStatement = 8;
    int eEnvelope = 6;
    int eLabel = 5;
    int ePostCard = 8;
    int eEnvelop_Com10 = 9;
    int eEnvelop_Monarch = 10;
    int eEnvelop_C5 = 11;
    int eEnvelop_DL = 12;
    int ePostCard_100x148 = 13;
    int ePostCard_148x200 = 14;
    /**
     * ePostCard_148x200 and ePostcard_JPN share the code 14.
     */
    int ePostcard_JPN = 14;
    int eYougata_2 = 15;
    int eYougata_3 = 16;
    int eYougata_4 = 17;
    int eYougata_6 = 18;
    int eYounaga_3 = 19;
    int eNagagata_3 = 20;
    int eNagagata_4 = 21;
    int eKakugata_3 = 22;

    int eColor = 0;
    int eNormalMode = 1;
    int eEnhancedMode = 2;
    /**
     * eCustomSize is 0, the mediaSize value for which putStartPage writes the paper width and
     * height.
     */
    int eCustomSize = 0;

}
