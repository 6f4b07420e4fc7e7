/*
 * Shows the documents that match a search key inside one service container, and lets the user open
 * one for print preview or start a new search. onCreate reads the key from the KEY extra and
 * fetches the results on a worker thread. A Handler created on the UI thread receives either the
 * parsed row list or a CSBException, hides the progress bar and fills the list. The raw JSON array
 * is kept in docs, so a tapped row can be rebuilt as a CSBDocument. Submitting a query in the
 * action bar search view posts it to queryHandler, which relaunches this same activity with the
 * new key.
 */
package com.selnenia.documenthub.documents;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBDocument;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.ImageGetTask;
import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchCSBDocumentsActivity extends CSBBrowsingActivity {
	private static final String TAG = "SearchCSBDocumentsActivity";
	/**
	 * Search text from the launching intent. It is passed unchanged to the server search in
	 * getDocumentList.
	 */
	private String key=null;
	/**
	 * Raw search result. The worker thread writes it in getDocumentList, and selectItem reads it
	 * on the UI thread to rebuild the tapped document.
	 */
	private JSONArray docs=null;
	/**
	 * Set only when the action bar search view is wired up in onCreateOptionsMenu.
	 * SearchTextListener posts submitted queries to it.
	 */
	private Handler  queryHandler=null;
    private Context mContext = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_csbdocuments);
        mContext = getApplicationContext();
        
		Intent intent = getIntent();
		// The KEY extra is read as a CharSequence and cast to String, so a caller must put a
		// String there. searchDocuments below does so.
		key = (String)intent.getCharSequenceExtra("KEY");

		final ListView lv = (ListView)findViewById(R.id.slistCSBDocs);
		final ProgressBar pb = (ProgressBar)findViewById(R.id.scsbDocumentProgress);
		
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    		selectItem(position);
	    	}
	    });
		// Created here on the UI thread, so handleMessage runs on the UI thread and may touch
		// views. The worker thread only sends it the message.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				pb.setVisibility(View.GONE);
		    	// An arg1 of -1 marks failure, with the CSBException in obj. A fresh Message has
		    	// arg1 0, so every other message takes the success path with the row list in obj.
		    	if( msg.arg1 == -1) {
		    		error((CSBException)msg.obj);
		    	} else {
		    		ArrayList<Map<String, Object>> listdata = (ArrayList<Map<String, Object>>)msg.obj;
		    		// data is assigned before displayDocuments because the adapter is built from
		    		// the data field, not from the listdata argument.
		    		data = listdata;
		    		displayDocuments( listdata, lv);
		    	}
			}
		};
		Thread th = new Thread( new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
					// The network call and the JSON parsing both happen here, off the UI thread.
					msg.obj = getDocumentList();
				} catch (CSBException e) {
					msg.arg1 = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		});
		th.start();
	}


    /**
     * Runs on the worker thread. It asks CSBAccess for the documents in serviceid and containerid
     * that match key, keeps the raw array in docs, and turns it into the row maps the adapter
     * shows.
     */
    private ArrayList<Map<String, Object>>	getDocumentList() throws CSBException {
    	CSBAccess csb;
    	csb = new CSBAccess(mContext);
		docs = csb.searchDocuments( serviceid, containerid, key);
		return parseJSONDocuments( csb, docs);
    }
    
	/**
	 * The keys in from_template pair with the view ids in the same order, for example "name" with
	 * sdocumentName. The adapter is attached only when there is at least one result, so an empty
	 * search leaves the list with no adapter.
	 */
	private void displayDocuments(ArrayList<Map<String, Object>> listdata, ListView lv) {
    	String[] from_template = { 
    			"url", "viewImage", "serviceImage",
    			"name", "service_name", "subRight"};
	    SearchedDocListAdapter adapter = new SearchedDocListAdapter(
    				this,
    				data,
    				R.layout.list_searched_documents,
    				from_template,
    				new int[] { R.id.sTextUrl, R.id.sdocTypeIcon, R.id.sServiceIcon, R.id.sdocumentName, R.id.sdocumentSubLeft, R.id.sdocumentSubRight });

		if( data != null  &&  data.size() > 0) {
			lv.setFocusable(false);
			lv.setAdapter(adapter);
			lv.setScrollingCacheEnabled(false);
			lv.setTextFilterEnabled(true);
		}
    }

	/**
	 * Builds a CSBDocument from the raw JSON entry at the tapped row's index and opens it in
	 * PrintPreviewActivity with its id and its own service id. A JSON or CSB failure is only
	 * logged, so the tap then does nothing.
	 */
	private void selectItem( int position ) {
		Log.i( TAG, "item selected position:"+String.valueOf(position));

		try {
			CSBDocument doc = new CSBDocument( docs.getJSONObject(position));
			Intent intent = new Intent(this, PrintPreviewActivity.class);
			intent.putExtra( "CSB_DOCUMENT", true );
			intent.putExtra( "CSB_DOCUMENT_ID", doc.getID());
			intent.putExtra( "SERVICE_ID", doc.getServiceID());
			startActivity(intent);
		} catch (JSONException e) {
			Log.d(TAG, "JSONException:"+e.getMessage());
		} catch (CSBException e) {
			Log.d(TAG, "CSBException");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_csbprint, menu);
		
		// SearchView and getActionView exist only from Honeycomb on. On older releases neither the
		// listener nor queryHandler is set up.
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			MenuItem searchItem = menu.findItem(R.id.menu_search);
			SearchView sv = (SearchView)searchItem.getActionView();
			sv.setOnQueryTextListener( new SearchTextListener());
			queryHandler = new Handler() {
				public void handleMessage(Message msg) {
					searchDocuments( (String)msg.obj);
				}
			};
			
		}
		return true;
	}

	/**
	 * Starts a new instance of this activity for the new key. It passes the current service and
	 * container under the same SERVICE_ID and POSITION extras that SelectCSBDocumentActivity uses,
	 * so the results stay scoped to this container.
	 */
	private void searchDocuments(String key) {
	    Intent intent = new Intent(this, SearchCSBDocumentsActivity.class);
	    intent.putExtra( "SERVICE_ID", serviceid);
	    intent.putExtra( "POSITION", containerid );
	    intent.putExtra( "KEY", key);
	    startActivity(intent);
	}

	private class SearchTextListener implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextChange(String newText) {
			// Returning false leaves typing to the SearchView's default handling. Nothing is
			// searched until the query is submitted.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// The query is handed to queryHandler instead of being searched here. Returning true
			// marks the submit as handled.
			Message msg = new Message();
			msg.obj = query;
			queryHandler.sendMessage(msg);
			return true;
		}
	}
	
	/**
	 * Draws each result row itself. The texts come straight from the row map, while the document
	 * thumbnail and the service icon are loaded by ImageGetTask with a spinner shown in the
	 * meantime.
	 */
	private class SearchedDocListAdapter extends SimpleAdapter {
		protected Context context;
		protected LayoutInflater inflater;
		public SearchedDocListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			this.context = context;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, final ViewGroup parent) {

			View v = convertView;
			// Reuses a recycled row when the ListView supplies one, and inflates a new row only
			// otherwise.
			if (v == null) {
				v = inflater.inflate(R.layout.list_searched_documents, null);
			}

	    	@SuppressWarnings("unchecked")
			Map<String, Object> settingData = (Map<String, Object>) getItem(position);

	    	TextView textUrl = (TextView) v.findViewById(R.id.sTextUrl);
	    	ImageView serviceImage = (ImageView) v.findViewById(R.id.sServiceIcon); 
	    	ImageView imageView = (ImageView) v.findViewById(R.id.sdocTypeIcon); 
	    	TextView documentName = (TextView) v.findViewById(R.id.sdocumentName);
	    	TextView documentSubLeft = (TextView) v.findViewById(R.id.sdocumentSubLeft);
	    	TextView documentSubRight = (TextView) v.findViewById(R.id.sdocumentSubRight);
	    	ProgressBar waitBar = (ProgressBar) v.findViewById(R.id.sWaitBar);
	    	ProgressBar waitSBar = (ProgressBar) v.findViewById(R.id.sSWaitBar);
	    	// Every bind starts with the spinners shown and the images hidden, so a recycled row
	    	// does not show the previous row's images while the new ones load.
	    	waitBar.setVisibility(View.VISIBLE);
	    	waitSBar.setVisibility(View.VISIBLE);
	    	imageView.setVisibility(View.GONE);
	    	serviceImage.setVisibility(View.GONE);

	    	String  docName;
	    	docName = Util.getStringFromMap( settingData, "name");
	    	documentName.setText( docName );
	    	documentSubLeft.setText( Util.getStringFromMap( settingData, "service_name"));
	    	documentSubRight.setText( Util.getStringFromMap( settingData, "subRight"));
	    	try {
	    		textUrl.setText( Util.getStringFromMap( settingData, "url"));

	    		String thumbUrl = Util.getStringFromMap( settingData, "viewImage");
	    		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
	    		serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));

	    		// Each ImageView is tagged with the URL it should show before its task starts. On
	    		// a recycled row the tag is replaced at every bind.
	    		imageView.setTag(thumbUrl);
	    		ImageGetTask task = new ImageGetTask(imageView, waitBar, context, docName);
	    		task.execute(thumbUrl);

	    		String serviceUrl = Util.getStringFromMap( settingData, "serviceImage");
	    		serviceImage.setTag(serviceUrl);
	    		// The service icon task is given a name distinct from the thumbnail task's docName
	    		// by appending "service".
	    		ImageGetTask stask = new ImageGetTask(serviceImage, waitSBar, context, docName+"service" );
	    		stask.execute(serviceUrl);
	    		
	    	} catch (Exception e) {
	    		// something happens, so the listView row still displayed
	    		waitBar.setVisibility(View.GONE);
		    	waitSBar.setVisibility(View.GONE);
		    	imageView.setVisibility(View.VISIBLE);
		    	serviceImage.setVisibility(View.VISIBLE);
	    	}
			
			return v;
		}
	}
}
