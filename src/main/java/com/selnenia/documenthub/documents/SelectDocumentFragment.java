/*
 * Hosts a list view and a grid view that share one SelectDocumentAdapter over mPrintFiles, with
 * setViewType choosing which one is visible. In onCreateView the fragment builds both views and
 * hands itself to its SelectDocumentActivity. The public methods then replace, append, clear or
 * sort the shared list, and each notifies the adapter. A tap is routed by the item's type:
 * containers open another SelectDocumentActivity for that folder, while service and local
 * documents open PrintPreviewActivity with a numeric DOCUMENT_SOURCE. Methods that touch mAdapter
 * or the views assume onCreateView has already run.
 */
package com.selnenia.documenthub.documents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class SelectDocumentFragment extends Fragment {

    public final static String TAG = "SelectDocumentFragment";

    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    private SelectDocumentAdapter mAdapter;

    private OverScrollListView mPrintFileListView;

    private OverScrollGridView mPrintFileGridView;

    /**
     * The same list object is given to the adapter, so it is edited in place and never replaced.
     */
    private ArrayList<Map<String, Object>> mPrintFiles;

    /**
     * Forwarded unchanged to child folder screens and to DocumentComparator; it is null until
     * setServiceList is called.
     */
    private String mServiceListStr;

    private Context mContext;

	/**
	 * Set by changeSort and forwarded as SORT_TYPE when a folder is opened; 0 until changeSort
	 * runs.
	 */
	private int mSortType = 0;


    private String KEY_FILEDATA_EXT	= SelectDocumentActivity.KEY_FILEDATA_EXT;
    private String KEY_FILEDATA_SERVICE_URL = SelectDocumentActivity.KEY_FILEDATA_SERVICE_URL;	// 서비스 url	
    private String KEY_FILEDATA_POSITION = SelectDocumentActivity.KEY_FILEDATA_POSITION;
    private String KEY_FILEDATA_NAME = SelectDocumentActivity.KEY_FILEDATA_NAME;
    private String KEY_FILEDATA_TYPE = SelectDocumentActivity.KEY_FILEDATA_TYPE;
    private String KEY_FILEDATA_DATE = SelectDocumentActivity.KEY_FILEDATA_DATE;
    private String KEY_FILEDATA_SERVICE_ICON_URL = SelectDocumentActivity.KEY_FILEDATA_SERVICE_ICON_URL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_document, container, false);

        mPrintFileListView = (OverScrollListView) rootView.findViewById(R.id.frg_seldoc_lst_document);
        mPrintFileGridView = (OverScrollGridView) rootView.findViewById(R.id.frg_seldoc_grd_document);

        mContext = rootView.getContext();

        // The cast ties this fragment to SelectDocumentActivity; any other host throws
        // ClassCastException here.
        final SelectDocumentActivity act = (SelectDocumentActivity) getActivity();

        mPrintFileListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mPrintFileGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);

        // Both views share this one listener, and getItemAtPosition returns the adapter's map for
        // the row; an item whose type is none of CONTAINER, DOCUMENT or LOCAL_DOCUMENT does
        // nothing.
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> FileData = (Map<String, Object>) parent
						.getItemAtPosition(position);

				// 뷰어에서 지원되지 않는 형식이면 오류 표시 후 종료.
				if (FileData.get(KEY_FILEDATA_EXT) != null
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("pdf")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("jpeg")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("jpg")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("png")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("doc")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("docx")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("xls")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("xlsx")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("ppt")
						&& !Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("pptx")
						&& Util.getStringFromMap(FileData, KEY_FILEDATA_TYPE).equalsIgnoreCase("LOCAL_DOCUMENT")) {
					// Reached only for LOCAL_DOCUMENT items whose extension is non-empty and not
					// among pdf, jpeg, jpg, png, doc, docx, xls, xlsx, ppt or pptx, ignoring case;
					// a local "txt" file, for example, lands here. A missing or empty extension,
					// or any other type, goes on to the branches below.
					Toast.makeText(mContext,
							getString(R.string.err_seldoc_msg_unsupported)+"",
							Toast.LENGTH_SHORT).show();
				} 
				
				// 아이템 클릭
				else {
					// 폴더인 경우
					if (Util.getStringFromMap(FileData, KEY_FILEDATA_TYPE)
							.equalsIgnoreCase("CONTAINER")) {
						// Folders reopen the document selector with the folder's service URL,
						// position, service icon URL, the service list string and the current
						// sort, using request code 2500.
						Intent intent = new Intent(mContext, SelectDocumentActivity.class);

						intent.putExtra("SERVICE_URL", Util.getStringFromMap(FileData,
								KEY_FILEDATA_SERVICE_URL));
						intent.putExtra("POSITION", Util.getStringFromMap(FileData,
								KEY_FILEDATA_POSITION));
						intent.putExtra("SERVICE_ICON_URL",
								Util.getStringFromMap(FileData,
										KEY_FILEDATA_SERVICE_ICON_URL));
						intent.putExtra("SERVICES_MAP",
								mServiceListStr);
						intent.putExtra("SORT_TYPE", mSortType);
						startActivityForResult(intent, 2500);
					}
					

					// 출력 문서 (CSB) 선택
					else if (Util.getStringFromMap(FileData, KEY_FILEDATA_TYPE)
							.equalsIgnoreCase("DOCUMENT")) {
						// Service documents preview with DOCUMENT_SOURCE 1, using the position
						// value as the document id and the service URL as the service id.
						Intent intent = new Intent(mContext, PrintPreviewActivity.class);
						intent.putExtra("DOCUMENT_SOURCE", 1);
						intent.putExtra("CSB_DOCUMENT_ID", Util.getStringFromMap(FileData,
								KEY_FILEDATA_POSITION));
						intent.putExtra("SERVICE_ID", Util.getStringFromMap(FileData,
								KEY_FILEDATA_SERVICE_URL));
						intent.putExtra("DOCUMENT_NAME",
								Util.getStringFromMap(FileData, KEY_FILEDATA_NAME));
						startActivityForResult(intent, 50);
					}


					// 로컬 문서를 선택 (pdf 등)
					else if (Util.getStringFromMap(FileData, KEY_FILEDATA_TYPE)
							.equalsIgnoreCase("LOCAL_DOCUMENT")) {
						// pdf, image
						if (Util.getStringFromMap(FileData, KEY_FILEDATA_EXT)
								.equalsIgnoreCase("pdf")
								|| Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase(
										"jpeg")
								|| Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase(
										"jpg")
								|| Util.getStringFromMap(FileData, KEY_FILEDATA_EXT).equalsIgnoreCase("png")) {
							// Local pdf and image files preview with DOCUMENT_SOURCE 0, and the
							// position value is used as the file path.
							Intent intent = new Intent(mContext,
									PrintPreviewActivity.class);
							intent.putExtra("DOCUMENT_SOURCE", 0);
							intent.putExtra("DOCUMENT_PATH", Util.getStringFromMap(FileData,
									KEY_FILEDATA_POSITION));
							startActivityForResult(intent, 50);

						}
						// etc file
						else {
							// Every other local file that passed the check above, such as docx or
							// one with an empty extension, uses DOCUMENT_SOURCE 4.
							Intent intent = new Intent(mContext,
									PrintPreviewActivity.class);
							intent.putExtra("DOCUMENT_SOURCE", 4);
							intent.putExtra("DOCUMENT_PATH", Util.getStringFromMap(FileData,
									KEY_FILEDATA_POSITION));
							startActivityForResult(intent, 50);
						}
					}
				}
			}
		};

		mPrintFileListView.setOnItemClickListener(clickListener);

		mPrintFileGridView.setOnItemClickListener(clickListener);

		mPrintFiles = new ArrayList<Map<String, Object>>();
		mAdapter = new SelectDocumentAdapter(mContext, R.layout.raw_select_document_list,
				R.layout.raw_select_document_grid, mPrintFiles);

		mPrintFileListView.setAdapter(mAdapter);
		mPrintFileGridView.setAdapter(mAdapter);

		// 액티비티로 연결
		act.setPrintFileListFragment(this);
		
		getArguments();

		return rootView;

	}
    

	/**
	 * 리스트뷰 또는 그리드 뷰로 설정하도록.
	 */
	public void setViewType(boolean isListView) {
		if (isListView) {
			mPrintFileListView.setVisibility(View.VISIBLE);
			mPrintFileGridView.setVisibility(View.GONE);
		} else {
			mPrintFileListView.setVisibility(View.GONE);
			mPrintFileGridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adapter에 Activity 등 참조하도록 주소를 저장.
	 */
	public void setParentActivity(FragmentActivity act) {
		// Needs onCreateView to have run, because mAdapter is created there.
		mAdapter.setParentActivity(act);
	}
	
	// get parent activity
	public FragmentActivity getParentActivity() {
		return mAdapter.getParentActivity();
	}

	public void setServiceList(String ServiceList) {
		mServiceListStr = ServiceList;
	}

	public void onBackPressed() {
		// Cancels every image task the adapter still holds.
		mAdapter.cancelAllTasks();
	}

	/**
	 * PrintFiles 의 정보를 새로 쓴다.
	 */
	public void overwriteFilesInfo(ArrayList<Map<String, Object>> files) {
		if (files != null) {
			// Copies the elements into the existing list rather than keeping the argument, because
			// the adapter holds mPrintFiles; a null argument leaves the current items as they are.
			mPrintFiles.clear();
			for (int i = 0; i < files.size(); i++) {
				mPrintFiles.add(files.get(i));
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * PrintFiles 의 정보를 append 한다.
	 */
	public void addFilesInfo(ArrayList<Map<String, Object>> files) {
		if (files != null) {
			// New items go after the existing ones in their given order, and a null argument is
			// ignored.
			for (int i = 0; i < files.size(); i++) {
				mPrintFiles.add(files.get(i));
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	public void clearFilesInfo() {
		mPrintFiles.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void changeSort(int SortType) {
		// The type is stored before sorting so that folders opened later carry it; the sort is in
		// place on the shared list.
		mSortType = SortType;
		Collections.sort(mPrintFiles, new DocumentComparator(SortType,
				mServiceListStr));
		mAdapter.notifyDataSetChanged();
	}

}
