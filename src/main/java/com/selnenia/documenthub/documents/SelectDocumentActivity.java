/*
 * Lets the user pick a document to print by browsing storage services in a side drawer and the
 * files they hold. On resume, one worker thread builds the service list: cloud services when
 * logged in, plus an on-device entry that is always last. Another worker fetches file lists per
 * service. Each posts results through main-thread Handlers to the attached SelectDocumentFragment,
 * which sorts them by the action bar's navigation index. Drilling into a service or searching
 * starts a new instance of this activity for result, and a RESULT_OK from any child unwinds the
 * whole chain.
 */
package com.selnenia.documenthub.documents;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBService;
import com.selnenia.documenthub.devices.SelectPrinterActivity;
import com.selnenia.documenthub.print.utility.PreferenceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************
 * SelectDocumentActivity
 * プリント対象の書類を選択する画面
 **************************************************/
public class SelectDocumentActivity extends FragmentActivity implements ActionBar.OnNavigationListener {
    private static final String TAG = "SelectDocumentActivity";
    /**
     * Request code for child instances of this activity opened from the drawer or a search;
     * onActivityResult checks only the result code, not this value.
     */
    static final int FILE_OPEN = 2500;

    /** StatusBundle*/
    private static final String STATE_SELECT_DOCUMENT_ACTIVITY = "select_document_activity";

    /** Map*/
    public static String KEY_FILEDATA_EXT = "EXTENTION";
    /**
     * Keys shared by the file and service maps, the intent extras and the saved-state JSON; the
     * JSON helpers below spell the same strings out literally, so changing a value here means
     * changing them too.
     */
    public static String KEY_FILEDATA_SERVICE_URL = "SERVICE_URL";
    public static String KEY_FILEDATA_POSITION = "POSITION";
    public static String KEY_FILEDATA_NAME = "NAME";
    public static String KEY_FILEDATA_TYPE = "TYPE";
    public static String KEY_FILEDATA_DATE = "DATE";
    public static String KEY_FILEDATA_SERVICE_ICON_URL = "SERVICE_ICON_URL";
    public static String KEY_FILEDATA_ICON_URL = "ICON_URL";
    public static String KEY_FILEDATA_THUMBNAIL_URL = "THUMBNAIL_URL";


    private Context mContext;
    private PreferenceModel _prefModel;
    private DrawerLayout mDrawerLayout; // drawerLayout
    private ActionBarDrawerToggle mDrawerToggle; // action bar drawer toggle
    private MenuItem mMenuGridView;
    private MenuItem mMenuListView;
    private ListView mDrawerList; // drawer list
    /**
     * Assigned through setPrintFileListFragment rather than looked up here; load results, sort
     * changes, the view type and back presses are all forwarded to it.
     */
    private SelectDocumentFragment mPrintFileListFlagment;
    private ProgressBar mFragmentPrg;
    /**
     * Raw service JSON; when it arrives through the SERVICES_MAP extra or saved state, getServices
     * reuses it instead of asking CSBAccess again.
     */
    JSONArray mServices = null;
    /**
     * Read once in onCreate; when false, getServices yields only the on-device entry.
     */
    private boolean mIsCSBLogined = false;
    /**
     * True on tablet layouts, where the drawer is not toggled: the toggle, up button and
     * change-sources item are disabled and drawer closes are skipped.
     */
    private boolean mIsTabletStyle = false;
    /**
     * null means nothing is cached; when non-null, for example after restoring saved state,
     * setFileList replays it instead of fetching again.
     */
    ArrayList<Map<String, Object>> mFilesList = null; // ファイル・ディレクトリ一覧(backup)
    /**
     * null means the all-services view, in which setServiceList's handler starts the file load
     * with every service.
     */
    String mServiceUrl = null; // 選択されたサービス
    String mPosition = null; // 選択された書類の属するパス
    String mSearchKey = null;
    String mServiceIconUrl = null;
    /**
     * Created in onCreateOptionsMenu; search submissions pass through it so searchDocuments runs
     * on the main thread.
     */
    private Handler queryHandler = null;
    /**
     * Keeps a second file load from starting: set before a load begins and cleared only by the
     * final arg1 2 message from setFileList's worker.
     */
    private boolean isFileListRegistering = false;

    protected static final int REQUEST_CODE_PRINT = 50;

