package com.selnenia.documenthub.documents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that remembers the ThumbnailGetTask loading into it, so a recycled row can cancel
 * the load of its previous item.
 */
public class ThumbnailImageView extends ImageView {
	private ThumbnailGetTask mTask = null;

	public ThumbnailImageView(Context context) {
		super(context);
	}

	public ThumbnailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setThumbnailGetTask(ThumbnailGetTask task) {
		mTask = task;
	}

	public ThumbnailGetTask getWorkingTask() {
		return mTask;
	}
}
