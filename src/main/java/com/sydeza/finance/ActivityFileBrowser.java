/*
 * Lets the user pick a database file and hands off to ActivityMain. The list joins the recent-file
 * URIs, kept as a JSON array in preferences, with the .pfd files in the app's files folder. A row
 * tap, the document picker or a newly created file all lead to openDataBase, then a choice of
 * user, then checkPassword, then activateUser. activateUser stores the file and user for the next
 * start and moves the file to the front of the recent list. DataBase holds one shared open
 * database, so every path that stops before activation calls DataBase.Close.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: lists the databases the app holds (its files folder and the recent files), creates
 * a new one from the template, opens one (also one picked with the system's document picker),
 * activates the user and goes on to the overview. A database the Application reopened at start
 * goes straight on.
 */
public class ActivityFileBrowser extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Cap on the stored recent list; addRecentFile drops whatever falls past the tenth place.
     */
    private static final int MAX_RECENT_FILES = 10;

    private RecyclerView mRecyclerView;
    private ActivityResultLauncher<Intent> mOpenDocumentLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView: in this case nothing else is set up, so mRecyclerView
        // stays null, and onResume checks for that.
        if (DataBase.IsOpened()) {
            showOverview();
            return;
        }

        setContentView(R.layout.activity_file_browser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.activity_file_browser);
        toolbar.setOnMenuItemClickListener(this);

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new FilesAdapter());

        findViewById(R.id.fab).setOnClickListener(v -> {
            DialogTextInput dialog = DialogTextInput.newInstance(getString(R.string.file_browser_new),
                    getString(R.string.file_browser_name), "");
            dialog.setOnDialogTextInputListener(this::createDataBase);
            dialog.show(getSupportFragmentManager(), "dialog_text_input");
        });

        // Registered during onCreate, as the activity result API requires registration before the
        // activity starts.
        mOpenDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                Uri uri = result.getData().getData();
                // Kept, so the file can be reopened at the next start.
                try {
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    // When the grant can't be kept, the error is only logged and the file still
                    // opens for this session.
                    e.printStackTrace();
                }
                openDataBase(uri);
            }
        });

        // Shown on a fresh start while APP_PRESENTED is false; a recreation does not show it
        // again.
        if (savedInstanceState == null && !SydezaFinanceApplication.Preferences.getBoolean(Utils.APP_PRESENTED, false))
            startActivity(new Intent(this, ActivityPresentation.class));
    }

    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences preferences = SydezaFinanceApplication.Preferences;
        // Wraps the base context with the stored language and country, so the strings this screen
        // loads use them.
        super.attachBaseContext(Utils.SetLanguage(base, preferences.getString(Utils.APP_LANGUAGE, ""),
                preferences.getString(Utils.APP_LANGUAGE_COUNTRY, "")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Files copied in meanwhile (cloud download, import) show up on return.
        if (mRecyclerView != null)
            ((FilesAdapter) mRecyclerView.getAdapter()).setData(listFiles());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_open) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            mOpenDocumentLauncher.launch(intent);
            return true;
        } else if (item.getItemId() == R.id.action_cloud) {
            startActivity(new Intent(this, ActivityCloudBrowser.class));
            return true;
        }
        return false;
    }

    /**
     * The recent files first, newest first, then the other databases in the files folder.
     */
    private List<Uri> listFiles() {
        List<Uri> files = new ArrayList<>();
        for (String recent : getRecentFiles()) {
            Uri uri = Uri.parse(recent);
            // Document URIs are kept without a check; a file URI whose file is gone is left off
            // the shown list but stays in the stored preference.
            if (!"file".equals(uri.getScheme()) || new File(uri.getPath()).exists())
                files.add(uri);
        }
        // listFiles returns null when the folder can't be read, so the local part is then skipped.
        File[] local = getFilesDir().listFiles();
        if (local != null) {
            // Sorts by path, which gives name order within the one folder.
            Arrays.sort(local);
            for (File file : local) {
                Uri uri = Uri.fromFile(file);
                // The extension test ignores case, and a file already listed as recent is skipped
                // by Uri equality, so it shows once.
                if (file.getName().toUpperCase().endsWith(".PFD") && !files.contains(uri))
                    files.add(uri);
            }
        }
        return files;
    }

    private List<String> getRecentFiles() {
        List<String> recent = new ArrayList<>();
        try {
            // The default "[]" gives an empty list; a malformed stored value keeps the entries
            // read before the error.
            JSONArray array = new JSONArray(SydezaFinanceApplication.Preferences.getString(Utils.RECENT_FILES, "[]"));
            for (int i = 0; i < array.length(); i++)
                recent.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recent;
    }

    private void addRecentFile(Uri uri) {
        List<String> recent = getRecentFiles();
        // Removing first avoids duplicates, e.g. [A,B,C] with B opened becomes [B,A,C]; with ten
        // entries and a new K, only K and the first nine are stored.
        recent.remove(uri.toString());
        recent.add(0, uri.toString());
        JSONArray array = new JSONArray(recent.subList(0, Math.min(recent.size(), MAX_RECENT_FILES)));
        SydezaFinanceApplication.Preferences.edit().putString(Utils.RECENT_FILES, array.toString()).apply();
    }

    private void createDataBase(String name) {
        name = name.trim();
        if (name.isEmpty()) return;

        // Appends " (n)" to the name until no file with that name exists.
        File file = new File(getFilesDir(), name + ".pfd");
        // e.g. if "Home.pfd" exists it tries "Home (1).pfd", then "Home (2).pfd", and so on.
        for (int n = 1; file.exists(); n++)
            file = new File(getFilesDir(), name + " (" + n + ").pfd");

        int res;
        // New builds the database in memory from the asset template and SaveAs writes it; a
        // failure to read the asset is reported as ERR_NOFILE.
        try (InputStream template = getAssets().open("NewDataBase.json")) {
            res = DataBase.New(template);
            if (res == DataBase.ERR_OK)
                res = DataBase.SaveAs(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            res = DataBase.ERR_NOFILE;
        }
        // Closed in every outcome, so a created file is then opened like any other, through the
        // user and password steps.
        DataBase.Close();

        if (res == DataBase.ERR_OK)
            openDataBase(Uri.fromFile(file));
        else
            Snackbar.make(mRecyclerView, DataBase.DecodeError(res, this), Snackbar.LENGTH_LONG).show();
    }

    private void openDataBase(final Uri uri) {
        // A failed open is closed at once, so no half-open database stays shared.
        int res = DataBase.Open(uri);
        if (res != DataBase.ERR_OK) {
            DataBase.Close();
            Snackbar.make(mRecyclerView, DataBase.DecodeError(res, this), Snackbar.LENGTH_LONG).show();
            return;
        }

        final User[] users = DataBase.GetUsers(true);
        // Several users get a choice, and cancelling it closes the database. One user is taken
        // directly, and with none GetUser(0) is used.
        if (users.length > 1) {
            String[] names = new String[users.length];
            for (int i = 0; i < users.length; i++)
                names[i] = userName(users[i]);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.file_browser_choose_user)
                    .setItems(names, (dialog, which) -> checkPassword(uri, users[which]))
                    .setOnCancelListener(dialog -> DataBase.Close())
                    .show();
        } else {
            checkPassword(uri, users.length == 1 ? users[0] : DataBase.GetUser(0));
        }
    }

    private String userName(User user) {
        // User 0 with an empty name is shown under a fixed string.
        return user.ID() == 0 && user.Name.isEmpty() ? getString(R.string.loc_26) : user.Name;
    }

    /**
     * A user with a password gets in only with it, as on the lock screen.
     */
    private void checkPassword(final Uri uri, final User user) {
        // For user 0 the password and hint come from DataBase, not from the User record.
        final String password = user.ID() == 0 ? DataBase.GetAdminPassword() : user.Password;
        // An empty password skips the prompt entirely.
        if (password.isEmpty()) {
            activateUser(uri, user);
            return;
        }

        final EditText passwordText = new EditText(this);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setHint(user.ID() == 0 ? DataBase.GetAdminPasswordHint() : user.PasswordHint);
        new AlertDialog.Builder(this)
                .setTitle(userName(user))
                .setView(passwordText)
                .setPositiveButton(R.string.loc_1, (dialog, which) -> {
                    // Exact, case-sensitive compare; on a mismatch the database is closed and the
                    // user must open the file again from the list.
                    if (password.equals(passwordText.getText().toString())) {
                        activateUser(uri, user);
                    } else {
                        DataBase.Close();
                        Snackbar.make(mRecyclerView, R.string.loc_1058, Snackbar.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.loc_2, (dialog, which) -> DataBase.Close())
                .setOnCancelListener(dialog -> DataBase.Close())
                .show();
    }

    private void activateUser(Uri uri, User user) {
        // The user is activated before the file and user are stored for the next start.
        DataBase.ActivateUser(user.ID());
        // Read by the Application at the next start to reopen this file for this user.
        SydezaFinanceApplication.Preferences.edit()
                .putString(Utils.LAST_FILE_NAME, uri.toString())
                .putLong(Utils.LAST_USER_ID, user.ID())
                .apply();
        addRecentFile(uri);
        showOverview();
    }

    private void showOverview() {
        Intent intent = new Intent(this, ActivityMain.class);
        // The task is cleared, so Back from the overview never returns to this list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private class FilesAdapter extends RecyclerView.Adapter<FileViewHolder> {
        /**
         * Starts empty; onResume, which always follows onCreate, fills it.
         */
        private List<Uri> mFiles = new ArrayList<>();

        void setData(List<Uri> files) {
            mFiles = files;
            notifyDataSetChanged();
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file_browser, parent, false));
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            holder.bindData(mFiles.get(position));
        }

        @Override
        public int getItemCount() {
            return mFiles.size();
        }
    }

    private class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Uri mUri;
        private final TextView mNameText;
        private final TextView mCommentText;

        FileViewHolder(View itemView) {
            super(itemView);
            mNameText = itemView.findViewById(R.id.name);
            mCommentText = itemView.findViewById(R.id.comment);
            itemView.setOnClickListener(this);
        }

        void bindData(Uri uri) {
            mUri = uri;
            String name = Utils.getFileName(uri, ActivityFileBrowser.this);
            // Drops the four-character extension for display, e.g. "Home.pfd" shows as "Home"; a
            // null name is left as it is.
            if (name != null && name.toUpperCase().endsWith(".PFD"))
                name = name.substring(0, name.length() - 4);
            mNameText.setText(name);
            if ("file".equals(uri.getScheme()))
                mCommentText.setText(new File(uri.getPath()).length() / 1024 + " KB");
            else
                mCommentText.setText(R.string.file_browser_document);
        }

        @Override
        public void onClick(View v) {
            // mUri is the value last bound, so a recycled row opens the file it currently shows.
            openDataBase(mUri);
        }
    }
}
