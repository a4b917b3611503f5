package com.alnovan.droid.timesfree.v2.flexibleui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class VerveSwipeRefreshLayout extends SwipeRefreshLayout {
	

	private RecyclerView recyclerw;

	public VerveSwipeRefreshLayout(Context context) {
		super(context);
		
		
	}

	public VerveSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setRecyclerView(RecyclerView recw){
		recyclerw = recw;
	}

	@Override
    public boolean canChildScrollUp() {
    	boolean canScrollUp = false;
    	
    	if (recyclerw != null && recyclerw.getLayoutManager() != null){
    		 if (recyclerw.getChildCount() > 0) {
    		     return ((GridLayoutManager)recyclerw.getLayoutManager()).findFirstVisibleItemPosition() > 0 || recyclerw.getChildAt(0).getTop() < 0;
    		 }
    		 
    	} else {
    		return super.canChildScrollUp();
    	}
    	
    	return canScrollUp;
    }

}
