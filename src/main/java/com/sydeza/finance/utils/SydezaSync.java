/*
 * Talks to one sync service, and post builds every request with the open database's account,
 * token, ID and escaped file name as headers. Auto-sync is one background thread, started and
 * stopped under the class lock, that calls downloadParts every 30 seconds. Download progress is
 * kept in DataBase.Preferences as the name of the last part handled, which the next poll sends to
 * list-parts. UploadThread and DownloadQuotesThread work off the main thread and post their
 * callback on the main looper whether or not the work succeeded.
 */
package com.sydeza.finance.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydeza.finance.R;
import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.database.Currency;
import com.sydeza.finance.database.DataBase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

/**
 * The cloud sync service: uploads the open database's full copy and its change parts, and while
 * auto-sync runs, fetches the parts other devices uploaded and applies them. Also fetches
 * exchange-rate quotes.
 */
public class SydezaSync {

    private static final String SERVICE = "https://sync.service.example/";
    /**
     * The pause between two download polls, in milliseconds.
     */
    private static final long POLL_INTERVAL = 30000;
    /**
     * The running auto-sync thread, or null; it is read and written only inside the two
     * synchronized methods.
     */
    private static Thread sAutoSyncThread;
    /** The state of the last sign-in this app started; the link back is taken only with it. */
    public static final String SIGN_IN_STATE = "com.sydeza.finance.sync.state";

    public interface UpdateQuotesListener {
        /**
         * Receives a message to show when fetching failed, and null otherwise, including when an
         * exception carried no message.
         */
        void onQuotesUpdated(String error);
    }

    public static Uri cloudAuthURL() {
        // Each call saves a fresh random state over the previous one, so only the latest sign-in
        // can be completed.
        String state = UUID.randomUUID().toString();
        SydezaFinanceApplication.Preferences.edit().putString(SIGN_IN_STATE, state).apply();
        return Uri.parse(Utils.serverURL(SERVICE + "sign-in?client=android&state=" + state));
    }

    public static String decodeError(Context context, int responseCode) {
        // 0 maps to the connection error, 401 and 403 both to the sign-in error, and any other
        // code is placed in the generic server message.
        switch (responseCode) {
            case 0:
                return context.getString(R.string.sync_error_connection);
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                return context.getString(R.string.sync_error_sign_in);
            case HttpURLConnection.HTTP_NOT_FOUND:
                return context.getString(R.string.sync_error_not_found);
            default:
                return context.getString(R.string.sync_error_server, responseCode);
        }
    }

