/*
 * Fetches CSB services and OCR processor data as JSON off the UI thread through CSBScan built on
 * the owner activity, then passes the result, possibly null, to the optional listener on the UI
 * thread.
 */
package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.os.AsyncTask;

import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBScan;

import org.json.JSONObject;

public class AsyncGetCSBAndOCRRequest extends AsyncTask<String, Void, JSONObject>{ 

	public Activity owner;
	ServiceCompleteListener listener;
	
	public AsyncGetCSBAndOCRRequest(Activity initActivity) {
		owner = initActivity; 
	} 

	/**
	 * The listener set here is the only path by which the fetched JSON leaves the task; the
	 * one-argument constructor leaves it null, so the result is dropped.
	 */
	public AsyncGetCSBAndOCRRequest(Activity initActivity,ServiceCompleteListener initListener) {
		super(); 
		owner = initActivity; 
		listener = initListener;
	}
	@Override
	protected JSONObject doInBackground(String... params) {
		CSBScan csbs = new CSBScan(owner);
		JSONObject json = null;
		try {
			json = csbs.getServicesAndOCRProcessor();
		} catch (CSBException e) {
		} 
		// A CSBException leaves json null, so callers see null rather than an exception.
		return json;
	} 

	@Override
	protected void onPostExecute(JSONObject ret) {
		if (listener != null) {
			listener.onServiceCompleted(ret);
		}
	}
	
}
