/*
 * Job parameters set by name as string, integer or float values, each setter returning a result,
 * then validated as a whole.
 */
package moral;

public interface IParameters
{
	/**
	 * Result of one setter: accepted, unknown parameter, rejected value, or value conflicting with
	 * another setting.
	 */
	public enum ESettingResult
    {
        eOK,
        eInvalidParameter,
        eInvalidValue,
        eConflictedValue
    }

	public ESettingResult setStringParameter(String parameter_, String value_);
	public ESettingResult setIntParameter(String parameter_, int value_);
	public ESettingResult setFloatParameter(String parameter_, float value_);

	public boolean validate();
}