    /**
     * Reads the target service, path, icon URL, search key and cached service JSON from the
     * intent; a malformed SERVICES_MAP is logged and mServices stays null, so getServices fetches
     * the services itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        _prefModel = PreferenceModel.getPreferenceModelInstanceForImage();
        mIsCSBLogined = CSBAccess.checkCSBLogin(this);
        setContentView(R.layout.activity_select_document);

        getActionBar().setIcon(R.drawable.ic_action);

        Intent intent = getIntent();

        mServiceUrl = (String) intent.getCharSequenceExtra(KEY_FILEDATA_SERVICE_URL);
        mPosition = (String) intent.getCharSequenceExtra(KEY_FILEDATA_POSITION);
        mServiceIconUrl = (String) intent.getCharSequenceExtra(KEY_FILEDATA_SERVICE_ICON_URL);
        mSearchKey = (String) intent.getCharSequenceExtra("SEARCH_KEY");
        String ServiceListStr = (String) intent.getCharSequenceExtra("SERVICES_MAP");
        if (ServiceListStr != null) {
            try {
                mServices = new JSONArray(ServiceListStr);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        mIsTabletStyle = getResources().getBoolean(R.bool.is_tablet);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mFragmentPrg = (ProgressBar) findViewById(R.id.frg_seldoc_prg_document);

        // Index into the four sort labels below (0 recent, 1 A to Z, 2 Z to A, 3 file type); 0 is
        // used when the extra is absent, and searchDocuments passes the current index on so the
        // new screen keeps the order.
        int SortType = intent.getIntExtra("SORT_TYPE", 0);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // set list navigation mode.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // set action bar display list.
        actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(actionBar
                .getThemedContext(), R.layout.list_sort_document, R.id.raw_seldoc_txt_sortlistitem,
                new String[]{
                        getString(R.string.act_seldoc_menu_recent),
                        getString(R.string.act_seldoc_menu_atoz),
                        getString(R.string.act_seldoc_menu_ztoa),
                        getString(R.string.act_seldoc_menu_filetype)
                }), this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setSelectedNavigationItem(SortType);


        mDrawerList = (ListView) findViewById(R.id.act_seldoc_lst_drawer);
        // attach onItemClick listener
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                Map<String, Object> item = (Map<String, Object>) listView.getItemAtPosition(position);
                // Close the drawer unless in tablet style
                if (!mIsTabletStyle) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                // Only service entries built by getServices carry all three keys; a row lacking
                // any of them does nothing beyond closing the drawer.
                if (item.containsKey(KEY_FILEDATA_POSITION) && item.containsKey(KEY_FILEDATA_SERVICE_URL)
                        && item.containsKey(KEY_FILEDATA_SERVICE_ICON_URL)) {
                    // Each service opens a fresh instance of this activity scoped to that service,
                    // handing on the service JSON so it isn't fetched again.
                    Intent intent = new Intent(mContext, SelectDocumentActivity.class);
                    intent.putExtra(KEY_FILEDATA_POSITION, item.get(KEY_FILEDATA_POSITION).toString());
                    intent.putExtra(KEY_FILEDATA_SERVICE_URL, item.get(KEY_FILEDATA_SERVICE_URL).toString());
                    intent.putExtra(KEY_FILEDATA_SERVICE_ICON_URL,
                            item.get(KEY_FILEDATA_SERVICE_ICON_URL).toString());
                    if (mServices != null) {
                        intent.putExtra("SERVICES_MAP", mServices.toString());
                    }
                    startActivityForResult(intent, FILE_OPEN);
                }
            }
        });
        // ActionBarDrawerToggles handle opening/closing the drawer
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.act_seldoc_msg_draweropen,
                R.string.act_seldoc_msg_drawerclose) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Rebuilds the options menu, so onCreateOptionsMenu and onPrepareOptionsMenu run
                // again whenever the drawer settles.
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        // On tablets the toggle is built but never attached as the drawer listener, which is why
        // onPostCreate, onConfigurationChanged and onOptionsItemSelected check mIsTabletStyle
        // before using it.
        if (mIsTabletStyle) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setHomeButtonEnabled(false);
        }
        else {
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        }

        // Requires the fragment to have registered itself through setPrintFileListFragment before
        // this line; otherwise mPrintFileListFlagment is still null here.
        mPrintFileListFlagment.setParentActivity(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Looks up the framework's own search button and hint icon views by resource name and
        // swaps in the app's search icon; this runs every time the menu is prepared.
        MenuItem searchViewMenuItem = menu.findItem(R.id.act_seldoc_menu_search);
        SearchView searchView = (SearchView) searchViewMenuItem.getActionView();

        // 検索ボタンのアイコンを変更
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) searchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_action_search);
        // 検索ヒントのアイコンを変更
        int searchHintImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView hv = (ImageView) searchView.findViewById(searchHintImgId);
        hv.setImageResource(R.drawable.ic_action_search);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while a load is still running. Once it has finished, a later resume repeats it,
        // and setFileList then replays mFilesList rather than fetching again.
        if (!isFileListRegistering) {
            isFileListRegistering = true;
            setServiceList();

            // A service was chosen, so its files load now from a one-entry list; for the
            // all-services view, the load waits for setServiceList's handler.
            if (mServiceUrl != null) {
                ArrayList<Map<String, Object>> serviceList = new ArrayList<Map<String, Object>>();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_FILEDATA_SERVICE_URL, mServiceUrl);
                map.put(KEY_FILEDATA_POSITION, mPosition);
                map.put(KEY_FILEDATA_SERVICE_ICON_URL, mServiceIconUrl);
                serviceList.add(map);
                setFileList(serviceList, mSearchKey);
            }
        }

        setViewVisible();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (!mIsTabletStyle) {
            mDrawerToggle.syncState();
        }
    }

    public void onClickLinearLayout(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        if (!mIsTabletStyle)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the sort index, the service JSON and the file list written by
        // onSaveInstanceState; this runs before onResume, so the restored mFilesList is what
        // setFileList replays.
        if (savedInstanceState.containsKey(STATE_SELECT_DOCUMENT_ACTIVITY)) {
            getActionBar().setSelectedNavigationItem(savedInstanceState
                    .getInt(STATE_SELECT_DOCUMENT_ACTIVITY));
        }

        if (savedInstanceState.containsKey("ServiceList")) {
            String serviceList = savedInstanceState.getString("ServiceList", null);
            if (serviceList != null) {
                try {
                    mServices = new JSONArray(serviceList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (savedInstanceState.containsKey("FileList")) {
            String fileList = savedInstanceState.getString("FileList", null);
            if (fileList != null) {
                mFilesList = jsonStringToconvertFileMapArray(fileList);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECT_DOCUMENT_ACTIVITY, getActionBar()
                .getSelectedNavigationIndex());

        if (mServices != null) {
            outState.putString("ServiceList", mServices.toString());
        }

        // Saved file entries keep only the ten string keys that convertFileMapArrayToJsonString
        // writes.
        if (mFilesList != null) {
            outState.putString("FileList", convertFileMapArrayToJsonString(mFilesList));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the home event to ActionBarDrawerToggle
        switch (item.getItemId()) {
            // On tablets the home button is disabled, but the event is still consumed here.
            case android.R.id.home:
                if (!mIsTabletStyle)
                    mDrawerToggle.onOptionsItemSelected(item);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_select_document, menu);
        this.mMenuGridView = menu.findItem(R.id.act_seldoc_menu_gridview);
        this.mMenuListView = menu.findItem(R.id.act_seldoc_menu_listview);

        // The drawer is never toggled on tablets, so there is nothing for this item to do.
        if (mIsTabletStyle) {
            menu.findItem(R.id.act_seldoc_menu_changesources).setVisible(false);
        }

        // Called again now that the menu items exist; a call from onResume that ran before the
        // menu was created skipped the item visibility.
        setViewVisible();

        MenuItem searchItem = menu.findItem(R.id.act_seldoc_menu_search);
        SearchView sv = (SearchView) searchItem.getActionView();
        sv.setOnQueryTextListener(new SearchTextListener());
        // Bound to the main thread's looper; recreated each time the menu is rebuilt.
        queryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                searchDocuments((String) msg.obj);
            }
        };

        return true;
    }

    @Override
    public void onBackPressed() {
        // Lets the fragment react first, then the activity handles back as usual.
        mPrintFileListFlagment.onBackPressed();

        super.onBackPressed();
    }

    /**
     * Reads the stored view type. True shows the grid-view menu item and, on tablets, the column
     * headers; false shows the list-view item and hides the headers. The visible item is the one
     * whose selection stores the opposite value in onMenuItemSelected.
     */
    private void setViewVisible() {
        boolean viewType = _prefModel.getPrefsSelectDocumentViewTypeValue(mContext);

        mPrintFileListFlagment.setViewType(viewType);

        if (viewType) {
            // Menu items are null until onCreateOptionsMenu has run, so early calls skip this
            // part.
            if (this.mMenuGridView != null && this.mMenuListView != null) {
                this.mMenuGridView.setVisible(true);
                this.mMenuListView.setVisible(false);
            }

            if (mIsTabletStyle) {
                findViewById(R.id.act_seldoc_txt_coltype).setVisibility(View.VISIBLE);
                findViewById(R.id.act_seldoc_txt_colname).setVisibility(View.VISIBLE);
                findViewById(R.id.act_seldoc_txt_colmodify).setVisibility(View.VISIBLE);
            }
        }
        else {
            if (this.mMenuGridView != null && this.mMenuListView != null) {
                this.mMenuGridView.setVisible(false);
                this.mMenuListView.setVisible(true);
            }

            if (mIsTabletStyle) {
                findViewById(R.id.act_seldoc_txt_coltype).setVisibility(View.GONE);
                findViewById(R.id.act_seldoc_txt_colname).setVisibility(View.GONE);
                findViewById(R.id.act_seldoc_txt_colmodify).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Stores the fragment that every other method forwards to; it must be set before onCreate
     * reaches setParentActivity.
     */
    public void setPrintFileListFragment(SelectDocumentFragment fragment) {
        mPrintFileListFlagment = fragment;
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The grid and list items write opposite booleans to the default preferences under
        // selectdocument_viewtype, then reapply the view through setViewVisible.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        switch (item.getItemId()) {
            // Returns without calling super, so the event ends here.
            case R.id.act_seldoc_menu_changesources:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                return true;

            case R.id.act_seldoc_menu_gridview:
                editor.putBoolean("selectdocument_viewtype", false);
                editor.commit();

                setViewVisible();
                break;

            case R.id.act_seldoc_menu_listview:
                editor.putBoolean("selectdocument_viewtype", true);
                editor.commit();

                setViewVisible();
                break;

            case R.id.act_seldoc_menu_findprinter:
                Intent intent = new Intent(this, SelectPrinterActivity.class);
                startActivity(intent);
                break;

            // RESULT_OK makes each parent instance's onActivityResult finish too, so the whole
            // chain of document screens closes.
            case R.id.act_seldoc_menu_home:
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
                break;

            default:
                break;
        }

        // The cases that break fall through to the default dispatch, which hands the item on to
        // onOptionsItemSelected.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Close the drawer unless in tablet style
        if (!mIsTabletStyle)
            mDrawerLayout.closeDrawer(Gravity.START);

        // With an ArrayAdapter the item id equals the position, so this is the same sort index
        // used elsewhere.
        mPrintFileListFlagment.changeSort((int) itemId);

        return true;
    }


    /**
     * setServiceList
     * サービスリストを取得してListViewにセットする
     */
    private void setServiceList() {
        // Created on the main thread; arg1 -1 carries the CSBException in obj, and any other value
        // carries the service list.
        final Handler ServiceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == -1) {
                    error((CSBException) msg.obj);
                }
                else {
                    @SuppressWarnings("unchecked")
                    ArrayList<Map<String, Object>> serviceList = (ArrayList<Map<String, Object>>) msg.obj;
                    // Without a chosen service, every listed service is loaded into the fragment,
                    // with the on-device entry last.
                    if(mServiceUrl == null) {
                        setFileList(serviceList, mSearchKey);
                    }

                    ((ProgressBar) findViewById(R.id.act_seldoc_prg_drawer)).setVisibility(View.GONE);
                    mDrawerList.setVisibility(View.VISIBLE);
                    displayServices(serviceList, mDrawerList);
                }
            }
        };

