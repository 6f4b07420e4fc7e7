/*
 * Pages per sheet. valuesForDoc returns all six in order, while myvalues returns the valuesForDash
 * subset of 1, 2 and 4 up.
 */
package com.selnenia.documenthub.print.utility;

public enum ePrintNUPType {
	_1UP,
	_2UP,
	_4UP,
	_8UP,
	_16UP,
	_32UP;
	
	public static ePrintNUPType[] valuesForDoc(){
		return new ePrintNUPType[]{
				_1UP, 
				_2UP, 
				_4UP, 
				_8UP,
				_16UP,
				_32UP};
	}
	
	public static ePrintNUPType[] valuesForDash(){
		return new ePrintNUPType[]{
				_1UP, 
				_2UP, 
				_4UP};
	}
	
	public static ePrintNUPType[] myvalues(){
		return valuesForDash();
	}
}
