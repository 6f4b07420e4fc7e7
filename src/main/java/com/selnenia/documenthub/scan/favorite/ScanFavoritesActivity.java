/*
 * Lists the scan favorites from the user's CSB profile, lets the user pick one, edit it or delete
 * it, and manages the login check. Every time the activity comes to the front, it checks the
 * login; if there is none, it starts the login activity and closes when that returns without a
 * login. The profile download and each delete run on a worker thread. That thread posts a Message
 * to a Handler created on the UI thread: arg1 carries the failure code, and obj carries the loaded
 * profile or the exception. The profile field is set when a download succeeds, and the click
 * listeners then look up favorites in it by their displayed name.
 */
package com.selnenia.documenthub.scan.favorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBLoginActivity;
import com.selnenia.documenthub.csb.CSBProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanFavoritesActivity extends Activity {
    private static final String TAG = "ScanFavoritesActivity";

    /**
     * Request code for the login activity, so onActivityResult can tell that result apart.
     */
    private static final int REQUEST_FROM_FAVORITE = 10;
    /**
     * Value put in arg1 for a download failure other than a CSBException, which uses -1 instead; a
     * new Message has arg1 0, which the handlers treat as success.
     */
    private static final int PROFILE_DOWNLOAD_FAILED = -2;

    /**
     * When this extra is true, the same activity opens in edit mode: tapping a row opens its
     * editor, and the options menu is not shown.
     */
    private static final String EXTRA_EDIT_MODE = "Extra_Edit_Mode";
    
    
    private boolean isEditMode = false;
    /**
     * Set by a long press and cleared by any way of closing the delete dialog.
     */
    private boolean isDeleting = false;
    private static final boolean RECOVER = true;
    /**
     * Set only by displayFavorites; the row click listener looks up the tapped favorite here by
     * name.
     */
    private ScanProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_favorites);
        
        getActionBar().setIcon(R.drawable.ic_action);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // get edit mode flag from intent.
        isEditMode = getIntent().getBooleanExtra(EXTRA_EDIT_MODE, false);

        // define item listeners
        ListView lv = (ListView) findViewById(R.id.favorites_list);

        // Row maps come from ScanProfile.getList, and their "name" values are unique after
        // ScanProfile.rename, so the lookup by name finds the tapped favorite.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (isDeleting)
                    return;
                
                ListView list = (ListView) parent;
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) list.getItemAtPosition(position);
                if (map != null) {
                    ScanFavorite favorite = profile.getScanFavorite(map.get("name"));
                    if (favorite != null) {
                        // The favorite's settings are applied before any branch below, so this
                        // also happens in edit mode and for a secured PDF.
                        favorite.setCurrentSetting();
                        if (isEditMode) {
                            openEditFavorite(favorite);
                            return;
                        }
                        // The error dialog's OK button also finishes the activity, so a
                        // secured-PDF favorite closes the screen with a message instead of
                        // silently.
                        if (favorite.isSecuredPdf()){
                        	showError(getString(R.string.act_favorite_msg_securepdf));
                            return;
                        }
                        // No result intent is set; the chosen favorite is passed on only through
                        // setCurrentSetting above.
                        finish();
                    }
                }
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
				View view, int position, long id) {
				
                // Returning false below lets the normal item click fire after the long press, so
                // this flag makes onItemClick ignore that click while the delete dialog is up;
                // the dialog's buttons or cancelling the dialog clear it.
                isDeleting = true;

                ListView list = (ListView) parent;
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) list.getItemAtPosition(position);
				deleteConfirm(map.get("name"));
				return false;
			}
		});
    }
    
    private void deleteConfirm(String name) {
        String msg = getString(R.string.act_favorite_delete_confirm);
        msg = String.format(msg, name);

        AlertDialog dlg = new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The delete runs on a worker thread, so the flag is cleared at once;
                        // while the delete runs, a progress dialog that does not close on an
                        // outside touch covers the list.
                        deleteFavorite(name);
                        isDeleting = false;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isDeleting = false;
                    }
                }).create();

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                isDeleting = false;
            }
        });
        dlg.show();
    }

    /**
     * Shows a spinner, deletes the favorite on a new thread, then reloads the whole profile on
     * success so the list matches the server.
     */
    private void deleteFavorite(final String name) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.act_imageeffects_msg_savingdlg));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        final CSBProfile csbProfile = new CSBProfile(this);

        // Created on the UI thread, so handleMessage runs there and may touch dialogs and views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Both catch blocks below set arg1 to -1. For a non-CSB failure obj stays null, so
                // the cast gives null and error shows the generic text.
                if (msg.arg1 == -1) {
                    progress.dismiss();
                    error((CSBException) msg.obj);
                    return;
                }
                if (msg.arg1 == -1) {
                    error(null);
                    return;
                }
                progress.dismiss();
                getProfileAndSetupFavorites();
            }
        };

        Thread read = new Thread(new Runnable() {
            @Override
            public void run() {
                // arg1 stays 0 when deleteFavorite returns normally, which the handler treats as
                // success.
                Message msg = new Message();
                try {
                    csbProfile.deleteFavorite(name);
                } catch (CSBException e) {
                    msg.arg1 = -1;
                    msg.obj = e;
                    e.printStackTrace();
                } catch (Exception e) {
                    msg.arg1 = -1;
                    Log.e(TAG, "Failed to delete favorite", e);
                }
                handler.sendMessage(msg);
            }
        });
        read.start();
    }

    /**
     * Only the favorite's name is passed; it is unique within the loaded profile.
     */
    private void openEditFavorite(ScanFavorite favorite) {
        Intent intent = new Intent(this, EditFavoriteActivity.class);
        intent.putExtra("Extra_Favorite_Title", favorite.getName());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In edit mode no menu is inflated, so that instance offers only the Up button.
        if (!isEditMode)
            getMenuInflater().inflate(R.menu.scan_favorites, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            // Starts a second instance of this activity in edit mode on top of this one; this one
            // stays underneath and reloads in onResume when it comes back.
            Intent intent = new Intent(this, ScanFavoritesActivity.class);
            intent.putExtra(EXTRA_EDIT_MODE, true);
            startActivity(intent);
        } else if (id == R.id.action_add) {
            Intent intent = new Intent(this, EditFavoriteActivity.class);
            startActivity(intent);
        } else if (id == android.R.id.home) {
            // Up just closes this screen instead of navigating to a parent.
            finish();
        } else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    /**
     * Runs each time the screen returns, so the list reloads after an editor or an edit-mode
     * instance closes. Android delivers onActivityResult before onResume, so after a successful
     * login this branch loads the profile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        if (!CSBAccess.checkCSBLogin(this)) {
           // Not logged in.  Bring up CSB Login dlg.
           Intent intent = new Intent(this, CSBLoginActivity.class);
           startActivityForResult(intent, REQUEST_FROM_FAVORITE);
        } else {
           getProfileAndSetupFavorites();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If this is a result from the login activity, check to see if the user has
        // logged in.  If not, close this task (we can't continue without logging in)
        if (requestCode == REQUEST_FROM_FAVORITE)
        {
        	// resultCode is ignored; the login state is checked directly instead.
        	if (!CSBAccess.checkCSBLogin(this)) 
        	   finish();
        }
    }

    /**
     * Shows the inline progress view and downloads the scan profile on a worker thread. On success
     * the handler receives the ScanProfile in obj. A CSBException gives arg1 -1 with the exception
     * in obj, and any other exception gives PROFILE_DOWNLOAD_FAILED. In both failure cases
     * prof.recover() runs on the worker thread before the message is posted.
     */
    private void getProfileAndSetupFavorites() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        final CSBProfile prof = new CSBProfile(this);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == -1) {
                    error((CSBException) msg.obj);
                    return;
                }
                if (msg.arg1 == PROFILE_DOWNLOAD_FAILED) {
                    error(null);
                    return;
                }

                // Only this path hides the progress view; the error paths show a dialog that
                // closes the activity.
                displayFavorites((ScanProfile) msg.obj);
            }
        };

        Thread read = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    msg.obj = prof.getScanProfile();
                } catch (CSBException e) {
                    msg.arg1 = -1;
                    msg.obj = e;
                    prof.recover();
                } catch (Exception e) {
                    msg.arg1 = PROFILE_DOWNLOAD_FAILED;
                    Log.e(TAG, getString(R.string.err_favorites_failed_download));
                    prof.recover();
                }
                handler.sendMessage(msg);
            }
        });
        read.start();
    }

    /**
     * Stores the profile for the click listeners. An empty profile swaps the list for the
     * add-favorites hint; otherwise a new adapter is built on each load.
     */
    private void displayFavorites(ScanProfile prof) {
        profile = prof;
        ListView lv = (ListView) findViewById(R.id.favorites_list);
        TextView tv = (TextView) findViewById(R.id.add_favorites);

        if (prof.isEmpty()) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
        } else {
            // from and to are null because FavoritesAdapter.getView binds every row field itself.
            FavoritesAdapter adapter = new FavoritesAdapter(this, prof.getList(),
                    R.layout.raw_favorites, null, null);
            lv.setFocusable(true);
            lv.setAdapter(adapter);
            lv.setTextFilterEnabled(true);
            lv.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        }

        View progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
    }
    
    /**
     * Accepts both short format names and MIME types. For example, "PDF", "application/pdf" and
     * "application/pdf;searchable" all get the PDF icon, and RTF gets the unknown icon. A type
     * matching none of the cases falls through to the JPEG icon.
     */
    private void setFileTypeIcon( ImageView iconView, String type ) {
    	
    	if (type.equals("MultiPagePDF") || type.equals("PDF") || type.equals("application/pdf"))			
    		iconView.setImageResource(R.drawable.pdf_image);
    		
    	else if (type.equals("PNG") || type.equals("image/png"))
    		iconView.setImageResource(R.drawable.png_image);
    		
    	else if (type.equals("JPEG") || type.equals("image/jpeg"))
    		iconView.setImageResource(R.drawable.jpeg_image);
    		
    	else if (type.equals("application/pdf;searchable"))
    		iconView.setImageResource(R.drawable.pdf_image);
    		
    	else if (type.equals("application/rtf"))
    		iconView.setImageResource(R.drawable.unknown_image);
    		
    	else if (type.equals("application/msword") || type.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
    		iconView.setImageResource(R.drawable.word_image);
    		
    	else if (type.equals("application/vnd.ms-excel") || type.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
    		iconView.setImageResource(R.drawable.excel_image);
    		
    	else if (type.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"))			
    		iconView.setImageResource(R.drawable.ppt_image);
    		
    	else
    		iconView.setImageResource(R.drawable.jpeg_image);

    }

    /**
     * Uses the exception's own message when it has one; otherwise, including when e is null, the
     * generic download-failed text.
     */
    private void error(CSBException e) {
        if (e != null && e.hasMessage())
            showError(e.getMessage());
        else
            showError(getString(R.string.err_favorites_failed_download));
    }

    /**
     * Pressing OK closes the activity, so error paths do not return to the list.
     */
    private void showError(String msg) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).show();
    }

    /**
     * Binds rows by hand from the favorite maps, using the "type", "name" and "summary" keys.
     */
    private class FavoritesAdapter extends SimpleAdapter {
        protected Context context;
        protected int resource;
        protected LayoutInflater inflater;
        private ArrayList<Map<String, String>> data;

        public FavoritesAdapter(Context context,
                List<? extends Map<String, ?>> _data,
                int _resource, String[] from, int[] to) {
            super(context, _data, _resource, from, to);

            this.context = context;
            this.resource = _resource;

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressWarnings("unchecked")
            ArrayList<Map<String, String>> data = (ArrayList<Map<String, String>>) _data;
            this.data = data;
        }

        /**
         * Reuses convertView when given and fills it again. isEditMode is fixed for the activity's
         * lifetime, so a recycled row never needs its hidden edit icon made visible again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(resource, null);
            }
            
            ImageView iconView = (ImageView) v.findViewById(R.id.raw_favorite_filetype_icon);
            TextView nameView = (TextView) v.findViewById(R.id.raw_favorite_name);
            TextView summaryView = (TextView) v
                    .findViewById(R.id.raw_favorite_summary);
            ImageView editView = (ImageView) v
                    .findViewById(R.id.raw_favorite_edit_icon);

            Map<String, String> map = data.get(position);
            if (map != null) {
            	
            	setFileTypeIcon( iconView, map.get("type"));
            	
                nameView.setText(map.get("name"));
                summaryView.setText(map.get("summary"));
                if (isEditMode)
                    editView.setImageResource(R.drawable.ic_menu_edit);
                else
                    editView.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
