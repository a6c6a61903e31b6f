/*
 * Puts a hidden header text above the list child and watches vertical drags. onInterceptTouchEvent
 * records where a touch starts and claims the gesture once it has moved down a quarter of
 * pullDistance while the list at child index 1 cannot scroll up. onTouchEvent then shows the
 * header once the pull passes pullDistance. On lift it calls the listener and keeps refreshing
 * set, which swallows later touches until finishRefresh.
 */
package com.elvolia.launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolia.launcher.iphonex.R;

/**
 * Pull to refresh around one list or grid: a downward pull while the list is at its top shows the
 * header and, once released far enough, calls the listener until finishRefresh().
 */
public class RefreshableView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final TextView header;
    private OnRefreshListener listener;
    private float startY;
    private boolean refreshing;
    private final int pullDistance;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 60 dp in pixels: at density 3 this is 180 px, so a pull is claimed past 45 px and can
        // trigger a refresh past 180 px.
        pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, pullDistance / 4, 0, pullDistance / 4);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener l, int id) {
        listener = l;
    }

    public void finishRefresh() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    private boolean listAtTop() {
        // Child 0 is the header, so the list is child 1; with no list the view counts as being at
        // its top.
        return getChildCount() < 2 || !getChildAt(1).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            return false;
        }
        return ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - startY > pullDistance / 4 && listAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return true;
        }
        // Measured from the down position stored in onInterceptTouchEvent.
        boolean far = ev.getY() - startY > pullDistance && listAtTop();
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            header.setText(R.string.release_to_refresh);
            header.setVisibility(far ? VISIBLE : GONE);
        } else if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            // Only a lift past the threshold with a listener set starts a refresh; a cancel or a
            // short pull just hides the header.
            refreshing = far && ev.getAction() == MotionEvent.ACTION_UP && listener != null;
            header.setText(R.string.refreshing);
            header.setVisibility(refreshing ? VISIBLE : GONE);
            if (refreshing) {
                listener.onRefresh();
            }
        }
        return true;
    }
}
