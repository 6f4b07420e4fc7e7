/*
 * Holds width and height figures for named paper, photo and envelope sizes, each built from a
 * millimetre or inch value by mm_to_point or inch_to_point when the class loads. Two getSize
 * overloads, one keyed by print size type and one by media type, look the type up in a switch and
 * wrap the matching pair in a new CGSize. A type without a case yields a 0 by 0 size, never null,
 * so callers must test for zero rather than null. The conversion methods come from the Units base
 * class.
 */
package com.selnenia.documenthub.print.utility;

public class MediaSize extends Units {

    /**
     * Each size is a width and height pair in the order getSize hands them to CGSize.make; most
     * pairs are portrait, with width the shorter side.
     */
    static final float MEDIA_SIZE_L_WIDTH = inch_to_point(3.5);
    static final float MEDIA_SIZE_L_HEIGHT = inch_to_point(5.0);

    static final float MEDIA_SIZE_2L_WIDTH = inch_to_point(5.0);
    static final float MEDIA_SIZE_2L_HEIGHT = inch_to_point(7.0);

    /**
     * Same millimetre values as the Hagaki pair further down.
     */
    static final float MEDIA_SIZE_POSTCARD_WIDTH = mm_to_point(100.0);
    static final float MEDIA_SIZE_POSTCARD_HEIGHT = mm_to_point(148.0);

    /**
     * At 72 points per inch, A4's 210 by 297 mm comes to about 595.3 by 841.9.
     */
    static final float MEDIA_SIZE_A4_WIDTH = mm_to_point(210.0);
    static final float MEDIA_SIZE_A4_HEIGHT = mm_to_point(297.0);

    /**
     * At 72 points per inch, Letter is exactly 612 by 792.
     */
    static final float MEDIA_SIZE_LETTER_WIDTH = inch_to_point(8.5);
    static final float MEDIA_SIZE_LETTER_HEIGHT = inch_to_point(11.0);

    static final float MEDIA_SIZE_B5_WIDTH = mm_to_point(182.0);
    static final float MEDIA_SIZE_B5_HEIGHT = mm_to_point(257.0);

    static final float MEDIA_SIZE_A5_WIDTH = mm_to_point(148.0);
    static final float MEDIA_SIZE_A5_HEIGHT = mm_to_point(210.0);

    static final float MEDIA_SIZE_A3_WIDTH = mm_to_point(297.0);
    static final float MEDIA_SIZE_A3_HEIGHT = mm_to_point(420.0);

    /**
     * Legal and Folio share Letter's 8.5 inch width and differ only in height, 14 and 13 inches.
     */
    static final float MEDIA_SIZE_LEGAL_WIDTH = inch_to_point(8.5);
    static final float MEDIA_SIZE_LEGAL_HEIGHT = inch_to_point(14.0);

    static final float MEDIA_SIZE_FOLIO_WIDTH = inch_to_point(8.5);
    static final float MEDIA_SIZE_FOLIO_HEIGHT = inch_to_point(13.0);

    static final float MEDIA_SIZE_COM10_WIDTH = inch_to_point(4.125);
    static final float MEDIA_SIZE_COM10_HEIGHT = inch_to_point(9.5);

    static final float MEDIA_SIZE_MONARCH_WIDTH = inch_to_point(3.875);
    static final float MEDIA_SIZE_MONARCH_HEIGHT = inch_to_point(7.5);

    static final float MEDIA_SIZE_DL_WIDTH = mm_to_point(110.0);
    static final float MEDIA_SIZE_DL_HEIGHT = mm_to_point(220.0);

    static final float MEDIA_SIZE_C5_WIDTH = mm_to_point(162.0);
    static final float MEDIA_SIZE_C5_HEIGHT = mm_to_point(229.0);

    static final float MEDIA_SIZE_KAKUKEI3_WIDTH = mm_to_point(216.0);
    static final float MEDIA_SIZE_KAKUKEI3_HEIGHT = mm_to_point(277.0);

    /**
     * The YouKei and YouChou pairs are stored landscape, width greater than height, for example
     * 162 by 114 mm, unlike the ChouKei pairs.
     */
    static final float MEDIA_SIZE_YOUKEI2_WIDTH = mm_to_point(162.0);
    static final float MEDIA_SIZE_YOUKEI2_HEIGHT = mm_to_point(114.0);

