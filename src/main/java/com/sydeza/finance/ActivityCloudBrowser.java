/*
 * Lets the user browse database files kept on a remote sync service, download one of their saved
 * revisions into the app's files directory, or delete them, and also completes sign-in or
 * activation from incoming view links. The activity holds the account, token and current file
 * list. updateFiles starts ListFilesThread, and each worker thread posts its result back on the
 * main thread to the matching on...Done callback through a weak reference. displayData pushes the
 * list into FilesArrayAdapter, whose FileViewHolder rows start DownloadFileThread or
 * DeleteFileThread from taps and context menu items. The list survives recreation as JSON text in
 * the saved state.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.SydezaSync;
import com.sydeza.finance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the toolbar menu and click listeners itself, so onMenuItemClick handles the refresh
 * action and onClick handles the unlink button.
 */
public class ActivityCloudBrowser extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * The rows currently shown. It is never null, since it starts empty and every assignment
     * stores an array, and displayData hands this same array reference to the adapter.
     */
    private JSONObject[] CloudFiles;
    /**
     * Credentials sent as request headers by every worker thread; updateFiles treats either being
     * null as signed out.
     */
    private String Account, Token;
    private RecyclerView RecyclerView;
    /**
     * Made visible by updateFiles and by downloads, and hidden either directly by onDownloadDone
     * or by the fade-out in displayData.
     */
    private View ProgressView;
    private TextView AccountText;
    private View AccountView;

    /**
     * Registered only when an activation key link arrives; its callback finishes this activity
     * whatever result the activation screen returns.
     */
    ActivityResultLauncher<Intent> enterKeyLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.Theme_MyApp);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_browser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.activity_cloud_browser);
        toolbar.setTitle(R.string.loc_1201);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ProgressView = findViewById(android.R.id.progress);
        RecyclerView = findViewById(R.id.recycler_view);
        AccountText = findViewById(R.id.account);
        AccountView = findViewById(R.id.account_wrapper);

        RecyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.setAdapter(new FilesArrayAdapter());

        findViewById(R.id.exit).setOnClickListener(this);

        CloudFiles = new JSONObject[0];

        Intent intent = getIntent();
        // A view intent carries either an activation key or a sign-in result in its query;
        // anything else falls through to the normal list load below.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if ( uri != null ) {
                Account = uri.getQueryParameter("account");
                Token = uri.getQueryParameter("token");
                String activation_key = uri.getQueryParameter("key");
                if (activation_key != null) {
                    // The launcher is registered here in onCreate because the activity result API
                    // only accepts registration before the activity is started; the early return
                    // then skips loading the file list.
                    enterKeyLauncher = registerForActivityResult(
                            new ActivityResultContracts.StartActivityForResult(),
                            result -> finish());
                    Intent activationIntent = new Intent(this, ActivityActivation.class);
                    activationIntent.putExtra("com.sydeza.finance.ActivationKey", activation_key);
                    enterKeyLauncher.launch(activationIntent);
                    return;
                }
                else if ( Account != null && Token != null && uri.getQueryParameter("state") != null
                        && uri.getQueryParameter("state").equals(SydezaFinanceApplication.Preferences.getString(SydezaSync.SIGN_IN_STATE, null)) ) {
                    // The stored state is removed before use so the same link cannot be accepted a
                    // second time.
                    SydezaFinanceApplication.Preferences.edit().remove(SydezaSync.SIGN_IN_STATE).apply();
                    Utils.setSyncAccount(Account, Token);
                    // If a database is open, the new account is attached to it with auto sync
                    // turned on and the screen closes. Otherwise the screen stays open and
                    // continues to the listing below.
                    if ( DataBase.IsOpened() ) {
                        DataBase.syncSetAccount(Account, Token, DataBase.FileName);
                        DataBase.SetAutoSyncEnabled(true);
                        finish();
                        return;
                    }
                }
            }
        }

        // On a fresh start the credentials are reread from preferences, overwriting any values
        // just taken from the link, and the list is fetched from the server.
        if ( savedInstanceState == null ) {
            Account = SydezaFinanceApplication.Preferences.getString("com.sydeza.finance.sync.account", null );
            Token = SydezaFinanceApplication.Preferences.getString("com.sydeza.finance.sync.token", null );

            AccountText.setText(Account);
            AccountView.setVisibility( (Account == null || Token == null)?View.GONE: View.VISIBLE);

            updateFiles();
        } else {
            // After recreation the credentials are reread the same way, but the file list is
            // rebuilt from the JSON text saved by onSaveInstanceState, with no network call.
            Account = SydezaFinanceApplication.Preferences.getString("com.sydeza.finance.sync.account", null );
            Token = SydezaFinanceApplication.Preferences.getString("com.sydeza.finance.sync.token", null );
            try {
                JSONArray saved = new JSONArray(savedInstanceState.getString("CloudFiles"));
                CloudFiles = new JSONObject[saved.length()];
                for (int i = 0; i < saved.length(); i++) CloudFiles[i] = saved.getJSONObject(i);
            } catch (JSONException e) {
                // If the saved text does not parse as a JSON array, CloudFiles keeps the empty
                // array set earlier and no rows are shown.
                e.printStackTrace();
            }
            // displayData also fills in the account row, which this branch does not set itself.
            displayData();
        }
    }

    /**
     * Wraps the base context with the language and country stored in preferences, both defaulting
     * to empty, so resources load in the chosen language; this runs before onCreate.
     */
    protected void attachBaseContext(Context newBase) {
        SharedPreferences sp = SydezaFinanceApplication.Preferences;
        String language = sp.getString("ApplicationLanguage", "");
        String country = sp.getString("ApplicationLanguageCountry", "");
        super.attachBaseContext(Utils.SetLanguage(newBase, language, country));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Arrays.toString wraps the elements in brackets and separates them with ", ", and each
        // JSONObject prints as JSON text. The result is therefore a JSON array string: two files
        // become "[{...}, {...}]" and an empty list becomes "[]", which onCreate parses back.
        outState.putString("CloudFiles", Arrays.toString(CloudFiles));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Refresh reuses updateFiles, so without stored credentials it opens the sign-in page
        // instead of listing.
        if (item.getItemId() == R.id.action_refresh)
            updateFiles();
        return false;
    }


    @Override
    public void onClick(View view) {
        // Unlinks the sync account, then clears the fields and the list. With Account null,
        // displayData hides the account row and shows no files.
        if ( view.getId() == R.id.exit ) {
            Utils.unlinkSyncAccount();
            Account = null;
            Token = null;
            CloudFiles = new JSONObject[0];
            displayData();
        }
    }

    /**
     * Shows the progress view and starts a background listing whose result returns through
     * onListFilesDone; it touches views, so it runs on the main thread.
     */
    public void updateFiles() {

        // With either credential missing, the cloud sign-in address is opened in an external
        // viewer and no listing is made.
        if ( Token == null || Account == null ) {
            startActivity(new Intent(Intent.ACTION_VIEW, SydezaSync.cloudAuthURL()));
            return;
        }

        ProgressView.setVisibility(View.VISIBLE);
        (new ListFilesThread(this, Account, Token)).start();
    }

    /**
     * Runs on the main thread. A transport error message takes precedence over an HTTP status, and
     * a non-200 status is turned into text by decodeError. The list is replaced in every case;
     * files is empty when the status was not 200 or the request failed before parsing, so the rows
     * are cleared. The progress view is hidden by the fade-out in displayData.
     */
    public void onListFilesDone( ArrayList<JSONObject> files, int resp, String err) {
        if ( err != null ) {
            Snackbar.make(RecyclerView, err, Snackbar.LENGTH_LONG).show();
        }
        else if ( resp != HttpURLConnection.HTTP_OK )
        {
            Snackbar.make(RecyclerView, SydezaSync.decodeError(this, resp), Snackbar.LENGTH_LONG).show();
        }
        CloudFiles = files.toArray(new JSONObject[0]);
        displayData();
    }

    /**
     * Hides the progress view at once. It closes the browser only after a successful download; on
     * failure the screen stays open with a message.
     */
    public void onDownloadDone(int resp, String err) {
        ProgressView.setVisibility(View.GONE);
        if ( err != null )
            Snackbar.make(RecyclerView, err, Snackbar.LENGTH_LONG).show();
        else if ( resp != HttpURLConnection.HTTP_OK )
            Snackbar.make(RecyclerView, SydezaSync.decodeError(this, resp), Snackbar.LENGTH_LONG).show();
        else
            finish();
    }

    /**
     * On success the list is fetched again so the deleted file disappears; failures only show a
     * message.
     */
    public void onDeleteDone(int resp, String err) {
        if ( err != null )
            Snackbar.make(RecyclerView, err, Snackbar.LENGTH_LONG).show();
        else if ( resp != HttpURLConnection.HTTP_OK )
            Snackbar.make(RecyclerView, SydezaSync.decodeError(this, resp), Snackbar.LENGTH_LONG).show();
        else
            updateFiles();
    }

    /**
     * Called after every list or account change to push Account, Token and CloudFiles into the
     * views. The progress view is faded out only when it is visible, and it is set to GONE at the
     * animation's end so it does not vanish before fading.
     */
    public void displayData() {

        Animation fadeOut = AnimationUtils.loadAnimation(this,R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                ProgressView.setVisibility(View.GONE);
            }
        });
        if ( ProgressView.getVisibility() == View.VISIBLE )
            ProgressView.startAnimation(fadeOut);

        AccountText.setText(Account);
        AccountView.setVisibility( (Account == null || Token == null)?View.GONE: View.VISIBLE);

        // The cast holds because onCreate installs a FilesArrayAdapter before any call here.
        FilesArrayAdapter adapter = (FilesArrayAdapter)RecyclerView.getAdapter();
        adapter.setData(CloudFiles);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity triggers a redraw from the current fields, without fetching the
        // list again.
        displayData();
    }

    /**
     * Its own CloudFiles field shadows the activity's and starts empty, so getItemCount returns 0
     * until displayData calls setData.
     */
    private class FilesArrayAdapter extends RecyclerView.Adapter<FileViewHolder> {

        JSONObject[] CloudFiles;

        FilesArrayAdapter() {
            this.CloudFiles = new JSONObject[0];
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)  {
            View v = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.row_cloud_file, parent, false);

            return new FileViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, final int position) {
            holder.bindData(CloudFiles[position]);
        }

        @Override
        public int getItemCount() { return CloudFiles.length; }

        public void setData(JSONObject[] data) {
            // Keeps the passed array itself and reports a full data change, so every visible row
            // is rebound.
            CloudFiles = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Each row remembers the JSON object it shows. Tapping the row downloads history entry 0,
     * while the details button or a long press opens a menu of all revisions plus delete.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        JSONObject CloudFile;
        TextView NameText, CommentText;
        View RootView;

        // Appends " (n)" to the name until no local file with that name exists
        String generateFilePath(String file_name) {
            // Example: for the name "Budget", with Budget.pfd and "Budget (1).pfd" already
            // present, the loop tries "Budget (1)" (n becomes 2), then "Budget (2)", which is
            // free, so it returns the files-directory path ending in "Budget (2).pfd". getName
            // drops any directory part of the cloud name.
            int n = 1;
            String base_name = new File(file_name).getName();
            String fn = base_name;
            while ( (new File(ActivityCloudBrowser.this.getFilesDir().getAbsolutePath() + File.separator + fn + ".pfd")).exists() )
                fn = base_name + " (" + n++ + ")";
            return ActivityCloudBrowser.this.getFilesDir().getAbsolutePath() + File.separator + fn + ".pfd";
        }

        FileViewHolder(View itemView) {
            super(itemView);
            NameText = itemView.findViewById(R.id.name);
            CommentText = itemView.findViewById(R.id.comment);
            // The click and context-menu listeners go on the clickable child rather than the row
            // root, and the details button shares the same onClick.
            RootView = itemView.findViewById(R.id.clickable);
            itemView.findViewById(R.id.button_details).setOnClickListener(this);
            RootView.setOnClickListener(this);
            RootView.setOnCreateContextMenuListener(this);
        }

        void bindData(JSONObject data) {
            CloudFile = data;
            NameText.setText(data.optString("name"));
            // Size is integer-divided: 1500 bytes shows "1 KB", while anything under 1024 bytes or
            // a missing size shows "0 KB".
            CommentText.setText(data.optLong("size")/1024 + " KB");
        }

        public void onClick(View v) {
            if ( v.getId() == R.id.button_details ) {
                // The details button only opens this row's context menu, so it offers the same
                // choices as a long press.
                RootView.showContextMenu();
                return;
            }

            JSONArray history = CloudFile.optJSONArray("history");

            // A file without history entries is ignored on tap. Otherwise entry 0 is downloaded to
            // a fresh local name, so no existing local file is overwritten.
            if ( history != null && history.length() > 0 ) {
                ActivityCloudBrowser.this.ProgressView.setVisibility(View.VISIBLE);
                JSONObject newest = history.optJSONObject(0);
                String history_id = newest.optString("id");
                String local_file_path = generateFilePath( CloudFile.optString("name") );

                (new DownloadFileThread(ActivityCloudBrowser.this,
                        ActivityCloudBrowser.this.Account,
                        ActivityCloudBrowser.this.Token,
                        CloudFile.optString("name"),
                        local_file_path,
                        CloudFile.optString("database_id"),
                        history_id)).start();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            menu.setHeaderTitle(R.string.loc_47);
            JSONArray history = CloudFile.optJSONArray("history");
            if ( history != null ) {

                String date_text;
                JSONObject object;

                DateFormat df = SimpleDateFormat.getDateTimeInstance(
                        DateFormat.LONG, DateFormat.SHORT );
                // Dates are formatted in UTC with a long date and short time in the default
                // locale, and " UTC" is appended so the label states the zone. date_ms is read as
                // epoch milliseconds, as Date expects, so a missing value shows the epoch itself.
                df.setTimeZone(TimeZone.getTimeZone("GMT+00"));

                // The item order is the index into the history array
                for( int i = 0; i < history.length(); i++ ) {
                    object = history.optJSONObject(i);
                    if ( object != null ) {
                        date_text = df.format( new Date(object.optLong("date_ms")) ) + " UTC";
                        // The item id is the entry's numeric id, but onMenuItemClick looks entries
                        // up by order, so entries with equal or missing ids still map to the right
                        // revision.
                        menu.add(Menu.NONE, object.optInt("id"), i, date_text ).setOnMenuItemClickListener(this);
                    }
                }
                // Delete sits in group 1 with order 1000, so it sorts after the history items as
                // long as there are fewer than 1000 of them, and the group divider sets it apart.
                menu.add(1, R.id.button_delete, 1000, R.string.loc_6).setOnMenuItemClickListener(this);
                menu.setGroupDividerEnabled(true);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Delete starts immediately, with no confirmation, and reports through onDeleteDone;
            // unlike a download, it does not show the progress view.
            if ( item.getItemId() == R.id.button_delete ) {
                (new DeleteFileThread(ActivityCloudBrowser.this,
                        ActivityCloudBrowser.this.Account,
                        ActivityCloudBrowser.this.Token,
                        CloudFile.optString("name"),
                        CloudFile.optString("database_id"))).start();
                return true;
            }
            JSONArray history = CloudFile.optJSONArray("history");
            if ( history != null ) {
                // getOrder returns the index used when the menu was built, so this picks the
                // chosen revision. An out-of-range index yields null from optJSONObject, and
                // nothing happens.
                JSONObject entry = history.optJSONObject(item.getOrder());
                if ( entry != null) {
                    ActivityCloudBrowser.this.ProgressView.setVisibility(View.VISIBLE);
                    String history_id = entry.optString("id");
                    String local_file_path = generateFilePath( CloudFile.optString("name") );

                    (new DownloadFileThread(ActivityCloudBrowser.this,
                            ActivityCloudBrowser.this.Account,
                            ActivityCloudBrowser.this.Token,
                            CloudFile.optString("name"),
                            local_file_path,
                            CloudFile.optString("database_id"),
                            history_id)).start();
                }
            }
            // Returning true marks every item click as handled.
            return true;
        }
    }

    /**
     * Posts the listed files, the HTTP status and any exception message to onListFilesDone on the
     * main thread. The activity is held weakly, so a closed screen is not kept alive and simply
     * gets no callback.
     */
    public static class ListFilesThread extends Thread {
        WeakReference<ActivityCloudBrowser> Listener;
        String Account, Token;
        /**
         * ResponseCode stays 0 when the request fails before a status arrives; Error then carries
         * the message.
         */
        int ResponseCode;
        String Error;

        ListFilesThread( ActivityCloudBrowser listener, String account, String token ) {
            Listener = new WeakReference<>(listener);
            Account = account;
            Token = token;
            Error = null;
            ResponseCode = 0;
        }

        @Override
        public void run() {
            final ArrayList<JSONObject> files = new ArrayList<>();

            HttpURLConnection urlConnection = null;
            InputStream in = null;
            BufferedReader br = null;

            try {
                URL url = new URL(Utils.serverURL("https://sync.service.example/list-files"));
                urlConnection = (HttpURLConnection) url.openConnection();
                // Both connecting and each read give up after 30 seconds, and the resulting
                // exception message becomes Error.
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                // The credentials travel as request headers; no request body is written.
                urlConnection.setRequestProperty("account", Account );
                urlConnection.setRequestProperty("token", Token );
                urlConnection.connect();

                ResponseCode = urlConnection.getResponseCode();

                if ( ResponseCode == HttpURLConnection.HTTP_OK ) {

                    in = urlConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(in));

                    StringBuilder text_buffer = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so the body is joined into one string; JSON
                    // parsing does not need them.
                    while ((line = br.readLine()) != null)
                        text_buffer.append(line);

                    JSONArray json_array = new JSONArray(text_buffer.toString());

                    for( int i = 0; i < json_array.length(); i++ )
                        files.add(json_array.optJSONObject(i));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Catching Exception also covers a malformed JSON body, whose message is then
                // shown; files keeps whatever was added before the failure.
                Error = e.getLocalizedMessage();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
                try {
                    if (br != null) br.close();
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The callback is posted to the main looper inside finally, so it runs after every
                // outcome and touches views only on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if ( Listener.get() != null )
                            Listener.get().onListFilesDone( files, ResponseCode, Error);
                    }
                });
            }
        }
    }

    /**
     * Downloads one revision, selected by database id, escaped file name and history id, straight
     * into LocalFile, then reports the status and any error to onDownloadDone on the main thread.
     */
    public static class DownloadFileThread extends Thread {
        WeakReference<ActivityCloudBrowser> Listener;
        String FileName, LocalFile, DataBaseID, HistoryID, Account, Token;
        int ResponseCode;
        String Error;

        DownloadFileThread( ActivityCloudBrowser listener, String account, String token,
                            String file_name, String local_file, String db_id, String history_id ) {
            Listener = new WeakReference<>(listener);
            FileName = file_name;
            LocalFile = local_file;
            DataBaseID = db_id;
            HistoryID = history_id;
            Account = account;
            Token = token;
            Error = null;
        }

        @Override
        public void run()
        {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                URL url = new URL(Utils.serverURL("https://sync.service.example/download"));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("account", Account);
                urlConnection.setRequestProperty("token", Token);
                urlConnection.setRequestProperty("database_id", DataBaseID);
                urlConnection.setRequestProperty("database", Utils.EscSequence( FileName ));
                urlConnection.setRequestProperty("history_id", HistoryID);
                urlConnection.connect();

                ResponseCode = urlConnection.getResponseCode();

                // A non-200 status writes nothing, so no local file is created, and onDownloadDone
                // shows the decoded status.
                if ( ResponseCode == HttpURLConnection.HTTP_OK ) {

                    in = urlConnection.getInputStream();
                    out = new FileOutputStream(LocalFile);

                    // Copies the body in 1024-byte chunks until read returns -1 at the end of the
                    // stream.
                    byte[] buf = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = in.read(buf)) != -1)
                        out.write(buf, 0, bytesRead);
                    out.flush();
                }

            } catch (IOException e) {
                e.printStackTrace();
                Error = e.getLocalizedMessage();
                // On an I/O failure the partly written file is deleted, so no truncated database
                // is left in the files directory.
                new File(LocalFile).delete();
            } finally {
                try {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                    if (in != null) in.close();
                    if (out != null) out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if ( Listener.get() != null )
                            Listener.get().onDownloadDone( ResponseCode, Error);
                    }
                });
            }
        }
    }

    /**
     * Sends one delete request and passes only the status and any error to onDeleteDone; the
     * response body is never read.
     */
    public static class DeleteFileThread extends Thread {
        WeakReference<ActivityCloudBrowser> Listener;
        String FileName, DataBaseID, Account, Token;
        int ResponseCode;
        String Error;

        DeleteFileThread( ActivityCloudBrowser listener, String account, String token, String file_name, String db_id ) {
            Listener = new WeakReference<>(listener);
            FileName = file_name;
            DataBaseID = db_id;
            Account = account;
            Token = token;
            Error = null;
        }

        @Override
        public void run()
        {
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(Utils.serverURL("https://sync.service.example/delete"));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("account", Account);
                urlConnection.setRequestProperty("token", Token);
                urlConnection.setRequestProperty("database_id", DataBaseID);
                urlConnection.setRequestProperty("database", Utils.EscSequence( FileName ));
                urlConnection.connect();

                // getResponseCode waits for the server's reply, so the callback fires only after
                // the server has answered or the request has failed.
                ResponseCode = urlConnection.getResponseCode();

            } catch (IOException e) {
                e.printStackTrace();
                Error = e.getLocalizedMessage();
            }
            finally {
                if (urlConnection != null)
                    urlConnection.disconnect();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if ( Listener.get() != null )
                            Listener.get().onDeleteDone( ResponseCode, Error);
                    }
                });
            }
        }
    }
}
