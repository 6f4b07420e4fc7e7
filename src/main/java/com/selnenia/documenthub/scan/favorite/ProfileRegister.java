/*
 * Keeps a scan profile XML as a flat list of start and end tag items, edits this app's favorites
 * block in it, and writes the rebuilt XML to a file. The constructor parses the profile with
 * readXml and rethrows any recorded IOException or XmlPullParserException. readXml builds an
 * 8-item skeleton when fewer than 8 items were read, and otherwise inserts a device block when
 * none starts with PortableProfile01. createNewProfile and deleteProfile change the favorites
 * inherited from ScanProfile, then call writeXml. writeXml rebuilds a DOM, and at the dhData that
 * follows the device name it sets JSON built from the favorite lists.
 */
package com.selnenia.documenthub.scan.favorite;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Edits the scan profile xml and saves the favorites to a file.
 *
 */
public class ProfileRegister extends ScanProfile {
	private final static String TAG = "ProfileRegister";
	
	/**
	 * Caps the favorites list: addFavorite refuses a new entry once 10 are present.
	 */
	private final static int MAX_SIZE = 10;
	
	/** Original profile xml. */
	private String original;
	
	/**
	 * Every element appears twice here, once as a start item and once as an end item. writeXml
	 * depends on this order to nest elements, because each end closes the latest open start.
	 */
	private ArrayList<XmlItem> mItemList = new ArrayList<XmlItem>();
	
	/** Parse failure from the last readXml call, or null. */
	private Exception mReadError;
	
	public ProfileRegister(Context context, String profile) throws XmlPullParserException, IOException {
		super(context, profile);
		original = profile;
		// readXml records parse failures instead of throwing, so the constructor rethrows them
		// here.
		readXml();
		if ( mReadError instanceof IOException ) {
			throw (IOException) mReadError;
		}
		if ( mReadError instanceof XmlPullParserException ) {
			throw (XmlPullParserException) mReadError;
		}
	}
	
	/**
	 * Create a new profile and save it to the given path.
	 * @param profileName
	 * @param path
	 * @return Error number. 
	 */
	public int createNewProfile(String profileName, String path) throws IOException {
		int ret = 0;
		// A name that has already reports is merged rather than added, so the size limit does not
		// apply to it.
		if (has(profileName)) {
			// Already the profile exists.
			ret = margeFavorite(profileName);
			if ( ret != 0 ) {
				return ret;
			}
		}
		else {
			ScanFavorite favorite = new ScanFavorite(context, null);
			favorite.createFromCurrentSettings(profileName);
			ret = addFavorite(favorite);
			if ( ret != 0 ) {
				return ret;
			}
		}
		// By this point ret is 0, because error codes return earlier without writing the file.
		writeXml(path);
		return ret;
	}
	
	private int margeFavorite(String profileName) {
		// Every favorite whose name equals profileName is merged, not only the first. Favorites
		// with null names are skipped. This method always returns 0.
		for ( ScanFavorite favorite : favorites ) {
			String fname = favorite.getName();
			if ( fname != null && fname.equals(profileName) ) {
				favorite.marge();
			}
		}
		return 0;
	}
	
	/**
	 * Add favorite item.
	 * @param favorite
	 * @return Error number.
	 */
	private int addFavorite(ScanFavorite favorite) {
		if (favorites != null) {
			// With 10 favorites already present, this returns 1 and adds nothing. A null list is
			// created empty and then receives the favorite.
			if (favorites.size() >= MAX_SIZE) {
				return 1;	// Size over.
			}
		}
		else {
			favorites = new ArrayList<ScanFavorite>();
		}
		favorites.add(favorite);
		return 0;
	}
	
	/**
	 * A start item carries the element's text. writeXml reads text only from start items.
	 */
	class XmlItem {
		public boolean isStart;
		public String name;
		public String text;
	}
	
