/*
 * Drives the app's start-up screens under Robolectric: the presentation on a first launch,
 * creating a named database from the launcher's button, closing it from the drawer and opening it
 * again from the file list, picking a user with a password, and a restart that lands in the last
 * file. Robolectric records started activities rather than launching them, so each test takes the
 * recorded Intent and builds the next activity from it. The main looper is idled after clicks so
 * that posted work and dialogs settle before asserting. openFamilyAsAnna keeps the new user's ID
 * in the anna field, and later asserts compare against it.
 */
package com.sydeza.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Intent a home screen sends, so the launcher is built as if it were started from its
     * icon.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void firstLaunchShowsPresentationThenLauncher() {
        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class, launcherIntent()).setup().get();
        // getNextStartedActivity takes the recorded Intent off the queue; on a first launch the
        // launcher is expected to start the presentation.
        Intent presentation = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityPresentation.class.getName(), presentation.getComponent().getClassName());

        ActivityPresentation slides = Robolectric.buildActivity(ActivityPresentation.class, presentation).setup().get();
        slides.findViewById(R.id.button_close).performClick();
        // Idle so that work the close click posts runs before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(slides.isFinishing());

        // A second launch in the same test follows the closed presentation, so nothing is started
        // and the queue returns null.
        ActivityFileBrowser again = Robolectric.buildActivity(ActivityFileBrowser.class, launcherIntent()).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void createNamedDataBaseArrivesInOverview() {
        // Marks the presentation as seen, so the launcher does not divert to it; commit() writes
        // synchronously, so the flag holds before setup.
        SydezaFinanceApplication.Preferences.edit().putBoolean(Utils.APP_PRESENTED, true).commit();
        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class, launcherIntent()).setup().get();
        launcher.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The fab click opened this dialog; its field with id text takes the database name.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("Household");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent overview = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), overview.getComponent().getClassName());
        assertTrue(DataBase.IsOpened());
        // The name typed, "Household", is expected to become both the file Household.pfd in the
        // files directory and DataBase.FileName.
        assertTrue(new File(launcher.getFilesDir(), "Household.pfd").exists());
        assertEquals("Household.pfd", DataBase.FileName);

        // The overview is built from the Intent the launcher recorded, and it must stay open
        // because a database is open.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, overview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void closeFromDrawerAndOpenAgainFromList() throws IOException {
        SydezaFinanceApplication.Preferences.edit().putBoolean(Utils.APP_PRESENTED, true).commit();
        // Opens Home.pfd for the admin without going through the launcher, so ActivityMain can be
        // built with no Intent.
        TestApp.openNewDataBase("Home");
        Account cash = new Account();
        cash.Name = "Wallet";
        cash.CurrencyID = DataBase.GetDefaultCurrencyID();
        DataBase.AddAccount(cash);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        // Screens.row finds the drawer row carrying the close text.
        Screens.row(main.findViewById(R.id.drawer_list), main.getString(R.string.drawer_close)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityFileBrowser.class.getName(), back.getComponent().getClassName());
        // Closing from the drawer is expected to close the database as well as return to the
        // launcher.
        assertFalse(DataBase.IsOpened());

        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class, back).setup().get();
        // Home is listed because Home.pfd stays in the files directory after closing.
        Screens.row(launcher.findViewById(R.id.recycler_view), "Home").performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Home.pfd", DataBase.FileName);
        // The account added before closing must be the last one GetAccounts returns after
        // reopening, so it was kept in the file.
        assertEquals("Wallet", DataBase.GetAccounts(true, false)[DataBase.GetAccounts(true, false).length - 1].Name);
    }

    /**
     * Returns the ID DataBase.AddUser gives the user; BeginDate is the epoch.
     */
    private static long addUser(String name, String password) {
        User user = new User();
        user.Name = name;
        user.Password = password;
        user.BeginDate = new Date(0);
        return DataBase.AddUser(user);
    }

    /**
     * Set by openFamilyAsAnna and compared with the active user ID.
     */
    long anna;

    /** The file Family, holding the user Anna with this password, opened from the launcher's list with Anna picked. */
    private ActivityFileBrowser openFamilyAsAnna(String password) throws IOException {
        SydezaFinanceApplication.Preferences.edit().putBoolean(Utils.APP_PRESENTED, true).commit();
        File file = TestApp.openNewDataBase("Family");
        anna = addUser("Anna", password);
        // SaveAs writes Anna into the file before Close, so the launcher finds her when it reads
        // the file.
        DataBase.SaveAs(file.getPath());
        DataBase.Close();

        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class, launcherIntent()).setup().get();
        Screens.row(launcher.findViewById(R.id.recycler_view), "Family").performClick();
        // Item 1 of the user chooser picks Anna, the user added after the admin.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    @Test
    public void twoUsersChooseOne() throws IOException {
        ActivityFileBrowser launcher = openFamilyAsAnna("secret");
        android.app.AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        // The password dialog is titled with the chosen user's name.
        assertEquals("Anna", shadowOf(password).getTitle().toString());
        ((EditText) shadowOf(password).getView()).setText("secret");
        password.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ActivityMain.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(anna, DataBase.GetActiveUserID());
    }

    @Test
    public void restartLandsInLastFileForLastUser() throws IOException {
        // With an empty password no password dialog is answered here; the asserts below expect the
        // pick alone to have made Anna active.
        openFamilyAsAnna("");

        // The process ends; the Application starts again.
        DataBase.Close();
        ((SydezaFinanceApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Once the Application's onCreate runs again, the last file and the last user are expected
        // to be open again.
        assertEquals("Family.pfd", DataBase.FileName);
        assertEquals(anna, DataBase.GetActiveUserID());
        ActivityFileBrowser again = Robolectric.buildActivity(ActivityFileBrowser.class, launcherIntent()).setup().get();
        // The launcher then goes straight on to the overview.
        assertEquals(ActivityMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
