/*
 * Orders document maps first by the position of their service in a service list, then within one
 * service by date, name or file type. The constructor builds that list from a JSON array of
 * services, with "LOCAL" at position 0 followed by each service id in array order. Documents whose
 * service is not in the list get position -1 and sort before listed services. When the list is
 * null, every document gets -1.
 */
package com.selnenia.documenthub.documents;

import com.selnenia.documenthub.utils.Util;

import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentComparator implements Comparator<Map<String, Object>> {

	public static int SORT_TYPE_RECENT     = 0;
	public static int SORT_TYPE_ATOZ       = 1;
	public static int SORT_TYPE_ZTOA       = 2;
	public static int SORT_TYPE_FILETYPE   = 3;
	
	private int mSortType = SORT_TYPE_RECENT;
	private JSONArray mServiceList = null;
	
	private String KEY_FILEDATA_EXT = SelectDocumentActivity.KEY_FILEDATA_EXT;
	private String KEY_FILEDATA_NAME = SelectDocumentActivity.KEY_FILEDATA_NAME;
	private String KEY_FILEDATA_DATE = SelectDocumentActivity.KEY_FILEDATA_DATE;
	private String KEY_FILEDATA_SERVICE_URL = SelectDocumentActivity.KEY_FILEDATA_SERVICE_URL;

	/**
	 * A null ServiceList leaves mServiceList null; a JSONException keeps the ids added before it.
	 */
	public DocumentComparator(int sortType, String ServiceList) {
		mSortType = sortType;
		try {
			if (ServiceList != null) {
				mServiceList = new JSONArray();
				mServiceList.put("LOCAL");
				
				JSONArray serviceArray = new JSONArray(ServiceList);
				for (int i = 0; i < serviceArray.length(); i++) {
					JSONObject obj;
					obj = serviceArray.getJSONObject(i);
					mServiceList.put(obj.getString("id"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public int compare(Map<String, Object> Doc0, Map<String, Object> Doc1) {

		String service0 = Util.getStringFromMap(Doc0, KEY_FILEDATA_SERVICE_URL);
		String service1 = Util.getStringFromMap(Doc1, KEY_FILEDATA_SERVICE_URL);
		
		int serviceNum0 = -1;
		int serviceNum1 = -1;
		
		// The loop stops once both positions are found.
		if (mServiceList != null) {
			for (int i = 0; i < mServiceList.length(); i++) {
				try {
					String diffService = mServiceList.getString(i);
					if (diffService.equalsIgnoreCase(service0)) {
						serviceNum0 = i;
					}
					if (diffService.equalsIgnoreCase(service1)) {
						serviceNum1 = i;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if ((serviceNum0 != -1) && (serviceNum1 != -1)) {
					break;
				}
			}
		}
		
		// A sort type other than the four constants leaves ret at 0.
		int ret = 0;
		// Different services are ordered only by position, e.g. LOCAL (0) before the first listed
		// service (1); the sort type applies only within one service.
		if (serviceNum0 == serviceNum1) {
			if (mSortType == SORT_TYPE_RECENT) {
				String Doc0Time = "";
				String Doc1Time = "";
				
				// A missing date compares as the empty string, which after the negation below
				// sorts after every document with a date.
				if (Doc0.get(KEY_FILEDATA_DATE) != null) {
					Doc0Time = Util.getStringFromMap(Doc0, KEY_FILEDATA_DATE);
				}

				if (Doc1.get(KEY_FILEDATA_DATE)  != null) {
					Doc1Time = Util.getStringFromMap(Doc1, KEY_FILEDATA_DATE);
				}

				// Date is descent ordered
				ret = Doc0Time.compareToIgnoreCase(Doc1Time) * -1;
			} else if ((mSortType == SORT_TYPE_ATOZ) || (mSortType == SORT_TYPE_ZTOA)) {
				String Doc0Name = (String) Doc0.get(KEY_FILEDATA_NAME);
				String Doc1Name = (String) Doc1.get(KEY_FILEDATA_NAME);
				// When either name is absent, the two documents compare as equal.
				if ((Doc0Name != null) && (Doc1Name != null)) {
					if (mSortType == SORT_TYPE_ATOZ) {
						ret = Util.getStringFromMap(Doc0, KEY_FILEDATA_NAME)
								.compareToIgnoreCase(Util.getStringFromMap(Doc1, KEY_FILEDATA_NAME));
					} else {
						ret = Util.getStringFromMap(Doc0, KEY_FILEDATA_NAME)
								.compareToIgnoreCase(Util.getStringFromMap(Doc1, KEY_FILEDATA_NAME)) * -1;
					}
				}
			} else if (mSortType == SORT_TYPE_FILETYPE) {
				// Extensions are compared case-insensitively, with the name as tie-breaker.
				String Doc0Ext = Util.getStringFromMap(Doc0, KEY_FILEDATA_EXT);
				String Doc1Ext = Util.getStringFromMap(Doc1, KEY_FILEDATA_EXT);

				ret = Doc0Ext.compareToIgnoreCase(Doc1Ext);
				if (ret == 0) {
					ret = Util.getStringFromMap(Doc0, KEY_FILEDATA_NAME)
							.compareToIgnoreCase(Util.getStringFromMap(Doc1, KEY_FILEDATA_NAME));
				}
			}
		} else {
			ret = (serviceNum0 > serviceNum1) ? 1 : -1;
		}

		return ret;
	}

}