        // getServices runs on this worker thread, and only the Handler touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.arg1 = 0;
                try {
                    ArrayList<Map<String, Object>> serviceList = getServices();
                    msg.obj = serviceList;
                }
                catch (CSBException e) {
                    Log.e(TAG, "cannot get services.");

                    msg.arg1 = -1;
                    msg.obj = e;
                }

                ServiceHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Opens a new instance with the same service, path and icon plus the query and current sort
     * index; that instance's file load applies the query as its search key.
     */
    private void searchDocuments(String key) {
        Intent intent = new Intent(this, SelectDocumentActivity.class);

        intent.putExtra(KEY_FILEDATA_SERVICE_URL, mServiceUrl);
        intent.putExtra(KEY_FILEDATA_POSITION, mPosition);
        intent.putExtra(KEY_FILEDATA_SERVICE_ICON_URL, mServiceIconUrl);

        if (mServices != null) {
            intent.putExtra("SERVICES_MAP", mServices.toString());
        }
        intent.putExtra("SEARCH_KEY", key);
        intent.putExtra("SORT_TYPE", getActionBar().getSelectedNavigationIndex());
        startActivityForResult(intent, FILE_OPEN);
    }


    /**
     * displayServices
     * 取得したサービスリストをもとにListViewを設定
     */
    private void displayServices(ArrayList<Map<String, Object>> data, ListView lv) {
        // Binds each service map's URL, icon URL and name, in this order, to the three row views.
        String[] from_template = {
                KEY_FILEDATA_SERVICE_URL,
                KEY_FILEDATA_SERVICE_ICON_URL,
                KEY_FILEDATA_NAME,
        };

        SelectDocumentServiceAdapter adapter = new SelectDocumentServiceAdapter(
                this,
                data,
                R.layout.list_services,
                from_template,
                new int[]{
                        R.id.TextUrl,
                        R.id.serviceIcon,
                        R.id.serviceName
                });
        // A null or empty list sets no adapter; getServices always appends the on-device entry, so
        // its result always passes this check.
        if (data != null && data.size() > 0) {
            adapter.setListData(data);
            lv.setFocusable(false);
            lv.setAdapter(adapter);
            lv.setScrollingCacheEnabled(false);
            lv.setTextFilterEnabled(true);
        }
    }

