package com.github.amlcurran.showcaseview.a;

import android.graphics.Point;

public interface a {

	a a = new a() {
		@Override
		public Point a() {
			return new Point(1000000, 1000000);
		}
	};

    Point a();

}
