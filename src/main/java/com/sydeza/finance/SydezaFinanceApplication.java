/*
 * Sets up the whole application and follows its lifecycle. On start it initialises the database
 * layer, shared preferences, SMS receiver, language, night mode and store licence state. It then
 * tries to reopen the last database file and user, and closes the database if that fails. Static
 * fields expose preferences, context, cache path and the store manager to other code. When the UI
 * is hidden, onTrimMemory records the time, stops auto sync, saves unsaved changes and may start
 * exchange-rate, SMS-provider and offer downloads. resume, called from elsewhere, restarts sync,
 * refreshes purchases and may broadcast a data update. ExportAutoSyncDataTask writes pending
 * changes as part files for syncing.
 */
package com.sydeza.finance;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.SMSProvider;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.SmsBroadcastReceiver;
import com.sydeza.finance.utils.StoreManager;
import com.sydeza.finance.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class SydezaFinanceApplication extends MultiDexApplication {

    /**
     * Serves both as the random spread added to the part-count threshold and as the index from
     * which older part files are deleted.
     */
    private static final int MAX_AUTOSYNC_PARTS = 50;
    private static final String SHARED_PREFS_NAME = "prefs";

    public static SharedPreferences Preferences;
    public static String CacheDir;
    public static Context Context;
    public static StoreManager storeManager;
    /**
     * resume sends a single UpdateDataBroadcast when this is set and then clears it.
     */
    public static boolean SendUpdateBroadcast;

    public static boolean AppInBackground = false;
    public static long BackgroundTimeStamp = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Context = getApplicationContext();
        DataBase.Init();

        Preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        CacheDir = getCacheDir().getAbsolutePath();
        SmsBroadcastReceiver.RegisterReceiver();

        // Both values are written only on the first launch. The stored ID is simply that launch
        // time in milliseconds as text, and its key is matched by this exact spelling.
        if (!Preferences.contains("FirstLaunchDate")) {
            Preferences.edit().putLong("FirstLaunchDate", new Date().getTime()).apply();
        }
        if (!Preferences.contains("com.sydeza.finance.HadrwareID")) {
            Preferences.edit().putString("com.sydeza.finance.HadrwareID", String.valueOf(new Date().getTime())).apply();
        }
        Utils.densityDpi = getResources().getDisplayMetrics().densityDpi;
        Utils.SetLanguage(getApplicationContext(),
                Preferences.getString("ApplicationLanguage", ""),
                Preferences.getString("ApplicationLanguageCountry", ""));
        if (Preferences.getBoolean("com.sydeza.finance.DarkMode", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        storeManager = new StoreManager(this);
        storeManager.checkLicenseState();

        updateSale();

        // The last file and user are removed before reopening and written back only after the user
        // is found and activated. A launch that fails to reopen them therefore leaves them
        // cleared, and the next launch will not try them again.
        String file = Preferences.getString("com.sydeza.finance.LastDataBaseFile", null);
        long userId = Preferences.getLong("LastUserID", -1);
        Preferences.edit()
                .remove("com.sydeza.finance.LastDataBaseFile")
                .remove("LastUserID")
                .apply();
        if (file != null) {
            if (DataBase.Open(Uri.parse(file)) == DataBase.ERR_OK) {
                boolean success = false;
                for (User user : DataBase.GetUsers(true)) {
                    if (user.ID() == userId) {
                        DataBase.ActivateUser(user.ID());
                        Preferences.edit().putString("com.sydeza.finance.LastDataBaseFile", file)
                                .putLong("LastUserID", userId).apply();
                        if (DataBase.Preferences.getBoolean("SMSImportEnabled", false)) {
                            // SMS parsing starts on launch only when the reopened database has SMS
                            // import turned on.
                            new SmsBroadcastReceiver.ParseSMSTask(this, null, false).execute();
                        }
                        success = true;
                    }
                }
                if (success) return;
            }
        }
        // Reached when no file was stored, opening failed, or no user matched the saved ID.
        DataBase.Close();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so the static Preferences is not set yet. The
        // same "prefs" file is therefore opened from the base context directly.
        SharedPreferences preferences = base.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        Context context = Utils.SetLanguage(base,
                preferences.getString("ApplicationLanguage", ""),
                preferences.getString("ApplicationLanguageCountry", ""));
        super.attachBaseContext(context);
    }

    public void resume() {
        AppInBackground = false;
        SydezaSync.StartAutoSync();
        storeManager.updatePurchases("inapp");
        storeManager.updatePurchases("subs");
        storeManager.checkLicenseState();

        // The hour is 3,600,000 ms. BackgroundTimeStamp stays 0 until the first background trim, so
        // the first resume always clears LastDate.
        if (BackgroundTimeStamp + 60 * 60 * 1000 < new Date().getTime()) {
            DataBase.LastDate = null;
        }

        // The flag is cleared before sending, so each setting yields one broadcast.
        if (SendUpdateBroadcast) {
            SendUpdateBroadcast = false;
            LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The save runs only for an open, modified and writable database, and it runs as an async
        // task.
        if (DataBase.IsOpened() && DataBase.IsModified() && !DataBase.IsReadOnly()) {
            new DataBase.SaveDataBaseTask().execute();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only these two trim levels count as going to the background. Other levels leave
        // everything as it is.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            AppInBackground = true;
            BackgroundTimeStamp = new Date().getTime();
            SydezaSync.StopAutoSync();

            if (DataBase.IsOpened()) {
                // The timeout is added to a millisecond timestamp. For example, a value of 60000
                // sets the inactivity deadline one minute after hiding. With 0 or less nothing is
                // written, and any earlier deadline stays.
                int Timeout = DataBase.Preferences.getInt("com.sydeza.finance.LockTimeout", 0);
                if (Timeout > 0) {
                    Preferences.edit().putLong("com.sydeza.finance.InactiveTimeStamp",
                            new Date().getTime() + Timeout).apply();
                }
                if (DataBase.IsModified() && !DataBase.IsReadOnly()) {
                    new DataBase.SaveDataBaseTask().execute();
                }
                updateExrates();
                updateSMSProviders();
            }
            // Offer checking runs on every background trim, even when no database is open.
            updateSale();
        }
    }

    private void updateExrates() {
        if (storeManager.isSubscriptionActive()) {
            if (DataBase.IsOpened() && !DataBase.IsReadOnly()
                    && DataBase.Preferences.getBoolean("AutomaticExrateUpdate", true)) {
                long lastUpdate = DataBase.Preferences.getLong("LastExrateUpdate", 0);
                // Rates are downloaded only if more than one hour (3,600,000 ms) has passed since
                // "LastExrateUpdate", which defaults to 0, so the first check always downloads.
                if (new Date().getTime() - lastUpdate > 60 * 60 * 1000) {
                    new SydezaSync.DownloadQuotesThread(null, false).start();
                }
            }
        }
    }

    private void updateSMSProviders() {
        // Iterates over a copy of the stored set. Only the first enabled provider matters: it
        // starts at most one download, when the last update is more than 24 hours (86,400,000 ms)
        // old, and then the loop stops.
        for (String sp : new ArrayList<>(Preferences.getStringSet("SMSProvidersList", new ArraySet<>()))) {
            SMSProvider provider = new SMSProvider(sp);
            if (provider.Enabled) {
                long lastUpdate = Preferences.getLong("com.sydeza.finance.LastSMSProvidersUpdate", 0);
                if (new Date().getTime() - lastUpdate > 60 * 60 * 1000 * 24) {
                    new DataBase.DownloadProvidersThread(null).start();
                }
                break;
            }
        }
    }

    private void updateSale() {
        long OfferLastCheck = Preferences.getLong("com.sydeza.finance.OfferLastCheck", 0);
        // The check time is stamped before the download starts, so a failed download is not
        // retried for another 24 hours. Premium users skip the check entirely.
        if (!storeManager.isPremiumEnabled() && new Date().getTime() - OfferLastCheck > 60 * 60 * 1000 * 24) {
            Preferences.edit().putLong("com.sydeza.finance.OfferLastCheck", new Date().getTime()).apply();
            new DownloadSaleThread().start();
        }
    }

    public static void UploadAutoSyncData() {
        if (!DataBase.IsReadOnly()) {
            new ExportAutoSyncDataTask().execute();
        }
    }

    public static class DownloadSaleThread extends Thread {

        @Override
        public void run() {
            BufferedReader bufferedReader = null;
            try {

                URL url = new URL(Utils.serverURL("https://www.sales-host.example/downloads/sale.json"));
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, which JSON parsing tolerates.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String language = Locale.getDefault().getLanguage();
                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                // The device language section is used if present, otherwise "en". The
                // "android_pro" or "android" entry is then stored as JSON text. Any failure,
                // whether network or a missing key, is only printed, and the previously stored
                // offer stays.
                JSONObject localize = jsonObject.has(language) ? jsonObject.getJSONObject(language) : jsonObject.getJSONObject("en");
                JSONObject offer = localize.getJSONObject(Utils.isProVersion() ? "android_pro" : "android");
                Preferences.edit().putString("com.sydeza.finance.current_offer", offer.toString()).apply();

            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                try {
                    if (bufferedReader != null)
                        bufferedReader.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    private static class ExportAutoSyncDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // A full copy of the database lives in the cache folder. If it is missing, it is
            // written first.
            String FilePath = DataBase.CacheFolder + File.separator + DataBase.FileName;
            ArrayList<String> parts = DataBase.getLocalParts();
            if (!new File(FilePath).exists()) {
                DataBase.SaveAs(FilePath);
            }
            Random random = new Random();
            // The threshold falls between 100 and 149 parts. For example, if nextInt returns 20
            // the threshold is 120, so with 121 parts the full file is rewritten and the 71 parts
            // from index 50 onward are deleted.
            if (parts.size() > 100 + random.nextInt(MAX_AUTOSYNC_PARTS)) {
                DataBase.SaveAs(FilePath);
                for (int i = MAX_AUTOSYNC_PARTS; i < parts.size(); i++) {
                    new File(DataBase.CacheFolder + File.separator + parts.get(i)).delete();
                }
            }
            if (DataBase.HasAutoSyncData()) {
                // The part file name is the database ID and a time stamp joined by a dot.
                String autoSyncFile = DataBase.GetID() + "." + DataBase.TimeStamp();
                DataBase.ExportAutoSyncData(DataBase.CacheFolder + File.separator + autoSyncFile);
                Log.d("DataBase", "export part: " + DataBase.CacheFolder + File.separator + autoSyncFile);
                // The part is copied to the upload folder when auto sync is on or a token exists,
                // but an upload thread starts only when both hold.
                if (DataBase.IsAutoSyncEnabled() || !DataBase.syncGetToken().isEmpty()) {
                    Utils.copyFile(DataBase.CacheFolder + File.separator + autoSyncFile,
                            DataBase.uploadFolder() + File.separator + autoSyncFile);
                    if (DataBase.IsAutoSyncEnabled() && !DataBase.syncGetToken().isEmpty()) {
                        new SydezaSync.UploadThread(null).start();
                    }
                }
            }
            return null;
        }
    }
}
