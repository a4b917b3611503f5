/*
 * A SwipeRefreshLayout that decides whether pull-to-refresh may start by reading the scroll
 * position of an attached RecyclerView, falling back to the standard check when none is set.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class VerveSwipeRefreshLayout extends SwipeRefreshLayout {
	

	private RecyclerView recyclerView;

	public VerveSwipeRefreshLayout(Context context) {
		super(context);
		
		
	}

	public VerveSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setRecyclerView(RecyclerView recyclerView){
		this.recyclerView = recyclerView;
	}

	/**
	 * Scrolled up means the first visible position is past 0 or the first child's top is above the
	 * edge. An empty list gives false, and the layout manager is cast to GridLayoutManager.
	 */
	@Override
    public boolean canChildScrollUp() {
    	if (recyclerView != null && recyclerView.getLayoutManager() != null){
    		 if (recyclerView.getChildCount() > 0) {
    		     return ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 0 || recyclerView.getChildAt(0).getTop() < 0;
    		 }
    		 
    	} else {
    		return super.canChildScrollUp();
    	}
    	
    	return false;
    }

}
