package com.github.amlcurran.showcaseview.a;

import android.graphics.Point;
import android.view.View;

public class b implements a {

    private final View b;

    public b(View view) {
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
