/*
 * Paper sizes for a print job. Each values method returns a new array with a subset in display
 * order. valuesForDoc is the only one that includes _SameAsPaperSize, and it lists it first.
 * myvalues returns the valuesForDash set: A4, A5, B5 and Letter.
 */
package com.selnenia.documenthub.print.utility;

public enum ePrintMediaType {
	_A4,
	_Letter,
	_4_6inch, 
	_2L, 
	_Hagaki, 
	_L, 
	_Oufuku_Hagaki, 
	_B5, 
	_A5,
	_Legal, 
	_Folio,
	_Com10,
	_Monarch,
	_DL,
	_C5,
	_Kakukei3, //角形3号
	_YouKei2,
	_YouKei3,
	_YouKei4,
	_YouKei6,
	_YouChou3, //洋長3号
	_ChouKei3,
	_ChouKei4,
	_A3, 
	_B4,
	_Tabloid,
	_SameAsPaperSize;
	
	public static ePrintMediaType[] valuesForDoc(){
		return new ePrintMediaType[]{
				_SameAsPaperSize,
				_A4,
				_A3,
				_A5,
				_B4,
				_B5,
				_Letter,
				_Legal,
				_Tabloid,
				_Hagaki
				};
	}

	
	public static ePrintMediaType[] valuesForKarin(){
		return new ePrintMediaType[]{
				_A4,
				_Letter,
				_4_6inch, 
				_L, 
				_2L, 
				_Hagaki};
	}
	public static ePrintMediaType[] valuesForDash(){
		return new ePrintMediaType[]{
				_A4,
				_A5,
				_B5,
				_Letter};
	}

	public static ePrintMediaType[] myvalues(){
		return valuesForDash();
	}
}
