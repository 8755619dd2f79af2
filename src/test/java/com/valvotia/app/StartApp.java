/*
 * Finds the app's launcher activity as a home screen would, starts it under Robolectric and prints
 * its visible view tree depth-first, one line per view. start builds the activity and passes the
 * window's decor view to print, which recurses and indents each level two spaces deeper.
 */
package com.valvotia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone's launcher does and prints its screen (README: mvn -q test -Dtest=StartApp).
 * Not a test of its own: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        // Limiting the intent to the app's own package keeps resolution from picking another
        // package's launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        System.out.println("Launcher activity: " + info.activityInfo.name);
        // setup() carries the activity through create, start and resume, so its views exist before
        // printing.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = view.getClass().getSimpleName();
        // Only ids whose top byte is 0x7f, the app's own resource package, are named.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) line += " \"" + ((TextView) view).getText() + "\"";
        if (view.getContentDescription() != null) line += " [" + view.getContentDescription() + "]";
        if (view instanceof WebView) line += " showing " + shadowOf((WebView) view).getLastLoadedUrl();
        System.out.println(indent + line);
        // A WebView's children are not walked, and its last loaded URL stands for its content.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index), indent + "  ");
        }
    }
}
