package com.cybetor.telefiket.uicomponents;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * A SwipeRefreshLayout that also works when the grid or list it wraps is not its direct child:
 * the pull starts a refresh only while that grid or list is scrolled to its top.
 */
public class BetterSwipeRefreshLayout extends SwipeRefreshLayout {

	public BetterSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {
		AbsListView list = findList(this);
		return list != null ? list.canScrollVertically(-1) : super.canChildScrollUp();
	}

	private static AbsListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof AbsListView)
				return (AbsListView) child;
			if (child instanceof ViewGroup) {
				AbsListView list = findList((ViewGroup) child);
				if (list != null)
					return list;
			}
		}
		return null;
	}
}
