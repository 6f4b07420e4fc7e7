/*
 * Lists the files in a scan folder and lets the user open, share, delete or upload each one.
 * onCreate reads the folder path and builds the views. It then calls displayScanDocument, which
 * reads the folder on a worker thread and hands the list to a main-thread Handler. That handler
 * stores the list in _data and fills the ListView. A long press stores the pressed entry in _map,
 * and the chosen menu action then works on that entry. An upload copies the file into a temporary
 * folder, uploads that folder on another thread, deletes it and broadcasts SCAN_FINISHED.
 */
package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBUpload;
import com.selnenia.documenthub.documents.DocumentListAdapter;
import com.selnenia.documenthub.utils.FileManager;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ScanStorageActivity extends Activity {
	private String TAG = "ScanStorageActivity";
	private Context context;
	/**
	 * Folder to list, taken from the Scan_Stored_Path extra; when it is null, getDocumentList
	 * falls back to ScannedFiles under the external directory.
	 */
	private String storedPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_csbdocument);
        getActionBar().setIcon(R.drawable.ic_action);

        // get path
        Intent intent = getIntent();
        storedPath = intent.getStringExtra("Scan_Stored_Path");

        // context
    	context = getApplicationContext();

    	// view
    	_myView = new MyView(this);

    	// list
        _lv = (ListView)findViewById(R.id.listCSBDocs);
        // _lv and _pb must be looked up before displayScanDocument runs, because its handler uses
        // both.
        _pb = (ProgressBar)findViewById( R.id.csbDocumentProgress );

    	_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			selectItem(position);
            }
        });

    	// context menu
    	registerForContextMenu( _lv );

    	// get
        displayScanDocument();
	}


   	private void displayScanDocument() {
   		_pb.setVisibility(View.VISIBLE);
   		// The Handler is created on the calling thread, which is the main thread when called from
   		// onCreate or from the context menu. So handleMessage runs there and may change views,
   		// while the worker thread only builds the list.
   		final Handler handler = new Handler() {
               @Override
               public void handleMessage(Message msg) {
            	   _pb.setVisibility(View.GONE);

               	   @SuppressWarnings("unchecked")
            	   ArrayList<Map<String, Object>> listdata = (ArrayList<Map<String, Object>>)msg.obj;
            	   // listdata is null when getDocumentList found no folder. displayDocuments then
            	   // clears the adapter, so no row exists to tap.
            	   _data = listdata;

            	   displayDocuments( listdata, _lv );
               }
           };

           // スレッドを作成して起動
           new Thread(new Runnable() {
               public void run() {
            	   ArrayList<Map<String, Object>> data = getDocumentList();
                   Message msg = new Message();

                   msg.obj = data;

                   handler.sendMessage(msg);
               }
           }).start();
   	}


	// select and view
    private void selectItem(int position) {
    	Map<String, Object> map = _data.get( position );
    	Intent intent = new Intent();

    	intent.setAction(Intent.ACTION_VIEW);

        setIntentData( intent, map );
    	startActivity( intent );
    }


    /**
     * The intent's action decides how the file is attached. ACTION_VIEW gets the file URI as data
     * with a MIME type. Any other action, such as ACTION_SEND from sendActivity, gets the URI as
     * EXTRA_STREAM with setType. A null intent, a null map or a null action leaves the intent
     * unchanged.
     */
    private void setIntentData(Intent intent, Map<String,Object> map) {
    	if (intent==null || map==null) return;

    	final String action = intent.getAction();

    	if (action!=null) {
        	Uri uri = Uri.parse("file://"+(String)map.get("path"));

        	// Without a type key nothing is attached; maps from getDocumentList always carry one.
        	if (map.containsKey("type")) {
	        	final String type = (String)map.get("type");
	        	if (action.equals(Intent.ACTION_VIEW)) {
		        	if (type.equals("pdf")) {
		        		intent.setDataAndType( uri, "application/pdf" );
		        	} else if (type.equals("jpg")) {
		        		intent.setDataAndType( uri, "image/jpeg" );
		        	} else {
		        		Log.d( TAG, "unknown file type." );
		        		intent.setData( uri );
		        	}
	        	} else {
		        	if (type.equals("pdf")) {
		        		intent.setType( "application/pdf" );
		        		intent.putExtra( Intent.EXTRA_STREAM, uri );
		        	} else if (type.equals("jpg")) {
		        		intent.setType( "image/jpeg" );
		        		intent.putExtra( Intent.EXTRA_STREAM, uri );
		        	} else {
		        		// An unknown type is shared as a stream with no MIME type set.
		        		Log.d( TAG, "unknown file type." );
		        		intent.putExtra( Intent.EXTRA_STREAM, uri );
		        	}
	        	}
        	}
    	}
    }

    // MyView
    private class MyView {
    	/**
    	 * MyView keeps the list-or-thumbnail choice in the default shared preferences under this
    	 * key. It reads the value back on construction, defaulting to the list.
    	 */
    	private static final String PREF_SCANSTORAGE_ISLISTVIEW = "SCANSTORAGE_ISLISTVIEW";
    	private Boolean isListView = true;
    	private Context context;

    	public MyView(Context c) {
    		context = c;

    		// restore view data
    		SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
            this.isListView = mSP.getBoolean( PREF_SCANSTORAGE_ISLISTVIEW, true );
    	}

    	public Boolean isListView() {
    		return this.isListView;
    	}

    	public void setView(Boolean b) {
    		this.isListView = b;

    		// save view data
    		SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor e = mSP.edit();
    		e.putBoolean( PREF_SCANSTORAGE_ISLISTVIEW, b );
    		// commit writes the preference synchronously before setView returns.
    		e.commit();
    	}
    }

    private MyView _myView;

    protected void displayDocuments(ArrayList<Map<String, Object>> data, ListView lv) {
        // Only the list mode builds an adapter.
        if( !_myView.isListView() ) {
        	changeToThumbnailView();

        } else {
        	GridView g = (GridView)findViewById(R.id.gridCSBDocs);
        	g.setVisibility(View.GONE);

        	// adapter
    	    String[] from_template = new String[]{ "type", "name", "subLeft", "subRight" };
    	    int[]    to_template = new int[]{ R.id.docTypeIcon, R.id.documentName, R.id.documentSubLeft, R.id.documentSubRight };
    	    DocumentListAdapter adapter = new ScanDocumentListAdapter( this, data, R.layout.list_documents, from_template, to_template );

    	    // With null or empty data the list's adapter is cleared.
    	    if( data!=null && data.size()>0 ) {
    	    	adapter.setListData( data );
    	    	lv.setFocusable(true);
    			lv.setAdapter(adapter);
    			lv.setTextFilterEnabled(true);
    	    } else {
    	    	lv.setAdapter(null);
    	    }
        }
    }


    // context menu
    private static final int CONTEXT_MENU_ITEM_ID_SHARE = 1;
    private static final int CONTEXT_MENU_ITEM_ID_DELETE = 2;
    private static final int CONTEXT_MENU_ITEM_ID_UPLOAD = 3;

    private Map<String, Object> _map;


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);

    	// The context menu is registered only on _lv, so the view is that list and menuInfo
    	// carries the pressed row's position.
    	AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	ListView listView = (ListView)view;
        @SuppressWarnings("unchecked")
        final Map<String,Object> map = (Map<String, Object>) listView.getItemAtPosition(acmi.position);

        // _map keeps the pressed entry until an item is picked. Share, delete and upload all read
        // it, so this method must run first.
        _map = map;

    	if( view.getId()==R.id.listCSBDocs ) {
    		menu.setHeaderTitle(R.string.scanStorageContextTitle);
    		menu.add(0, CONTEXT_MENU_ITEM_ID_SHARE, 0, R.string.scanStorageContext_Share);
    		menu.add(0, CONTEXT_MENU_ITEM_ID_DELETE, 0, R.string.scanStorageContext_Delete);
    		menu.add(0, CONTEXT_MENU_ITEM_ID_UPLOAD, 0, R.string.scanStorageContext_Upload);
    	}
    }

    // 押下されたときに呼ばれる
    @Override
    public boolean onContextItemSelected(MenuItem item) {

    	switch (item.getItemId()) {
    	case CONTEXT_MENU_ITEM_ID_SHARE:
    		sendActivity();
    		break;
    	case CONTEXT_MENU_ITEM_ID_DELETE:
    		deleteFile();
    		break;
    	case CONTEXT_MENU_ITEM_ID_UPLOAD:
    		uploadFile();
    		break;
    	}
    	// true is returned for every id, including unlisted ones.
    	return true;
    }


    private void sendActivity() {
    	Intent intent = new Intent( Intent.ACTION_SEND );
    	setIntentData( intent, _map );
		startActivity( intent );
    }

    private void deleteFile() {
    	// A missing path key or a file that no longer exists does nothing. Otherwise the list is
    	// reloaded from disk so it shows what the delete did.
    	if( _map.containsKey("path") ) {
        	File selectFile = new File((String)_map.get("path"));
        	if( selectFile.exists() ) {
        		selectFile.delete();
        		displayScanDocument();
        	}
    	}
    }

    private void uploadFile() {
    	if( !_map.containsKey("path") ) return;

		File orgFile = new File((String)_map.get("path"));

		if( orgFile.exists() ) {
			// create new folder
			Date date =new Date();
			// The 14-digit timestamp names the folder, so uploads started in different seconds use
			// different folders.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
			final String subFolder = "tmp_" + sdf.format(date);

			File extDir = FileManager.getExtDir( this );
	    	// With no external directory the upload silently does nothing.
	    	if( extDir != null ) {
	    		File rootFolderFile = new File(extDir.getAbsolutePath(), subFolder);
	    		rootFolderFile.mkdir();
	            final String path = rootFolderFile.getPath();

	            if( rootFolderFile.exists() ) {
        			// copy original file into the new folder, then upload the folder
        			File copyFile = new File(path, orgFile.getName());

        			// copy
        		    FileChannel iChannel = null;
        		    FileChannel oChannel = null;
        		    try {
        		        iChannel = new FileInputStream(orgFile).getChannel();
        		        oChannel = new FileOutputStream(copyFile).getChannel();

        		        iChannel.transferTo(0, iChannel.size(), oChannel);

        		        iChannel.close();
        		        oChannel.close();
        		    } catch (FileNotFoundException e) {
        				e.printStackTrace();
        				// If the copy fails, the method returns before any upload thread starts,
        				// so no SCAN_FINISHED broadcast is sent.
        				return;
        			} catch (IOException e) {
        				e.printStackTrace();
        				return;
        		    } finally {
        		    	// After a successful copy the channels are already closed; closing a
        		    	// closed channel again has no effect.
        		    	if( iChannel!=null ) {
        					try {
        						iChannel.close();
        					} catch (IOException e) {
        						e.printStackTrace();
        					}
        				}
        		    	if( oChannel!=null ) {
        					try {
        						oChannel.close();
        					} catch (IOException e) {
        						e.printStackTrace();
        					}
        		    	}
        		    }

        		    // Runs on the main thread after the upload attempt. It always broadcasts
        		    // SCAN_FINISHED; its message tells whether the upload threw (msg.obj holds the
        		    // exception). ScanService's error action is not used: a running scan listens for it.
        		    final Handler handler = new Handler() {
        		        @Override
        		        public void handleMessage(Message msg) {
        		            // broadcast
        	            	Intent broadcastIntent = new Intent();
        	            	broadcastIntent.putExtra("message", msg.obj == null ? "Scan completed." : "Upload failed.");
        	            	broadcastIntent.setAction("SCAN_FINISHED");
        	            	getBaseContext().sendBroadcast(broadcastIntent);
        		        }
        		    };

        		    // スレッドを作成して起動
        		    new Thread(new Runnable() {
        		        public void run() {
        		            // This uses the application context stored in onCreate.
        		            CSBUpload csb = new CSBUpload( context );
        		            Message msg = new Message();
        		            try {
        						csb.uploadScannedDocuments( path );
        					} catch (CSBException e) {
        						e.printStackTrace();
        						// A non-null msg.obj is what makes the handler report "Upload
        						// failed."
        						msg.obj = e;
        					}
        		            // The copy folder was made for this upload only.
        		            Util.deleteFileOrDir(new File(path));

        		            handler.sendMessage(msg);
        		        }
        		    }).start();
                }
	    	}
		}
    }


    /**
     * Returns null when there is no external directory, the folder is missing or listFiles returns
     * null. Otherwise it returns one map per plain file, skipping subfolders, in listFiles order;
     * the list may be empty.
     */
    private ArrayList<Map<String, Object>> getDocumentList() {
    	File scanStorage;

    	if( storedPath!=null ) {
    		scanStorage = new File(storedPath);
    	} else {
        	File extDir = FileManager.getExtDir( this );
        	if( extDir == null ) return null;
        	scanStorage = new File( extDir.getAbsolutePath(), "ScannedFiles" );
    	}

    	if( scanStorage.exists() ) {
	    	// Built on every scan and stored in _data on the main thread. selectItem indexes into it
	    	// by list position, which matches because the adapter gets this same list.
	    	ArrayList<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	    	File[] fs = scanStorage.listFiles();
	    	if( fs == null ) return null;

	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	        // 全ファイル一覧を取得する
	        for(int i = 0; i < fs.length; i++){
	            if (fs[i].isFile()){
	            	Map<String, Object> map = new HashMap<String, Object>();
	            	File f = fs[i];
	            	String fname = f.getName();
	    	        map.put( "name", fname );
	    	        // The type is the text after the last dot: "scan.pdf" gives "pdf". A name with
	    	        // no dot gives lastIndexOf -1, so substring(0) keeps the whole name.
	    	        map.put( "type", fname.substring(fname.lastIndexOf(".")+1) );
	    	        map.put( "subLeft", f.getPath() );
	    	        map.put( "path", f.getPath() );

	    	        // date / time
                	try {
						// Formatting and parsing again drops the milliseconds, so date holds whole
						// seconds.
						Date date = sdf.parse(sdf.format(f.lastModified()));
						map.put( "subRight", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date) );
    	        		map.put( "date", date );
					} catch (ParseException e) {
						String dateStr = sdf.format(f.lastModified());
    	        		map.put( "subRight", dateStr );
    	        		// In this case the date key holds a String instead of a Date, so readers
    	        		// of that key must allow both.
    	        		map.put( "date", (Object)dateStr );
						e.printStackTrace();
					}

        	        list.add( map );
	            }
	        }

	        return list;
    	}

    	return null;
    }

	/**
	 * _data is set only by the handler in displayScanDocument. selectItem reads it by position.
	 */
	protected ArrayList<Map<String, Object>> _data;
	private ListView _lv;
	private ProgressBar _pb;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_scan_storage, menu);
		return true;
	}

	// thumbnail view is not implemented
	private void changeToThumbnailView() {
	}
}
