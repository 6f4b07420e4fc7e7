/*
 * Wraps one JSON debug log entry and exposes its file name, line number, message, priority and
 * time. Absent or wrongly typed keys read as 0 or an empty string instead of throwing, and
 * toString joins the fields into one line.
 */
package moral;

import org.json.JSONException;
import org.json.JSONObject;

public class CDebugLog
{
	private JSONObject fLog;
	
	/**
	 * Invalid JSON is logged and rethrown as IllegalArgumentException, so a built object always
	 * holds a parsed entry.
	 */
	CDebugLog(String jsonString)
	{
		try
		{
			fLog = new JSONObject(jsonString);
		}
		catch (JSONException e)
		{
			CLog.e(e.getMessage(), e);
			throw new IllegalArgumentException(e);
		}
	}

	private int getInt(String key)
	{
		try
		{
			return fLog.getInt(key);
		}
		catch (JSONException e)
		{
		}
		
		return 0;
	}
	
	private String getString(String key)
	{
		try
		{
			return fLog.getString(key);
		}
		catch (JSONException e)
		{
		}
		
		return "";
	}

	public String fileName()
	{
		return getString("FileName");
	}
	
	public int lineNumber()
	{
		return getInt("LineNumber");
	}
	
	public String message()
	{
		return getString("Message");
	}
	
	public int priority()
	{
		return getInt("Priority");
	}
	
	public String time()
	{
		return getString("Time");
	}
	
	@Override
	public String toString()
	{
		// Entries without a file name print as "time message"; others add "file:line" between time
		// and message.
		if (fileName() == null || fileName().length() <= 0)
		{
			return time() + " " + message();
		}
		else
		{
			return time() + " " + fileName() + ":" + lineNumber() + " " + message();
		}
	}
}
