/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.printoptionattribute;

import java.util.ArrayList;

/** The job's options: Copies, Chromaticity, Media, Orientation, Collate, Resolution. */
public class PrintOptionAttributeSet extends ArrayList<Object> {
}
