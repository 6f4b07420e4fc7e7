/*
 * Fills each row with a service's URL and name from its map, and reuses recycled row views. The
 * icon's URL comes from the "viewImage" entry and is handed to the base adapter's loadIcon
 * together with the row's wait bar.
 */
package com.selnenia.documenthub.scan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.documents.DocumentListAdapter;

import java.util.List;
import java.util.Map;

/**
 * Rows of list_services_activity: a service's name and icon, drawn from the items given to
 * setListData, its icon loaded as DocumentListAdapter loads a document's.
 */
public class ServiceListAdapter extends DocumentListAdapter {

	public ServiceListAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Without a parent, the row is inflated with its root's layout parameters ignored.
			v = inflater.inflate(R.layout.list_services_activity, null);
		}

		Map<String, Object> settingData = items.get(position);
		TextView textUrl = (TextView) v.findViewById(R.id.TextUrl);
		TextView serviceName = (TextView) v.findViewById(R.id.serviceName);

		// String.valueOf turns a missing key into the text "null" instead of throwing.
		textUrl.setText(String.valueOf(settingData.get("url")));
		serviceName.setText(String.valueOf(settingData.get("name")));
		loadIcon((ImageView) v.findViewById(R.id.serviceIcon), (ProgressBar) v.findViewById(R.id.WaitBar),
				String.valueOf(settingData.get("viewImage")));
		return v;
	}
}
