package com.selnenia.documenthub;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base of the menu screens that show their choices as a grid of icons with labels.
 */
public class IconMenuActivity extends Activity {

	/**
	 * One grid item: an icon and a label, both resource ids.
	 */
	public static class BindData {
		public final int iconId;
		public final int labelId;

		public BindData(int iconId, int labelId) {
			this.iconId = iconId;
			this.labelId = labelId;
		}
	}

	/**
	 * Shows each BindData in the given row layout (R.layout.item: imageView1 and textview).
	 */
	public static class MyAdapter extends ArrayAdapter<BindData> {
		private final LayoutInflater inflater;
		private final int layoutId;

		public MyAdapter(Context context, int layoutId, BindData[] datas) {
			super(context, layoutId, datas);
			this.inflater = LayoutInflater.from(context);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(layoutId, parent, false);
			}
			BindData data = getItem(position);
			((ImageView) v.findViewById(R.id.imageView1)).setImageResource(data.iconId);
			((TextView) v.findViewById(R.id.textview)).setText(data.labelId);
			return v;
		}
	}
}
