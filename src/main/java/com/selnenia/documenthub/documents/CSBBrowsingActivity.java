/*
 * Base activity for screens that list the documents of one service and container. It turns JSON
 * document listings into row maps shown through DocumentListAdapter. onCreate stores the service
 * and container identity from the launching intent. Subclasses then call one of the
 * parseJSONDocuments overloads, pass the result to displayDocumentList, and call error to show a
 * message that closes the activity. Both parsers fill each row from the document's attribute list
 * through putDocumentAttributes. The CSBAccess variant also adds the service name and icon, plus a
 * second attribute pass from a per-document request.
 */
package com.selnenia.documenthub.documents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBDocument;
import com.selnenia.documenthub.csb.CSBException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSBBrowsingActivity extends Activity {
	private final static String TAG = "CSBBrowsingActivity";

	protected ArrayList<Map<String, Object>> data;
	protected String serviceid = "";
	protected String servicename = "";
	protected String containerid = "";
	protected String containername = "";
	protected String containerpath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ic_action);
		
		Intent intent = this.getIntent();
		// Each extra is cast to String, so a missing extra leaves the field null rather than the
		// empty default; containerid comes from the POSITION extra.
		serviceid = (String)intent.getCharSequenceExtra("SERVICE_ID");
		servicename = (String)intent.getCharSequenceExtra("SERVICE_NAME");
		containerid = (String)intent.getCharSequenceExtra("POSITION");
		containername = (String)intent.getCharSequenceExtra("CONTAINER_NAME");
		containerpath = (String)intent.getCharSequenceExtra("CONTAINER_PATH");
	}
	
	/**
	 * Makes requests for every document, since getAvailableServices and getDocumentAttrs are both
	 * called inside the loop. A JSONException drops only the affected document, while a
	 * CSBException aborts the whole parse and propagates.
	 */
	protected ArrayList<Map<String, Object>> parseJSONDocuments(CSBAccess csb, JSONArray json) throws CSBException {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
		if (json != null) {
			for(int i = 0; i < json.length(); i++) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();

					JSONArray service = null;
					service = csb.getAvailableServices();

					JSONObject doc = json.getJSONObject(i);
					String docid = doc.getString("id");
					map.put("id", docid);
					map.put("type", doc.getString("type"));
					
					String sid = doc.getString("service");
					map.put("serviceid", sid);
					if (service != null) {
						addServiceInformations(map, sid, service);
					}
					
					// Attributes from the listing are applied first; the per-document attributes
					// then overwrite any keys present in both.
					putDocumentAttributes(doc, map);
					addDocumentInformations(map, sid, docid, csb);
					
					data.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	
	/**
	 * Makes no requests; thumbnails use the activity's serviceid for every document, so the array
	 * must come from that one service.
	 */
	protected ArrayList<Map<String, Object>> parseJSONDocuments(JSONArray json) {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
		if (json != null) {
			for(int i = 0; i < json.length(); i++) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();

					JSONObject doc = json.getJSONObject(i);
					String docid = doc.getString("id");
					map.put("id", docid);
					
					String type = doc.getString("type");
					map.put("type", type);
					
					putDocumentAttributes(doc, map);
					
					map.put("thumbnail", CSBDocument.getThumbnailUrl(serviceid, docid));
					
					data.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	
	/**
	 * Maps each known attribute name to row keys: name to name, date to subRight and date, icon to
	 * url and viewImage, page count to pageNum, size to subLeft. A JSONException stops at that
	 * attribute but keeps what was already put.
	 */
	private void putDocumentAttributes(JSONObject doc, Map<String, Object> map) {
		JSONArray attrs;
		try {
			attrs = doc.getJSONArray("attributes");
			for(int j = 0; j < attrs.length(); j++) {
				JSONObject attr = attrs.getJSONObject(j);
				String name = attr.getString("name");
				if (name.equals(CSBAccess.DOCUMENTATTR_NAME)) {
					String docName = attr.getString("value");
					map.put("name", docName);
				} else if (name.equals(CSBAccess.DOCUMENTATTR_DATE)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					try {
						// The regex removes the colon from a trailing offset, turning "+09:00"
						// into "+0900", which the Z pattern accepts.
						Date date = sdf.parse(attr.getString("value").replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2"));
						// Formatted in the device's default time zone; the Date itself is kept
						// under "date" for DocumentArray sorting.
						map.put("subRight",new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date));
						map.put("date", date);
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage());
					    // Falls back to the raw string only when no earlier pass set subRight, so
					    // a date parsed from the listing is not replaced by an unparseable one.
					    if(!map.containsKey("subRight")) {
							map.put("subRight", attr.getString("value"));
						}
					}
				} else if (name.equals(CSBAccess.DOCUMENTATTR_ICON)) {
					String url = attr.getString("value");
					map.put("url", url);
					map.put("viewImage", url);
				} else if (name.equals(CSBAccess.DOCUMENTATTR_NUM_OF_PAGES)) {
					map.put("pageNum", attr.getString("value"));
				} else if (name.equals(CSBAccess.DOCUMENTATTR_SIZE)) {
					map.put("subLeft", attr.getString("value"));
				}
				// Runs inside the loop, so a document with an empty attribute array gets no
				// subLeft at all.
				if (!map.containsKey("subLeft")) {
					map.put("subLeft", "");
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void addDocumentInformations(Map<String, Object> map, String serviceid, String docid, CSBAccess csb) throws CSBException {
		JSONObject doc = csb.getDocumentAttrs(serviceid, docid);
		if(doc != null) {
			putDocumentAttributes(doc, map);
		}
	}


	/**
	 * Copies the name of the service whose id matches, and that service's first SERVICE_ICON value
	 * into serviceImage and service_url. If the matching service has no icon, the scan continues
	 * through the remaining services.
	 */
	private void addServiceInformations(Map<String, Object> map, String serviceid, JSONArray services) {
		for(int i=0; i < services.length(); i++) {
			try {
				JSONObject service = services.getJSONObject(i);
				if(service.getString("id").equals(serviceid)) {
					map.put("service_name", service.getString("name"));
					JSONArray attrs = service.getJSONArray("attributes");
					for(int j = 0; j < attrs.length(); j++) {
						JSONObject attr = attrs.getJSONObject(j);
						String name = attr.getString("name");
						if(name.equals(CSBAccess.SERVICE_ICON)) {
							String url = attr.getString("value");
							map.put("serviceImage", url);
							map.put("service_url", url);
							return;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each map key is shown in the view at the same position in to_template.
	 */
	protected void displayDocumentList(ArrayList<Map<String, Object>> data, ListView lv) {
		String[] from_template = {
				"url",
				"viewImage",
				"name",
				"subLeft",
				"subRight"
		};
		int[] to_template = {
				R.id.TextUrl,
				R.id.docTypeIcon,
				R.id.documentName,
				R.id.documentSubLeft,
				R.id.documentSubRight
		};
		
		DocumentListAdapter adapter= new DocumentListAdapter(this, 
				data, 
				R.layout.list_documents, 
				from_template, 
				to_template
		);
		
		// With null or empty data, the list view keeps whatever adapter it had, and the adapter
		// built above goes unused.
		if((data!=null) && (data.size()>0)){
			adapter.setListData(data);
			lv.setFocusable(true);
			lv.setAdapter(adapter);
			lv.setTextFilterEnabled(true);
		}

	}
	
	protected void error(CSBException exception) {
		AlertDialog errDlg = new AlertDialog.Builder(this).setPositiveButton("OK",null).create();
		if(exception.hasMessage()) {
			errDlg.setMessage(exception.getMessage());
		} else {
			errDlg.setMessage(getString(R.string.err_other_msg_exception));
		}
		
		// Any dismissal, by OK or otherwise, finishes the activity.
		errDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		
		errDlg.show();
	}

}
