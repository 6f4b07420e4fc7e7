/*
 * Shows one list row per data map, with its task id and a preview image that a PreviewGetTask
 * loads in the background while a progress bar is visible. The constructor keeps the data list
 * cast to ArrayList, so callers must pass an ArrayList whose maps hold "taskid", "serviceid" and
 * "documentid" entries.
 */
package com.selnenia.documenthub.print;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreviewAdapter extends SimpleAdapter{

	private Context context;
	private ArrayList<Map<String, Object>> datas;
	private int layoutResource;
	private LayoutInflater inflater;
	
	@SuppressWarnings("unchecked")
	public PreviewAdapter(Context _context, List<? extends Map<String, ?>> _data, int resource,
			String[] from, int[] to) {
		super(_context, _data, resource, from, to);
		context = _context;
		layoutResource = resource;
		datas = (ArrayList<Map<String, Object>>)_data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View v = convertView;
		// Rows are recycled, so a new view is inflated only when there is none to reuse.
		if(v == null)
			v = inflater.inflate(layoutResource, null);
		
		Map<String, Object> data = datas.get(position);
		
		ImageView imageView = (ImageView)v.findViewById(R.id.prevImage);
		TextView text = (TextView)v.findViewById(R.id.taskId);
		ProgressBar waitBar = (ProgressBar)v.findViewById(R.id.prevProgress);
		
		// Every bind resets the row to its loading state, because a recycled view may still show
		// the previous row's image.
		waitBar.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		
		String taskid = Util.getStringFromMap(data, "taskid");
		text.setText(taskid);
		
		String serviceid = Util.getStringFromMap(data, "serviceid");
		String documentid = Util.getStringFromMap(data, "documentid");

		// The launcher icon stays as a placeholder until the background load supplies a bitmap.
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));

		try {
			// The image view is tagged with the task id, the same key passed to the task below.
			imageView.setTag(taskid);
			PreviewGetTask task = new PreviewGetTask(imageView, waitBar, context, serviceid, documentid);
			task.execute(taskid);				
		} catch (Exception e) {
			// If building or starting the task throws, the spinner is hidden and the placeholder
			// icon is shown instead.
			waitBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}		
		
		return v;
	}

}
