/*
 * Describes the values one setting accepts: an integer range, a float range, or an indexed list of
 * strings, according to type().
 */
package moral;

public interface ISettableValues
{
	public enum EType
	{
		eContinuousInteger,
		eContinuousFloat,
		eDiscontinuousString
	}

	public String name();

	public EType type();

	public int minimumIntValue();
	public int maximumIntValue();

	public float minimumFloatValue();
	public float maximumFloatValue();

	public int numberOfDiscontinuousValues();
	public String discontinuousValue(int index_);

	public boolean contains(String candidate_);
}
