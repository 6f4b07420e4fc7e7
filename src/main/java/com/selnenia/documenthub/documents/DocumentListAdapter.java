package com.selnenia.documenthub.documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.ImageGetTask;
import com.selnenia.documenthub.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of list_documents: name, sub texts and the type icon, loaded by an ImageGetTask. Rows are
 * drawn from items (setListData), the row count comes from the data given to super.
 */
public class DocumentListAdapter extends SimpleAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	protected List<Map<String, Object>> items;

	public DocumentListAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListData(ArrayList<Map<String, Object>> data) {
		items = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.list_documents, null);
		}

		Map<String, Object> settingData = items.get(position);
		TextView textUrl = (TextView) v.findViewById(R.id.TextUrl);
		TextView documentName = (TextView) v.findViewById(R.id.documentName);
		TextView documentSubLeft = (TextView) v.findViewById(R.id.documentSubLeft);
		TextView documentSubRight = (TextView) v.findViewById(R.id.documentSubRight);

		documentName.setText(Util.getStringFromMap(settingData, "name"));
		documentSubLeft.setText(Util.getStringFromMap(settingData, "subLeft"));
		documentSubRight.setText(Util.getStringFromMap(settingData, "subRight"));
		textUrl.setText(Util.getStringFromMap(settingData, "url"));
		loadIcon((ImageView) v.findViewById(R.id.docTypeIcon), (ProgressBar) v.findViewById(R.id.WaitBar),
				Util.getStringFromMap(settingData, "viewImage"));
		return v;
	}

	/**
	 * Shows the spinner and the default icon until an ImageGetTask has loaded the icon at iconUrl;
	 * if the task can't be started, the default icon stays.
	 */
	protected void loadIcon(ImageView imageView, ProgressBar waitBar, String iconUrl) {
		waitBar.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
		try {
			imageView.setTag(iconUrl);
			new ImageGetTask(imageView, waitBar, context).execute(iconUrl);
		} catch (Exception e) {
			waitBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
