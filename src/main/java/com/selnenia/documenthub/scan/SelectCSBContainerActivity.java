/*
 * Browses the containers of a CSB service so the user can pick one as an upload target. onCreate
 * loads the current container's children on a worker thread and hands them to a main-thread
 * Handler. That handler either shows an error or stores the list in the inherited data field and
 * displays it. Tapping a child starts another instance of this activity for it with request code
 * 1. The select button saves summary preferences and finishes with RESULT_OK. onActivityResult
 * passes that result up, so the whole chain of instances closes back to the first caller.
 */
package com.selnenia.documenthub.scan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBDocument;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBScan;
import com.selnenia.documenthub.csb.CSBUpload;
import com.selnenia.documenthub.documents.CSBBrowsingActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class SelectCSBContainerActivity extends CSBBrowsingActivity {
	private static final String TAG = "SelectCSBContainer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_csbcontainer);

        getActionBar().setIcon(R.drawable.ic_action);

        // up navigation
        getActionBar().setDisplayHomeAsUpEnabled(true);

    	// The root container has no container name of its own, so the service name is shown as the
    	// title.
    	if( containerid.equals( "CSB_ROOT_CONTAINER" ) ) {
    		getActionBar().setTitle( servicename );
    	} else {
    		getActionBar().setTitle( containername );
    	}

    	final ListView lv = (ListView)findViewById(R.id.listCSBContainers);
    	final ProgressBar pb = (ProgressBar)findViewById( R.id.csbContainerProgress );
    	final RelativeLayout playout = (RelativeLayout)findViewById( R.id.csbProgressLayout );

    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			selectItem(position);
            }
        });

    	// The Handler is built on the main thread in onCreate, so it may hide the progress views
    	// and fill the list.
    	final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
         	   pb.setVisibility(View.GONE);
         	   playout.setVisibility(View.GONE);

         	   // arg1 == -1 marks a CSBException in msg.obj
         	   if (msg.arg1==-1) {
         		   error((CSBException)msg.obj);
         	   } else {
	         	   @SuppressWarnings("unchecked")
	         	   ArrayList<Map<String, Object>> listdata = (ArrayList<Map<String, Object>>)msg.obj;
	         	   data = listdata;
	         	   displayContainers( listdata, lv );
         	   }
            }
        };

        // スレッドを作成して起動
        new Thread(new Runnable() {
            public void run() {
            	Message msg = new Message();

            	try {
					// Stored in data on the UI thread, where selectItem reads it by position.
					msg.obj = getContainerList();
				} catch (CSBException e) {
					// This marker is what lets the handler tell an error from a list, since arg1
					// is otherwise 0.
					msg.arg1 = -1;
					msg.obj = e;
				}

	            handler.sendMessage(msg);
            }
        }).start();
	}


	/**
	 * Runs on the worker thread; a CSBException propagates to the Runnable, which packs it into
	 * the message.
	 */
	private ArrayList<Map<String, Object>> getContainerList() throws CSBException {
		CSBUpload csb = new CSBUpload( this );
		JSONArray containers = csb.getContainers( serviceid, containerid );
		return parseJSONDocuments( containers );
	}

	private void displayContainers(ArrayList<Map<String, Object>> data, ListView lv) {
		displayDocumentList( data, lv );
	}


    private void selectItem(int position) {
    	final CSBDocument doc = new CSBDocument( data.get(position) );
    	final String id = doc.getID();
    	final String name = doc.getName();

    	Intent intent = new Intent( SelectCSBContainerActivity.this, SelectCSBContainerActivity.class );

    	intent.putExtra( "SERVICE_ID", serviceid );
    	intent.putExtra( "SERVICE_NAME", servicename );
    	intent.putExtra( "POSITION", id );
    	intent.putExtra( "CONTAINER_NAME", name );
        // The path grows one level per tap. At the root, service "Docs" and child "Reports" give
        // "Docs/Reports"; below that, the child name is appended to containerpath.
        if( containerid.equals( "CSB_ROOT_CONTAINER" ) ) {
        	intent.putExtra( "CONTAINER_PATH", servicename + "/" + name );
        } else {
        	intent.putExtra( "CONTAINER_PATH", containerpath + "/" + name );
        }
    	// Request code 1 is the one onActivityResult checks to close this level too.
    	startActivityForResult( intent, 1 );
    }


	public void onClickSelectButton( View v ) {
    	// Create CSBScan object and set the container to upload to
    	final CSBScan csbScan = new CSBScan(this);
    	csbScan.setContainer( serviceid, containerid );

		final SharedPreferences	sp = PreferenceManager.getDefaultSharedPreferences(this);
		String path;
    	// The summary is the service name at the root, or "Docs - Reports" for service "Docs" and
    	// container "Reports".
    	if( containerid.equals( "CSB_ROOT_CONTAINER" ) ) {
    		path = servicename;
    	} else {
    		path = servicename + " - " + containername;
    	}
		SharedPreferences.Editor e = sp.edit();
		e.putString( "ScanSaveCSBCloud_Single_Summary", path );
		e.putString( "ScanSaveCSBCloud_Service_name", servicename );
		e.commit();

    	final Intent i = new Intent();
    	// The result intent carries no extras; the choice travels through CSBScan and the
    	// preferences.
    	setResult( RESULT_OK, i );
    	finish();
	}


    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A child that finished with RESULT_OK makes this level finish with RESULT_OK as well.
    	// Back-out or other request codes leave this activity open.
    	if( requestCode==1 && resultCode==RESULT_OK) {
    		setResult(RESULT_OK);
    		finish();
    	}
	}


	// Add "back" button of Action bar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case android.R.id.home:
        	// backward navigation
        	NavUtils.navigateUpFromSameTask(this);
        	return true;

        default:
        	break;
        }

        return super.onOptionsItemSelected(item);
    }
}
