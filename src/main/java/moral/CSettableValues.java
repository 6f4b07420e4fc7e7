/*
 * Holds the allowed values of one named parameter in one of three forms, picked by the constructor
 * used: a float range, an int range, or a JSON array of strings. type() reports the form. Each
 * form-specific accessor checks fType first, then logs and throws UnsupportedOperationException
 * when it is called for another form. name() and type() work for every form.
 */
package moral;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 取り得る値の設定に関する情報を管理するクラス.
 *取り得る値が不連続な文字列引数に関する情報を管理するクラスと
 * 取り得る値が連続する整数型/浮動小数点型引数に関する情報を管理するクラスをまとめて実装する.
 */
public class CSettableValues implements ISettableValues {

	private final String fName;
	private final EType fType;

	/**
	 * Both bounds are floats even in the int form: the int constructor widens them and the int
	 * accessors cast them back. They stay 0 in the string form.
	 */
	private final float fMinimumValue;
	private final float fMaximumValue;

	/**
	 * Set only by the string-form constructor, which keeps the given array itself without copying
	 * it. It is null in both range forms.
	 */
	private final JSONArray fDiscontinuousValues;

	/**
	 * The name must be non-null and min must not exceed max. This is checked only by assert, so
	 * only when assertions are enabled.
	 */
	CSettableValues(String name, float min, float max) {
		assert (name != null && min <= max);

		fName = name;
		fType = EType.eContinuousFloat;

		fMinimumValue = min;
		fMaximumValue = max;
		fDiscontinuousValues = null;
	}


	CSettableValues(String name, int min, int max) {
		assert (name != null && min <= max);

		fName = name;
		fType = EType.eContinuousInteger;

		fMinimumValue = min;
		fMaximumValue = max;
		fDiscontinuousValues = null;
	}


	CSettableValues(String name, JSONArray jarray) {
		assert (name != null && jarray != null);

		fName = name;
		fType = EType.eDiscontinuousString;

		fMinimumValue = 0.0f;
		fMaximumValue = 0.0f;
		fDiscontinuousValues = jarray;
	}


	/**
	 * Scans the array in order and returns true at the first element equal to value, so ["A","B"]
	 * with "B" returns true at index 1. If getString fails for an element, the method logs and
	 * returns false without checking the later elements.
	 */
	@Override
	public boolean contains(String value) {
		if (fType != EType.eDiscontinuousString) {
			CLog.e("contains() must be called for discontinuous parameter: " + fName);
			throw new UnsupportedOperationException("invalid use");
		}
		// Rejected up front so that value.equals inside the loop cannot throw.
		if (value == null) {
			CLog.e("value is null");
			throw new NullPointerException("value is null");
		}

		for (int i = 0; i < fDiscontinuousValues.length(); i++) {
			try {
				if (value.equals(fDiscontinuousValues.getString(i))) return true;
			} catch (JSONException ex) {
				CLog.e(ex.toString());
				return false;
			}
		}
		return false;
	}


	@Override
	public String discontinuousValue(int n) {
		if (fType != EType.eDiscontinuousString) {
			CLog.e("discontinuousValue() must be called for discontinuous parameter: " + fName);
			throw new UnsupportedOperationException("invalid use");
		}
		// Valid indexes run from 0 to numberOfDiscontinuousValues()-1. An element that cannot be
		// read as a string yields null rather than an exception.
		if (n < 0 || n >= fDiscontinuousValues.length()) {
			CLog.e("invalid parameter for discontinuousValue()");
			throw new IndexOutOfBoundsException("Index: " + n + ", Size: " + fDiscontinuousValues.length());
		}

		String retVal = null;
		try {
			retVal = fDiscontinuousValues.getString(n);
		} catch (JSONException ex) {
			CLog.e(ex.toString());
			return null;
		}
		return retVal;
	}


	@Override
	public float maximumFloatValue() {
		if (fType != EType.eContinuousFloat) {
			CLog.e("maximumFloatValue() must be called for continuous float parameter: " + fName);
			throw new UnsupportedOperationException("invalid use");
		}

		return fMaximumValue;
	}


	@Override
	public int maximumIntValue() {
		if (fType != EType.eContinuousInteger) {
			CLog.e("maximumIntValue() must be called for continuous int parameter: " + fName);
			throw new UnsupportedOperationException("invalid use");
		}

		return (int)(fMaximumValue);
	}


	@Override
	public float minimumFloatValue() {
		if (fType != EType.eContinuousFloat) {
			CLog.e("minimumFloatValue() must be called for continuous float parameter: " + fName);
			throw new UnsupportedOperationException("invalid use");
		}

		return fMinimumValue;
	}


	@Override
	public int minimumIntValue() {
		if (fType != EType.eContinuousInteger) {
			CLog.e("minimumIntValue() must be called for continuous int parameter: " + fName);
			throw new UnsupportedOperationException("invalid use");
		}

		return (int)(fMinimumValue);
	}


	@Override
	public String name() {
		return fName;
	}


	@Override
	public int numberOfDiscontinuousValues() {
		if (fType != EType.eDiscontinuousString) {
			CLog.e("numberOfDiscontinuousValue() must be called for discontinuous parameter: " + fName);
			throw new UnsupportedOperationException("invalid use");
		}

		assert fDiscontinuousValues != null;
		return fDiscontinuousValues.length();
	}


	@Override
	public EType type() {
		return fType;
	}

}
