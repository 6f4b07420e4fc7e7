/*
 * Collects print parameters in a JSONObject that toJSONText() serializes. Only setFilePath stores
 * anything, writing Source as Self together with the path, while the other setters always throw.
 * validate() passes once every mandatory key, which is just Source, is present, so it fails until
 * setFilePath has been called. Every public method is synchronized on the instance.
 */
package moral;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Print parameters serialized as JSON.<br>
*
* 印刷パラメータをJSONとして保持する。<br>
*/
class CPrintParameters implements IPrintParameters{

	private final static String	kSource_Self		= "Self";

	private final static String	kKey_Source			= "Source";

	static final String			kKey_SourceFilePath	= "SourceFilePath";


	private final static String mandatoryKeys[]={
		kKey_Source
	};


	private final JSONObject fParameters= new JSONObject();


	/**
	 * Wraps JSONException as IllegalArgumentException, so callers see only unchecked exceptions.
	 */
	private void setParameter(String key,String value) {
		try{
			fParameters.put(key, value);
		}
		catch(JSONException exception) {
			CLog.e(exception.getMessage(), exception);
			throw new IllegalArgumentException(exception);
		}
	}


	/**
	 * ファイル
	 */
	@Override
	public synchronized IParameters.ESettingResult setFilePath(String filePath) {

		if(filePath == null){
			CLog.e("filePath is null");
			throw new NullPointerException("filePath is null");
		}

		// Both keys are written on each call, so a second call replaces the path rather than
		// adding another one.
		setParameter(kKey_Source, kSource_Self);
		setParameter(kKey_SourceFilePath, filePath);


		return IParameters.ESettingResult.eOK;
	}

	/**
	 * 未対応
	 */
	@Override
	public synchronized IParameters.ESettingResult setFloatParameter(String key, float value) {
		throw new IllegalArgumentException( key + " is not an float value.");
	}

	/**
	 * 未対応
	 */
	@Override
	public synchronized IParameters.ESettingResult setIntParameter(String key, int value) {
		throw new IllegalArgumentException( key + " is not an integer value.");
	}

	/**
	 * 未対応
	 */
	@Override
	public synchronized IParameters.ESettingResult setStringParameter(String key, String value) {

		// A null key or value throws NullPointerException; any non-null pair then fails as
		// unsupported.
		if(key == null){
			CLog.e("key is null");
			throw new NullPointerException("key is null");
		}
		if(value == null){
			CLog.e("value is null");
			throw new NullPointerException("value is null");
		}

		throw new IllegalArgumentException("unsupported key : " + key);

	}

	synchronized String toJSONText() {
		return this.fParameters.toString();
	}

	@Override
	public synchronized boolean validate(){

		boolean	result= false;

		for(int i=0; i < mandatoryKeys.length; i++){
			// isNull is true for a missing key as well as for a JSON null value.
			if(this.fParameters.isNull(mandatoryKeys[i])) {
				CLog.e("CPrintParameters.validate() failed. Following parameter is missing: " + mandatoryKeys[i]);
				return result;
			}
		}

		result= true;

		return result;
	}

}
