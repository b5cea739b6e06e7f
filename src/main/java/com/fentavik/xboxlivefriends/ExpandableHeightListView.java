/*
 * A ListView that, once expanded, measures every row and takes their full height instead of its
 * given height. setExpanded requests no layout, so the change applies at the next measure pass.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandableHeightListView extends ListView{

	boolean expanded = false;

	public ExpandableHeightListView(Context context) {
		super(context);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public ExpandableHeightListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isExpanded(){
		return expanded;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// HACK! TAKE THAT ANDROID!
		if(isExpanded()){
			// Calculate entire height by providing a very large height hint.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);

			super.onMeasure(widthMeasureSpec, expandSpec);

			// Writing the measured height into the layout params keeps later layout passes at the
			// full height.
			android.view.ViewGroup.LayoutParams params = getLayoutParams();
			params.height = getMeasuredHeight();
		}
		else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setExpanded(boolean b) {
		expanded = b;
	}
}