    /** A POST to the sync service with the open database's account, token and ID. */
    private static HttpURLConnection post(String command, String name, byte[] body) throws IOException {
        // The caller reads the answer, starting with getResponseCode, which also sends a request
        // that has no body.
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.serverURL(SERVICE + command)).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("account", DataBase.syncGetAccount());
        connection.setRequestProperty("token", DataBase.syncGetToken());
        connection.setRequestProperty("database_id", String.valueOf(DataBase.GetID()));
        connection.setRequestProperty("database", Utils.EscSequence(DataBase.syncGetFileName()));
        // name travels as the part header: the last part handled for list-parts, and the part's
        // own name for download-part and upload-part.
        if (name != null) connection.setRequestProperty("part", name);
        // With no body, output stays off and the POST carries headers only.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    public static synchronized void StartAutoSync() {
        // Refuses to start a second poller, or to poll without an open database, with auto-sync
        // off, or without a token.
        if (sAutoSyncThread != null || !DataBase.IsOpened() || !DataBase.IsAutoSyncEnabled()
                || DataBase.syncGetToken().isEmpty()) return;
        sAutoSyncThread = new Thread(() -> {
            try {
                // Polls at once, then after each 30-second pause. An interrupt ends the loop at
                // the latest at the next sleep.
                while (!Thread.currentThread().isInterrupted()) {
                    downloadParts();
                    Thread.sleep(POLL_INTERVAL);
                }
            } catch (InterruptedException ignored) {
            }
        });
        sAutoSyncThread.start();
    }

    public static synchronized void StopAutoSync() {
        if (sAutoSyncThread != null) {
            // Clearing the field lets StartAutoSync create a new thread at once, even while the
            // old one is still finishing a poll.
            sAutoSyncThread.interrupt();
            sAutoSyncThread = null;
        }
    }

    /** Fetches and applies the parts that are neither applied yet nor this device's own. */
    private static void downloadParts() {
        // Downloaded parts are stored in the cache folder, so without one nothing is fetched.
        if (!DataBase.IsOpened() || DataBase.CacheFolder == null) return;
        String since = DataBase.Preferences.getString(Utils.SYNC_TIMESTAMP, "");
        boolean imported = false;
        try {
            HttpURLConnection list = post("list-parts", since, null);
            // A refused list ends the poll without touching either sync timestamp.
            if (list.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            JSONArray parts = new JSONArray(IOUtils.toString(list.getInputStream(), "UTF-8"));
            for (int i = 0; i < parts.length(); i++) {
                String name = parts.getString(i);
                File local = new File(DataBase.CacheFolder, name);
                // A part file already in the cache is not fetched again, but the timestamp still
                // moves past it.
                if (!local.exists()) {
                    HttpURLConnection download = post("download-part", name, null);
                    // Any failure returns at once and leaves SYNC_TIMESTAMP at the last part
                    // handled. A part whose import fails is deleted, so it will be fetched again.
                    if (download.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    FileUtils.copyInputStreamToFile(download.getInputStream(), local);
                    if (DataBase.ImportAutoSyncData(local.getAbsolutePath()) != DataBase.ERR_OK) {
                        local.delete();
                        return;
                    }
                    imported = true;
                }
                // Saved after each part rather than at the end. For example, with parts a, b and c
                // where c fails to download, the timestamp ends at b and the next poll starts
                // there.
                DataBase.Preferences.edit().putString(Utils.SYNC_TIMESTAMP, name).apply();
            }
            // Reached only when every listed part was handled.
            DataBase.Preferences.edit().putLong(Utils.LAST_SYNC_DATE, new Date().getTime()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, so parts applied before a failure still mark the database
            // modified and tell the screens to reload.
            if (imported) {
                DataBase.SetModified(true);
                LocalBroadcastManager.getInstance(SydezaFinanceApplication.Context)
                        .sendBroadcast(new Intent(Utils.UPDATE_DATA_BROADCAST));
            }
        }
    }

    /**
     * Sends the full copy in the cache folder, then each part waiting in the upload folder. A
     * part is deleted once the service took it; on a failure the rest wait for the next upload.
     */
    public static class UploadThread extends Thread {
        private final Runnable mOnDone;

        public UploadThread(Runnable onDone) {
            mOnDone = onDone;
        }

        @Override
        public void run() {
            try {
                // The full copy is sent only when its modification time differs from the one
                // recorded after the last accepted upload.
                File full = new File(DataBase.CacheFolder, DataBase.FileName);
                if (full.exists() && full.lastModified() != DataBase.Preferences.getLong("com.sydeza.finance.sync.uploaded", 0)) {
                    // If the service refuses the full copy, no parts are sent in this run.
                    if (post("upload", null, FileUtils.readFileToByteArray(full)).getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    DataBase.Preferences.edit().putLong("com.sydeza.finance.sync.uploaded", full.lastModified()).apply();
                }
                File[] parts = new File(DataBase.uploadFolder()).listFiles();
                // listFiles returns null when the folder is missing or cannot be read.
                if (parts == null) return;
                // Sorted by path name, so parts go up in name order. Stopping at the first refusal
                // keeps that order for the next run.
                java.util.Arrays.sort(parts);
                for (File part : parts) {
                    if (post("upload-part", part.getName(), FileUtils.readFileToByteArray(part)).getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    part.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posted on every exit, success or not, and run on the main thread.
                if (mOnDone != null) new Handler(Looper.getMainLooper()).post(mOnDone);
            }
        }
    }

    /**
     * Fetches the quotes of the enabled currencies against the default one into the engine. The
     * quotes are a subscription feature: without an active subscription nothing is fetched.
     */
    public static class DownloadQuotesThread extends Thread {
        private final UpdateQuotesListener mListener;

        /**
         * The boolean argument is ignored.
         */
        public DownloadQuotesThread(UpdateQuotesListener listener, boolean unused) {
            mListener = listener;
        }

        @Override
        public void run() {
            String error = null;
            try {
                // The early return still runs the finally block, so the listener receives this
                // message.
                if (!SydezaFinanceApplication.storeManager.isSubscriptionActive()) {
                    error = SydezaFinanceApplication.Context.getString(R.string.quotes_subscription_required);
                    return;
                }
                StringBuilder symbols = new StringBuilder();
                // Joins the codes of the currencies GetCurrencies(false) returns with commas. For
                // example, EUR and GBP against a default USD give quotes?base=USD&symbols=EUR,GBP.
                for (Currency currency : DataBase.GetCurrencies(false)) {
                    if (symbols.length() > 0) symbols.append(',');
                    symbols.append(currency.Code);
                }
                String url = Utils.serverURL(SERVICE + "quotes?base=" + DataBase.GetCurrency(DataBase.GetDefaultCurrencyID()).Code
                        + "&symbols=" + symbols);
                // A negative result from ImportQuotes is reported as a connection error, and only
                // success stamps LAST_EXRATE_UPDATE.
                if (DataBase.ImportQuotes(url) < 0) error = SydezaFinanceApplication.Context.getString(R.string.sync_error_connection);
                else DataBase.Preferences.edit().putLong(Utils.LAST_EXRATE_UPDATE, new Date().getTime()).apply();
            } catch (Exception e) {
                // Any exception becomes its localized message.
                error = e.getLocalizedMessage();
            } finally {
                // Copied to a final local so the posted lambda can capture it.
                final String result = error;
                if (mListener != null) new Handler(Looper.getMainLooper()).post(() -> mListener.onQuotesUpdated(result));
            }
        }
    }
}
