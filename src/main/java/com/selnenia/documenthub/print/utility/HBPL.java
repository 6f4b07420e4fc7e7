/*
 * Marker interface supplying the personality name string to HBPL writers.
 */
package com.selnenia.documenthub.print.utility;

public interface HBPL {

    String str_personality = "HBPL";

}
