/*
 * Drives the main screen's navigation drawer under Robolectric and checks that each drawer item
 * either starts the expected screen or does its action in place. Each test starts from a fresh
 * database and a set-up ActivityMain. The click helper finds a drawer row by its title, taps it,
 * lets the main looper run, and returns the next intent the activity started, or null when the
 * item started nothing. Robolectric hands back each started intent only once, so successive clicks
 * can be checked one after another. Items whose behaviour depends on a purchase or on a cloud link
 * are checked both before and after that state is set up.
 */
package com.sydeza.finance;

import static com.sydeza.finance.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;
import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The main screen under test, rebuilt before every test.
     */
    private ActivityMain mMain;

    @Before
    public void open() throws Exception {
        TestApp.openNewDataBase("Drawer");
        // Makes AsyncTask work run at once on the calling thread, so background tasks the screens
        // start finish inside the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
    }

    private Intent click(String title) {
        // The row is looked up by its visible title rather than by its position in the list.
        Screens.row(mMain.findViewById(R.id.drawer_list), title).performClick();
        idle();
        // Returns null when the item acted in place without starting a screen, which several
        // assertions below rely on.
        return shadowOf(mMain).getNextStartedActivity();
    }

    private void opens(String title, Class<?> screen) {
        // The item title doubles as the failure message, so a failing assertion names the drawer
        // item at fault.
        assertEquals(title, screen.getName(), click(title).getComponent().getClassName());
    }

    @Test
    public void everyItemOpensItsScreenOrDoesItsAction() {
        // The toolbar's image buttons include its navigation button, and clicking them is what
        // opens the drawer asserted below.
        Toolbar toolbar = mMain.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        // The drawer slides in over the frames the screen draws; nothing draws here, so step them.
        DrawerLayout drawer = mMain.findViewById(R.id.drawer_layout);
        // Ten steps of 100 ms give one second of looper time, with computeScroll advancing the
        // slide after each step.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        opens(mMain.getString(R.string.loc_26), ActivityPassword.class);
        opens(mMain.getString(R.string.loc_1005), ActivityAccounts.class);
        opens(mMain.getString(R.string.loc_1081), ActivityBudget.class);
        opens(mMain.getString(R.string.loc_1102), ActivityLoans.class);
        opens(mMain.getString(R.string.loc_1003), ActivityCurrencies.class);
        opens(mMain.getString(R.string.drawer_users), ActivityUsers.class);
        opens(mMain.getString(R.string.drawer_new_transaction), ActivityEditTransaction.class);
        // Before the database is linked to a cloud account, the sync item opens the cloud browser;
        // once linked, it syncs without starting a screen.
        opens(mMain.getString(R.string.drawer_sync), ActivityCloudBrowser.class);
        // Without a subscription the rate update item leads to the premium screen; the
        // subscription test below shows the same item acting in place instead.
        opens(mMain.getString(R.string.drawer_update_rates), ActivityPremiumVersion.class);
        opens(mMain.getString(R.string.loc_1065), ActivityPremiumVersion.class);
        opens(mMain.getString(R.string.drawer_help), ActivityHelp.class);
        // Rating and the web site leave the app, so only the intent's action and data are checked,
        // not a component.
        assertEquals(Intent.ACTION_VIEW, click(mMain.getString(R.string.drawer_rate_app)).getAction());
        assertEquals(Utils.getSiteUrl(), click(mMain.getString(R.string.drawer_web_site)).getDataString());
        // The overview itself stays; from another top screen the item returns to it.
        assertNull(click(mMain.getString(R.string.drawer_overview)));

        // GetTransaction(0) is used as a blank record to fill in and add.
        Transaction lunch = DataBase.GetTransaction(0);
        lunch.Name = "Lunch";
        // Starting an UNDO_ADD step before the add makes the insert undoable, so the loc_37 item
        // empties the table and redo brings the one row back.
        DataBase.InitUndo(DataBase.UNDO_ADD);
        DataBase.AddTransaction(lunch);
        // The overview is refreshed after the direct database change and before its drawer is
        // used.
        mMain.updateData();
        idle();
        click(mMain.getString(R.string.loc_37));
        assertEquals(0, DataBase.transactionsCount());
        click(mMain.getString(R.string.drawer_redo));
        assertEquals(1, DataBase.transactionsCount());

        // A separate accounts screen carries its own drawer list and is built directly rather than
        // through the overview.
        ActivityAccounts accounts = Robolectric.buildActivity(ActivityAccounts.class).setup().get();
        Screens.row(accounts.findViewById(R.id.drawer_list), mMain.getString(R.string.drawer_overview)).performClick();
        idle();
        assertEquals(ActivityMain.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updatesTheRatesWithASubscription() throws Exception {
        Currency euro = DataBase.GetCurrency(0);
        euro.Code = "EUR";
        euro.Enabled = true;
        long eur = DataBase.AddCurrency(euro);
        // With the monthly subscription bought, the update item acts in place instead of starting
        // the premium screen as it did in the first test.
        TestApp.purchase(Utils.PREMIUM_MONTHLY_SUBSCRIPTION_SKU);
        assertNull(click(mMain.getString(R.string.drawer_update_rates)));
        // The update finishes away from the click, so the test polls the timestamp preference
        // every 100 ms for at most 100 tries, about ten seconds, before it reads the rate.
        for (int i = 0; i < 100 && !DataBase.Preferences.contains(Utils.LAST_EXRATE_UPDATE); i++)
            Thread.sleep(100);
        // The rate from EUR to the default currency must match to within 1e-9.
        assertEquals(1 / 0.92, DataBase.GetExRate(eur, DataBase.GetDefaultCurrencyID()), 1e-9);
    }

    @Test
    public void synchronizesOnceLinkedToTheCloud() throws Exception {
        try {
            // Redirects are not followed, so the Location header of the sign-in response can be
            // read and its token query parameter used to link the database to the account.
            HttpURLConnection signIn = (HttpURLConnection) new URL(SydezaSync.cloudAuthURL() + "&account=alice").openConnection();
            signIn.setInstanceFollowRedirects(false);
            Uri link = Uri.parse(signIn.getHeaderField("Location"));
            DataBase.syncSetAccount("alice", link.getQueryParameter("token"), DataBase.FileName);
            DataBase.SetAutoSyncEnabled(true);
            // Exporting auto-sync data into the upload folder, under a name made of the database
            // ID and a timestamp, leaves one file waiting for the sync to send.
            DataBase.ExportAutoSyncData(DataBase.uploadFolder() + File.separator + DataBase.GetID() + "." + DataBase.TimeStamp());

            assertNull(click(mMain.getString(R.string.drawer_sync)));
            // The folder empties as its files are uploaded; the wait is capped at 100 polls of 100
            // ms.
            for (int i = 0; i < 100 && new File(DataBase.uploadFolder()).list().length > 0; i++)
                Thread.sleep(100);
            // Exactly one part must arrive under the cache folder's server path for this account
            // and database ID.
            assertEquals(1, new File(RuntimeEnvironment.getApplication().getCacheDir(),
                    "server/sync/alice/" + DataBase.GetID() + "/parts").list().length);
        } finally {
            // Auto sync is stopped even when an assertion fails, so it does not keep running into
            // later tests.
            SydezaSync.StopAutoSync();
        }
    }

    @Test
    public void settingsListOpensTheSettingsScreensAndSetsThePreferences() {
        // Dialog positions 0 to 4, in this order, start these screens.
        Class<?>[] screens = {ActivityPassword.class, ActivityChooseTemplate.class, ActivitySMSProviders.class,
                ActivityCloudBrowser.class, ActivityWipeData.class};
        // The settings dialog is reopened for each position because the test always acts on the
        // latest dialog; performItemClick gets a null view, with position and ID both i.
        for (int i = 0; i < screens.length; i++) {
            click(mMain.getString(R.string.drawer_settings));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            idle();
            assertEquals(screens[i].getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
        }
        // Position 6 turns dark mode on, which also switches the app-wide night mode to
        // MODE_NIGHT_YES.
        click(mMain.getString(R.string.drawer_settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);
        // The default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the check; the same holds for the next two preference checks.
        assertTrue(SydezaFinanceApplication.Preferences.getBoolean(Utils.DARK_MODE, false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Position 6 a second time turns dark mode back off.
        click(mMain.getString(R.string.drawer_settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);
        assertEquals(false, SydezaFinanceApplication.Preferences.getBoolean(Utils.DARK_MODE, true));
        // Position 7 leaves automatic rate updates stored as false.
        click(mMain.getString(R.string.drawer_settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
        assertEquals(false, DataBase.Preferences.getBoolean(Utils.AUTOMATIC_EXRATE_UPDATE, true));
        // Position 5 opens a second list dialog; choosing its position 1 must store the first
        // entry of Utils.Languages, so that list runs one row ahead of the array.
        click(mMain.getString(R.string.drawer_settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(Utils.Languages[0][0], SydezaFinanceApplication.Preferences.getString(Utils.APP_LANGUAGE, ""));
    }
}
