/*
 * Builds the list of scan favorites from a profile XML string. The parser looks for a dhData text
 * that follows a dhDeviceName text beginning with the common profile flag, and parses that text as
 * JSON. The JSON is split into separate lists by section, with both Scan and OCRScan entries going
 * into the favorites list. Duplicate favorite names are then given numbered suffixes so that the
 * UI can look favorites up by name. The remaining methods expose that list to the activity.
 */
package com.selnenia.documenthub.scan.favorite;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScanProfile {
	private static final String TAG = "ScanProfile";
	
	// dhUserProfile
	protected static final String KEY_DEVICE_NAME = "dhDeviceName";
		/**
		 * Prefix a dhDeviceName text must start with for the next dhData block to be parsed.
		 */
		protected static final String VALUE_COMMON_PROFILE_FLAG = "PortableProfile01";	// Hakugin model
		protected static final String VALUE_DOCUMENTHUB = ":Dell Document Hub App Android";
	protected static final String KEY_PROFILE = "dhUserProfile";
	protected static final String KEY_PROFILE_DATA = "dhProfileData";
		private static final String KEY_PROFILE_TYPE = "ProfileType";
	protected static final String KEY_DATA = "dhData";
		protected static final String KEY_BROWSE = "Browse4Files";
		protected static final String KEY_SCAN = "Scan";
		protected static final String KEY_OCRSCAN = "OCRScan";
		protected static final String KEY_EMAIL = "Email ME";
		protected static final String KEY_VCARD = "vCard";
	
	/**
	 * Stays null until a matching dhData block is parsed; isEmpty treats null as empty.
	 */
	protected ArrayList<ScanFavorite> favorites = null;
	protected ArrayList<ScanFavorite> browseFiles = null;
	protected ArrayList<ScanFavorite> emails = null;
	protected ArrayList<ScanFavorite> vCards = null;
	
	protected Context context;
	
	public ScanProfile(Context c) {
		context = c;
	}

	/**
	 * Each text event is attributed to the most recent start tag, since the name is not cleared at
	 * end tags. The flag is only ever set by device-name text, so whitespace after </dhDeviceName>
	 * does not reset it. Each dhData clears the flag, so every data block needs its own preceding
	 * matching device name. If several blocks match, the last one wins.
	 */
	public ScanProfile(Context c, String _prof) 
			throws XmlPullParserException, IOException {
		context = c;
		
		// Create our XML parser
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput( new StringReader ( _prof ) );
		String name = null;
		boolean isHakuginModel = false;
		int eventType = xpp.getEventType();
		while ( eventType != XmlPullParser.END_DOCUMENT ) {
			switch ( eventType ) {
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					break;
				case XmlPullParser.TEXT:
					if ( name == null )
						break;
					if ( name.equals( KEY_DEVICE_NAME ) ) {
						String tag = xpp.getText();
						if ( tag.indexOf(VALUE_COMMON_PROFILE_FLAG) == 0 ) 
							isHakuginModel = true;
					} else if ( name.equals( KEY_DATA ) ) {
						if ( isHakuginModel )
							favorites = createFavorites( xpp.getText() );
						isHakuginModel = false;
					}
					break;
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Resets all four lists first. On a JSON error the lists already filled, possibly partially,
	 * are kept, and rename is skipped.
	 */
	private ArrayList<ScanFavorite> createFavorites(String text) {
		favorites = new ArrayList<ScanFavorite>();
		browseFiles = new ArrayList<ScanFavorite>();
		emails = new ArrayList<ScanFavorite>();
		vCards = new ArrayList<ScanFavorite>();
		try {
			JSONObject prof = new JSONObject( text );
			if ( prof.has( KEY_BROWSE ) ) 
				addFavorites( prof, KEY_BROWSE, browseFiles );
			if ( prof.has( KEY_SCAN ) )
				addFavorites(prof, KEY_SCAN, favorites );
			if ( prof.has( KEY_OCRSCAN ) )
				addFavorites(prof, KEY_OCRSCAN, favorites );
			if ( prof.has( KEY_EMAIL ) )
				addFavorites(prof, KEY_EMAIL, emails );
			if ( prof.has( KEY_VCARD ) )
				addFavorites(prof, KEY_VCARD, vCards );
			
			rename();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e( TAG, e.getMessage());
		}
		return favorites;
	}

	private void addFavorites( JSONObject prof, String key, ArrayList<ScanFavorite> target) throws JSONException {
		JSONArray scans = (JSONArray)prof.get( key );
		for ( int i = 0; i < scans.length(); i++ ) {
			ScanFavorite favorite = new ScanFavorite( context, scans.getJSONObject(i) );
			// Each favorite records which section it came from.
			favorite.parent = key;
			target.add(favorite);
		}
	}

	/**
	 * Compares each favorite only with the ones before it. At the first duplicate it tries suffix
	 * 1, 2 and so on until has() finds the name unused in the whole list. For example, three
	 * favorites named "Scan" become "Scan", "Scan-1" and "Scan-2".
	 */
	private void rename() throws JSONException {
		// Two or more Favorite names may be the same.
		// The Favorite name must be unique in UI.
		ScanFavorite favorite;
		String name;
		ScanFavorite f;
		int count = 0;
		for ( ListIterator<ScanFavorite> iter = favorites.listIterator(); iter.hasNext(); ) {
			favorite = iter.next();
			name = favorite.getName();
			for ( int i = 0; i < count; i++ ) {
				String newName;
				f = favorites.get(i);
				if ( name.equals( f.getName() ) ) {
					int n = 1;
					newName = makeNewName(name, n);
					while ( has( newName ) )
						newName = makeNewName( name, ++n );
					favorite.setName( newName );
					break;
				}
			}
			count++;
		}
	}

	private String makeNewName(String name, int n) {
		// max length of name is 16
		final int nameMax = 16;
		// The name is cut so that the name, "-" and n together fit in 16 characters. For example,
		// a 20-character name with n=3 keeps 14 characters, giving 16 in total.
		int maxEnd = nameMax - ( String.valueOf( n ).length() + 1 ); // 1 is for "-"
		String s = name.length() > maxEnd ? name.substring( 0, maxEnd ) : name;
		StringBuilder sb = new StringBuilder( s );
		return sb.append("-").append(n).toString();
	}

	public boolean isEmpty() {
		return favorites == null || favorites.size() <= 0;
	}
	
	/**
	 * Returns a new list each call, or an empty one when nothing was parsed.
	 */
	public ArrayList<Map<String,String>> getList() {
		ArrayList<Map<String,String>> ret = new ArrayList<Map<String,String>>();
		if ( favorites != null ) {
			for ( int i = 0; i < favorites.size(); i++ )
				ret.add(favorites.get(i).getMap());
		}
		return ret;
	}
	
	public ScanFavorite getScanFavorite( int position ) {
		return favorites.get(position);
	}
	
	/**
	 * Returns the first exact match, or null for a null name or an empty profile.
	 */
	public ScanFavorite getScanFavorite( String name ) {
		if ( isEmpty() )
			return null;
		
		if ( name == null )
			return null;
		
		ScanFavorite favorite;
		for ( int i = 0; i < favorites.size(); i++) {
			favorite = favorites.get(i);
			if ( name.equals( favorite.getName() ) )
				return favorite;
		}
		return null;
	}

	public boolean has( String name ) {
		return getScanFavorite(name) != null;
	}
}
