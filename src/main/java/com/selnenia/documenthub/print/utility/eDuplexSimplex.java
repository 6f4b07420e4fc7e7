/*
 * Single- or double-sided printing; valuesForDoc omits plain Duplex and keeps both explicit edges.
 */
package com.selnenia.documenthub.print.utility;

public enum eDuplexSimplex {
	Simplex,
	Duplex,
	Duplex_LongEdge,
	Duplex_ShortEdge;
	
	public static eDuplexSimplex[] valuesForDoc(){
		return new eDuplexSimplex[]{
				Simplex,
				Duplex_LongEdge,
				Duplex_ShortEdge};
	}
}
