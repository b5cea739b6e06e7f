/*
 * Gives a point to highlight; NONE returns a new Point(1000000, 1000000) on each call.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {

	Target NONE = new Target() {
		@Override
		public Point getPoint() {
			return new Point(1000000, 1000000);
		}
	};

    Point getPoint();

}
