package com.selnenia.documenthub.scan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.ImageGetTask;
import com.selnenia.documenthub.documents.DocumentListAdapter;

import java.util.List;
import java.util.Map;

/**
 * Rows of list_services_activity: a service's name and icon, drawn from the items given to
 * setListData as DocumentListAdapter draws its documents.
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
			v = inflater.inflate(R.layout.list_services_activity, null);
		}

		Map<String, Object> settingData = items.get(position);
		TextView textUrl = (TextView) v.findViewById(R.id.TextUrl);
		ImageView imageView = (ImageView) v.findViewById(R.id.serviceIcon);
		TextView serviceName = (TextView) v.findViewById(R.id.serviceName);
		ProgressBar waitBar = (ProgressBar) v.findViewById(R.id.WaitBar);
		waitBar.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);

		textUrl.setText(String.valueOf(settingData.get("url")));
		serviceName.setText(String.valueOf(settingData.get("name")));
		String iconUrl = String.valueOf(settingData.get("viewImage"));
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
		try {
			imageView.setTag(iconUrl);
			new ImageGetTask(imageView, waitBar, context).execute(iconUrl);
		} catch (Exception e) {
			waitBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}
		return v;
	}
}
