/*
 * Lets the user pick a storage service to print from or to save scans to, or fall back to internal
 * storage. onCreate fetches the services on a worker thread and hands either the row list or the
 * CSBException to a main-thread Handler. That Handler fills the ListView or shows an error that
 * closes the screen. The services field holds the parsed JSON in the same order as the list rows,
 * so selectService can map a tapped position back to a service, and any position past the end
 * means internal storage. The REQUEST_CODE extra decides whether the search menu appears and which
 * screen a chosen service opens.
 */
package com.selnenia.documenthub.csb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.documents.SearchCSBDocumentsActivity;
import com.selnenia.documenthub.documents.SelectCSBDocumentActivity;
import com.selnenia.documenthub.documents.SelectCSBDocumentNaviActivity;
import com.selnenia.documenthub.scan.SelectCSBContainerActivity;
import com.selnenia.documenthub.scan.ServiceListAdapter;
import com.selnenia.documenthub.utils.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSBServicesActivity extends Activity {
    private static final String TAG = "CSBServicesActivity";

    private Context context;
    /**
     * Read from the REQUEST_CODE extra and 0 when it is absent; 0 matches neither constant, so no
     * menu is inflated and selectService treats the request as a scan.
     */
    private int request = 0;
    /**
     * Created only in onCreateOptionsMenu, for print requests on Honeycomb and later;
     * SearchTextListener posts submitted queries through it.
     */
    private Handler queryHandler = null;
    /**
     * Written on the worker thread by getServices and read on the main thread by selectService;
     * after getServices it holds only the entries that parsed, index-aligned with the list rows.
     */
    JSONArray services = null;

    public static final int REQUEST_PRINT = 1;
    public static final int REQUEST_SCAN = 2;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csbservices);
        getActionBar().setIcon(R.drawable.ic_action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getString(R.string.frg_scan_title_saveToCSB));
        }
        context = getApplicationContext();

        // Get request parameters
        request = getIntent().getIntExtra("REQUEST_CODE", 0);

        final ListView lv = (ListView)findViewById(R.id.listServices);
        final ProgressBar pg = (ProgressBar)findViewById(R.id.pgCSBServices);
        // Created on the main thread without a looper argument, so handleMessage runs on the UI
        // thread and may touch lv and pg.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	pg.setVisibility(View.GONE);
            	// arg1 is -1 only when the worker caught a CSBException; otherwise it stays 0 and
            	// obj carries the row list.
            	if (msg.arg1==-1) {
            		error((CSBException)msg.obj);
            	} else {
                    @SuppressWarnings("unchecked")
                    ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>)msg.obj;
                    displayServices(list, lv);
            	}
            }
        };

		// The service query runs here, off the main thread; its result comes back only through
		// handler.
		new Thread(new Runnable(){
			public void run(){
				Message msg = new Message();
				try {
					// Get the list of available services
                    ArrayList<Map<String, Object>> list = getServices();
					msg.obj = list;
				} catch (CSBException e) {
					Log.e(TAG, "cannot get services.");
					msg.arg1 = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}).start();

		// Listen for item selection
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ImageCache.clearCache();
				selectService(position);
			}
		});
	}

    /**
     * Builds one row map per service with the keys name, viewImage and url, where both image keys
     * get the icon URL, then appends a row for internal storage with an empty image and URL. A
     * null result from getAvailableServices returns an empty list without that extra row.
     */
    private ArrayList<Map<String, Object>> getServices() throws CSBException {
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        // Get the list of available services
        CSBAccess csb = new CSBAccess(context);
        services = csb.getAvailableServices();
        if (services==null) {
            return data;
        }

        // Traverse services and prepare data source associated with the
        // list view element.
        JSONArray parsed = new JSONArray();
        // An entry that throws JSONException is skipped in both data and parsed, keeping row i and
        // service i aligned. Example: of three services, if the second fails, rows 0 and 1 are
        // services 0 and 2 and row 2 is internal storage.
        for(int i=0; i<services.length(); i++) {
            try {
                Map<String, Object> rows = new HashMap<String, Object>();
                CSBService service = new CSBService(services.getJSONObject(i));
                rows.put("name", service.getServiceName());
                String url = service.getServiceIconUrl();
                rows.put("viewImage", url);
                rows.put("url", url);
                parsed.put(services.getJSONObject(i));
                data.add(rows);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Replaces the raw array so its indices match the rows built above.
        services = parsed;

        // Additional internal storage entry
        Map <String, Object> rows = new HashMap <String, Object>();
        rows.put("name", getString(R.string.act_csbservice_txt_internal));
        rows.put("viewImage", "");
        rows.put("url", "");
        data.add(rows);

        return data;
    }

    @SuppressWarnings("unchecked")
    private void displayServices(ArrayList<Map<String, Object>> data, ListView lv) {
		// The i-th key feeds the i-th view id: url into TextUrl, viewImage into serviceIcon, name
		// into serviceName.
		final String[] from_template = new String[] { "url", "viewImage", "name"};
        final int[] to_elements = new int[] { R.id.TextUrl, R.id.serviceIcon, R.id.serviceName};

        ServiceListAdapter serviceList = new ServiceListAdapter(this, data, R.layout.list_services_activity, from_template, to_elements);
        // With an empty or null list no adapter is set, so the list stays blank and nothing can be
        // tapped.
        if (data!=null && data.size()>0) {
            serviceList.setListData(data);

            lv.setFocusable(false);
            lv.setAdapter(serviceList);
            lv.setScrollingCacheEnabled(false);
            lv.setTextFilterEnabled(true);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        switch(request) {
            case REQUEST_SCAN:
                break;
            case REQUEST_PRINT:
                getMenuInflater().inflate(R.menu.activity_csbprint, menu);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                    MenuItem searchItem = menu.findItem(R.id.menu_search);
                    SearchView sv = (SearchView) searchItem.getActionView();
                    sv.setOnQueryTextListener(new SearchTextListener());
                    // Query submissions from the SearchView are routed through this Handler to
                    // searchDocuments.
                    queryHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            String query = (String) msg.obj;
                            searchDocuments(query);
                        }
                    };
                }
                break;
        }

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
  		case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
		    break;
        case R.id.menu_search:
            // The dialog's OK button feeds the typed text to the same searchDocuments that a
            // submitted SearchView query uses.
            showSearchTextInputDialog();
            break;
        case R.id.menu_csbservice_savetolocal:
            setSaveToLocal();
            break;
		default:
		    ret = super.onOptionsItemSelected(item);
		    break;
		}

		return ret;
	}

    /**
     * Switches the scan destination to local storage: it clears the container through CSBScan,
     * removes the service preference, sets the summary path and closes this screen. commit writes
     * synchronously, so the values are stored before finish.
     */
    private void setSaveToLocal() {
        CSBScan csbScan = new CSBScan(this);
        csbScan.setContainer(null, null);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = sp.edit();
        e.putString("ScanSaveCSBCloud_Service", null);
        e.putString("ScanSaveCSBCloud_Single_Summary", "/VendorScans");
        e.commit();

        finish();
    }

    private void showSearchTextInputDialog() {
        final EditText editView = new EditText(this);
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.menu_search)
                .setView(editView).setPositiveButton(R.string.searchtext_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String s = editView.getText().toString();
                        searchDocuments(s);
                    }
                }).setNegativeButton(R.string.searchtext_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked cancel so do nothing */
                    }
                }).show();
    }

    private void searchDocuments(String key) {
        Intent intent = new Intent(this, SearchCSBDocumentsActivity.class);
        intent.putExtra("SERVICE_ID", "ANY");
        intent.putExtra("POSITION", "ANY");
        intent.putExtra("KEY", key);
        startActivity(intent);
    }

    private void selectService(int position) {
        // Positions at or past services.length() are the internal storage row added by
        // getServices. Example: with two parsed services, positions 0 and 1 open a service and
        // position 2 saves locally.
        if (services==null) {
            // Internal Storage
            setSaveToLocal();
        } else if (position>=services.length()) {
            setSaveToLocal();
        } else {
            try {
                JSONObject service = services.getJSONObject(position);
                Intent intent;
                // Print requests open a document picker, the navigation variant on Honeycomb and
                // later; any other request opens the container picker for saving a scan.
                if (request==REQUEST_PRINT) {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                        intent = new Intent(this, SelectCSBDocumentNaviActivity.class);
                    } else {
                        intent = new Intent(this, SelectCSBDocumentActivity.class);
                    }
                } else {
                    intent = new Intent(this, SelectCSBContainerActivity.class);
                }
                intent.putExtra("POSITION", "CSB_ROOT_CONTAINER");
                intent.putExtra("SERVICE_ID", service.getString("id"));
                intent.putExtra("SERVICE_NAME", service.getString("name"));
                // Every branch uses REQUEST_PRINT as the request code, so onActivityResult closes
                // this screen whenever either kind of child returns RESULT_OK.
                startActivityForResult(intent, REQUEST_PRINT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request or result codes leave this screen open so the user can choose again.
        switch(requestCode) {
            case REQUEST_PRINT:
                if (resultCode==RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    /**
     * Shows the exception's message, or a generic one if it has none; dismissing the dialog in any
     * way finishes the activity.
     */
    private void error(CSBException e) {
        AlertDialog errDlg = new AlertDialog.Builder(this).setPositiveButton("OK", null).create();
        if (e.hasMessage()) {
            errDlg.setMessage(e.getMessage());
        } else {
            errDlg.setMessage(getString(R.string.err_other_msg_exception));
        }
        errDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        errDlg.show();
    }

    private class SearchTextListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView's default handling; only a submit
            // triggers a search.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // queryHandler is not null here, because it is created in the same branch that
            // attaches this listener.
            Message msg = new Message();
            msg.obj = query;
            queryHandler.sendMessage(msg);
            return true;
        }
    }

}
