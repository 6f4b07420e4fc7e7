package com.selnenia.documenthub.documents;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.utils.Util;

import java.util.ArrayList;
import java.util.Map;

public class SelectDocumentAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied, so the owner edits it in place and the views refresh only
	 * after notifyDataSetChanged.
	 */
	private ArrayList<Map<String, Object>> mFileList;
	private int mListLayoutFileID;
	private int mGridLayoutFileID;
	/**
	 * Image tasks started by getView; within this class, entries leave only through removeTask and
	 * cancelAllTasks.
	 */
	private ArrayList<ThumbnailGetTask> mTaskList;
	/**
	 * Only stored and returned through the getter; getView never reads it.
	 */
	private FragmentActivity parentAct = null;

	private String KEY_FILEDATA_POSITION = SelectDocumentActivity.KEY_FILEDATA_POSITION;
	private String KEY_FILEDATA_NAME = SelectDocumentActivity.KEY_FILEDATA_NAME;
	private String KEY_FILEDATA_DATE = SelectDocumentActivity.KEY_FILEDATA_DATE;
	private String KEY_FILEDATA_SERVICE_ICON_URL = SelectDocumentActivity.KEY_FILEDATA_SERVICE_ICON_URL;
	private String KEY_FILEDATA_ICON_URL = SelectDocumentActivity.KEY_FILEDATA_ICON_URL;
	private String KEY_FILEDATA_THUMBNAIL_URL = SelectDocumentActivity.KEY_FILEDATA_THUMBNAIL_URL;
	private String KEY_FILEDATA_TYPE = SelectDocumentActivity.KEY_FILEDATA_TYPE;

	/**
	 * Caches a row's child views, found once at inflation and kept in the row's tag; ViewFilePath
	 * and ViewFileModified stay null for grid cells because they are looked up only for the list
	 * layout.
	 */
	static class ViewHolder {
		TextView ViewFileName;
		ThumbnailImageView ViewFileType;
		ThumbnailImageView ViewServiceType;
		TextView ViewFilePath;
		TextView ViewFileModified;

		ProgressBar TypeProgress;
		ProgressBar ServiceProgress;
	}

	public SelectDocumentAdapter(Context context, int ListlayoutFileID,
			int GridlayoutFileID, ArrayList<Map<String, Object>> list) {
		mContext = context;
		mFileList = list;
		mListLayoutFileID = ListlayoutFileID;
		mGridLayoutFileID = GridlayoutFileID;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTaskList = new ArrayList<ThumbnailGetTask>();
	}

	@Override
	public int getCount() {
		return mFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when the list is reordered or items are
		// inserted.
		return position;
	}
	
	// set parent activity
		public void setParentActivity(FragmentActivity act) {
			parentAct = act;
		}
		
			// get parent activity
		public FragmentActivity getParentActivity() {
				return parentAct;
			}
	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailGetTask ThumbTask;
		ThumbnailGetTask ServiceTask;
		String imageUri;
		// ListView gets the list layout; any other parent, such as a GridView, gets the grid
		// layout.
		boolean isListView = (parent instanceof ListView);
		boolean isThumbnail = false;

		Map<String, Object> file = (Map<String, Object>) getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			if (isListView) {
				convertView = mInflater.inflate(mListLayoutFileID, null);
			} else {
				convertView = mInflater.inflate(mGridLayoutFileID, null);
			}

			// GUI 객체들 모두 찾아두기
			holder.ViewFileName = (TextView) convertView
					.findViewById(R.id.raw_seldoc_txt_filename);
			holder.TypeProgress = (ProgressBar) convertView
					.findViewById(R.id.raw_seldoc_prg_previewtype);
			holder.ServiceProgress = (ProgressBar) convertView
					.findViewById(R.id.raw_seldoc_prg_service);
			holder.ViewFileType = (ThumbnailImageView) convertView
					.findViewById(R.id.raw_seldoc_img_previewtype);
			holder.ViewServiceType = (ThumbnailImageView) convertView
					.findViewById(R.id.raw_seldoc_img_service);

			if (isListView) {
				holder.ViewFilePath = (TextView) convertView
						.findViewById(R.id.raw_seldoc_txt_filepath);
				holder.ViewFileModified = (TextView) convertView
						.findViewById(R.id.raw_seldoc_txt_filelastmodified);
			}

			// Storing the holder lets a recycled view skip every findViewById call.
			convertView.setTag(holder);
		} else {
			// cell 의 아래쪽으로 scroll 된 경우 이 부분을 거칠 수 있다.

			holder = (ViewHolder) convertView.getTag();

			// A recycled row may still have tasks loading images for its previous item; they are
			// cancelled and dropped from mTaskList before the row is reused.
			ThumbTask = holder.ViewFileType.getWorkingTask();
			if (ThumbTask != null) {
				ThumbTask.cancel(true);
				removeTask(ThumbTask);
			}

			ServiceTask = holder.ViewServiceType.getWorkingTask();
			if (ServiceTask != null) {
				ServiceTask.cancel(true);
				removeTask(ServiceTask);
			}

			// Resets both image slots to the loading state, with the progress shown and the image
			// hidden and cleared, so the previous item's picture is not shown meanwhile.
			holder.ServiceProgress.setVisibility(View.VISIBLE);
			holder.TypeProgress.setVisibility(View.VISIBLE);
			holder.ViewServiceType.setVisibility(View.GONE);
			holder.ViewServiceType.setImageDrawable(null);
			holder.ViewFileType.setVisibility(View.GONE);
			holder.ViewFileType.setImageDrawable(null);
		}

		// 파일 이름
		final String fileName = Util.getStringFromMap(file, KEY_FILEDATA_NAME);

		// Service 아이콘 파일명.
		final String serviceImageUri = Util.getStringFromMap(file,
				KEY_FILEDATA_SERVICE_ICON_URL);

		// 파일 또는 아이콘(폴더)의 URL 정보

		if ("CONTAINER".equalsIgnoreCase(Util.getStringFromMap(file,
				KEY_FILEDATA_TYPE))) {
			// Containers always get this fixed URI; its last path segment is later parsed as a
			// resource id.
			imageUri = "file:///@drawable/2130837517";
		} else {
			imageUri = Util.getStringFromMap(file, KEY_FILEDATA_ICON_URL);
		}

		holder.ViewFileName.setText(fileName);

		if (isListView) {
			holder.ViewFilePath
					.setText(Util.getStringFromMap(file, KEY_FILEDATA_POSITION));
			// A missing date clears the field, so a recycled row does not keep the old date.
			if (file.get(KEY_FILEDATA_DATE) != null) {
				holder.ViewFileModified
						.setText(Util.getStringFromMap(file, KEY_FILEDATA_DATE));

			} else {
				holder.ViewFileModified.setText("");
			}
		} else {
			// 썸네일 URL이 있으면 아이콘 대신 썸네일을 사용한다.
			if (file.get(KEY_FILEDATA_THUMBNAIL_URL) != null) {
				if ("CONTAINER".equalsIgnoreCase((String) file
						.get(KEY_FILEDATA_TYPE)))
					imageUri = "file:///@drawable/2130837517";
				else
					imageUri = Util.getStringFromMap(file, KEY_FILEDATA_THUMBNAIL_URL);
				isThumbnail = true;
			}
		}

		// file:// 로 시작하는 아이콘은 리소스 ID 로 바로 표시하고, 그 외에는 작업으로 가져온다.
		if (imageUri != null) {
			if (imageUri.startsWith("file://") && !isThumbnail) {
				holder.ViewFileType
						.setImageResource(Integer.valueOf(imageUri
								.substring(imageUri.lastIndexOf("/") + 1)));
				holder.TypeProgress.setVisibility(View.GONE);
				holder.ViewFileType.setVisibility(View.VISIBLE);
			} else {
				try {
					holder.ViewFileType.setTag(imageUri);
					ThumbTask = new ThumbnailGetTask(this, holder.ViewFileType,
							holder.TypeProgress, mContext, fileName);
					// The task is linked to the view, which is how a later getView on this
					// recycled row finds it, and it is added to mTaskList so that cancelAllTasks
					// reaches it.
					holder.ViewFileType.setThumbnailGetTask(ThumbTask);
					mTaskList.add(ThumbTask);

					if (!imageUri.startsWith("file://")) {
						SharedPreferences mSP = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						final String userID = mSP.getString("CSB_USER_ID", "");
						final String userPassword = mSP.getString(
								"CSB_USSER_PW", "");
						ThumbTask.execute(imageUri, (String) file
								.get(KEY_FILEDATA_ICON_URL), userID,
								userPassword);
					} else {
						ThumbTask.execute(imageUri, (String) file
								.get(KEY_FILEDATA_ICON_URL));
					}
				} catch (Exception e) {
					// If creating or starting the task throws, the spinner is hidden and the empty
					// image slot is shown, so the row does not stay in the loading state.
					holder.TypeProgress.setVisibility(View.GONE);
					holder.ViewFileType.setVisibility(View.VISIBLE);
				}
			}
		}

		if (serviceImageUri != null && serviceImageUri.startsWith("file://")) {
			holder.ViewServiceType.setImageResource(Integer
					.valueOf(serviceImageUri.substring(serviceImageUri
							.lastIndexOf("/") + 1)));
			holder.ServiceProgress.setVisibility(View.GONE);
			holder.ViewServiceType.setVisibility(View.VISIBLE);
		} else {
			try {
				holder.ViewServiceType.setTag(serviceImageUri);
				ServiceTask = new ThumbnailGetTask(this,
						holder.ViewServiceType, holder.ServiceProgress,
						mContext, fileName);
				holder.ViewServiceType.setThumbnailGetTask(ServiceTask);
				mTaskList.add(ServiceTask);
				ServiceTask.execute(serviceImageUri);
			} catch (Exception e) {
				holder.ServiceProgress.setVisibility(View.GONE);
				holder.ViewServiceType.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	public boolean removeTask(ThumbnailGetTask removeTask) {
		// Returns true only when the task was in the list; getView ignores the result.
		return mTaskList.remove(removeTask);
	}

	public void cancelAllTasks() {
		// Cancels from the front until the list is empty, cancelling each task before removing it.
		while (mTaskList.size() != 0) {
			mTaskList.get(0).cancel(true);
			mTaskList.remove(0);
		}
	}

}
