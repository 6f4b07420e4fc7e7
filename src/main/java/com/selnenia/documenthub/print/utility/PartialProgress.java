package com.selnenia.documenthub.print.utility;

/**
 * Maps 0..1 onto the band offset..offset+ratio of a parent progress. Cancellation is the parent's.
 */
public class PartialProgress implements Progress {
	private final Progress _parent;
	private final float _offset;
	private final float _ratio;

	public PartialProgress(Progress parent, float offset, float ratio) {
		_parent = parent;
		_offset = offset;
		_ratio = ratio;
	}

	@Override
	public void setProgress(float value) {
		if (_parent != null) {
			_parent.setProgress(_offset + _ratio * value);
		}
	}

	@Override
	public boolean isCancelled() {
		return (_parent == null) ? false : _parent.isCancelled();
	}
}
