/*
 * Exercises the DataBase engine as a whole document: creating one from the bundled template,
 * opening and closing it by URI, saving and reloading, merging a copy edited elsewhere, exporting
 * and importing the auto-sync part, undo and redo, and the application reopening the last file at
 * start. Each test builds its files through the Databases helper, which leaves nothing open, and
 * then opens one itself. The engine holds a single open document that all its static calls act on,
 * and every test starts from that shared state.
 */
package com.sydeza.finance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sydeza.finance.R;

import com.sydeza.finance.SydezaFinanceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;

/** The database document: new, open, close, save, merge, auto-sync parts, undo, reopen at start. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseFilesTest {

    @Test
    public void newDataBaseFromTemplate() throws Exception {
        // New reads the template JSON stream and opens the result directly, so IsOpened is true
        // without any file, and the template holds exactly one user, with ID 0.
        assertEquals(DataBase.ERR_OK, DataBase.New(RuntimeEnvironment.getApplication().getAssets().open("NewDataBase.json")));
        assertTrue(DataBase.IsOpened());
        assertTrue(DataBase.GetID() != 0);
        User[] users = DataBase.GetUsers(true);
        assertEquals(1, users.length);
        assertEquals(0, users[0].ID());
        assertEquals("", DataBase.GetAdminPassword());
    }

    @Test
    public void openAndClose() throws Exception {
        File file = Databases.create("a.pfd");
        assertEquals(DataBase.ERR_OK, Databases.open(file));
        assertTrue(DataBase.IsOpened());
        // FileName holds only the last path segment, not the full path.
        assertEquals("a.pfd", DataBase.FileName);
        DataBase.Close();
        assertFalse(DataBase.IsOpened());
        // After Close the user list comes back as an empty array rather than throwing.
        assertEquals(0, DataBase.GetUsers(false).length);
    }

    @Test
    public void saveAndLoadBackUnchanged() throws Exception {
        Databases.openNew();
        DataBase.AddUser(Databases.user("Ann"));
        // The serialized form is captured before SaveAs, so comparing it after reopening shows the
        // file round-trips all of it.
        String saved = Databases.content();
        DataBase.SaveAs(Databases.file("copy.pfd").getPath());
        DataBase.Close();
        assertEquals(DataBase.ERR_OK, Databases.open(Databases.file("copy.pfd")));
        assertEquals(saved, Databases.content());
        assertEquals(";Ann;", Databases.userNames());
    }

    @Test
    public void mergeCopyEditedElsewhere() throws Exception {
        File base = Databases.create("base.pfd");
        Databases.open(base);
        DataBase.AddUser(Databases.user("Elsewhere"));
        DataBase.SaveAs(Databases.file("other.pfd").getPath());
        // Only other.pfd received "Elsewhere", so reopening base gives the state without it, and
        // the merge below must keep both additions rather than pick one file.
        DataBase.Close();
        Databases.open(base);
        DataBase.AddUser(Databases.user("Here"));
        assertEquals(DataBase.ERR_OK, DataBase.SynchronizeFromFile(Databases.file("other.pfd").getPath()));
        assertTrue(Databases.userNames().contains("Elsewhere;"));
        assertTrue(Databases.userNames().contains("Here;"));
    }

    @Test
    public void exportPartAndImportItIntoAnotherCopy() throws Exception {
        File base = Databases.create("base.pfd");
        File part = new File(RuntimeEnvironment.getApplication().getCacheDir(), "part");
        Databases.open(base);
        // A freshly opened file has no pending sync data, any change sets it, and a successful
        // export clears it, so a part holds only the changes since the last export.
        assertFalse(DataBase.HasAutoSyncData());
        DataBase.AddUser(Databases.user("Bob"));
        assertTrue(DataBase.HasAutoSyncData());
        assertEquals(DataBase.ERR_OK, DataBase.ExportAutoSyncData(part.getPath()));
        assertFalse(DataBase.HasAutoSyncData());
        DataBase.Close();
        // Reopening base discards the unsaved "Bob", so only the import can bring him back.
        Databases.open(base);
        assertEquals(DataBase.ERR_OK, DataBase.ImportAutoSyncData(part.getPath()));
        assertEquals(";Bob;", Databases.userNames());
        String once = Databases.content();
        // Importing the same part a second time leaves the serialized content unchanged, so a
        // repeated import does not duplicate entries.
        assertEquals(DataBase.ERR_OK, DataBase.ImportAutoSyncData(part.getPath()));
        assertEquals(once, Databases.content());
    }

    @Test
    public void undoAndRedoAChange() throws Exception {
        Databases.openNew();
        // InitUndo must come before the change it records, and the kind passed is what UndoStatus
        // and, after undoing, RedoStatus report.
        DataBase.InitUndo(DataBase.UNDO_ADD);
        DataBase.AddUser(Databases.user("Cy"));
        assertEquals(DataBase.UNDO_ADD, DataBase.UndoStatus());
        DataBase.DoUndo();
        assertEquals(";", Databases.userNames());
        assertEquals(DataBase.UNDO_ADD, DataBase.RedoStatus());
        DataBase.DoRedo();
        assertEquals(";Cy;", Databases.userNames());
    }

    @Test
    public void startReopensTheLastFileForTheLastUser() throws Exception {
        File file = Databases.create("last.pfd");
        Databases.open(file);
        User user = Databases.user("Dee");
        long id = DataBase.AddUser(user);
        DataBase.SaveAs(file.getPath());
        DataBase.Close();
        SydezaFinanceApplication app = (SydezaFinanceApplication) RuntimeEnvironment.getApplication();
        // These are the preference file, key and value forms the application reads at start: the
        // URI string of the last file and the ID of the last active user.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("com.sydeza.finance.LastDataBaseFile", android.net.Uri.fromFile(file).toString())
                .putLong("LastUserID", id).commit();
        // Calling onCreate again runs the start-up path, which opens that file and makes that user
        // active.
        app.onCreate();
        assertTrue(DataBase.IsOpened());
        assertEquals(id, DataBase.GetActiveUserID());
    }

    @Test
    public void mergeKeepsTheNewerEditOfAnEntry() throws Exception {
        File base = Databases.create("base.pfd");
        Databases.open(base);
        long id = DataBase.AddUser(Databases.user("Old"));
        DataBase.SaveAs(base.getPath());
        // The test keeps this user object and edits it once per copy, so both copies hold the same
        // user ID with different names.
        User user = DataBase.GetUser(id);
        user.Name = "Older edit";
        DataBase.EditUser(user);
        DataBase.SaveAs(Databases.file("older.pfd").getPath());
        DataBase.Close();
        Databases.open(base);
        // This edit is made after the one saved in older.pfd, so the merge must keep it even
        // though the other file is the one being merged in.
        user.Name = "Newer edit";
        DataBase.EditUser(user);
        DataBase.SynchronizeFromFile(Databases.file("older.pfd").getPath());
        assertEquals("Newer edit", DataBase.GetUser(id).Name);
        DataBase.SaveAs(Databases.file("newer.pfd").getPath());
        DataBase.Close();
        // Merging in the opposite direction reaches the same name, so the later edit wins no
        // matter which copy is open.
        Databases.open(Databases.file("older.pfd"));
        DataBase.SynchronizeFromFile(Databases.file("newer.pfd").getPath());
        assertEquals("Newer edit", DataBase.GetUser(id).Name);
    }

    @Test
    public void anotherDataBaseIsRefused() throws Exception {
        // Because it is made by its own New, other.pfd is a different database from the one opened
        // next.
        File other = Databases.create("other.pfd");
        Databases.openNew();
        DataBase.AddUser(Databases.user("Mine"));
        assertEquals(DataBase.ERR_BAD_BASE, DataBase.SynchronizeFromFile(other.getPath()));
        assertEquals(DataBase.ERR_BAD_BASE, DataBase.ImportAutoSyncData(other.getPath()));
        // A stream that is not a database gives ERR_INVALID rather than ERR_BAD_BASE, and none of
        // the three refusals alters the open document.
        assertEquals(DataBase.ERR_INVALID, DataBase.SynchronizeFromStream(new java.io.ByteArrayInputStream("no".getBytes())));
        assertEquals(";Mine;", Databases.userNames());
    }

    @Test
    public void undoAfterRedoAndGroupedWrites() throws Exception {
        Databases.openNew();
        // This add happens before InitUndo, so it is not recorded and can never be undone.
        long id = DataBase.AddUser(Databases.user("x"));
        DataBase.InitUndo(DataBase.UNDO_EDIT);
        User user = DataBase.GetUser(id);
        user.Name = "y";
        DataBase.EditUser(user);
        // The edit and this add both follow one InitUndo, so they form a single step that one
        // DoUndo reverts together.
        DataBase.AddUser(Databases.user("z"));
        DataBase.DoUndo();
        assertEquals(";x;", Databases.userNames());
        DataBase.DoRedo();
        assertEquals("y", DataBase.GetUser(id).Name);
        DataBase.DoUndo();
        assertEquals(";x;", Databases.userNames());
        // A second undo finds no earlier recorded step and leaves the document as it is.
        DataBase.DoUndo();
        assertEquals(";x;", Databases.userNames());
    }

    /** A document provider on a full disk: the document reads, and a write runs out of room. */
    public static class FullDisk extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read mode gets the real file so Open can load it, and any write mode gets /dev/full,
            // where every write fails for lack of space; this is how the save below is made to
            // fail.
            return ParcelFileDescriptor.open(mode.equals("r") ? Databases.file("full.pfd") : new File("/dev/full"), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aSaveThatRunsOutOfRoomStaysUnsavedAndSaysSo() throws Exception {
        Databases.create("full.pfd");
        Robolectric.setupContentProvider(FullDisk.class, "com.example.full");
        // The content URI is served by FullDisk, so the engine reads full.pfd normally.
        assertEquals(DataBase.ERR_OK, DataBase.Open(Uri.parse("content://com.example.full/full.pfd")));
        DataBase.AddUser(Databases.user("Eve"));
        // get() waits for the background save to finish, and idling the main looper then runs what
        // it posted, including the toast.
        new DataBase.SaveDataBaseTask().execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed write must leave the document marked modified, so the changes are not taken as
        // stored.
        assertTrue(DataBase.IsModified());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(RuntimeEnvironment.getApplication().getString(R.string.loc_87)));
        DataBase.Close();
    }
}
