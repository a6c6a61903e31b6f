/*
 * Lays out each child as a page of the container's full size, side by side, and scrolls between
 * them by drag or fling. onInterceptTouchEvent decides when a horizontal drag takes the touch away
 * from a page. onTouchEvent then follows the finger with scrollTo and, on release, picks a page
 * from position and velocity and passes it to snapTo. snapTo starts the Scroller animation that
 * computeScroll steps through frame by frame. The current field is the focused page index shared
 * by layout, snapping and the listener, which hears each change of focus and the reset done by
 * notifyPagesChanged.
 */
package com.elvolia.launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/** Horizontal pager: one full-size page per child, swiped by drag or fling. */
public class PageContainerX extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageSelected(int focusIndex);
	}

	private OnPageChangeListener listener;
	private Scroller scroller;
	private VelocityTracker tracker;
	/**
	 * current is the focused page index; touchSlop is in pixels and minFling in pixels per second,
	 * both scaled by the system for this display.
	 */
	private int current, touchSlop, minFling;
	/**
	 * downX is where the gesture went down and lastX where the previous move event was, both in
	 * this view's coordinates.
	 */
	private float downX, lastX;
	private boolean dragging;

	public PageContainerX(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
	}

	public void setOnPageChangeListener(OnPageChangeListener l) {
		listener = l;
	}

	public void addPage(View page) {
		addView(page);
	}

	public void removeAllPages() {
		removeAllViews();
	}

	/** Called after the pages were rebuilt: shows the first page as the focused one. */
	public void notifyPagesChanged() {
		// A snap still running would otherwise keep scrolling towards a page index from before the
		// rebuild.
		scroller.forceFinished(true);
		current = 0;
		scrollTo(0, 0);
		requestLayout();
		if (listener != null) {
			listener.onPageSelected(0);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		// Every page is measured exactly as large as this container.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Page i spans from i*w to (i+1)*w; with w = 1080, page 2 spans 2160 to 3240.
			getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
		}
		// Only while no snap runs, so a layout pass during an animation does not jump to its end.
		if (scroller.isFinished()) {
			scrollTo(current * w, 0);
		}
	}

	private void snapTo(int page) {
		// Clamped to a valid index; with no children, min gives -1 and max turns it into 0.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = page * getWidth() - getScrollX();
		// The duration grows with distance but is capped: dx = 1080 gives min(400, 1180) = 400 ms,
		// and dx = 50 gives 150 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(400, Math.abs(dx) + 100));
		invalidate();
		if (page != current) {
			current = page;
			if (listener != null) {
				listener.onPageSelected(page);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A touch that lands while a snap is still moving grabs the pages at once instead of
			// going to the child.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			dragging = false;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			downX = lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolls by the finger's travel since the last event, kept between the first and the
			// last page.
			int x = getScrollX() + (int) (lastX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, (getChildCount() - 1) * getWidth())), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker.computeCurrentVelocity(1000);
			float v = tracker.getXVelocity();
			// Picks the page whose left edge is nearest: scrollX 1700 with w 1080 gives (1700 +
			// 540) / 1080 = 2.
			int page = getWidth() == 0 ? current : (getScrollX() + getWidth() / 2) / getWidth();
			// A fast fling to the right, ending right of where it started, goes back at least one
			// page; a fast fling to the left goes forward at least one. snapTo clamps the result.
			if (v > minFling && ev.getX() > downX) {
				page = Math.min(page, current - 1);
			} else if (v < -minFling && ev.getX() < downX) {
				page = Math.max(page, current + 1);
			}
			snapTo(page);
			// The tracker is released here and obtained again on the next gesture.
			tracker.recycle();
			tracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