    static final float MEDIA_SIZE_YOUKEI3_WIDTH = mm_to_point(148.0);
    static final float MEDIA_SIZE_YOUKEI3_HEIGHT = mm_to_point(98.0);

    static final float MEDIA_SIZE_YOUKEI4_WIDTH = mm_to_point(235.0);
    static final float MEDIA_SIZE_YOUKEI4_HEIGHT = mm_to_point(105.0);

    static final float MEDIA_SIZE_YOUKEI6_WIDTH = mm_to_point(190.0);
    static final float MEDIA_SIZE_YOUKEI6_HEIGHT = mm_to_point(98.0);

    static final float MEDIA_SIZE_YOUCHOU3_WIDTH = mm_to_point(235.0);
    static final float MEDIA_SIZE_YOUCHOU3_HEIGHT = mm_to_point(120.0);

    static final float MEDIA_SIZE_CHOUKEI3_WIDTH = mm_to_point(120.0);
    static final float MEDIA_SIZE_CHOUKEI3_HEIGHT = mm_to_point(235.0);

    static final float MEDIA_SIZE_CHOUKEI4_WIDTH = mm_to_point(90.0);
    static final float MEDIA_SIZE_CHOUKEI4_HEIGHT = mm_to_point(205.0);

    static final float MEDIA_SIZE_HAGAKI_WIDTH = mm_to_point(100.0);
    static final float MEDIA_SIZE_HAGAKI_HEIGHT = mm_to_point(148.0);

    /**
     * Doubles the Hagaki width to 200 mm at the same 148 mm height, so this pair is also wider
     * than tall.
     */
    static final float MEDIA_SIZE_OUFUKUHAGAKI_WIDTH = mm_to_point(200.0);
    static final float MEDIA_SIZE_OUFUKUHAGAKI_HEIGHT = mm_to_point(148.0);

    static final float MEDIA_SIZE_4_6INCH_WIDTH = inch_to_point(4.0);
    static final float MEDIA_SIZE_4_6INCH_HEIGHT = inch_to_point(6.0);

    /**
     * Covers only _L, _2L and _Postcard; any other size type falls to the default and gets a 0 by
     * 0 CGSize. A null argument throws NullPointerException at the switch.
     */
    public static CGSize getSize(ePrintSizeType sizeType) {
        CGSize cgsize = null;

        switch (sizeType) {
            case _L:
                cgsize = CGSize.make(MEDIA_SIZE_L_WIDTH, MEDIA_SIZE_L_HEIGHT);
                break;
            case _2L:
                cgsize = CGSize.make(MEDIA_SIZE_2L_WIDTH, MEDIA_SIZE_2L_HEIGHT);
                break;
            // Uses the Hagaki constants, which hold the same 100 by 148 mm as the postcard ones.
            case _Postcard:
                cgsize = CGSize.make(MEDIA_SIZE_HAGAKI_WIDTH,
                        MEDIA_SIZE_HAGAKI_HEIGHT);
                break;
            // A zero size keeps callers free of null checks, but a zero width or height has to be
            // read as no match.
            default:
                cgsize = CGSize.make(0, 0);
                break;
        }

        return cgsize;
    }

