/*
 * Robolectric tests exercise cloud sync and the Dropbox browser against the test server that
 * TestApp starts and stops. link signs in over HTTP and stores the returned token as the app's
 * sign-in does. After that, changes are written as parts into the upload folder and sent to the
 * server, which keeps them in the app's cache directory where serverParts looks. Uploads and
 * listings run on background threads, so waitFor polls a condition while idling the main looper
 * until posted results have run. tearDown stops the auto sync that link turned on, and the Dropbox
 * tests replace the AsyncTask executor to control when listing and download work runs.
 */
package com.sydeza.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.AccountGroup;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @After
    public void tearDown() {
        // link enables auto sync; stopping it here keeps its work from running on into the next
        // test.
        SydezaSync.StopAutoSync();
    }

    /** What the browser does on the sign-in page: submit the account, follow nothing, read the redirect. */
    private static Uri signIn(Uri page, String account) throws Exception {
        // The page URL already carries a query, so the account is appended with '&'. Redirects are
        // not followed, so the 302 and its Location can be read; that Location is the link the app
        // opens with the token.
        HttpURLConnection connection = (HttpURLConnection) new URL(page + "&account=" + account).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** Links the open database to the account as the sign-in does. */
    private static void link(String account) throws Exception {
        // The account and token go both to the database, tied to its file name, and to Utils; the
        // tests afterwards rely on auto sync being on.
        Uri link = signIn(SydezaSync.cloudAuthURL(), account);
        DataBase.syncSetAccount(account, link.getQueryParameter("token"), DataBase.FileName);
        DataBase.SetAutoSyncEnabled(true);
        Utils.setSyncAccount(account, link.getQueryParameter("token"));
    }

    private static boolean hasGroup(String name) {
        for (AccountGroup group : DataBase.GetAccountGroups())
            if (group.Name.equals(name)) return true;
        return false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about ten seconds. The condition is checked before each
        // sleep, so one already true returns at once, and each round idles the main looper so
        // callbacks from background threads run. The final assert fails the test on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static File serverParts(String account) {
        // The path depends on DataBase.GetID() of the open database, so call this only while that
        // database is open; list() gives null until the folder exists, which the callers check.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "server/sync/" + account + "/" + DataBase.GetID() + "/parts");
    }

    private static void addGroup(String name) {
        AccountGroup group = new AccountGroup();
        group.Name = name;
        DataBase.AddAccountGroup(group);
    }

    /** Uploads the open database's full copy as the upload after a change does, saved at time. */
    private static void uploadCopy(long time) {
        // Saving under the database's own file name and stamping the time lets two uploads at 1000
        // and 2000 be ordered as older and newer. Calling run() directly performs the upload on
        // the test thread, so it has finished when this returns.
        File cached = new File(DataBase.CacheFolder, DataBase.FileName);
        DataBase.SaveAs(cached.getPath());
        cached.setLastModified(time);
        new SydezaSync.UploadThread(null).run();
    }

    /** The cloud screen as the drawer opens it, once it lists the account's databases. */
    private static ActivityCloudBrowser openBrowser(int rows) throws InterruptedException {
        ActivityCloudBrowser browser = Robolectric.buildActivity(ActivityCloudBrowser.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCloudBrowser.class)).setup().get();
        RecyclerView list = browser.findViewById(R.id.recycler_view);
        // Rows come from a background load; also waiting for the progress view to be gone keeps
        // the test from reading the list while loading still shows.
        waitFor(() -> list.getChildCount() == rows && browser.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        return browser;
    }

    private static View row(ActivityCloudBrowser browser, int row, int id) {
        // getChildAt covers only rows laid out on screen, so an index with no row ends in a
        // NullPointerException.
        return ((RecyclerView) browser.findViewById(R.id.recycler_view)).getChildAt(row).findViewById(id);
    }

    /** Opens the row's history menu and picks the item at index. */
    private static void pickFromHistory(ActivityCloudBrowser browser, int index) {
        // The details button of the first row opens a dialog list. What an index means depends on
        // what the account holds: the tests pick 1 to get the older copy after two uploads, and to
        // delete after one.
        row(browser, 0, R.id.button_details).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    @Test
    public void aChangeIsUploadedAsAPart() throws Exception {
        TestApp.openNewDataBase("home");
        link("alice");
        // Saving a new group through the editor is the only change; no upload is called, so the
        // part must come from auto sync alone.
        ActivityEditAccountGroup editor = Robolectric.buildActivity(ActivityEditAccountGroup.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityEditAccountGroup.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.name)).setText("Savings");
        editor.findViewById(R.id.fab).performClick();

        waitFor(() -> serverParts("alice").list() != null && serverParts("alice").list().length == 1);
        // The local part is removed once the server has it, leaving the upload folder empty.
        waitFor(() -> new File(DataBase.uploadFolder()).list().length == 0);
    }

    @Test
    public void anotherCopyImportsThePart() throws Exception {
        File home = TestApp.openNewDataBase("home");
        link("alice");
        // The copy is saved before the change, and its text is checked below, so any Savings seen
        // later in it came from the server.
        File phone = new File(home.getParentFile(), "phone.pfd");
        DataBase.SaveAs(phone.getPath());
        addGroup("Savings");
        SydezaFinanceApplication.UploadAutoSyncData();
        waitFor(() -> serverParts("alice").list() != null && serverParts("alice").list().length == 1);

        assertFalse(FileUtils.readFileToString(phone, "UTF-8").contains("Savings"));
        // Opening the copy starts importing parts in the background, which waitFor covers.
        DataBase.Open(Uri.fromFile(phone));
        waitFor(() -> hasGroup("Savings"));
    }

    @Test
    public void downloadTheNewestAndAnOlderVersion() throws Exception {
        File home = TestApp.openNewDataBase("home");
        link("alice");
        // Two copies are uploaded, the second after Savings is added, with times 1000 and 2000 so
        // the second is the newest.
        uploadCopy(1000);
        addGroup("Savings");
        uploadCopy(2000);
        DataBase.Close();

        ActivityCloudBrowser browser = openBrowser(1);
        assertEquals("home", ((TextView) row(browser, 0, R.id.name)).getText().toString());
        // Tapping the row downloads the newest copy and finishes the screen; the file lands beside
        // the original as "home (1).pfd", which has Savings.
        row(browser, 0, R.id.clickable).performClick();
        waitFor(browser::isFinishing);
        DataBase.Open(Uri.fromFile(new File(home.getParentFile(), "home (1).pfd")));
        assertTrue(hasGroup("Savings"));
        DataBase.Close();

        ActivityCloudBrowser again = openBrowser(1);
        // History item 1 gives the older copy, saved as "home (2).pfd" and uploaded before Savings
        // existed.
        pickFromHistory(again, 1);
        waitFor(again::isFinishing);
        DataBase.Open(Uri.fromFile(new File(home.getParentFile(), "home (2).pfd")));
        assertFalse(hasGroup("Savings"));
    }

    @Test
    public void aRecreatedScreenKeepsItsListAndAccount() throws Exception {
        TestApp.openNewDataBase("home");
        link("alice");
        uploadCopy(1000);
        ActivityController<ActivityCloudBrowser> browser = Robolectric.buildActivity(ActivityCloudBrowser.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCloudBrowser.class)).setup();
        waitFor(() -> ((RecyclerView) browser.get().findViewById(R.id.recycler_view)).getChildCount() == 1);
        // After recreate the test idles once without polling, so the row and the account name must
        // be there at once rather than after another background load.
        browser.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) browser.get().findViewById(R.id.recycler_view)).getChildCount());
        assertEquals("alice", ((TextView) browser.get().findViewById(R.id.account)).getText().toString());
    }

    @Test
    public void deleteACloudDataBase() throws Exception {
        TestApp.openNewDataBase("home");
        link("alice");
        uploadCopy(1000);
        ActivityCloudBrowser browser = openBrowser(1);
        pickFromHistory(browser, 1);
        waitFor(() -> ((RecyclerView) browser.findViewById(R.id.recycler_view)).getChildCount() == 0);
        // Deleting removes the database's whole folder on the server, the parent of its parts
        // folder.
        assertFalse(serverParts("alice").getParentFile().exists());
    }

    @Test
    public void signInLinksTheOpenDataBase() throws Exception {
        TestApp.openNewDataBase("home");
        ActivityController<ActivityCloudBrowser> browser = Robolectric.buildActivity(ActivityCloudBrowser.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCloudBrowser.class)).setup();
        // With no account linked, the screen opens the sign-in page through an ACTION_VIEW intent
        // whose data is the page URL.
        Intent page = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());

        Uri link = signIn(page.getData(), "alice");
        // Opening the redirect link in the screen links the open database and finishes the screen.
        ActivityCloudBrowser back = Robolectric.buildActivity(ActivityCloudBrowser.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(back.isFinishing());
        assertEquals("alice", DataBase.syncGetAccount());
        assertEquals(link.getQueryParameter("token"), DataBase.syncGetToken());
        assertTrue(DataBase.IsAutoSyncEnabled());

        // the same link opened again from the browser's history answers no sign-in: another database stays unlinked
        TestApp.openNewDataBase("work");
        Robolectric.buildActivity(ActivityCloudBrowser.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        assertFalse(DataBase.IsAutoSyncEnabled());
    }

    @Test
    public void aFailedUploadKeepsThePartForTheNextTry() throws Exception {
        TestApp.openNewDataBase("home");
        link("alice");
        addGroup("Savings");
        // A part named with the database ID and a timestamp is written into the upload folder by
        // hand, so the test decides when each upload runs.
        DataBase.ExportAutoSyncData(DataBase.uploadFolder() + File.separator + DataBase.GetID() + "." + DataBase.TimeStamp());
        // With the server stopped the upload fails and the part stays in the folder for the next
        // try.
        TestApp.server.stop();
        new SydezaSync.UploadThread(null).run();
        assertEquals(1, new File(DataBase.uploadFolder()).list().length);

        // After the restart the same call sends the part, empties the folder and leaves one part
        // on the server.
        TestApp.startServer(RuntimeEnvironment.getApplication());
        new SydezaSync.UploadThread(null).run();
        assertEquals(0, new File(DataBase.uploadFolder()).list().length);
        assertEquals(1, serverParts("alice").list().length);
    }

    /** The Dropbox screen, signed in to an account that holds home.pfd with text. */
    private static ActivityController<ActivityDropboxBrowser> openDropbox(String text) throws Exception {
        // The file is written before the screen is built, so the account holds it from the first
        // listing.
        FileUtils.writeStringToFile(new File(RuntimeEnvironment.getApplication().getDir("dropbox", Context.MODE_PRIVATE), "home.pfd"), text, "UTF-8");
        return Robolectric.buildActivity(ActivityDropboxBrowser.class).setup();
    }

    @Test
    public void theDropboxListShowsWhenTheUserComesBack() throws Exception {
        // The paused executor holds the listing until runAll, so its result arrives while the
        // screen is stopped after saving its state.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<ActivityDropboxBrowser> browser = openDropbox("cloud");
        browser.pause().saveInstanceState(new Bundle()).stop();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back must show the row loaded while stopped: 1 for home.pfd.
        browser.restart().resume();
        assertEquals(1, ((ListView) browser.get().findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void aFailedDropboxDownloadKeepsTheLocalFile() throws Exception {
        // Running tasks inline on the calling thread makes listing and download finish inside the
        // clicks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "home.pfd");
        FileUtils.writeStringToFile(local, "local", "UTF-8");
        ActivityDropboxBrowser browser = openDropbox("cloud").get();
        shadowOf(Looper.getMainLooper()).idle();
        // another device removes the file from the cloud before the user picks it
        new File(browser.getDir("dropbox", Context.MODE_PRIVATE), "home.pfd").delete();
        ((ListView) browser.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("local", FileUtils.readFileToString(local, "UTF-8"));
    }

    @Test
    public void decodeErrorTellsWhatWentWrong() {
        Context context = RuntimeEnvironment.getApplication();
        // 0 means no connection, 401 and 403 both ask to sign in again, 404 says the database is
        // missing, and other codes such as 500 are quoted in the message.
        assertEquals("No connection to the sync service", SydezaSync.decodeError(context, 0));
        assertEquals("Sign in to the sync service again", SydezaSync.decodeError(context, 401));
        assertEquals("Sign in to the sync service again", SydezaSync.decodeError(context, 403));
        assertEquals("The database is not in the cloud", SydezaSync.decodeError(context, 404));
        assertEquals("The sync service answered with error 500", SydezaSync.decodeError(context, 500));
    }
}
