/*
 * Setup that the screen tests share. openNewDataBase makes a fresh database file from the template
 * and opens it for the admin, the way the launcher does. purchase feeds a completed purchase to
 * the store manager. startServer runs a LocalServer and writes its address into the app's
 * preferences. The nested Application calls startServer before the app's own onCreate, so the URL
 * is stored before anything the app starts reads it. The static server field is shared, and each
 * start stops the previous server.
 */
package com.sydeza.finance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import localserver.LocalServer;

/** Shared setup of the screens' tests: a database opened as the launcher opens one, a purchase, the local server. */
public final class TestApp {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestApp() {
    }

    /** A new database from the app's template, saved as name.pfd and opened for the admin, as ActivityFileBrowser does. */
    public static File openNewDataBase(String name) throws IOException {
        // The file goes in the app's files directory, where the launcher lists databases.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".pfd");
        try (InputStream template = RuntimeEnvironment.getApplication().getAssets().open("NewDataBase.json")) {
            DataBase.New(template);
        }
        DataBase.SaveAs(file.getPath());
        // Closes and reopens from the saved file, so the database is opened from disk as the
        // launcher opens one.
        DataBase.Close();
        DataBase.Open(Uri.fromFile(file));
        // User 0 is the admin, for whom the database is opened.
        DataBase.ActivateUser(0);
        return file;
    }

    /** Hands the store a completed purchase of sku, as the billing library would after a payment. */
    public static void purchase(String sku) {
        // The purchase JSON is built by hand with purchaseState 0, acknowledged true and a token
        // derived from sku; for example, "full_version" gives "token-full_version". The signature
        // is empty.
        String json = "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku
                + "\",\"acknowledged\":true,\"purchaseTime\":" + System.currentTimeMillis() + "}";
        try {
            // Response code 0 is the billing library's OK.
            SydezaFinanceApplication.storeManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                    Collections.singletonList(new Purchase(json, "")));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Idle so that whatever the store manager posts reaches the app before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The local server the app's servers point at; the test Application starts it. */
    public static LocalServer server;

    /** The app with its servers pointed at the local server before it starts (robolectric.properties names it). */
    public static class Application extends SydezaFinanceApplication {
        @Override
        public void onCreate() {
            startServer(this);
            super.onCreate();
        }
    }

    /** Stops the local server if it runs, starts it on a free port over the app's server folder and points the app's servers at it. */
    public static void startServer(Context context) {
        if (server != null)
            server.stop();
        try {
            // Port 0 lets the system choose a free port, and server.port() reports the one it
            // chose.
            server = LocalServer.start(new File(context.getCacheDir(), "server"), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // commit() rather than apply() stores the URL before returning; the trailing slash ends
        // the base URL.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString(Utils.SERVER_URL, "http://127.0.0.1:" + server.port() + "/").commit();
    }
}
