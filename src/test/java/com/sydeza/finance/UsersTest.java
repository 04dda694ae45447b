/*
 * Tests the users screen and its editor: editing is held back until the premium purchase, users
 * are added, renamed, deleted and restored by undo, and a user chosen at the launcher sees only
 * the accounts they may. setUp opens a fresh "users" database as admin and makes AsyncTasks run
 * inline, so list loads finish once the main looper is idled. Helpers start the list, drive
 * ActivityEditUser and hand its result back by hand, read every list name into a semicolon-joined
 * string, and click a drawer row by its title after a layout tall enough for every row.
 */
package com.sydeza.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * The Robolectric Application, used as the Context for explicit Intents.
     */
    private final SydezaFinanceApplication app = (SydezaFinanceApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.openNewDataBase("users");
        // The lists load in AsyncTasks: run them at once, their results come with the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void usersAreEditedOnlyWithThePremiumVersion() {
        ActivityUsers users = startUsers();
        // Without the purchase, asking for a new user opens the premium screen instead of the
        // editor.
        shadowOf(users).clickMenuItem(R.id.action_new);
        assertEquals(ActivityPremiumVersion.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
        ListView list = users.findViewById(android.R.id.list);
        // Tapping the admin row is held back the same way.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(ActivityPremiumVersion.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addEditDeleteAndUndoAUser() {
        // Unlocks user editing for the rest of the test.
        TestApp.purchase("full_version");
        ActivityUsers users = startUsers();
        // A new database holds only the Administrator.
        assertEquals("Administrator;", names(users));

        shadowOf(users).clickMenuItem(R.id.action_new);
        saveUser(users, "Anna", "her own");
        assertEquals("Administrator;Anna;", names(users));
        // Index 1 of GetUsers(false) is the user just added, and the password is stored as typed.
        assertEquals("her own", DataBase.GetUsers(false)[1].Password);

        ListView list = users.findViewById(android.R.id.list);
        // Tapping the second row opens the editor on Anna, and saving under a new name renames
        // her.
        list.performItemClick(list.getChildAt(1), 1, 1);
        saveUser(users, "Anna K", "her own");
        assertEquals("Administrator;Anna K;", names(users));

        // A long click opens the row's menu; its item 1 is expected to delete the user.
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Administrator;", names(users));

        // Undo is reached from the main screen's drawer, where the item's title is the decoded
        // undo status text.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup().get();
        clickDrawerItem(main, DataBase.DecodeUndoStatus(DataBase.UndoStatus(), main));
        // Undo is expected to bring the deleted user back under the last name saved.
        assertEquals(2, DataBase.GetUsers(false).length);
        assertEquals("Anna K", DataBase.GetUsers(false)[1].Name);
    }

    @Test
    public void aUserChosenAtTheLauncherSeesOnlyWhatTheyMay() {
        TestApp.purchase("full_version");
        User anna = new User();
        anna.Name = "Anna";
        anna.Comment = "";
        anna.Password = "her own";
        anna.PasswordHint = "";
        DataBase.AddUser(anna);
        Account shared = new Account();
        shared.Name = "Shared purse";
        shared.Visible = true;
        DataBase.AddAccount(shared);
        // Anna must not see this account once she is active; the constructor arguments are what
        // set it apart from the shared one.
        Account own = new Account(0, 0, false, true);
        own.Name = "Admin's own";
        own.Visible = true;
        DataBase.AddAccount(own);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup().get();
        // Closing from the drawer goes back to the launcher, which is built from the recorded
        // Intent.
        clickDrawerItem(main, main.getString(R.string.drawer_close));
        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView files = launcher.findViewById(R.id.recycler_view);
        // Tapping the file row opens the user chooser, and its item 1 picks Anna, added after the
        // Administrator.
        files.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("her own");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The right password makes Anna the active user.
        assertEquals(anna.ID(), DataBase.GetActiveUserID());

        main = Robolectric.buildActivity(ActivityMain.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The loc_1005 drawer item is expected to start the accounts screen.
        clickDrawerItem(main, main.getString(R.string.loc_1005));
        ActivityAccounts accounts = Robolectric.buildActivity(ActivityAccounts.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Screens.shown lists the rows, each name followed by '|', which is how the contains
        // checks find whole names.
        String shown = Screens.shown(accounts.findViewById(R.id.recycler_view));
        assertTrue(shown, shown.contains("Shared purse|"));
        assertFalse(shown, shown.contains("Admin's own|"));
    }

    /**
     * Idle so that the list's AsyncTask result is delivered before the test reads the list.
     */
    private ActivityUsers startUsers() {
        ActivityUsers users = Robolectric.buildActivity(ActivityUsers.class, new Intent(app, ActivityUsers.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return users;
    }

    /** Fills the editor the users list started, saves, and hands its answer back to the list. */
    private void saveUser(ActivityUsers users, String name, String password) {
        // Takes the editor Intent the list started for a result, then passes the same Intent back
        // with the answer so the list can match it.
        ShadowActivity.IntentForResult started = shadowOf(users).getNextStartedActivityForResult();
        ActivityEditUser editor = Robolectric.buildActivity(ActivityEditUser.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        ((EditText) editor.findViewById(R.id.password)).setText(password);
        ((EditText) editor.findViewById(R.id.hint)).setText("a hint");
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // Saving must finish the editor, or it has no result to hand back.
        assertTrue(editor.isFinishing());
        // Passes back the editor's result code with no data Intent.
        shadowOf(users).receiveResult(started.intent, shadowOf(editor).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds every adapter row through getView rather than reading laid-out children, so two users
     * give "Administrator;Anna;" whatever is on screen.
     */
    private static String names(ActivityUsers users) {
        ListView list = users.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText()).append(';');
        return names.toString();
    }

    /**
     * Throws AssertionError when no row carries the title, so a wrong title fails the test instead
     * of clicking nothing.
     */
    private static void clickDrawerItem(Activity screen, String title) {
        ViewGroup drawer = screen.findViewById(R.id.drawer_list);
        // Tall enough to lay out every item, as scrolling down the drawer would.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 480, 10000);
        // Only the laid-out children are searched, which is why the drawer is first given a
        // 10000-pixel height.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }
}
