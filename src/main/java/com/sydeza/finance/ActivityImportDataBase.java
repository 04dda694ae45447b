/*
 * Receives a shared or opened file and turns it into app data. A JSON file is forwarded to
 * ActivityImportJSON, and a file named .pfd is copied into the app's private files directory.
 * After that the app is relaunched from its launcher intent. onCreate takes the URI from a send or
 * view intent, and a file-scheme URI first asks for storage read permission, continuing in
 * onRequestPermissionsResult. importFile reports a failed copy through its return value, and
 * LaunchApp closes the database, clears the remembered database file and user, and finishes this
 * screen.
 */
package com.sydeza.finance;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityImportDataBase extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult; a result with any other code still falls through to
     * the relaunch there.
     */
    private static final int REQUEST_CODE = 17;
    /**
     * Source of the import, set once in onCreate; it stays null for actions other than send or
     * view, which leads straight to LaunchApp.
     */
    private Uri mImportFileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data_base);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("Sydeza Finance");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { onBackPressed(); } });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action)) {
            mImportFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        else if (Intent.ACTION_VIEW.equals(action)){
            mImportFileUri = intent.getData();
        }
        Log.d("Import", action + " " + intent.getScheme() + " " + type + " " + mImportFileUri);
        if (mImportFileUri != null) {
            // A file URI needs the storage permission before it can be read, so the import waits
            // for onRequestPermissionsResult instead of running here.
            if (mImportFileUri.getScheme().equals("file"))
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_CODE);
            else {
                final String displayName = Utils.getFileName(mImportFileUri, this);

                // Matched case-insensitively, so both data.json and DATA.JSON are forwarded with
                // the same URI and action, and this screen closes.
                if (displayName != null && displayName.toUpperCase().endsWith(".JSON")) {
                    Intent jsonIntent = new Intent(this, ActivityImportJSON.class);
                    jsonIntent.setAction(action);
                    jsonIntent.setDataAndType(mImportFileUri, "content");
                    startActivity(jsonIntent);
                    finish();
                } else {
                    // LaunchApp finishes this activity, so it must run after the copy completes.
                    // A failed copy leaves the screen up with its message instead.
                    if (importFile())
                        LaunchApp();
                }
            }
        }
        else {
            LaunchApp();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences prefs = SydezaFinanceApplication.Preferences;
        String language = prefs.getString("ApplicationLanguage", "");
        String country = prefs.getString("ApplicationLanguageCountry", "");
        // Wraps the base context with the language and country saved in the application
        // preferences before the activity uses it, so its strings follow that choice.
        Context context = Utils.SetLanguage(newBase, language, country);
        super.attachBaseContext(context);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case REQUEST_CODE:
                // Only the first result is checked, since just one permission is asked for.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!importFile())
                        return;
                }
                else {
                    Snackbar.make(findViewById(R.id.linear_layout), getResources().getString(R.string.loc_1052), Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
        // The app is relaunched whether or not the permission was granted, unless the copy failed.
        LaunchApp();
    }

    boolean importFile() {
        String fileName = Utils.getFileName(mImportFileUri, this);
        // Without a display name, the copy is still treated as a .pfd file.
        if (fileName == null) fileName = "File.pfd";
        // getName keeps only the last path part, so a name like a/b/x.pfd becomes x.pfd and the
        // target stays inside the files directory.
        fileName = new File(fileName).getName();

        if (fileName.toUpperCase().endsWith(".PFD")) {
            String baseName = fileName.substring(0, fileName.lastIndexOf("."));

            int n = 1;
            // Picks a free name: if Budget.pfd exists, Budget (1).pfd is tried, then Budget
            // (2).pfd and so on; the new names always end in lowercase .pfd.
            while(new File(getFilesDir().getAbsolutePath() + File.separator + fileName).exists()) {
                fileName = baseName + " (" + n + ").pfd";
                n++;
            }

            try (InputStream inputStream = getContentResolver().openInputStream(mImportFileUri);
                 OutputStream outputStream = new FileOutputStream(getFilesDir().getAbsolutePath() + "/" + fileName)) {
                byte[] buffer = new byte[1024]; int len;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream; both
                // streams are closed by the try-with-resources.
                while ((len = inputStream.read(buffer)) > 0) { outputStream.write(buffer, 0, len); }
            } catch (Exception e) {
                e.printStackTrace();
                // A partial copy is removed. Any failure to open, read or write is shown as its
                // own message.
                new File(getFilesDir(), fileName).delete();
                Snackbar.make(findViewById(R.id.linear_layout), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                return false;
            }
        }
        else {
            // Files other than .pfd are not copied, but true is still returned, so the caller goes
            // on to LaunchApp.
            Snackbar.make(findViewById(R.id.linear_layout), getResources().getString(R.string.loc_1109), Snackbar.LENGTH_SHORT).show();
        }
        return true;
    }

    void LaunchApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(SydezaFinanceApplication.Context.getPackageName());
        if (intent != null) {
            DataBase.Close();
            // Removed so the relaunched app finds no remembered database file or user ID.
            SydezaFinanceApplication.Preferences.edit().remove("com.sydeza.finance.LastDataBaseFile").remove("LastUserID").apply();
            startActivity(intent);
        }
        // finish runs even when no launch intent is found, so this screen never stays open after
        // LaunchApp.
        finish();
    }
}
