/*
 * Keeps the local database in step with a Dropbox folder using background threads.
 * DownloadAndSyncThread lists the cloud folder and downloads a changed "main" file plus any files
 * starting with the database ID that are not cached yet. It reports to its listener on the main
 * thread and then starts SyncDataBaseTask, which merges or imports those files and, when
 * uploading, saves a "main" copy into the upload folder for UploadFilesThread. LongPollThread
 * waits for folder changes and starts a download-and-sync pass for each. All of them share
 * DataBase state: the client, the cache and upload folders, and the "DropboxFileRevision"
 * preference.
 */
package com.sydeza.finance.utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.database.DataBase;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteArg;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderGetLatestCursorResult;
import com.dropbox.core.v2.files.ListFolderLongpollResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class Dropbox {
    /**
     * LongPollThread sets this to null whenever its loop ends, for any reason.
     */
    public static LongPollThread sLongPollThread;

    public interface SyncDataBaseListener {
        /**
         * Receives the last error message of the pass, or null when every step succeeded.
         */
        void onSyncDone(String error);
    }

    /**
     * Runs one download pass. It never merges files itself; it hands the downloaded list to
     * SyncDataBaseTask on the main thread.
     */
    public static class DownloadAndSyncThread extends Thread {
            /**
             * Held weakly so a pending pass does not keep the listener alive; if it has been
             * collected, no callback is made, but the sync task still runs.
             */
            WeakReference<SyncDataBaseListener> Listener;
            /**
             * Only the latest failure is kept, because a download error overwrites a listing
             * error.
             */
            String Error;
            /**
             * When true, main is fetched even if its revision is unchanged, and the database is
             * saved and uploaded afterwards.
             */
            boolean Upload;

            public DownloadAndSyncThread(SyncDataBaseListener listener, boolean upload) {
                Log.d("Dropbox","DownloadAndSyncThread");
                Listener = new WeakReference<>(listener);
                Error = null;
                Upload = upload;
            }

            @Override
            public void run() {
                DbxClientV2 client = DataBase.DropboxClient;
                if (client==null || !DataBase.IsOpened()) return;
                String cacheFolder = DataBase.CacheFolder;
                String path = DataBase.cloudFolder();
                String revision = DataBase.Preferences.getString("DropboxFileRevision","");
                final ArrayList<FileMetadata> files = new ArrayList<>();
                boolean mainfile_exists = false;
                try {
                    ListFolderResult result = client.files().listFolder(path);
                    // Pages through the folder listing with the cursor until the server reports no
                    // more entries.
                    while (true) {
                        // Read before the entries are handled, so the cursor used below belongs to
                        // this same page.
                        boolean hasMore = result.getHasMore();
                        for (Metadata metadata : result.getEntries()) {
                            if (metadata instanceof FileMetadata) {
                                if (metadata.getName().equalsIgnoreCase("main")) {
                                    mainfile_exists = true;
                                    // The stored revision is the one last merged or uploaded, so
                                    // an unchanged main is skipped unless this is an upload pass.
                                    if (Upload || !revision.equals(((FileMetadata)metadata).getRev())) {
                                        files.add((FileMetadata)metadata);
                                    }
                                }
                                File f = new File(cacheFolder + File.separator + metadata.getName());
                                // Files named with the database ID prefix are queued only when
                                // absent from the cache, so a file kept in the cache is not
                                // downloaded again.
                                if (metadata.getName().startsWith(String.valueOf(DataBase.GetID())) && !f.exists()) {
                                    files.add((FileMetadata) metadata);
                                }
                            }
                        }

                        if (!hasMore) {
                            break;
                        }

                        result = client.files().listFolderContinue(result.getCursor());
                    }
                } catch (DbxException e) {
                    // A listing error does not stop the pass: files queued from earlier pages are
                    // still downloaded and synced.
                    Error = e.getLocalizedMessage();
                    e.printStackTrace();
                }

                if (!mainfile_exists) {
                    // With no main file in the cloud, this pass also saves and uploads one.
                    Upload = true;
                }

                try {
                    for (FileMetadata file : files) {
                        // Closing the database mid-download ends the thread with no listener
                        // callback and no sync task.
                        if (!DataBase.IsOpened()) return;
                        // Each file is written to the cache under its cloud name, replacing any
                        // older copy.
                        try (FileOutputStream outputStream = new FileOutputStream(cacheFolder + File.separator + file.getName())) {
                            DataBase.DropboxClient.files().download(path + "/" + file.getName()).download(outputStream);
                        }
                    }
                } catch (DbxException | IOException e) {
                    // The first failed download stops the rest, but the full list is still passed
                    // to SyncDataBaseTask.
                    Error = e.getLocalizedMessage();
                    e.printStackTrace();
                }
                // return result main thread
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The listener hears the result before the cloud files are merged.
                        if (Listener.get()!=null) Listener.get().onSyncDone(Error);
                        // processing files
                        new SyncDataBaseTask(files, Upload).execute();
                    }
                };
                // The task is created and executed from the main looper, where AsyncTask.execute
                // is meant to be called.
                mainHandler.post(myRunnable);
            }
    }

    private static class SyncDataBaseTask extends AsyncTask<Void, Void, Void> {
         ArrayList<FileMetadata> Files;
         boolean Upload;

        SyncDataBaseTask(ArrayList<FileMetadata> files, boolean upload) {
            Log.d("Dropbox","SyncDataBaseTask");
            Files = files;
            Upload = upload;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!DataBase.IsOpened()) return null;
            // An undo snapshot is taken only when there is something to import.
            if (!Files.isEmpty()) DataBase.InitUndo(DataBase.UNDO_IMPORT);
            for (FileMetadata file : Files) {
                String fileName = DataBase.CacheFolder + File.separator + file.getName();
                if (file.getName().equalsIgnoreCase("main")) {
                    // The revision is saved only when the sync returns ERR_OK. The file is
                    // deleted either way, so a failed sync is retried on the next run.
                    if (DataBase.SynchronizeFromFile(fileName) == DataBase.ERR_OK) {
                        DataBase.Preferences.edit().putString("DropboxFileRevision", file.getRev()).apply();
                        Log.d("Dropbox","Sync main");
                    }
                    (new File(fileName)).delete();
                }
                else {
                    int res = DataBase.ImportAutoSyncData(fileName);
                    // Other results leave the file in the cache, and because cached names are
                    // skipped when listing, it is not fetched again.
                    if (5 == res) {
                        (new File(fileName)).delete();
                    }
                }

            }
            if (Upload) {
                // This runs after the merge, so the uploaded main includes the data just imported.
                DataBase.SaveAs(DataBase.uploadFolder() + File.separator + "main");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The sync date is stamped on every run, even when the database was closed and nothing
            // was processed.
            DataBase.Preferences.edit().putLong("LastSyncDate", (new Date()).getTime()).apply();
            // Screens are told to refresh only when files were processed.
            if (!Files.isEmpty())
                LocalBroadcastManager.getInstance(SydezaFinanceApplication.Context)
                        .sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
            if (Upload) {
                // Started here, after doInBackground has written the main file, so the upload
                // finds it in the folder.
                new UploadFilesThread().start();
            }
        }
    }

    /**
     * Deletes the named files from the cloud folder with a single batch call; the paths use the
     * cloud folder as it was at construction.
     */
    public static class DeleteFilesThread extends Thread {
        private ArrayList<DeleteArg> mFiles;

        public DeleteFilesThread(ArrayList<String> fileNames) {
            mFiles = new ArrayList<>();
            for (String fileName : fileNames) {
                mFiles.add(new DeleteArg(DataBase.cloudFolder() + "/" + fileName));
            }
        }

        @Override
        public void run() {
            DbxClientV2 client = DataBase.DropboxClient;
            if (client==null) return;
            try {
                client.files().deleteBatch(mFiles);
            } catch (DbxException e) {
                // Failures are only logged; the caller is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the account email and stores it while the database is open. The setup broadcast is
     * sent on the main thread whether or not the lookup succeeded.
     */
    public static class UpdateAccountInfoThread extends Thread {

        public UpdateAccountInfoThread() {
        }

        @Override
        public void run() {
            DbxClientV2 client = DataBase.DropboxClient;
            if (client==null) return;
            String email = null;
            try {
                email = client.users().getCurrentAccount().getEmail();
                if (DataBase.IsOpened()) DataBase.syncSetDropboxAccount(email);
            } catch (DbxException e) {
                e.printStackTrace();
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(SydezaFinanceApplication.Context)
                            .sendBroadcast(new Intent("com.sydeza.finance.SyncSetupBroadcast"));
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Sends every file in the upload folder, overwriting cloud copies without notifications, and
     * removes each local file once it is sent.
     */
    public static class UploadFilesThread extends Thread {

        @Override
        public void run() {
            Log.d("Dropbox","UploadFilesThread");
            DbxClientV2 client = DataBase.DropboxClient;
            if (client==null || !DataBase.IsOpened()) return;
            try {
                String cloudPath = DataBase.cloudFolder();
                for (File file:new File(DataBase.uploadFolder()).listFiles()) {
                    FileMetadata uploaded;
                    try (FileInputStream in = new FileInputStream(file)) {
                        uploaded = client.files().uploadBuilder(cloudPath + "/" + file.getName())
                                .withMode(WriteMode.OVERWRITE)
                                .withMute(true)
                                .uploadAndFinish(in);
                    }

                    // A failure stops the loop, and the files not yet sent stay in the folder for
                    // the next upload.
                    if (uploaded!=null) {
                        file.delete();
                        if (file.getName().equalsIgnoreCase("main") && DataBase.IsOpened()) {
                            // Storing the new main revision lets the next download pass skip the
                            // file just uploaded.
                            DataBase.Preferences.edit().putString("DropboxFileRevision",uploaded.getRev()).apply();
                        }
                    }
                }
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }

    public static class LongPollThread extends Thread {
        public LongPollThread() {
        }

        @Override
        public void run() {
            try {
                DbxClientV2 client;
                // Checked before every poll, so the loop ends once the thread is interrupted, the
                // client is gone, the database closes or auto-sync is turned off.
                while ( !interrupted() &&
                        (client = DataBase.DropboxClient) != null &&
                        DataBase.IsOpened() &&
                        DataBase.IsAutoSyncEnabled()) {
                    Log.d("Dropbox", "LongPoolRun");
                    // Start cursor
                    ListFolderGetLatestCursorResult cursor_result = client.files().
                            listFolderGetLatestCursorBuilder(DataBase.cloudFolder()).
                            withRecursive(false).start();
                    // A fresh cursor is taken each round, so the poll reports only changes made
                    // after this point.
                    String cursor = cursor_result.getCursor();
                    // start longpoll
                    ListFolderLongpollResult longpoll_result = client.files().
                            listFolderLongpoll(cursor);
                    // For example, a backoff of 30 sleeps 30000 ms; an interrupt during the sleep
                    // throws, and the catch ends the thread.
                    if (null!=longpoll_result.getBackoff()) {
                        // The server's backoff value, in seconds, is honoured before polling again.
                        sleep(longpoll_result.getBackoff() * 1000);
                    }
                    if (longpoll_result.getChanges() && !interrupted()) {
                        // A change starts a download-only pass with no listener; the pass still
                        // uploads if the cloud has no main file.
                        new DownloadAndSyncThread(null, false).start();
                    }
                }
            }
            catch (Exception e) {e.printStackTrace();}
            finally {
                Log.d("Dropbox","LongPoolStop");
                // Runs on every exit, including errors, so the shared field does not keep a
                // finished thread.
                Dropbox.sLongPollThread = null;
            }
        }
    }
}
