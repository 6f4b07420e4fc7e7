/*
 * Application-wide holder for print jobs, a lazily built service discoverer and a saved web view
 * state, all of which outlive single activities. Jobs get increasing integer ids from
 * registerPrintJob and are later looked up, refreshed and removed by that id. Static getters
 * expose the app icon, the app title and a boolean flag, and setSmallTitleForActivity builds
 * activity titles from the app title.
 */
package com.selnenia.documenthub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.selnenia.documenthub.print.utility.PrintAppJob;
import com.selnenia.documenthub.print.utility.PrintAppJobForDocument;
import com.selnenia.documenthub.print.utility.ePrintLanguageType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocuHubApp extends Application {
	static final String TAG = "PrintUtil.PrintUtilApp";

	protected static boolean _isKarin = false;
	protected static int _iconResID = R.drawable.ic_launcher;
	protected static int _titileResID = R.string.app_name;

	protected static ePrintLanguageType _printLanguageType = ePrintLanguageType.UNKNOWN;

	/**
	 * Registered jobs keyed by id; an entry stays until unregisterPrintJob removes it.
	 */
	private Map<Integer,PrintAppJob>  _printJobs = new HashMap<Integer,PrintAppJob> ();
	/**
	 * Next id to hand out; it starts at 1, so 0 can mean that no job was registered.
	 */
	private int _printJobID = 1;
	private ServiceDiscoverer _serviceDiscoverer;

	private Bundle mSavedWebViewState;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged: this=" + this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate: this=" + this);
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory: this=" + this);
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		Log.i(TAG, "onTerminate: this=" + this);
		super.onTerminate();
	}

	public int registerPrintJob(PrintAppJob job) {
		int id = 0;
		if (job != null) {
			// Post-increment hands out the current value, so the first job gets 1 and the next 2;
			// ids are not reused after removal.
			id = _printJobID++;
			job._id = id;
			_printJobs.put(id,job);
			Log.i(TAG, "##### registerPrintJob: id=" + id);
		}
		// A null job is not stored and yields 0.
		return id;
	}
	
	public void unregisterPrintJob(int id) {
		if (_printJobs.remove(id) == null) {
			Log.i(TAG, "##### unregisterPrintJob: id=" + id + " not found !");
		} else {
			Log.i(TAG, "##### unregisterPrintJob: id=" + id);
		}
	}
	
	public PrintAppJob getPrintJob(int id) {
		return _printJobs.get(id);
	}
	
	public PrintAppJob createPrintJob() {
		return new PrintAppJob(this);
	}
	
	public PrintAppJob createPrintJobForDoc() {
		return new PrintAppJobForDocument(this);
	}

	public void updatePrintJobs() {
		Iterator<PrintAppJob> it = _printJobs.values().iterator();
		while (it.hasNext()) {
			PrintAppJob job = it.next();
			// Each registered job is asked to update itself, in whatever order the HashMap
			// iterates.
			job.update();
		}
	}
	
	public Bundle getSavedWebViewState() {
		return mSavedWebViewState;
	}

	public void setSavedWebViewState(Bundle state) {
		mSavedWebViewState = state;
	}
	
	public ServiceDiscoverer getServiceDiscoverer() {
		if (_serviceDiscoverer == null) {
			// Built on the first request with the static flag and this application, then reused on
			// every later call.
			_serviceDiscoverer = new ServiceDiscoverer(isKarin(),this);
		}
		return _serviceDiscoverer;
	}
	
	// return null unless overridden in a derived class.
	public Intent aboutIntent(Activity activity) {
		return null;
	}

	public static void setSmallTitleForActivity(Activity inActivity,
			int inSmallTitleResID) {

		// The title is the app title, a space, then the given resource's text.
		inActivity.setTitle(new StringBuilder(inActivity
				.getString(applicationTitleResID()))
				.append(" ")
				.append(inActivity.getString(inSmallTitleResID)).toString());
	}

	public static int applicationIconResID() {
		return _iconResID;
	}

	public static int applicationTitleResID() {
		return _titileResID;
	}

	public static boolean isKarin() {
		return _isKarin;
	}
}
