/*
 * Supplies a plain ListView as the child and judges readiness from the rows currently laid out.
 */
package com.cyrelio.Utils.Android_PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that can be pulled: down when its first row is fully shown, up when its last row is.
 * An empty list can be pulled either way.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// attrs are not passed on, so XML attributes style the frame, not the list.
		return new ListView(context);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		// An empty adapter or rows not yet laid out count as ready at both ends.
		if (list.getCount() == 0 || list.getChildCount() == 0)
			return true;
		View first = list.getChildAt(0);
		// A first row scrolled partly out, e.g. top at -10, is not ready.
		return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		if (list.getCount() == 0 || list.getChildCount() == 0)
			return true;
		View last = list.getChildAt(list.getChildCount() - 1);
		// The last row must be fully inside the bottom padding.
		return list.getLastVisiblePosition() >= list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
