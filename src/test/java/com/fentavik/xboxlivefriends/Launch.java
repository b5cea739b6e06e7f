/*
 * Starts the app's launcher activity in Robolectric the way a device would and reports what
 * appears. It prints the activity window's visible texts, the texts of a dialog if one is showing,
 * and the first activity the launcher starts. It then writes a PNG screenshot of the window. The
 * activity class is looked up through the package manager instead of being named, so the launch
 * follows whatever the manifest declares. The screenshot depends on endFadeIns running first,
 * because the draw happens outside the frame loop.
 */
package com.fentavik.xboxlivefriends;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's MAIN/LAUNCHER activity as Android would, prints the texts the
 * screen shows and writes a screenshot to target/launch.png. Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// The intent is limited to the app's own package, so only its launcher entries resolve;
		// get(0) takes the first match and throws if the manifest declares none.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() drives create, start, resume and visible. Idling the main looper then runs work
		// posted during those callbacks, such as a dialog or a queued start, so the reports below
		// can see it.
		Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Started " + activityClass.getSimpleName());
		print(activity.getWindow().getDecorView());
		// Only the most recently created dialog is checked; an earlier dialog that is still
		// showing is not printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog in front:");
			print(dialog.getWindow().getDecorView());
		}
		// Reads the first intent the activity started, if any, without launching it.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("Opens next: " + next.getComponent());
		}

		View root = activity.getWindow().getDecorView();
		// This must come before draw, or rows would be captured at whatever opacity their fade had
		// reached.
		endFadeIns(root);
		// The size comes from the laid-out decor view; createBitmap throws if either dimension is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/launch.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** List rows fade in on frame time, which a draw outside the frame loop does not advance. */
	private static void endFadeIns(View view) {
		// Works depth-first: it clears each view's own animation and removes each group's layout
		// animation, so no child begins a fade when drawn.
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			((ViewGroup) view).setLayoutAnimation(null);
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endFadeIns(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with its whole subtree, even if its children
		// are marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text views are left out, and texts print in depth-first child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
