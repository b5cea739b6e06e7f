/*
 * An ImageView whose height is measured under the same spec as its width. For example, a width of
 * exactly 300 pixels also fixes the height at 300, keeping the view square.
 */
package com.fentavik.xboxlivefriends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	@SuppressLint("NewApi")
	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, 0);
	}

	@SuppressLint("NewApi")
	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The incoming height spec is ignored entirely; only the width spec decides both
		// dimensions.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
