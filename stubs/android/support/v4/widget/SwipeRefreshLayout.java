/*
 * Stand-in for the Android support library, whose packages no registry serves: only the members
 * the app calls, handing the work to the framework classes.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A layout around one scrolling child: pulling down while the child is at its top calls the
 * listener's onRefresh, and a spinner shows while refreshing.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private final ProgressBar spinner;
    private final int pullDistance;
    private float downY = -1;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 8;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Only shows or hides a plain progress bar. The support library animates a circular indicator,
     * and in this stub a pull draws nothing before it is released.
     */
    public void setRefreshing(boolean refreshing) {
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public boolean isRefreshing() {
        return spinner.getVisibility() == VISIBLE;
    }

    /**
     * Only a list child is checked for being scrolled down, and any other child counts as at its
     * top. The support library asks the child whether it can scroll up, so a scrolled ScrollView
     * would still start a refresh here.
     */
    private boolean childAtTop() {
        if (getChildCount() == 0 || !(getChildAt(0) instanceof AbsListView)) {
            return true;
        }
        AbsListView list = (AbsListView) getChildAt(0);
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = childAtTop() && !isRefreshing() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                return downY >= 0 && event.getY() - downY > pullDistance / 8;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (downY >= 0 && event.getY() - downY > pullDistance && event.getActionMasked() == MotionEvent.ACTION_UP) {
                setRefreshing(true);
                if (listener != null) {
                    listener.onRefresh();
                }
            }
            downY = -1;
        }
        return downY >= 0 || super.onTouchEvent(event);
    }
}