    /**
     * Maps each media type with a case to its pair; _SameAsPaperSize, _Tabloid and any other type
     * without a case get 0 by 0. As in the other overload, null throws NullPointerException.
     */
    public static CGSize getSize(ePrintMediaType mediaType) {
        CGSize cgsize = null;

        switch (mediaType) {
            case _A4:
                cgsize = CGSize.make(MEDIA_SIZE_A4_WIDTH, MEDIA_SIZE_A4_HEIGHT);
                break;
            case _Letter:
                cgsize = CGSize.make(MEDIA_SIZE_LETTER_WIDTH,
                        MEDIA_SIZE_LETTER_HEIGHT);
                break;
            case _4_6inch:
                cgsize = CGSize.make(MEDIA_SIZE_4_6INCH_WIDTH,
                        MEDIA_SIZE_4_6INCH_HEIGHT);
                break;
            case _2L:
                cgsize = CGSize.make(MEDIA_SIZE_2L_WIDTH, MEDIA_SIZE_2L_HEIGHT);
                break;
            // _Hagaki and _L return the same pairs as _Postcard and _L in the size-type overload.
            case _Hagaki:
                cgsize = CGSize.make(MEDIA_SIZE_HAGAKI_WIDTH,
                        MEDIA_SIZE_HAGAKI_HEIGHT);
                break;
            case _L:
                cgsize = CGSize.make(MEDIA_SIZE_L_WIDTH, MEDIA_SIZE_L_HEIGHT);
                break;
            case _Oufuku_Hagaki:
                cgsize = CGSize.make(MEDIA_SIZE_OUFUKUHAGAKI_WIDTH,
                        MEDIA_SIZE_OUFUKUHAGAKI_HEIGHT);
                break;
            case _B5:
                cgsize = CGSize.make(MEDIA_SIZE_B5_WIDTH, MEDIA_SIZE_B5_HEIGHT);
                break;
            case _A5:
                cgsize = CGSize.make(MEDIA_SIZE_A5_WIDTH, MEDIA_SIZE_A5_HEIGHT);
                break;
            case _Legal:
                cgsize = CGSize.make(MEDIA_SIZE_LEGAL_WIDTH,
                        MEDIA_SIZE_LEGAL_HEIGHT);
                break;
            case _Folio:
                cgsize = CGSize.make(MEDIA_SIZE_FOLIO_WIDTH,
                        MEDIA_SIZE_FOLIO_HEIGHT);
                break;
            case _Com10:
                cgsize = CGSize.make(MEDIA_SIZE_COM10_WIDTH,
                        MEDIA_SIZE_COM10_HEIGHT);
                break;
            case _Monarch:
                cgsize = CGSize.make(MEDIA_SIZE_MONARCH_WIDTH,
                        MEDIA_SIZE_MONARCH_HEIGHT);
                break;
            case _DL:
                cgsize = CGSize.make(MEDIA_SIZE_DL_WIDTH, MEDIA_SIZE_DL_HEIGHT);
                break;
            case _C5:
                cgsize = CGSize.make(MEDIA_SIZE_C5_WIDTH, MEDIA_SIZE_C5_HEIGHT);
                break;
            case _Kakukei3:
                cgsize = CGSize.make(MEDIA_SIZE_KAKUKEI3_WIDTH,
                        MEDIA_SIZE_KAKUKEI3_HEIGHT);
                break;
            case _YouKei2:
                cgsize = CGSize.make(MEDIA_SIZE_YOUKEI2_WIDTH,
                        MEDIA_SIZE_YOUKEI2_HEIGHT);
                break;
            case _YouKei3:
                cgsize = CGSize.make(MEDIA_SIZE_YOUKEI3_WIDTH,
                        MEDIA_SIZE_YOUKEI3_HEIGHT);
                break;
            case _YouKei4:
                cgsize = CGSize.make(MEDIA_SIZE_YOUKEI4_WIDTH,
                        MEDIA_SIZE_YOUKEI4_HEIGHT);
                break;
            case _YouKei6:
                cgsize = CGSize.make(MEDIA_SIZE_YOUKEI6_WIDTH,
                        MEDIA_SIZE_YOUKEI6_HEIGHT);
                break;
            case _YouChou3:
                cgsize = CGSize.make(MEDIA_SIZE_YOUCHOU3_WIDTH,
                        MEDIA_SIZE_YOUCHOU3_HEIGHT);
                break;
            case _ChouKei3:
                cgsize = CGSize.make(MEDIA_SIZE_CHOUKEI3_WIDTH,
                        MEDIA_SIZE_CHOUKEI3_HEIGHT);
                break;
            case _ChouKei4:
                cgsize = CGSize.make(MEDIA_SIZE_CHOUKEI4_WIDTH,
                        MEDIA_SIZE_CHOUKEI4_HEIGHT);
                break;
            case _A3:
                cgsize = CGSize.make(MEDIA_SIZE_A3_WIDTH, MEDIA_SIZE_A3_HEIGHT);
                break;
            default:
                cgsize = CGSize.make(0, 0);
                break;
        }

        return cgsize;
    }

}