    /**
     * getServices
     * 書類保管庫にログイン済みならそのサービス一覧をarraylist形式で返す
     * 末尾には常に端末内の書類を表す項目を追加する
     *
     * @throws CSBException
     */
    private ArrayList<Map<String, Object>> getServices() throws CSBException {

        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        // When not logged in, the result holds only the on-device entry.
        if (mIsCSBLogined) {
            CSBAccess csb = new CSBAccess(mContext);
            // Services from the intent or saved state are reused, and only a null cache triggers a
            // fetch; the fetched JSON is then kept for later calls and for saved state.
            if (mServices == null) {
                mServices = csb.getAvailableServices();
            }

            if (mServices != null) {
                // The fragment also receives the raw service JSON.
                mPrintFileListFlagment.setServiceList(mServices.toString());
                for (int i = 0; i < mServices.length(); i++) {
                    try {
                        Map<String, Object> map = new HashMap<String, Object>();
                        // A service whose JSON can't be read is skipped, and the rest are still
                        // listed.
                        CSBService service = new CSBService(mServices.getJSONObject(i));
                        map.put(KEY_FILEDATA_NAME, service.getServiceName());

                        String srvUrl = service.getServiceIconUrl();
                        String ServiceUrl = service.getServiceId();

                        map.put(KEY_FILEDATA_SERVICE_ICON_URL, srvUrl);
                        map.put(KEY_FILEDATA_SERVICE_URL, ServiceUrl);
                        // Cloud services start at their root container.
                        map.put(KEY_FILEDATA_POSITION, "CSB_ROOT_CONTAINER");
                        data.add(map);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The on-device entry is always appended last; setFileList relies on this by trying the
        // last element as the local source.
        Map<String, Object> map = new HashMap<String, Object>();
        if (mIsTabletStyle)
            map.put(KEY_FILEDATA_NAME, getString(R.string.act_seldoc_msg_fromYourTablet));
        else
            map.put(KEY_FILEDATA_NAME, getString(R.string.act_seldoc_msg_fromYourPhone));

        // 端末のアイコンを指定
        Uri url = Uri.parse("file:///@drawable/2130837555");
        map.put(KEY_FILEDATA_SERVICE_ICON_URL, url.toString());
        map.put(KEY_FILEDATA_SERVICE_URL, "LOCAL");
        // Local browsing starts at the external storage root.
        map.put(KEY_FILEDATA_POSITION, Environment.getExternalStorageDirectory().getPath());
        data.add(map);

        return data;
    }


    /**
     * setFileList
     * 選択されたサービスからファイルリストを取得して表に設定
     *
     * @param serviceList サービスリスト
     * @param searchKey 検索キー
     */
    private void setFileList(final ArrayList<Map<String, Object>> serviceList, final String searchKey) {
        // Set here as well because reloadCurrentDirectory also starts loads; only the arg1 2
        // message clears it.
        isFileListRegistering = true;
        // Runs on the main thread. arg1 -1 shows the error, 0 adds a partial list and re-sorts, 1
        // replays the cached mFilesList, and 2 ends the load. Messages from one worker to one
        // Handler arrive in send order, so 2 comes last.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == -1) {
                    error((CSBException) msg.obj);
                }
                else if (msg.arg1 == 0) {
                    mPrintFileListFlagment.addFilesInfo((ArrayList<Map<String, Object>>) msg.obj);
                    mPrintFileListFlagment.changeSort(getActionBar()
                            .getSelectedNavigationIndex());
                    mFragmentPrg.setVisibility(View.GONE);
                }
                else if (msg.arg1 == 1) {
                    mPrintFileListFlagment
                            .overwriteFilesInfo(mFilesList);
                    mPrintFileListFlagment.changeSort(getActionBar()
                            .getSelectedNavigationIndex());
                    mFragmentPrg.setVisibility(View.GONE);
                }
                else if (msg.arg1 == 2) {
                    isFileListRegistering = false;
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                GetFileList task = new GetFileList(mContext);

                // Fetches only when nothing is cached; otherwise the cached list is replayed
                // through arg1 1.
                if (mFilesList == null) {
                    try {
                        ArrayList<Map<String, Object>> tempAllFilesList = new ArrayList<Map<String, Object>>();

                        int listSize = serviceList.size();
                        // The last entry is tried as the local source first. Example: two cloud
                        // services plus the local entry give listSize 3; a non-null local list
                        // drops it to 2, so the loop covers only indices 0 and 1. For a chosen
                        // service's one-entry list, a null result leaves listSize 1, and that same
                        // entry then goes to getServiceFileList.
                        Map<String, Object> LocalService = serviceList.get(listSize - 1);
                        ArrayList<Map<String, Object>> LocalFileList
                                = task.getLocalFileList(LocalService, searchKey);
                        if (LocalFileList != null) {
                            listSize--;
                            // Each list is posted as soon as it is ready, so the fragment fills in
                            // service by service.
                            Message msg = new Message();
                            msg.arg1 = 0;
                            msg.obj = LocalFileList;
                            handler.sendMessage(msg);
                            for (int j = 0; j < LocalFileList.size(); j++) {
                                tempAllFilesList.add(LocalFileList.get(j));
                            }
                        }

                        for (int i = 0; i < listSize; i++) {
                            Map<String, Object> service = serviceList.get(i);
                            ArrayList<Map<String, Object>> fileList
                                    = task.getServiceFileList(service, searchKey);
                            if (fileList != null) {
                                Message msg = new Message();
                                msg.arg1 = 0;
                                msg.obj = fileList;
                                handler.sendMessage(msg);
                                for (int j = 0; j < fileList.size(); j++) {
                                    tempAllFilesList.add(fileList.get(j));
                                }
                            }
                        }

                        // The combined list becomes the cache only after every service has
                        // returned; on a CSBException it stays null, so the next load fetches
                        // again.
                        mFilesList = tempAllFilesList;
                    }
                    catch (CSBException e) {
                        // Clears the services cached by CSBAccess; the handler then shows the
                        // error dialog, which finishes the activity when dismissed.
                        CSBAccess.clearCashServices(SelectDocumentActivity.this);

                        Message msg = new Message();
                        msg.arg1 = -1;
                        msg.obj = e;
                        handler.sendMessage(msg);
                    }
                }
                else {
                    Message msg = new Message();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }

                // Sent on both the success path and the CSBException path, so
                // isFileListRegistering is reset once the worker is done.
                Message msg2 = new Message();
                msg2.arg1 = 2;
                handler.sendMessage(msg2);
            }
        }).start();
    }

    /**
     * Ignored while a load is running. Otherwise it empties the fragment and drops the cache so
     * setFileList fetches afresh, either for the chosen service or for every service; here
     * getServices runs on the calling thread.
     */
    public void reloadCurrentDirectory() {
        if (!isFileListRegistering) {
            mPrintFileListFlagment.clearFilesInfo();
            mFragmentPrg.setVisibility(View.VISIBLE);
            if (mFilesList != null) {
                mFilesList.clear();
            }
            mFilesList = null;

            if (mServiceUrl != null) {
                ArrayList<Map<String, Object>> serviceList = new ArrayList<Map<String, Object>>();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_FILEDATA_SERVICE_URL, mServiceUrl);
                map.put(KEY_FILEDATA_POSITION, mPosition);
                map.put(KEY_FILEDATA_SERVICE_ICON_URL, mServiceIconUrl);
                serviceList.add(map);
                setFileList(serviceList, mSearchKey);
            }
            else {
                try {
                    setFileList(getServices(), mSearchKey);
                }
                catch (CSBException e) {
                    error(e);
                }
            }
        }
    }


