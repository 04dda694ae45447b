/*
 * Runs the same checks for every screen derived from it, in a fixed order. When the context is
 * attached, it applies the language and country stored in the app preferences. On each resume it
 * first checks that a database is open and leaves for the file browser if none is. Only then does
 * it compare the stored inactivity stamp with the clock.
 */
package com.sydeza.finance.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.sydeza.finance.ActivityFileBrowser;
import com.sydeza.finance.ActivityLockScreen;
import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.database.DataBase;

import java.util.Date;

/**
 * Base of the screens that work on the open database: applies the in-app language, tells the
 * Application the UI is back, shows the lock screen once the inactivity stamp has passed, and
 * returns to the launcher when no database is open.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so a new language takes effect only when the screen is
        // created again, as showLanguages does with recreate.
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        super.attachBaseContext(Utils.SetLanguage(base, preferences.getString(Utils.APP_LANGUAGE, ""),
                preferences.getString(Utils.APP_LANGUAGE_COUNTRY, "")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SydezaFinanceApplication) getApplication()).resume();

        // The database check comes before the lock check, so a screen with nothing open goes to
        // the file browser and never to the lock screen; finish and return keep the lock code from
        // running for it.
        if (!DataBase.IsOpened()) {
            Intent intent = new Intent(this, ActivityFileBrowser.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // The Application writes the stamp (now + lock timeout) when the UI is hidden. Coming back
        // after it locks; coming back before it drops the stamp, so the next screen does not lock.
        long stamp = SydezaFinanceApplication.Preferences.getLong(Utils.INACTIVE_TIME_STAMP, 0);
        if (stamp != 0) {
            // The comparison is inclusive: a stamp equal to the current time already locks.
            if (stamp <= new Date().getTime())
                startActivity(new Intent(this, ActivityLockScreen.class));
            else
                SydezaFinanceApplication.Preferences.edit().remove(Utils.INACTIVE_TIME_STAMP).apply();
        }
    }
}
