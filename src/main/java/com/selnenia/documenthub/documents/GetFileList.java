/*
 * Builds the lists of entry maps that the document picker shows, either from remote services
 * reached through CSBAccess or from the device's own storage. Each entry is a HashMap keyed by the
 * KEY_FILEDATA_* names copied from SelectDocumentActivity, holding name, position (document id or
 * file path), type, extension, date and icon URLs. Remote lists go getServiceFileList, then
 * csb.getDocuments or getSearchedDocumentList, then parseJSONDocuments and putDocumentAttributes.
 * Local lists go getLocalFileList, then getSelectDocumentFileInfo for one folder or
 * getSearchedFiles for a recursive name search. A service whose URL is "LOCAL" in any letter case
 * is handled only by getLocalFileList.
 */
package com.selnenia.documenthub.documents;

import android.content.Context;
import android.os.Environment;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBDocument;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFileList {
	private Context mContext = null;
	private String KEY_FILEDATA_EXT = SelectDocumentActivity.KEY_FILEDATA_EXT;
	private String KEY_FILEDATA_SERVICE_URL = SelectDocumentActivity.KEY_FILEDATA_SERVICE_URL;
	private String KEY_FILEDATA_POSITION = SelectDocumentActivity.KEY_FILEDATA_POSITION;
	private String KEY_FILEDATA_NAME = SelectDocumentActivity.KEY_FILEDATA_NAME;
	private String KEY_FILEDATA_TYPE = SelectDocumentActivity.KEY_FILEDATA_TYPE;
	private String KEY_FILEDATA_DATE = SelectDocumentActivity.KEY_FILEDATA_DATE;
	private String KEY_FILEDATA_SERVICE_ICON_URL = SelectDocumentActivity.KEY_FILEDATA_SERVICE_ICON_URL;
	private String KEY_FILEDATA_THUMBNAIL_URL = SelectDocumentActivity.KEY_FILEDATA_THUMBNAIL_URL;
	private String KEY_FILEDATA_ICON_URL = SelectDocumentActivity.KEY_FILEDATA_ICON_URL;


	public GetFileList(Context context){
		mContext = context;
	}

	/**
	 * Appends each service's entries in service order. Services for which getServiceFileList
	 * returns null (local or empty URL) add nothing. A CSBException from any service ends the
	 * whole call and discards the entries already gathered.
	 */
	public ArrayList<Map<String, Object>> getMultiServiceFileList(ArrayList<Map<String, Object>> serviceList, String searchKeyword) throws CSBException{
		ArrayList<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
		
		for(int i=0; i<serviceList.size(); i++){
			Map<String, Object> map = serviceList.get(i);
			ArrayList<Map<String, Object>> FileList = getServiceFileList(map, searchKeyword);
			if(FileList != null){
				for(int j=0; j<FileList.size(); j++){
					fileList.add(FileList.get(j));
				}
			}
		}
		
		return fileList;
	}
	
	/**
	 * Returns null, not an empty list, when the service URL is empty or "LOCAL". A non-null
	 * searchKeyword runs a server search under Position; a null one lists the documents at
	 * Position.
	 */
	public ArrayList<Map<String, Object>> getServiceFileList(Map<String, Object> service, String searchKeyword) throws CSBException{
		CSBAccess csb = new CSBAccess(mContext);
		String ServiceUrl = Util.getStringFromMap(service, KEY_FILEDATA_SERVICE_URL);
		String Position = Util.getStringFromMap(service, KEY_FILEDATA_POSITION);
		String ServiceIconUrl = Util.getStringFromMap(service, KEY_FILEDATA_SERVICE_ICON_URL);
		ArrayList<Map<String, Object>> FileList = null;
		if((ServiceUrl.length() > 0) && !ServiceUrl.equalsIgnoreCase("LOCAL")){
			if(searchKeyword != null){
				FileList = getSearchedDocumentList(ServiceUrl, Position, ServiceIconUrl, searchKeyword);
			}else{
				JSONArray docs = csb.getDocuments(ServiceUrl, Position);
				FileList = parseJSONDocuments(docs, ServiceUrl, ServiceIconUrl);
			}
		}
		
		return FileList;
	}

	/**
	 * Only acts when the service URL is "LOCAL"; otherwise it returns null. It also returns null
	 * when the folder does not exist or cannot be listed. A null Position falls back to the
	 * external storage root.
	 */
	public ArrayList<Map<String, Object>> getLocalFileList(Map<String, Object> service, String searchKeyword) throws CSBException{
		CSBAccess csb = new CSBAccess(mContext);
		String ServiceUrl = Util.getStringFromMap(service, KEY_FILEDATA_SERVICE_URL);
		String Position = Util.getStringFromMap(service, KEY_FILEDATA_POSITION);
		ArrayList<Map<String, Object>> FileList = null;
		
		if((ServiceUrl.length() > 0) && ServiceUrl.equalsIgnoreCase("LOCAL")){
			// local device
			if(Position == null){
				Position = Environment.getExternalStorageDirectory().getPath();
			}
			
			if(searchKeyword != null){
				FileList = getSearchedFiles(Position, "file://"+R.drawable.ic_small_local, searchKeyword); 
			}else{
				File displayDir = new File(Position);
				if(displayDir.exists()){
					File[] files = displayDir.listFiles();
					if(files != null){
						FileList = getSelectDocumentFileInfo(files);
					}
				}
			}
		}

		return FileList;
	}

	/**
	 * A null array gives an empty list. An element that lacks "id" or "type" throws JSONException,
	 * which is printed, and that element is skipped, so the result can be shorter than the array.
	 */
	private ArrayList<Map<String, Object>> parseJSONDocuments(JSONArray json, String ServiceUrl, String ServiceIconUrl){
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		if(json != null){
			for(int i = 0; i < json.length(); i++) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					JSONObject doc = json.getJSONObject(i);
					String docid = doc.getString("id");
					map.put(KEY_FILEDATA_POSITION, docid);
					String type = doc.getString("type");
					// Setting an empty extension before the attributes are read stops
					// putDocumentAttributes from deriving one from a container name such as
					// "v1.2".
					if(type.equalsIgnoreCase("CONTAINER")){
						map.put(KEY_FILEDATA_EXT, "");
					}
					
					map.put(KEY_FILEDATA_TYPE, type);
					putDocumentAttributes(doc, map);
					// Because this runs after putDocumentAttributes, it replaces any thumbnail
					// taken from an icon attribute; only KEY_FILEDATA_ICON_URL keeps that
					// attribute's value.
					map.put(KEY_FILEDATA_THUMBNAIL_URL, CSBDocument.getThumbnailUrl(ServiceUrl, docid));
					map.put(KEY_FILEDATA_SERVICE_ICON_URL, ServiceIconUrl);
					map.put(KEY_FILEDATA_SERVICE_URL, ServiceUrl);
					data.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Copies recognised name/value attributes into map. A JSONException (no "attributes" array, or
	 * an attribute without a name or value) stops the loop at that point and keeps whatever was
	 * already stored.
	 */
	private void putDocumentAttributes(JSONObject doc, Map<String, Object> map){
		JSONArray attrs;
		try {
			attrs = doc.getJSONArray("attributes");
			for(int j=0; j<attrs.length(); j++){
				JSONObject attr = attrs.getJSONObject(j);
				String name = attr.getString("name");
				if(name.equals(CSBAccess.DOCUMENTATTR_NAME)){
					String docName = attr.getString("value");
					map.put(KEY_FILEDATA_NAME, docName);
					if(!map.containsKey(KEY_FILEDATA_EXT)){
						// The extension is the text after the last dot, so "a.tar.gz" gives "gz".
						// With no dot, lastIndexOf returns -1 and the whole name is used, so
						// "README" gives "README".
						String ext = docName.substring(docName.lastIndexOf(".")+1);
						map.put(KEY_FILEDATA_EXT, ext);
					}
				}else if(name.equals(CSBAccess.DOCUMENTATTR_DATE)){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					try {
						// The Z pattern expects an offset such as "+0900", so a trailing "+09:00"
						// has its colon removed first.
						Date date = sdf.parse(attr.getString("value").replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2"));
						SimpleDateFormat sdfout = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						// The value is formatted in the device's default time zone, and the parsed
						// Date is also kept under the literal key "date".
						map.put(KEY_FILEDATA_DATE, sdfout.format(date));
						map.put("date", date);
					} catch (ParseException e) {
						// If parsing fails, the raw string is shown instead, unless an earlier
						// date attribute has already set a value.
						if(!map.containsKey(KEY_FILEDATA_DATE)){
							map.put(KEY_FILEDATA_DATE, attr.getString("value"));
						}
					}
				}else if(name.equals(CSBAccess.DOCUMENTATTR_ICON)){
					String url = attr.getString("value");
					map.put(KEY_FILEDATA_THUMBNAIL_URL, url);
					map.put(KEY_FILEDATA_ICON_URL, url);
				}else if(name.equals(CSBAccess.DOCUMENTATTR_NUM_OF_PAGES)){
					// "pageNum" and "subLeft" are literal keys, not KEY_FILEDATA names; the size
					// attribute is stored under "subLeft".
					map.put("pageNum", attr.getString("value"));
				}else if(name.equals(CSBAccess.DOCUMENTATTR_SIZE)){
					map.put("subLeft", attr.getString("value"));
				}
				// Inside the loop, so "subLeft" is always present (as empty text) when there is at
				// least one attribute; with an empty attributes array it stays absent.
				if(!map.containsKey("subLeft")){
					map.put("subLeft", "");
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
	}
		
	/**
	 * serviceid is the service URL and containerid is the position searched under; the results are
	 * shaped exactly like a plain listing.
	 */
	private ArrayList<Map<String, Object>> getSearchedDocumentList(String serviceid, String containerid, String serviceiconurl, String key) throws CSBException{
		CSBAccess csb = new CSBAccess(mContext);
		JSONArray docs = csb.searchDocuments(serviceid, containerid, key);
		return parseJSONDocuments(docs, serviceid, serviceiconurl);
	}
	
	/**
	 * Walks path recursively and collects each regular file, at any depth, whose name contains key
	 * as a case-sensitive substring. Directories are never added themselves. Dot files are not
	 * skipped here, unlike in getSelectDocumentFileInfo. An empty key matches every file. Folders
	 * whose listFiles returns null add nothing.
	 */
	private ArrayList<Map<String, Object>> getSearchedFiles(String path, String iconuri, String key){
		File searchDir = new File(path);
		File[] files = searchDir.listFiles();
		ArrayList<Map<String, Object>> searchedFileList = new ArrayList<Map<String, Object>>();

		if(files != null){
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory()){
					// if directory, search child files...
					ArrayList<Map<String, Object>> childDirList = getSearchedFiles(files[i].getPath(), iconuri, key);
					for(int j=0; j<childDirList.size(); j++){
						searchedFileList.add(childDirList.get(j));
					}
				}else{
					// if match search parameter, push to list
					String FileName = files[i].getName();
					if(FileName.contains(key)){
						Map<String, Object> map = new HashMap<String, Object>();
						Date date = new Date(files[i].lastModified());
						map.put(KEY_FILEDATA_NAME, FileName);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						map.put(KEY_FILEDATA_DATE, sdf.format(date));
						map.put(KEY_FILEDATA_POSITION, files[i].getPath());
						// Uses the same extension rule as putDocumentAttributes, so a name without
						// a dot becomes its own extension.
						String ext = FileName.substring(FileName.lastIndexOf(".")+1);
						map.put(KEY_FILEDATA_EXT, ext);
						map.put(KEY_FILEDATA_TYPE, "LOCAL_DOCUMENT");
						// The icon is chosen by extension, ignoring case. Only jpg, jpeg and png
						// also get a thumbnail, which points at the file itself.
						if(ext.equalsIgnoreCase("pdf")){
							map.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_pdf);
						}else if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")){
							map.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_jpg);
							map.put(KEY_FILEDATA_THUMBNAIL_URL, "file://" + files[i].getPath());
						}else if(ext.equalsIgnoreCase("png")){
							map.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_png);
							map.put(KEY_FILEDATA_THUMBNAIL_URL, "file://" + files[i].getPath());
						}else if(ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")){
							map.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_word);
						}else if(ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")){
							map.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_excel);						
						}else if(ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")){
							map.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_ppt);						
						}else{
							map.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_unknown);								
						}
						// Unlike getSelectDocumentFileInfo, these entries carry no
						// KEY_FILEDATA_SERVICE_URL.
						map.put(KEY_FILEDATA_SERVICE_ICON_URL, iconuri);
						searchedFileList.add(map);
					}
				}
			}
		}
		return searchedFileList;
	}

	/**
	 * Builds entries for the direct children in the array's order, with no sorting. It returns
	 * null only when files is null, and an empty list for an empty array.
	 */
	public ArrayList<Map<String, Object>> getSelectDocumentFileInfo(File[] files){
		int i;
		String ext;
		File CurrentFile;
		int fileNum;
		String FileName;
		ArrayList<Map<String, Object>> PrintFiles = null;

		if(files != null){
			fileNum = files.length;
			PrintFiles = new ArrayList<Map<String, Object>>();
			for(i = 0; i < fileNum; i++){
				CurrentFile = files[i];
				// Any name starting with "." is left out, folders included.
				if(!CurrentFile.getName().startsWith(".")){									// skip Dot file
					Date date = new Date(CurrentFile.lastModified());
					FileName = CurrentFile.getName();

					Map<String, Object> FileData = new HashMap<String, Object>();
					FileData.put(KEY_FILEDATA_SERVICE_URL, "LOCAL");
					FileData.put(KEY_FILEDATA_NAME, FileName);
					FileData.put(KEY_FILEDATA_POSITION, CurrentFile.getPath());
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					FileData.put(KEY_FILEDATA_DATE, sdf.format(date));
					// Folders get type "CONTAINER" and an empty extension, the same values
					// parseJSONDocuments gives remote containers.
					if(CurrentFile.isDirectory()){
						FileData.put(KEY_FILEDATA_EXT, "");
						FileData.put(KEY_FILEDATA_ICON_URL, "file://" + R.drawable.ic_small_folder);
						FileData.put(KEY_FILEDATA_TYPE, "CONTAINER");
					}else{
						ext = FileName.substring(FileName.lastIndexOf(".")+1);
						FileData.put(KEY_FILEDATA_EXT, ext);
						FileData.put(KEY_FILEDATA_TYPE, "LOCAL_DOCUMENT");
						if(ext.equalsIgnoreCase("pdf")){
							FileData.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_pdf);
						}else if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")){
							FileData.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_jpg);
							FileData.put(KEY_FILEDATA_THUMBNAIL_URL, "file://" + CurrentFile.getPath());
						}else if(ext.equalsIgnoreCase("png")){
							FileData.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_png);
							FileData.put(KEY_FILEDATA_THUMBNAIL_URL, "file://" + CurrentFile.getPath());
						}else if(ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")){
							FileData.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_word);
						}else if(ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")){
							FileData.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_excel);						
						}else if(ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")){
							FileData.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_ppt);						
						}else{
							FileData.put(KEY_FILEDATA_ICON_URL, "file://"+ R.drawable.ic_small_unknown);								
						}
					}
					// Every local entry, folder or file, shows the local service icon.
					FileData.put(KEY_FILEDATA_SERVICE_ICON_URL, "file://"+ R.drawable.ic_small_local);
					PrintFiles.add(FileData);
				}
			}
		}
		return PrintFiles;
	}

}
