/*
 * Builds each row of a thumbnail list: the document name, the chosen thumbnail URL, and an image
 * filled asynchronously by an ImageGetTask. getView reads rows from items, not from the data given
 * to SimpleAdapter, so setListData must be called before the list is drawn. Credentials come from
 * default SharedPreferences each time a row is bound.
 */
package com.selnenia.documenthub.documents;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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

public class ThumbnailViewAdapter extends SimpleAdapter{
    private LayoutInflater inflater;
    private Context context;
    private int layoutResource;
    /**
     * Row data used by getView; null until setListData is called.
     */
    private ArrayList<Map<String,Object>> items;

    public ThumbnailViewAdapter(Context context, List<? extends Map<String, ?>> data,
                        int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);

        this.context = context;
        layoutResource = resource;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void setListData(ArrayList<Map<String,Object>> data) {
        items = data;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            // Inflated without a parent, so layout parameters from the row's root element are not
            // applied by the parent.
            v = inflater.inflate(layoutResource,null);
        }

        Map<String,Object> settingData = items.get(position);
        ImageView imageView = (ImageView)v.findViewById(R.id.imageview);
        TextView documentName = (TextView)v.findViewById(R.id.textview);
        ProgressBar waitBar = (ProgressBar) v.findViewById(R.id.WaitBar);
        TextView textUrl = (TextView)v.findViewById(R.id.textUrl);
        // The row starts in loading state, with the progress bar shown and the image hidden, until
        // the task finishes.
        waitBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        documentName.setText(Util.getStringFromMap(settingData, "name"));
        String thumbUrl = "";
        // "thumbnail" is preferred over "viewImage"; with neither key the URL stays the empty
        // string.
        if (settingData.containsKey("thumbnail")) {
            thumbUrl = settingData.get("thumbnail").toString();
        } else if (settingData.containsKey("viewImage")) {
            thumbUrl = settingData.get("viewImage").toString() ;
        }
        textUrl.setText(thumbUrl);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));

        try {
            SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference keys are read exactly as spelled, and an empty string is used when
            // either is absent.
            String userID = mSP.getString("CSB_USER_ID", "");
            String userPassword = mSP.getString("CSB_USSER_PW", "");

            imageView.setTag(thumbUrl);
            // A new task starts on every bind, including for recycled views; earlier tasks for the
            // same view are not cancelled here.
            ImageGetTask task = new ImageGetTask(imageView , waitBar, context);
            task.setAuthenticator(userID, userPassword);
            task.execute(new String[]{thumbUrl});
        } catch (Exception e) {
            // Any failure while starting the task drops the loading state, leaving the launcher
            // icon visible.
            waitBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
        return v;
    }
}