    /**
     * Skipped once the activity is destroyed, since a worker's result can arrive after that. The
     * message is the exception's own when it has one, and dismissing the dialog finishes this
     * screen.
     */
    private void error(CSBException exception) {
        if (!isDestroyed()) {
            AlertDialog errDlg = new AlertDialog.Builder(this)
                    .setPositiveButton(getString(android.R.string.ok), null)
                    .create();
            if (exception.hasMessage()) {
                errDlg.setMessage(exception.getMessage());
            }
            else {
                errDlg.setMessage(getString(R.string.err_other_msg_exception));
            }
            errDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            errDlg.show();
        }
    }


    /**
     * the list of Map to JSON String
     */
    private String convertFileMapArrayToJsonString(ArrayList<Map<String, Object>> target) {
        // Writes the ten listed keys of each entry, whose values must be Strings or absent; other
        // keys are dropped. A null value leaves that key out of the object, and a JSONException
        // drops only that entry.
        JSONArray AllObj = new JSONArray();

        for (int i = 0; i < target.size(); i++) {
            JSONObject Obj = new JSONObject();
            Map<String, Object> map = target.get(i);
            try {
                Obj.put("SERVICE_ICON_URL", (String) map.get("SERVICE_ICON_URL"));
                Obj.put("THUMBNAIL_URL", (String) map.get("THUMBNAIL_URL"));
                Obj.put("NAME", (String) map.get("NAME"));
                Obj.put("DATE", (String) map.get("DATE"));
                Obj.put("SERVICE_URL", (String) map.get("SERVICE_URL"));
                Obj.put("subLeft", (String) map.get("subLeft"));
                Obj.put("EXTENTION", (String) map.get("EXTENTION"));
                Obj.put("POSITION", (String) map.get("POSITION"));
                Obj.put("TYPE", (String) map.get("TYPE"));
                Obj.put("ICON_URL", (String) map.get("ICON_URL"));
                AllObj.put(Obj);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return AllObj.toString();
    }

    /**
     * JSON String to the list of Map
     */
    private ArrayList<Map<String, Object>> jsonStringToconvertFileMapArray(String target) {
        // Rebuilds maps from convertFileMapArrayToJsonString's output, and keys absent from an
        // object stay absent. A parse error stops the loop and returns the entries read so far.
        ArrayList<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();

        try {
            JSONArray AllObj = new JSONArray(target);
            for (int i = 0; i < AllObj.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                JSONObject Obj = (JSONObject) AllObj.get(i);


                putJsonValu(map, Obj, "SERVICE_ICON_URL");
                putJsonValu(map, Obj, "THUMBNAIL_URL");
                putJsonValu(map, Obj, "NAME");
                putJsonValu(map, Obj, "DATE");
                putJsonValu(map, Obj, "SERVICE_URL");
                putJsonValu(map, Obj, "subLeft");
                putJsonValu(map, Obj, "EXTENTION");
                putJsonValu(map, Obj, "POSITION");
                putJsonValu(map, Obj, "TYPE");
                putJsonValu(map, Obj, "ICON_URL");
                fileList.add(map);
            }

            return fileList;

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return fileList;
    }


    /**
     * Copies a key only when it is present, so missing keys are never stored as null.
     */
    private void putJsonValu(Map<String, Object> map, JSONObject Obj, String keyString) throws JSONException {
        if (Obj.has(keyString)) {
            map.put(keyString, Obj.getString(keyString));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_OK, whether from a deeper folder, a search or the home item,
        // passes RESULT_OK up and closes this instance too; other results leave it open.
        if (resultCode == RESULT_OK) {
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
        }
    }


    /**
     * Handles submission only; text changes return false, which keeps the default behaviour.
     */
    private class SearchTextListener implements SearchView.OnQueryTextListener {
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        public boolean onQueryTextSubmit(String query) {
            Message msg = new Message();
            msg.obj = query;
            // Goes through queryHandler, which onCreateOptionsMenu creates before attaching this
            // listener.
            queryHandler.sendMessage(msg);

            return true;
        }
    }
}
