/*
 * Drives the help screen under Robolectric. Each link button must start a view intent for a page
 * built from the support or site address, and the about button must open the about screen showing
 * the app's name and version. The helper page reads started intents in order, so each click must
 * be followed by exactly one check.
 */
package com.sydeza.finance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sydeza.finance.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpOpensItsPagesAndAboutShowsTheVersion() {
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityHelp.class)).setup().get();
        help.findViewById(R.id.help_sync).performClick();
        assertEquals(Utils.getSupportURL() + "knowledge-base/article/sync_mobile", page(help));
        help.findViewById(R.id.help_sms).performClick();
        assertEquals(Utils.getSupportURL() + "knowledge-base/article/sms_recognition_android", page(help));
        help.findViewById(R.id.help_contacts).performClick();
        assertEquals(Utils.getSupportURL(), page(help));
        help.findViewById(R.id.homepage).performClick();
        assertEquals(Utils.getSiteUrl(), page(help));

        help.findViewById(R.id.about).performClick();
        // The about screen is built from the very intent the help screen started, so it gets
        // whatever extras the help screen put there.
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(help).getNextStartedActivity()).setup().get();
        assertEquals("Sydeza Finance", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    private static String page(ActivityHelp help) {
        // Takes the oldest unread started intent off the shadow's queue. If a click started
        // nothing, this is null and getAction fails.
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
