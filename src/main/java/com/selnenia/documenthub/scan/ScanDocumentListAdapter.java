/*
 * Renders rows of the scanned-document list, each showing a spinner until its data map contains a
 * type. getView reuses or inflates the list_documents layout and fills the name and two sub-lines
 * when those keys exist. Once a type is present, it swaps the spinner for a pdf, jpeg or default
 * icon. It uses the inflater, items and context of DocumentListAdapter.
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
 * Document Adapter created to scan place holder on document list view.
 * and scan place holder has Progress bar. Progress icon will be shown on document list view.
 * @see com.selnenia.documenthub.documents.DocumentListAdapter
 */
public class ScanDocumentListAdapter extends DocumentListAdapter {
	public ScanDocumentListAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
		 super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its earlier text, so a key missing from the map leaves the previous
		// value showing.
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.list_documents, null);
		}

        Map<String, Object> settingData = items.get(position);
        ImageView imageView = (ImageView) v.findViewById(R.id.docTypeIcon);
        TextView documentName = (TextView) v.findViewById(R.id.documentName);
        TextView documentSubLeft = (TextView) v.findViewById(R.id.documentSubLeft);
        TextView documentSubRight = (TextView) v.findViewById(R.id.documentSubRight);
        ProgressBar waitBar = (ProgressBar) v.findViewById(R.id.WaitBar);

        // Just show Progress bar when scan job start. After job finish show icon.
        waitBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        if(settingData.containsKey("name")) {
        	documentName.setText(settingData.get("name").toString());
        }
        if(settingData.containsKey("subLeft")) {
        	documentSubLeft.setText(settingData.get("subLeft").toString());
        }
        if(settingData.containsKey("subRight")) {
        	documentSubRight.setText(settingData.get("subRight").toString());
        }
        if(settingData.containsKey("type")) {
            // The launcher icon stays as the fallback for types other than pdf and jpg, such as
            // png.
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));

            String type = settingData.get("type").toString();
        	if(type.equals("pdf")) {
        		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_image));
        	} else if(type.equals("jpg")) {
        		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.jpeg_image));
        	}
            // A row counts as finished only when it has a type, and only then does the icon
            // replace the spinner.
            waitBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        return v;
	}
}
