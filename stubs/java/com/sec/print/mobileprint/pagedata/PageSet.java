/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.pagedata;

import java.util.ArrayList;

/** The pages of a job, in order. */
public class PageSet extends ArrayList<Page> {
}
