/*
 * Targets the centre of a view in window coordinates, using integer halves. A view at 40,100 that
 * is 81 by 50 gives 80,125.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {

    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int width = view.getWidth();
        int height = view.getHeight();
        return new Point(location[0] + width / 2, location[1] + height / 2);
    }

}
