/*
 * Stand-in for the Android support library, whose packages no registry serves: only the members
 * the app calls, handing the work to the framework classes.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Context.checkSelfPermission needs API 23, unlike the library's version.
        return context.checkSelfPermission(permission);
    }
}