	public void readXml() {
		mItemList.clear();
		mReadError = null;
	    try {
	    	XmlPullParser xmlpl = Xml.newPullParser();
			xmlpl.setInput(new StringReader(original));
			int eventType = xmlpl.getEventType();
			// The current event is handled first and next() is called afterwards, so END_DOCUMENT
			// stops the loop at the top. START_DOCUMENT has no case and adds nothing.
			while(eventType != XmlPullParser.END_DOCUMENT){
				eventType = xmlpl.getEventType();
				String name = xmlpl.getName();
				switch(eventType){
					case XmlPullParser.START_TAG:
						Log.i(TAG, "START_TAG:" + name);
						XmlItem item = new XmlItem();
						item.isStart = true;
						item.name = name;
						mItemList.add( item );
						break;
					case XmlPullParser.END_TAG:
						Log.i(TAG, "END_TAG:" + name);
						item = new XmlItem();
						item.isStart = false;
						item.name = name;
						mItemList.add( item );
						break;
					case XmlPullParser.TEXT:
						Log.i(TAG, "TEXT:" + name);
						// Text goes onto whichever item came last, end items included. For
						// example, whitespace after </a> is stored on that end item, which
						// writeXml ignores.
						int index = mItemList.size() - 1;
						item = mItemList.get(index);
						item.text = xmlpl.getText();
						mItemList.set(index, item);
						break;
				}
				xmlpl.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
			mReadError = e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			mReadError = e;
		}
	    // Fewer than 8 entries counts as no usable profile, and the entries are replaced by the
	    // 8-entry skeleton. Otherwise the app's device block is added only if it is missing.
	    if ( mItemList.size() < 8 ) {
	    	mItemList.clear();
	    	setMinimumItems();
	    }
	    else {
			boolean checkHakugin = checkHakugin();
			if ( !checkHakugin ) {
				addHakuginItems();
			}
	    }
	}

	private boolean checkHakugin() {
		boolean checkHakugin = false;
		for ( int i=0; i<mItemList.size(); i++ ) {
			XmlItem item = mItemList.get(i);
			// Matches a start item named dhDeviceName whose text begins with PortableProfile01,
			// because indexOf returns 0.
			if ( item.isStart && item.name.equals("dhDeviceName") ) {
				if ( item.text != null && item.text.indexOf("PortableProfile01") == 0 ) {
					checkHakugin = true;
					break;
				}
			}
		}
		return checkHakugin;
	}
	
	private void setMinimumItems() {
		setItem("dhUserProfile", true, "");
		setItem("dhProfileData", true, "");
		// Nesting: dhUserProfile holds dhProfileData, which holds dhDeviceName followed by an
		// empty dhData.
		setItem("dhDeviceName", true, "PortableProfile01:Dell Document Hub App Android");
		setItem("dhDeviceName", false, "");
		setItem("dhData", true, "");
		setItem("dhData", false, "");
		setItem("dhProfileData", false, "");
		setItem("dhUserProfile", false, "");
	}
	
	/**
	 * If "PortableProfile01:Dell Document Hub App Android" doesn't exist, add to the xml.
	 */
	private void addHakuginItems() {
		for ( int i=0; i<mItemList.size(); i++ ) {
			XmlItem item = mItemList.get(i);			
			// Only the first dhUserProfile start item receives the block. Without one, nothing is
			// inserted.
			if ( item.name.equals("dhUserProfile") && item.isStart ) {
				// Inserted in reverse order right after the dhUserProfile start tag.
				insertItem(i+1, "dhProfileData", false, "");
				insertItem(i+1, "dhData", false, "");
				insertItem(i+1, "dhData", true, "");
				insertItem(i+1, "dhDeviceName", false, "");
				// Add new items.
				insertItem(i+1, "dhDeviceName", true, "PortableProfile01:Dell Document Hub App Android");
				// Because this is inserted last at i+1, the final order after dhUserProfile is
				// dhProfileData start, dhDeviceName start and end, dhData start and end, then
				// dhProfileData end.
				insertItem(i+1, "dhProfileData", true, "");
				break;
			}
		}
	}
	
	private void insertItem(int index, String name, boolean isStart, String text) {
		XmlItem item = new XmlItem();
		item.name = name;
		item.isStart = isStart;
		item.text = text;
		mItemList.add(index, item);
	}
	
	private void setItem(String name, boolean isStart, String text) {
		XmlItem item = new XmlItem();
		item.name = name;
		item.isStart = isStart;
		item.text = text;
		mItemList.add(item);
	}
	
	private String replaceFavorites() {
		// The result always has five keys. Scan and OCRScan are filtered from favorites by parent,
		// and the other three come from their own lists.
		JSONObject favJSON = new JSONObject();
		addFavorites(favJSON, "vCard", vCards);
		addFavorites(favJSON, "Scan");
		addFavorites(favJSON, "OCRScan");
		addFavorites(favJSON, "Email ME", emails);
		addFavorites(favJSON, "Browse4Files", browseFiles);
		return favJSON.toString();
	}
	
	private void addFavorites(JSONObject fav, String key, ArrayList<ScanFavorite> originals) {
		JSONArray array = new JSONArray();
		// A null list still produces its key, with an empty array.
		if ( originals != null ) {
			for ( ScanFavorite f : originals ) {
				array.put( f.getJSONObject() );
			}
		}
		try {
			fav.put(key, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void addFavorites(JSONObject fav, String key) {
		JSONArray array = new JSONArray();
		// favorites and each favorite's parent are read without null checks here, so both must be
		// set when writeXml reaches the device block.
		for ( int i=0; i<favorites.size(); i++ ) {
			ScanFavorite favorite = favorites.get(i);
			if ( favorite.parent.equals(key) ) {
				array.put( favorite.getJSONObject() );
			}
		}
		try {
			fav.put(key, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds a DOM from mItemList and overwrites path. Failures are thrown as IOException, as the
	 * file may then be missing or incomplete.
	 */
	private void writeXml(String path) throws IOException {
		// Set by the device dhDeviceName start item and consumed by the next dhData start item, so
		// only that one dhData gets the favorites JSON.
		Boolean isHakugin = false;
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
			Document document = dbuilder.newDocument();
			ArrayList<Element> parents = new ArrayList<Element>();
			for ( int i=0; i<mItemList.size(); i++ ) {
				XmlItem curr = mItemList.get(i);
				if ( curr.isStart ) {
					// Start items.
					if ( isHakugin && curr.name.equals("dhData") ) {
						// After dhDeviceName in Hakguin
						isHakugin = false;
						// org.json's toString writes "/" as "\/". The regex matches a backslash
						// followed by a slash and turns "a\/b" back into "a/b".
						curr.text = replaceFavorites().replaceAll("\\\\/", "/");
					}
					// Any text that begins with PortableProfile01 is rewritten to the fixed device
					// name.
					if ( curr.name.equals("dhDeviceName") && curr.text != null && curr.text.indexOf("PortableProfile01") == 0 ) {
						isHakugin = true;
						curr.text = "PortableProfile01:Dell Document Hub App Android";
					}
					Element elem = document.createElement(curr.name);
					if ( curr.text != null ) {
						Text text = document.createTextNode(curr.text);
						elem.appendChild(text);
					}
					// parents works as a stack of open elements: a start item pushes and an end
					// item pops.
					parents.add(elem);
				}
				else {
					// End items.
					Element child = parents.remove( parents.size()-1 );
					// When the stack is empty after a pop, the popped element is the root and is
					// attached to the document itself.
					if ( parents.isEmpty() ) {
						document.appendChild(child);
					}
					else {
						parents.get( parents.size()-1 ).appendChild(child);
					}
				}
			}
			TransformerFactory tffactory = TransformerFactory.newInstance();
			Transformer transformer = tffactory.newTransformer();
			// Write to the file.
		    File file = new File(path);
		    // Any existing file is deleted and recreated, and the identity transformer then writes
		    // the whole document into it.
		    if (file.exists()) {
		    	file.delete();
		    }
		    file.createNewFile();
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (ParserConfigurationException e) {
			// Each configuration and transform failure is wrapped so that callers only handle
			// IOException.
			throw new IOException(e);
		} catch (TransformerConfigurationException e) {
			throw new IOException(e);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Delete a profile and save to the path.
	 * @param profileName
	 * @param path
	 * @throws CSBException 
	 */
	public void deleteProfile(String profileName, String path) throws CSBException, IOException {
		if ( favorites != null ) {
			Iterator<ScanFavorite> iterator = favorites.iterator();
			while ( iterator.hasNext() ) {
				ScanFavorite favorite = iterator.next();
				// Only the first match is removed. The method returns straight after the removal,
				// so the iterator is not advanced over the changed list.
				if ( profileName.equals(favorite.getName()) ) {
					// Found.
					favorites.remove(favorite);
					writeXml(path);
					return;
				}
			}
		}
		// Reached when favorites is null or no favorite has that name, and nothing is written.
		notFound(profileName);
	}
	
	private void notFound(String profileName) throws CSBException {
		// Code -10, with the localized message formatted around the profile name.
		CSBException ex = new CSBException(null, -10);
		String msg = context.getString(R.string.err_favorites_not_found);
		msg = String.format(msg, profileName);
		ex.setMessage(msg);
		throw ex;
	}
	
}
