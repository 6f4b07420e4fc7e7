/*
 * A GridView that damps pulling and turns a pull past the top into a reload. overScrollBy keeps
 * only vertical motion and allows at most mScrollValue (100) pixels of overscroll. onOverScrolled
 * arms isReflesh when the view reaches exactly -100, then calls reloadCurrentDirectory once it
 * springs back above -10. The adapter must be a SelectDocumentAdapter whose parent activity is a
 * SelectDocumentActivity, or the casts throw.
 */
package com.selnenia.documenthub.documents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class OverScrollGridView extends GridView {
	private Context _context = null;
	private boolean isReflesh = false;
	private int mScrollValue = 100;

	public OverScrollGridView(Context context) {
		super(context);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		_context = context;
	}

	public OverScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		_context = context;
	}

	public OverScrollGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		_context = context;
	}

	/**
	 * A pull down (deltaY < 0) is cut to a third with truncation, so -30 becomes -10 and -2
	 * becomes 0. Upward motion at or below the top edge (scrollY >= 0) is dropped, and horizontal
	 * motion is always zero.
	 */
	@Override
	public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX,
			int maxOverScrollY, boolean isTouchEvent) {
		int returnY = 0;
		if (deltaY < 0) {
			returnY = deltaY/3;
		} else if (deltaY > 0 && scrollY >= 0) {
			returnY = 0;
		} else {
			returnY = deltaY;
		}

		return super.overScrollBy(0, returnY, 0, scrollY, 0, scrollRangeY,
				0, mScrollValue, isTouchEvent);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		// Arming needs the exact clamp limit, -100; a pull that stops at -99 never triggers a
		// reload.
		if (scrollY == mScrollValue * -1) {
			isReflesh = true;

		} else if (scrollY > -10 && isReflesh){
			SelectDocumentAdapter adapter = (SelectDocumentAdapter)this.getAdapter();
			SelectDocumentActivity act = (SelectDocumentActivity)adapter.getParentActivity();			
			act.reloadCurrentDirectory();
			isReflesh = false;
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
}
