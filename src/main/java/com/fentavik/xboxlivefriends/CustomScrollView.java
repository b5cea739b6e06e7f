/*
 * A ScrollView that never consumes touch events delivered to its own onTouchEvent, so they go back
 * unhandled to its parent. Interception keeps the default ScrollView behaviour.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
}
