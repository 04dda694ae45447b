/*
 * Checks how files shared from other apps reach the importer. A database file sent with
 * ACTION_SEND must show up in the launcher's file list beside the open database. A JSON receipts
 * file opened with ACTION_VIEW must open a receipts screen, where ticked rows are imported into a
 * chosen account only once. Files are served through content URIs registered on the shadow content
 * resolver, so the importer reads them as it would read another app's provider. Each screen is
 * built from the intent the previous one started, so the order of clicks and reads follows the
 * app's own navigation.
 */
package com.sydeza.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.Account;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.Transaction;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * The test application. Its cache directory holds the files the tests hand to the importer.
     */
    private final SydezaFinanceApplication app = (SydezaFinanceApplication) RuntimeEnvironment.getApplication();

    /**
     * Two receipts in the two shapes the importer must accept: one wrapped in ticket, document and
     * receipt objects, one bare at the top level. Bread has a sum of 300 over quantity 2 and is
     * expected to show as 1.5 x 2. So the receipt screen divides the sum by 100 and then by the
     * quantity.
     */
    private static final String RECEIPTS = "[{\"ticket\":{\"document\":{\"receipt\":{\"dateTime\":\"2024-03-05T18:20:00\","
            + "\"user\":\"Corner shop\",\"fiscalDocumentNumber\":4711,\"items\":[{\"name\":\"Bread\",\"quantity\":2,\"sum\":300},"
            + "{\"name\":\"Milk\",\"quantity\":1,\"sum\":120}]}}}},"
            + "{\"dateTime\":\"2024-03-06T09:00:00\",\"user\":\"Kiosk\",\"fiscalDocumentNumber\":4712,"
            + "\"items\":[{\"name\":\"Paper\",\"quantity\":1,\"sum\":250}]}]";

    @Test
    public void aDataBaseSharedFromAnotherAppLandsInTheLaunchersList() throws Exception {
        // The Budget database file is moved into the cache as a .pfd, so it exists only as an
        // outside file. Opening home afterwards makes home the current database, and the shared
        // one must land beside it.
        File budget = TestApp.openNewDataBase("Budget");
        File shared = new File(app.getCacheDir(), "Budget.pfd");
        FileUtils.moveFile(budget, shared);
        TestApp.openNewDataBase("home");

        // A send intent carrying the URI as EXTRA_STREAM, as another app shares a file. The
        // importer must finish at once and hand over to the file list.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/octet-stream");
        send.putExtra(Intent.EXTRA_STREAM, share(shared));
        ActivityImportDataBase importer = Robolectric.buildActivity(ActivityImportDataBase.class, send).setup().get();
        assertTrue(importer.isFinishing());

        ActivityFileBrowser launcher = Robolectric.buildActivity(ActivityFileBrowser.class, shadowOf(importer).getNextStartedActivity()).setup().get();
        String files = Screens.shown(launcher.findViewById(R.id.recycler_view));
        // The expected texts end each field with |, so "Budget|" matches the row's name and not
        // part of some longer text.
        assertTrue(files, files.contains("Budget|") && files.contains("home|"));
    }

    @Test
    public void receiptsFromAJsonFileAreShownAndImportedOnce() throws Exception {
        // A fresh database with one account, Cash, whose ID is returned later as the chooser's
        // answer.
        TestApp.openNewDataBase("receipts");
        Account cash = new Account();
        cash.Name = "Cash";
        long cashID = DataBase.AddAccount(cash);
        File file = new File(app.getCacheDir(), "receipts.json");
        FileUtils.writeStringToFile(file, RECEIPTS, StandardCharsets.UTF_8);

        ActivityImportJSON screen = openJson(file);
        String rows = Screens.shown(screen.findViewById(R.id.recycler_view));
        // Both JSON shapes must produce a row. "2 items" is the first receipt's item count.
        assertTrue(rows, rows.contains("Corner shop|") && rows.contains("2 items|") && rows.contains("Kiosk|"));

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Clicking the row body, not its checkbox, opens the receipt's items.
        list.getChildAt(0).findViewById(R.id.clickable).performClick();
        ActivityViewFNSReceipt receipt = Robolectric.buildActivity(ActivityViewFNSReceipt.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        String items = Screens.shown(receipt.findViewById(R.id.recycler_view));
        assertTrue(items, items.contains("Bread|") && items.contains("1.5 x 2|") && items.contains("Milk|"));

        // Rows start ticked, so this click unticks the second receipt, Kiosk. Only the first
        // receipt is then imported, as the "Bread;Milk;" check below shows.
        list.getChildAt(1).findViewById(R.id.checkbox).performClick();
        screen.findViewById(R.id.account).performClick();
        // The account button starts the chooser for a result. It is answered as the chooser would
        // answer, with Cash's ID under the accountID extra.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityChooseAccount.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("com.sydeza.finance.accountID", cashID));
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_import, 0);
        // Runs what the import posted to the main looper before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each receipt item becomes its own transaction, named after the item.
        assertEquals("Bread;Milk;", transactions(cashID));
        assertTrue(Screens.shown(list).contains("Already imported|"));

        // Reopening the same file must mark the imported receipt and disable its checkbox, so it
        // cannot be imported twice. The other receipt, shown with ", 1 items", stays open to
        // import.
        screen = openJson(file);
        rows = Screens.shown(screen.findViewById(R.id.recycler_view));
        assertTrue(rows, rows.contains("Corner shop|Already imported|") && rows.contains(", 1 items|"));
        assertFalse(((RecyclerView) screen.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.checkbox).isEnabled());
    }

    private static String transactions(long accountID) {
        // Builds the names in the reverse of the order GetTransactions returns them, because each
        // name is inserted at the front.
        StringBuilder names = new StringBuilder();
        for (Transaction transaction : DataBase.GetTransactions(0, new Date(0), new Date(), new long[]{accountID}, 0, 0, 0, 0, false))
            names.insert(0, transaction.Name + ";");
        return names.toString();
    }

    /** Opens the file as another app hands it over, and the receipts screen the importer starts. */
    private ActivityImportJSON openJson(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(share(file), "application/json");
        ActivityImportDataBase importer = Robolectric.buildActivity(ActivityImportDataBase.class, view).setup().get();
        ActivityImportJSON screen = Robolectric.buildActivity(ActivityImportJSON.class, shadowOf(importer).getNextStartedActivity()).setup().get();
        // Idling after both screens are built lets the receipts list finish loading before callers
        // read it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The file as another app's provider hands it out. */
    private Uri share(File file) {
        // Only the file name varies, so sharing the same file twice gives the same URI and
        // registers its supplier again.
        Uri uri = Uri.parse("content://com.example.files/shared/" + file.getName());
        // The supplier runs on each open, so every read gets a fresh stream of the file's current
        // contents. A supplier cannot throw a checked exception, so a missing file surfaces as
        // IllegalStateException.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }
}
