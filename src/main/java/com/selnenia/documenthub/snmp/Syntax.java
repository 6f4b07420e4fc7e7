/*
 * Classifies an SNMP4J VariableBinding by its numeric syntax code and checks it against a syntax
 * name given as text.
 */
package com.selnenia.documenthub.snmp;

import org.snmp4j.smi.VariableBinding;

public class Syntax {

	public static boolean isInt(VariableBinding vb) {
		return vb.getSyntax() == 2;
	}

	public static boolean isBits(VariableBinding vb) {
		return vb.getSyntax() == 4;
	}

	public static boolean isString(VariableBinding vb) {
		// Codes 4 and 6 both count as string; code 4 also passes isBits, so one binding can
		// satisfy both checks.
		return (vb.getSyntax() == 4) || (vb.getSyntax() == 6);
	}

	static public boolean isCorrectSyntax(VariableBinding vb,
			String model_do_syntax) {
		// Names match without regard to case, so a code 2 binding matches "int" or "INT"; any
		// other name gives false.
		return ((isInt(vb)) && model_do_syntax.equalsIgnoreCase("int"))
				|| ((isString(vb)) && model_do_syntax
						.equalsIgnoreCase("String"))
				|| ((isBits(vb) && model_do_syntax.equalsIgnoreCase("bits")));
	}

	/**
	 * Int is tested first, and a code 4 binding reports String, never a bits label.
	 */
	public static String syntaxAnalyzer(VariableBinding vb) {
		if (isInt(vb))
			return "Int";

		if (isString(vb))
			return "String";

		return "other";
	}

}
