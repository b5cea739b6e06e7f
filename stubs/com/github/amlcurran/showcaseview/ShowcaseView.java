/*
 * Stand-in for the ShowcaseView library, an Android archive that needs the support library, which no
 * registry serves: only the members the app calls.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * An overlay over the activity's content: it dims it, rings the target's point, and shows a title,
 * a text and a button that calls the listener.
 */
public class ShowcaseView extends FrameLayout {

    private final Paint dim = new Paint();
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView title;
    private final TextView text;
    private final Button button;
    private Target target = Target.NONE;
    private float scale = 1f;

    private ShowcaseView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        setClickable(true);
        dim.setColor(Color.argb(190, 0, 0, 0));
        ring.setColor(Color.WHITE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6f);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(48, 48, 48, 48);
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22f);
        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        button = new Button(activity);
        button.setText("OK");
        panel.addView(title);
        panel.addView(text);
        panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setShowcase(Target target, boolean animate) {
        this.target = target;
        // The animate flag is ignored; the library animates the move to the new target when it is
        // true.
        invalidate();
    }

    public void setContentTitle(CharSequence value) {
        title.setText(value);
    }

    public void setContentText(CharSequence value) {
        text.setText(value);
    }

    /** Hides the overlay. */
    public void hide() {
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
        Point point = target.getPoint();
        int[] origin = new int[2];
        getLocationInWindow(origin);
        canvas.drawCircle(point.x - origin[0], point.y - origin[1], 96f * scale, ring);
    }

    /** Builds and shows a ShowcaseView. */
    public static class Builder {

        private final Activity activity;
        private final ShowcaseView view;
        private long shotId = -1;

        public Builder(Activity activity, boolean newStyle) {
            this.activity = activity;
            // newStyle is ignored here; the library picks its newer drawing style from it.
            this.view = new ShowcaseView(activity);
        }

        /** The target to ring. */
        public Builder setTarget(Target target) {
            view.setShowcase(target, false);
            return this;
        }

        /** The title. */
        public Builder setContentTitle(String title) {
            view.setContentTitle(title);
            return this;
        }

        /** The text. */
        public Builder setContentText(String text) {
            view.setContentText(text);
            return this;
        }

        /** Shows the overlay only once for this id. */
        public Builder singleShot(long shotId) {
            this.shotId = shotId;
            return this;
        }

        /** Scales the ring. */
        public Builder setScaleMultiplier(float scale) {
            view.scale = scale;
            return this;
        }

        /** The style resource; the overlay's look is fixed here. */
        public Builder setStyle(int styleRes) {
            return this;
        }

        /** Called when the button is pressed. */
        public Builder setOnClickListener(View.OnClickListener listener) {
            view.button.setOnClickListener(listener);
            return this;
        }

        /** Adds the overlay over the content, unless this one-shot id was shown before. */
        public ShowcaseView build() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String key = "showcase_" + shotId;
            if (shotId != -1 && prefs.getBoolean(key, false)) {
                view.setVisibility(GONE);
                return view;
            }
            if (shotId != -1) {
                prefs.edit().putBoolean(key, true).apply();
            }
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
