/*
 * A RelativeLayout that lets touches landing inside a designated gap view reach other listed
 * views. On down and up events, and on move events when enabled, dispatchTouchEvent hit-tests the
 * raw screen point against the gap view and then against each visible listed view. It forwards the
 * event to the first one that consumes it, or to the special child in place of each hit view when
 * one is set. Events nobody consumes fall through to normal dispatch.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CustomRelativeLayout extends RelativeLayout {

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	View gapView;
	List<View> viewsToPassTouchEventsTo = new ArrayList<View>();
	FrameLayout specialChild;
	boolean trackActionMove = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Calling onInterceptTouchEvent here only checks whether this layout would intercept; if
		// it would, nothing is forwarded. Move events are forwarded only after
		// setTrackActionMove(true).
		if (!onInterceptTouchEvent(ev) && (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_UP || (trackActionMove && ev.getActionMasked() == MotionEvent.ACTION_MOVE))) {
			if (gapView != null && isPointInView(ev.getRawX(), ev.getRawY(), gapView) && viewsToPassTouchEventsTo != null) {
				for (View v : viewsToPassTouchEventsTo) {
					if (v.getVisibility() == VISIBLE && isPointInView(ev.getRawX(), ev.getRawY(), v)) {
						// When a special child is set, it is offered the event once for every
						// listed view that was hit, until it consumes it.
						if (specialChild != null) {
							if (specialChild.dispatchTouchEvent(ev)) {
								return true;
							}
						} else if (v.dispatchTouchEvent(ev)) {
							return true;
						}

					}
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	public View getSpecialChild() {
		return specialChild;
	}

	public void setSpecialChild(FrameLayout specialChild) {
		this.specialChild = specialChild;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return super.onTouchEvent(me);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Both sides use screen coordinates, matching getRawX and getRawY. Edges are excluded, so a
	 * 50-wide view at x 100 accepts only x strictly between 100 and 150.
	 */
	private boolean isPointInView(float x, float y, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// point is inside view bounds
		if ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view.getHeight()))) {
			return true;
		} else {
			return false;
		}
	}

	public List<View> getViewsToPassTouchEventsTo() {
		return viewsToPassTouchEventsTo;
	}

	/**
	 * Replaces the list by reference. A null list turns forwarding off, as checked in
	 * dispatchTouchEvent.
	 */
	public void setViewsToPassTouchEventsTo(List<View> viewsToPassTouchEventsTo) {
		this.viewsToPassTouchEventsTo = viewsToPassTouchEventsTo;
	}

	public View getGapView() {
		return gapView;
	}

	public void setGapView(View gapView) {
		this.gapView = gapView;
	}

	public void setTrackActionMove(boolean trackActionMove) {
		this.trackActionMove = trackActionMove;
	}
}
