package com.selnenia.documenthub.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBConveniencePrintTask;
import com.selnenia.documenthub.csb.CSBDocument;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.print.utility.DHPdfRenderer;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the pages of the document to print, one per page of a pager, and tells the host
 * (a PreviewFragmentListener) what to print: a JPEG/PNG file or a folder of images is printed as
 * it is; a PDF (a cloud document or a converted file is fetched as one first) is rendered into a
 * preview folder as 1.jpg..N.jpg, the reference directory the print takes its pages from. While
 * that folder is not ready the host is told a reference directory with no folder yet, so a print
 * asked for meanwhile waits for it.
 *
 * Arguments: the extras of the host's intent (DOCUMENT_SOURCE, DOCUMENT_PATH, ...), plus
 * bundle_key_intent_action, bundle_key_intent_type and, for a scan (source 6),
 * bundle_key_image_list.
 */
public class PreviewImageFragment extends Fragment implements CancelRequestListener {
	private static final String TAG = "PreviewImageFragment";

	private static final int SOURCE_CSB = 1;
	private static final int SOURCE_CONVENIENCE_PRINT = 4;
	private static final int SOURCE_SCAN_LIST = 6;
	private static final String PREVIEW_FOLDER = "PreviewImage";
	// A folder's pages are named 1.jpg..N.jpg: a shorter name is a lower number.
	static final Comparator<File> PAGE_ORDER = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			String x = a.getName(), y = b.getName();
			return x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
		}
	};

	private PreviewFragmentListener mListener;
	private Activity mActivity;
	private final List<File> mPages = new ArrayList<File>();
	private DHPdfRenderer mRenderer;
	private CSBDocument mCsbDocument;
	private CSBConveniencePrintTask mConveniTask;
	private boolean mIsPreparing = false;
	private boolean mIsCompleted = false;
	private String mPrintFilePath;
	private String mPreviewFolderPath;
	private boolean mIsReferenceDirectory;

	private ViewPager mPager;
	private TextView mPageText;
	private ProgressBar mProgress;
	private final PagerAdapter mAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = (ImageView) LayoutInflater.from(container.getContext())
					.inflate(R.layout.raw_preview_page, container, false);
			view.setImageBitmap(Util.openBitmapImage(mPages.get(position).getPath()));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mListener = (activity instanceof PreviewFragmentListener) ? (PreviewFragmentListener) activity : null;
		if (mIsCompleted) {
			notifyCompleted();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		String path = args.getString("DOCUMENT_PATH");
		int source = args.getInt("DOCUMENT_SOURCE", 0);

		if (source == SOURCE_CSB || args.getBoolean("CSB_DOCUMENT", false)) {
			downloadCsbDocument(args.getString("SERVICE_ID"), args.getString("CSB_DOCUMENT_ID"));
		} else if (source == SOURCE_CONVENIENCE_PRINT && path != null) {
			mIsPreparing = true;
			complete(path, null, true);
			mConveniTask = new CSBConveniencePrintTask(getActivity().getApplicationContext(), this, path);
			mConveniTask.execute();
		} else if (source == SOURCE_SCAN_LIST) {
			ArrayList<Uri> uris = args.getParcelableArrayList("bundle_key_image_list");
			if (uris != null) {
				for (Uri uri : uris) {
					mPages.add(new File(uri.getPath()));
				}
			}
			complete(path, null, false);
		} else if (path == null) {
			complete(null, null, false);
		} else if (new File(path).isDirectory()) {
			File[] files = new File(path).listFiles();
			if (files != null) {
				Arrays.sort(files, PAGE_ORDER);
				mPages.addAll(Arrays.asList(files));
			}
			complete(path, null, false);
		} else if (path.toLowerCase().endsWith(".pdf")) {
			renderPdf(path);
		} else {
			mPages.add(new File(path));
			complete(path, null, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_print_preview_image, container, false);
		mPager = (ViewPager) root.findViewById(R.id.frg_preview_pager_preview);
		mPageText = (TextView) root.findViewById(R.id.frg_preview_txt_page);
		mProgress = (ProgressBar) root.findViewById(R.id.frg_preview_prg_preview);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPageNumber();
				if (mListener != null) {
					mListener.onDisplayedPageChanged(position);
				}
			}
		});
		updateViews();
		return root;
	}

	@Override
	public void onDestroy() {
		cancelPreparation();
		super.onDestroy();
	}

	/** True while the document is still being fetched or rendered. */
	public boolean isDownloadingFile() {
		return mIsPreparing;
	}

	/** Shows the pages as they are now (e.g. after a page file was edited). */
	public void updateViews() {
		if (mPager == null) {
			return;
		}
		mAdapter.notifyDataSetChanged();
		mProgress.setVisibility(mIsPreparing ? View.VISIBLE : View.GONE);
		showPageNumber();
	}

	/**
	 * The document converted to PDF for a convenience print: its path, "Exception" when the
	 * conversion failed, or null when it was cancelled.
	 */
	public void callbackConveniPrint(String path) {
		mIsPreparing = false;
		if (path == null) {
			updateViews();
		} else if ("Exception".equals(path)) {
			updateViews();
			showError(R.string.err_preview_title_cbridge, R.string.err_preview_msg_cbridge);
		} else {
			renderPdf(path);
		}
	}

	/** Back: stops what is being prepared and leaves the preview. */
	@Override
	public void onCancelRequested() {
		cancelPreparation();
		if (mActivity != null) {
			mActivity.finish();
		}
	}

	private void cancelPreparation() {
		if (!mIsPreparing) {
			return;
		}
		if (mConveniTask != null) {
			mConveniTask.cancelTask();
		}
		if (mCsbDocument != null) {
			mCsbDocument.cancelDownload();
		}
		if (mRenderer != null) {
			mRenderer.cancelConversion();
		}
	}

	/** Fetches a cloud document as PDF, then previews it as a PDF. */
	private void downloadCsbDocument(String serviceId, String documentId) {
		final String name = new File(documentId).getName() + ".pdf";
		mIsPreparing = true;
		complete(name, null, true);
		mCsbDocument = new CSBDocument(serviceId, documentId);
		mCsbDocument.setContext(getActivity().getApplicationContext());
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					if (mCsbDocument.downloadDocument(name) == 1) {
						return mCsbDocument.getDownloadedFilePath();
					}
				} catch (CSBException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String pdfPath) {
				if (mCsbDocument.mIsCanceled) {
					return;
				}
				if (pdfPath == null) {
					mIsPreparing = false;
					updateViews();
					showError(R.string.err_preview_title_download, R.string.err_preview_msg_download);
				} else {
					renderPdf(pdfPath);
				}
			}
		}.execute();
	}

	private void renderPdf(final String pdfPath) {
		File base = getActivity().getExternalCacheDir() != null ? getActivity().getExternalCacheDir() : getActivity().getCacheDir();
		final String folder = new File(base, PREVIEW_FOLDER).getAbsolutePath();
		mIsPreparing = true;
		// Until the pages are ready the print waits for the folder (the list suspends it).
		complete(pdfPath, null, true);
		mRenderer = new DHPdfRenderer(getActivity().getApplicationContext()) {
			@Override
			public void onPageRenderResult(int pageIndex, String filePath, int result, int status) {
				if (result == RESULT_SUCCESS) {
					mPages.add(new File(filePath));
				}
				if (status == STATUS_FINISHED) {
					close();
					mIsPreparing = false;
					if (result == RESULT_SUCCESS) {
						complete(pdfPath, folder, true);
					} else if (result == RESULT_ERRORED) {
						showError(R.string.err_preview_title_pdf, R.string.err_preview_msg_pdf);
					}
				}
				updateViews();
			}
		};
		if (mRenderer.open(pdfPath, 0, 0, folder, false) == DHPdfRenderer.RESULT_SUCCESS) {
			mRenderer.startConversion();
		} else {
			mRenderer.close();
			mIsPreparing = false;
			showError(R.string.err_preview_title_pdf, R.string.err_preview_msg_pdf);
		}
		updateViews();
	}

	private void complete(String printFilePath, String previewFolderPath, boolean isReferenceDirectory) {
		mPrintFilePath = printFilePath;
		mPreviewFolderPath = previewFolderPath;
		mIsReferenceDirectory = isReferenceDirectory;
		mIsCompleted = true;
		notifyCompleted();
	}

	private void notifyCompleted() {
		if (mListener != null && mPrintFilePath != null) {
			mListener.onPreviewCompleted(mPrintFilePath, mPreviewFolderPath, mIsReferenceDirectory);
		}
	}

	private void showPageNumber() {
		if (mPageText != null) {
			mPageText.setText(mPages.isEmpty() ? "" : getString(R.string.frg_preview_msg_page,
					mPager.getCurrentItem() + 1, mPages.size()));
		}
	}

	private void showError(int title, int message) {
		if (mActivity != null && !mActivity.isFinishing()) {
			new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}
}
