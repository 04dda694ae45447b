/*
 * Shows the app name and the installed package's version name under a toolbar whose back arrow
 * closes the screen, with strings taken in the language saved in the shared preferences.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.utils.Utils;

/**
 * The app's name and version.
 */
public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        ((TextView) findViewById(R.id.name)).setText(R.string.app_name);
        String version;
        try {
            // Reads the version name of this package from the package manager; flags 0 ask for no
            // extra package data.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version line is still shown, formatted with an
            // empty version.
            version = "";
        }
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.about_version, version));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so every resource this screen loads uses the
        // language and country saved in the shared preferences.
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        super.attachBaseContext(Utils.SetLanguage(base, preferences.getString(Utils.APP_LANGUAGE, ""),
                preferences.getString(Utils.APP_LANGUAGE_COUNTRY, "")));
    }
}
