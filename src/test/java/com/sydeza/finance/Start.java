/*
 * Walks the app's screens and prints them. The launcher screen is built from a launcher intent,
 * the main looper is idled, and the screen's class name and visible texts are printed. Then it
 * follows the intent that screen started, until one starts none. The local server's URL is printed
 * first, and the server is stopped in finally even if a screen fails to build.
 */
package com.sydeza.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydeza.finance.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command, not a test (surefire leaves it out; run it with -Dtest=Start): starts the
 * Application (TestApp.Application, which first starts the local server and points the app at it),
 * then the launcher as the home screen does, and prints what each screen it opens shows, the
 * visible texts of its views.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        System.out.println("Local server: " + SydezaFinanceApplication.Preferences.getString(Utils.SERVER_URL, ""));
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), ActivityFileBrowser.class);
            // The loop ends only when a screen starts no activity; a chain of screens that keep
            // starting others keeps it going.
            while (intent != null) {
                Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== " + screen.getClass().getSimpleName());
                print(screen.getWindow().getDecorView());
                // getNextStartedActivity gives the intent the screen started, or null when it
                // started none.
                intent = shadowOf(screen).getNextStartedActivity();
            }
        } finally {
            TestApp.server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class comes from the intent's component name, so every followed intent must name
            // its component; one without would fail here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // Views that are hidden or have no visible area are skipped together with all their
        // children; text is printed on one line, with each newline shown as " / ".
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
