/*
 * The RelativeLayout counterpart of the CSS-styled linear layout, with the same constructors and
 * the same styling path through the application's flexible UI handler.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alnovan.droid.timesfree.v2.VerveApplication;
import com.alnovan.droid.timesfree.v2.flexibleui.CSSElement;

public class CssRelativeLayout extends RelativeLayout {

	public CssRelativeLayout(Context context) {
		super(context);
	}

	public CssRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs VerveApplication.getInstance() to return the running application, because its
	 * handler's applyStyle does all the styling work.
	 */
	public void setElement(CSSElement element) {
		VerveApplication.getInstance().getFlexibleUiHandler().applyStyle(this, element);
	}
}
