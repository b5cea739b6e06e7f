package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.a.a;

public class ViewTarget implements a {

    private final View b;

    public ViewTarget(View view) {
        this.b = view;
    }

    @Override
    public Point a() {
        int[] location = new int[2];
        b.getLocationInWindow(location);
        int width = b.getWidth();
        int height = b.getHeight();
        return new Point(location[0] + width / 2, location[1] + height / 2);
    }

}
