package com.elvolia.launcher;

public class ImageLoaderBase {

	public interface CancelListener {
		void onCancel();
	}

	/** Bumped on cancel: a load started under an older value delivers no callback. */
	protected volatile int generation;

	/** Drops the callbacks of the loads still pending; a non-null listener hears of it. */
	public void setCancelListener(CancelListener l) {
		generation++;
		if (l != null) l.onCancel();
	}
}
