/*
 * A TextView that takes its look from a CSS element through the application's flexible UI handler;
 * the list cell holders style their title, date and body views this way.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alnovan.droid.timesfree.v2.VerveApplication;
import com.alnovan.droid.timesfree.v2.flexibleui.CSSElement;

public class CssTextView extends TextView {

	public CssTextView(Context context) {
		super(context);
	}

	public CssTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setElement(CSSElement element) {
		VerveApplication.getInstance().getFlexibleUiHandler().applyStyle(this, element);
	}
}
