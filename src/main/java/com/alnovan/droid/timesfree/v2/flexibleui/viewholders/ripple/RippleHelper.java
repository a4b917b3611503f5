/*
 * Sets a view's background to a touch-feedback drawable chosen by the running Android version.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders.ripple;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

public class RippleHelper {

	/**
	 * Lollipop and later get a ripple over the normal drawable; older versions a pressed/normal state list.
	 */
	public static void applyRipple(Drawable normal, Drawable pressed, Drawable mask, int rippleColor, View view) {
		// On API 21 and later, RippleDrawable draws normal as its content and ripples in the
		// single rippleColor, bounded by mask.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), normal, mask));
		} else {
			StateListDrawable states = new StateListDrawable();
			// Order matters: a StateListDrawable uses the first state that matches, and the empty
			// set added next matches every state, so pressed must be added before it.
			states.addState(new int[]{android.R.attr.state_pressed}, pressed);
			states.addState(new int[]{}, normal);
			view.setBackground(states);
		}
	}
}
