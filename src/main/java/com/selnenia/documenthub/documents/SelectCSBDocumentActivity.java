/*
 * Lists the documents of one service container, either as a list or as a thumbnail grid, and opens
 * a tapped entry. A collection opens another instance of this activity one level down, and any
 * other document opens print preview. Loading follows a worker-thread fetch, then a UI-thread
 * Handler that hides the progress bar and shows either the rows or the error. The list or grid
 * choice is held by MyView and saved in the default shared preferences, so it persists and applies
 * to every container. displayDocuments routes to the current view mode, and a menu item toggles
 * between the two.
 */
package com.selnenia.documenthub.documents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBDocument;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBServicesActivity;
import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.utils.Util;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class SelectCSBDocumentActivity extends CSBBrowsingActivity {
	private static final String TAG = "SelectCSBDocumentActivity";
	/**
	 * Target width in pixels of one grid cell, used to derive the column count.
	 */
	private static final int THUMBNAIL_CELL_WIDTH = 250;

	private Context mContext = null;

	private MyView myView;
	/**
	 * Raw JSON from the server. It is non-null only after a successful load, and both view
	 * switchers check it before building their views.
	 */
	JSONArray docs=null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_csbdocument);
        mContext = getApplicationContext();
        
        myView = new MyView(this);
        
		final ListView lv = (ListView)findViewById(R.id.listCSBDocs);
		final ProgressBar pb = (ProgressBar)findViewById(R.id.csbDocumentProgress);
		
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    		selectItem( position);
	    	}
	    });
		
		// An arg1 of -1 carries a CSBException. Otherwise obj holds the parsed rows, which are
		// stored in data before they are displayed.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				pb.setVisibility(View.GONE);
		    	if( msg.arg1 == -1) {
		    		error((CSBException)msg.obj);
		    	} else {
		    		ArrayList<Map<String, Object>> listdata = (ArrayList<Map<String, Object>>)msg.obj;
		    		data = listdata;
		    		displayDocuments( listdata, lv);
		    	}
			}
		};
		Thread th = new Thread( new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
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
	 * Runs on the worker thread. It keeps the raw array in docs and returns the rows built from
	 * it.
	 */
	private ArrayList<Map<String, Object>>	getDocumentList() throws CSBException {
    	CSBAccess csb;
    	
    	csb = new CSBAccess( mContext);
		docs = csb.getDocuments( serviceid, containerid);
		return parseJSONDocuments(docs);
    }

	/**
	 * Divides the usable width by the cell width. The division is between ints, so it truncates
	 * before the float conversion: 760 px and 999 px both give 3 columns, and a grid with no width
	 * yet gives 0.
	 */
	private int getGridViewNumColumns(GridView gridView){
		int width = gridView.getWidth() - gridView.getListPaddingRight() - gridView.getListPaddingLeft();
	    
	    float columnF =  width/THUMBNAIL_CELL_WIDTH;
	    return Math.round(columnF);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false;
		switch( item.getItemId()) {
		// The change-view item flips between list and grid. Every other item goes to the default
		// handling.
		case R.id.menu_changeview:
			ret = changeView();
			break;
		default:
			ret = super.onMenuItemSelected(featureId, item);
		}
		return ret;
	}
	private boolean changeView() {
		if( myView.isListView()) {
			return changeToThumbnailView();
		} else {
			return changeToListView();
		}
	}
	/**
	 * Hides the list and saves grid mode even when nothing is loaded yet. The grid is shown and
	 * filled from the data field only once docs is set, and only then does the method return true.
	 */
	private boolean changeToThumbnailView() {
		boolean ret=false;
		ListView lv = (ListView)findViewById(R.id.listCSBDocs);
		lv.setVisibility(View.GONE);
		myView.setView( false);
		if( docs != null) {
			GridView gridView = ((GridView) findViewById(R.id.gridCSBDocs));
			gridView.setVisibility(View.VISIBLE);
			gridView.setNumColumns(getGridViewNumColumns(gridView));
			String[] from_template = {"viewImage", "name"};
			ThumbnailViewAdapter adapter = new ThumbnailViewAdapter(this, 
					data,
					R.layout.thumbnail_document,
					from_template,
    				new int[] {R.id.imageview, R.id.textview });

			adapter.setListData( data);
			gridView.setAdapter(adapter);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Mirror of changeToThumbnailView. It saves list mode first, then shows and fills the list
	 * only when documents are loaded.
	 */
	private boolean changeToListView() {
		boolean ret = false;
		GridView gridView = ((GridView) findViewById(R.id.gridCSBDocs));
		gridView.setVisibility(View.GONE);
		myView.setView( true);
		if( docs != null) {
			ListView lv = (ListView)findViewById(R.id.listCSBDocs);
			lv.setVisibility(View.VISIBLE);
			displayDocuments( data, lv);
			ret = true;
		}
		return ret;

	}
	/**
	 * Entry point for callers that hold only the rows, such as the sorted result in
	 * SelectCSBDocumentNaviActivity. It looks up the list view itself.
	 */
	void displayDocuments(ArrayList<Map<String, Object>> data ) {
		ListView lv = (ListView)findViewById(R.id.listCSBDocs);
		displayDocuments( data, lv);
	}
	/**
	 * Routes to the saved view mode. In grid mode the data argument is ignored because
	 * changeToThumbnailView reads the data field, so callers must store the rows in data first, as
	 * both handlers do.
	 */
	private void displayDocuments(ArrayList<Map<String, Object>> data, ListView lv ) {
		if( !myView.isListView())
			changeToThumbnailView();
		else {
			GridView gridView = ((GridView) findViewById(R.id.gridCSBDocs));
			gridView.setVisibility(View.GONE);
    		displayDocumentList(data, lv);
    	}
    }

	/**
	 * A collection opens a new instance of this activity with its id under POSITION, the same
	 * extra searchDocuments uses for containerid, so browsing descends one level. Any other
	 * document goes to print preview. Any failure is only printed.
	 */
	private void selectItem( int position ) {
		try {
			CSBDocument doc = new CSBDocument( data.get(position));
			String selectedDocName = Util.getStringFromMap( data.get(position), "name");
			String id = doc.getID();
			if( doc.isCollection()) {
				Intent intent = new Intent(this, SelectCSBDocumentActivity.class);
				intent.putExtra( "SERVICE_ID", serviceid);
				intent.putExtra( "POSITION", id);
				intent.putExtra( "DOCUMENT_NAME", selectedDocName);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, PrintPreviewActivity.class);
				intent.putExtra( "CSB_DOCUMENT", true );
				intent.putExtra( "CSB_DOCUMENT_ID", id);
				intent.putExtra( "SERVICE_ID", serviceid);
				intent.putExtra( "DOCUMENT_NAME", selectedDocName);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_select_csbdocument, menu);
		return true;
	}

	/**
	 * Holds the list or grid choice. The constructor reads the saved value and defaults to list
	 * view when none is stored.
	 */
	private class MyView {
		private static final String PREF_CSB_DOCUMENTS_ISLISTVIEW = "CSB_Documents_ISLISTVIEW";
		private Context context;
		private Boolean isListView;
		public MyView( Context c ) {
			isListView = true;
			context = c;
			isListView = PreferenceManager.getDefaultSharedPreferences(context).getBoolean( PREF_CSB_DOCUMENTS_ISLISTVIEW, true);
		}
		public Boolean isListView() {
			return isListView;
		}
		/**
		 * Updates the in-memory flag and writes the preference with commit, which saves it before
		 * returning.
		 */
		public void setView( Boolean b) {
			isListView = b;
			SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = mSP.edit();
			e.putBoolean(PREF_CSB_DOCUMENTS_ISLISTVIEW, b);
			e.commit();
		}
	}

	/**
	 * Package-private so that subclasses' search views can open the search screen, scoped to this
	 * service and container.
	 */
	void searchDocuments(String key) {
		Intent intent = new Intent(this, SearchCSBDocumentsActivity.class);
		intent.putExtra( "SERVICE_ID", serviceid);
		intent.putExtra( "POSITION", containerid );
		intent.putExtra( "KEY", key);
		startActivity(intent);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// Up navigation goes to CSBServicesActivity with a REQUEST_CODE of 1.
		case android.R.id.home:{
			Intent intent = new Intent(this, CSBServicesActivity.class);
			intent.putExtra( "REQUEST_CODE", 1);
			NavUtils.navigateUpTo(this, intent);
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
