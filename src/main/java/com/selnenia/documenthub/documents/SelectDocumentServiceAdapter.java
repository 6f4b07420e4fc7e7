/*
 * Renders service rows from a list set through setListData, not from the data given to the
 * SimpleAdapter constructor. A row whose map holds SERVICE_URL, NAME and SERVICE_ICON_URL shows
 * the URL and the name in white, starts with the spinner visible and a launcher drawable as
 * placeholder, and starts an ImageGetTask for the icon. A row missing any of those keys is
 * returned as inflated or recycled, with no changes.
 */
package com.selnenia.documenthub.documents;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.ImageGetTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectDocumentServiceAdapter extends SimpleAdapter {

	private Context context;
	/**
	 * Must be set through setListData before getView runs; getView indexes it with positions
	 * counted from the constructor's data.
	 */
	private ArrayList<Map<String, Object>> items;
	private LayoutInflater inflater;

	public SelectDocumentServiceAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);

		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListData(ArrayList<Map<String, Object>> data) {
		items = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.list_services, null);
		}

		Map<String, Object> SettingData = items.get(position);

		if (SettingData.containsKey("SERVICE_URL")
				&& SettingData.containsKey("NAME")
				&& SettingData.containsKey("SERVICE_ICON_URL")) {
			TextView textUrl = (TextView) v.findViewById(R.id.TextUrl);
			ImageView imageView = (ImageView) v.findViewById(R.id.serviceIcon);
			TextView serviceName = (TextView) v.findViewById(R.id.serviceName);
			ProgressBar waitBar = (ProgressBar) v.findViewById(R.id.WaitBar);

			// The row enters the loading state on every bind, recycled rows included.
			waitBar.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);

			textUrl.setText(SettingData.get("SERVICE_URL").toString());
			serviceName.setText(SettingData.get("NAME").toString());
			serviceName.setTextColor(Color.WHITE);

			final String thumbUrl = SettingData.get("SERVICE_ICON_URL")
					.toString();

			Drawable myDrawable = context.getResources().getDrawable(
					R.drawable.ic_launcher);

			imageView.setImageDrawable(myDrawable);

			try {
				imageView.setTag(thumbUrl);
				// A new task starts on each bind, and unlike SelectDocumentAdapter, no handle to
				// it is kept.
				ImageGetTask ThumbTask = new ImageGetTask(imageView, waitBar,
						context);
				ThumbTask.execute(thumbUrl);
			} catch (Exception e) {
				// 작업을 시작하지 못하면 아이콘 영역을 바로 보여준다.
				waitBar.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}
		}
		return v;
	}

}
