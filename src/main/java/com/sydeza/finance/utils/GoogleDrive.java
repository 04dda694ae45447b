/*
 * Keeps a local database file in step with Google Drive through one shared GoogleApiClient held in
 * a static field. Worker threads run blocking Drive calls: helpers find or create a data folder in
 * the Drive root and, inside it, a ".sync" folder named after the database, while the main
 * database file is found by title across all of Drive. DownloadAndSyncThread fetches part files
 * and the main file, then posts to the main thread, which stores the remote modified time and
 * starts SyncDataBaseTask to merge them. When an upload is wanted, that task copies the database
 * into a local staging folder and queues UploadMainFileThread. Other threads upload staged part
 * files, rename, trash or delete Drive items, list files, and add or remove change listeners, with
 * results posted to weakly held listeners on the main looper.
 */
package com.sydeza.finance.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.SydezaFinanceApplication.SyncDataBaseListener;
import com.sydeza.finance.R;
import com.sydeza.finance.database.DataBase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeListener;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FilenameUtils;

public class GoogleDrive {

    /**
     * Appended to the application cache directory to form the local staging folder from which
     * files are uploaded.
     */
    private static final String DRIVE_CACHE_FOLDER = "/GoogleDrive";
    /**
     * Exact title of the folder in the Drive root that holds the main database file and the
     * ".sync" folders.
     */
    private static final String DATA_FOLDER = "Sydeza Finance";


    /**
     * Built and connected only by getAPI. Most worker threads only read it and return at once
     * while it is null or disconnected, so they do nothing until a getAPI caller has run first.
     */
    public static GoogleApiClient mDriveApi;

    /**
     * Returns the staging folder path, creating the folder when absent. mkdir makes only the last
     * level, so the cache directory must already exist, and the path is returned even if mkdir
     * fails.
     */
    public static String uploadFolder() {

        String upload_folder = SydezaFinanceApplication.CacheDir + DRIVE_CACHE_FOLDER;
        File uF = new File(upload_folder);
        if (!uF.exists()) {
            uF.mkdir();
        }
        return upload_folder;

    }

    /**
     * Blocks until the file is opened, then overwrites fileName. Returns true only after the whole
     * stream is copied. An open failure or an IOException gives false; after an IOException the
     * partial file is deleted, so it is not taken for a downloaded one.
     */
    public static boolean download(DriveFile driveFile, String fileName)
    {

        // await blocks until Drive answers, so this must run off the main thread, as every caller
        // here does.
        DriveApi.DriveContentsResult driveContentsResult = driveFile.open(mDriveApi, DriveFile.MODE_READ_ONLY, null).await();
        if (driveContentsResult.getStatus().isSuccess()) {

            try (InputStream input = driveContentsResult.getDriveContents().getInputStream();
                 FileOutputStream output = new FileOutputStream(fileName)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // read returns -1 at end of stream, and it cannot return 0 with a non-empty
                // buffer, so the loop stops exactly at the end.
                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                new File(fileName).delete();
            } finally {
                // try-with-resources closes both streams before this finally block runs, so the
                // contents handle is released only after reading ends, on success and on failure
                // alike.
                driveContentsResult.getDriveContents().discard(mDriveApi);
            }
        }
        return false;

    }


    /**
     * Resolves both paths canonically, which removes ".." and follows links, and accepts the name
     * only if its result lies strictly below the folder. With folder "/d/sync", "5.1" gives
     * "/d/sync/5.1" and passes, while "../x" gives "/d/x" and fails. An empty name or "." resolves
     * to the folder itself, which has no trailing separator, so it also fails. A null name or a
     * canonicalization error gives false.
     */
    private static boolean isInsideFolder(String folder, String name) {
        if (name == null) return false;
        try {
            String base = new File(folder).getCanonicalPath();
            String path = new File(folder, name).getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the client once, with the Drive API and the app-folder and file scopes. If it is not
     * connected, this starts a connection and blocks until either callback fires, so it may return
     * a client that is still not connected and callers must check isConnected.
     */
    private static GoogleApiClient getAPI(Context context) {
        if (mDriveApi == null) {
            mDriveApi = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addScope(Drive.SCOPE_FILE)
                    .build();
        }

        if (!mDriveApi.isConnected()) {
            // A count of one means whichever callback comes first, success or failure, releases
            // the wait.
            final CountDownLatch latch = new CountDownLatch(1);
            GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnected(Bundle bundle)
                {
                    latch.countDown();
                }

                @Override
                public void onConnectionSuspended(int i) {
                }
            };
            mDriveApi.registerConnectionCallbacks(connectionCallbacks);

            GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    latch.countDown();
                }
            };
            mDriveApi.registerConnectionFailedListener(connectionFailedListener);

            // connect is asynchronous; only the latch makes this method wait for its outcome.
            mDriveApi.connect();

            try {
                // An interrupt ends the wait early, and the client is returned while it may still
                // be connecting.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This attempt's callbacks are dropped, so they do not pile up on the shared client.
            mDriveApi.unregisterConnectionCallbacks(connectionCallbacks);
            mDriveApi.unregisterConnectionFailedListener(connectionFailedListener);
        }

        return mDriveApi;
    }

    /**
     * Returns the first folder in the Drive root whose title equals the data folder name and is
     * not trashed. When none is found, including when the query itself fails, a new folder with
     * that title is created in the root. Returns null if creation fails or anything throws.
     */
    private static DriveId get_data_folder(GoogleApiClient googleApiClient) {
        DriveId res = null;

        try {
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE,  DATA_FOLDER))
                    .build();

            DriveApi.MetadataBufferResult metadataBufferResult = Drive.DriveApi.getRootFolder(googleApiClient).queryChildren(googleApiClient, query).await();

            if (metadataBufferResult.getStatus().isSuccess()) {
                for (Metadata m : metadataBufferResult.getMetadataBuffer()) {
                    if (!m.isFolder()) continue;
                    if (m.isTrashed()) continue;
                    res = m.getDriveId();
                    break;
                }
            }

            if (res == null) {
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(DATA_FOLDER).build();

                DriveFolder.DriveFolderResult folderResult = Drive.DriveApi.getRootFolder(googleApiClient).createFolder(googleApiClient, changeSet).await();
                if(folderResult.getStatus().isSuccess())
                    res = folderResult.getDriveFolder().getDriveId();

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Searches all of Drive, not only the data folder, for an exact title. Items in the app
     * folder, folders and trashed items are skipped, and the first remaining match is returned.
     * Drive allows duplicate titles, so with several matches the result depends on the query's
     * order. Returns null when nothing matches or on any exception.
     */
    private static Metadata get_main_file(GoogleApiClient googleApiClient, String fileDbName) {
        Metadata res = null;
        try {
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, fileDbName))
                    .build();

            DriveApi.MetadataBufferResult metadataBufferResult = Drive.DriveApi.query(googleApiClient, query).await();
            if (metadataBufferResult.getStatus().isSuccess()) {
                for (Metadata m : metadataBufferResult.getMetadataBuffer()) {
                    if (m.isInAppFolder()) continue;
                    if (m.isFolder()) continue;
                    if (m.isTrashed()) continue;
                    res = m;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Finds or creates the sync folder inside the data folder. The name is the database file's
     * base name plus ".sync", so "/x/budget.pfd" gives "budget.sync". Calling this can also create
     * the data folder. Returns null if either folder cannot be found or made.
     */
    private static DriveId get_sync_folder(GoogleApiClient googleApiClient) {

        DriveId res = null;
        try {
            DriveId dataFolder = get_data_folder(googleApiClient);
            if(dataFolder != null)
            {
                String name = FilenameUtils.getBaseName(DataBase.GetFileName())+".sync";
                Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, name))
                    .build();

                DriveApi.MetadataBufferResult metadataBufferResult = dataFolder.asDriveFolder().queryChildren(googleApiClient, query).await();

                if (metadataBufferResult.getStatus().isSuccess()) {
                    for (Metadata m : metadataBufferResult.getMetadataBuffer()) {
                        if (m.isInAppFolder()) continue;
                        if (!m.isFolder()) continue;
                        if (m.isTrashed()) continue;
                        res = m.getDriveId();
                        break;
                    }
                }

                if (res == null) {
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(name).build();
                    DriveFolder.DriveFolderResult folderResult = dataFolder.asDriveFolder().createFolder(googleApiClient, changeSet).await();
                    if(folderResult.getStatus().isSuccess())
                        res = folderResult.getDriveFolder().getDriveId();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;

    }

    /**
     * Lists every non-folder, non-trashed item whose title contains ".pfd", sorted by title, and
     * hands the list to the listener on the main thread. A failed query posts an empty list. A
     * missing or disconnected client returns before posting, so the listener is then never called.
     */
    public static class ListFilesThread extends Thread {

        public interface Listener {
            void onFilesListed(ArrayList<Metadata> files);
        }

        /**
         * Held weakly, so a listener that has been garbage collected is skipped rather than kept
         * alive by the thread.
         */
        WeakReference<Listener> mListener;

        public ListFilesThread(Listener listener) {
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            if (mDriveApi == null) return;
            if (!mDriveApi.isConnected()) return;
            final ArrayList<Metadata> files = new ArrayList<>();
            Query query = new Query.Builder().addFilter(Filters.contains(SearchableField.TITLE, ".pfd")).
                    setSortOrder(new SortOrder.Builder().addSortAscending(SortableField.TITLE).build()).
                    build();

            DriveApi.MetadataBufferResult metadataBufferResult = Drive.DriveApi.query(mDriveApi, query).await();
            if (metadataBufferResult.getStatus().isSuccess()) {
                for (Metadata m : metadataBufferResult.getMetadataBuffer()) {
                    if (m.isFolder()) continue;
                    if (m.isTrashed()) continue;
                    files.add(m);
                }
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mListener.get() != null)
                        mListener.get().onFilesListed(files);
                }
            });

        }
    }

    /**
     * Moves to the trash every non-trashed ".sync" folder in the data folder whose title equals
     * the derived name. The trash requests are not awaited, so the thread can end before Drive
     * applies them.
     */
    public static class DeleteDataBaseThread extends Thread {

        String mName;

        public DeleteDataBaseThread(String fileName) {
            // removeExtension keeps any directory part, so a bare name is needed for the title to
            // match: "budget.pfd" gives "budget.sync", but "/x/budget.pfd" gives "/x/budget.sync".
            mName = FilenameUtils.removeExtension(fileName)+".sync";
        }

        @Override
        public void run() {
            if (mDriveApi == null) return;
            if (!mDriveApi.isConnected()) return;

            // get_data_folder creates the data folder when it is absent, so this thread can create
            // it even though it only deletes.
            DriveId dataFolder = get_data_folder(mDriveApi);
            if (dataFolder == null)
                return;

            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, mName))
                    .build();

            DriveApi.MetadataBufferResult metadataBufferResult = dataFolder.asDriveFolder().queryChildren(mDriveApi, query).await();
            if (metadataBufferResult.getStatus().isSuccess()) {
                for (Metadata m : metadataBufferResult.getMetadataBuffer()) {
                    if (m.isInAppFolder()) continue;
                    if (!m.isFolder()) continue;
                    if (m.isTrashed()) continue;
                    m.getDriveId().asDriveFolder().trash(mDriveApi);
                }
            }
        }
    }

    /**
     * Renames each matching non-trashed ".sync" folder in the data folder from the old derived
     * title to the new one. Both titles are built as in DeleteDataBaseThread, so bare file names
     * are expected.
     */
    public static class RenameDataBaseThread extends Thread {

        String mName;
        String mNewName;

        public RenameDataBaseThread(String fileName, String newFileName) {
            mName = FilenameUtils.removeExtension(fileName)+".sync";
            mNewName = FilenameUtils.removeExtension(newFileName)+".sync";
        }

        @Override
        public void run() {
            if (mDriveApi == null) return;
            if (!mDriveApi.isConnected()) return;

            DriveId dataFolder = get_data_folder(mDriveApi);
            if (dataFolder == null)
                return;

            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, mName))
                    .build();

            DriveApi.MetadataBufferResult metadataBufferResult = dataFolder.asDriveFolder().queryChildren(mDriveApi, query).await();
            if (metadataBufferResult.getStatus().isSuccess()) {
                for (Metadata m : metadataBufferResult.getMetadataBuffer()) {
                    if (m.isInAppFolder()) continue;
                    if (!m.isFolder()) continue;
                    if (m.isTrashed()) continue;

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(mNewName).build();
                    // updateMetadata is not awaited; its result is ignored and the thread may
                    // finish first.
                    m.getDriveId().asDriveFolder().updateMetadata(mDriveApi, changeSet);
                }
            }
        }
    }

    /**
     * Deletes, rather than trashes, Drive files whose titles contain "<database id>." and also
     * appear exactly in the given list. The search covers all of Drive, not only the sync folder.
     */
    public static class RemovePartsThread extends Thread {

        private ArrayList<String> mParts;

        public RemovePartsThread(ArrayList<String> parts) {
            // The caller's list itself is kept, so later changes the caller makes to it are seen
            // when run reads it.
            mParts = parts;
        }

        @Override
        public void run() {
            if (mDriveApi == null) return;
            if (!mDriveApi.isConnected()) return;
            Query query = new Query.Builder().addFilter(Filters.contains(SearchableField.TITLE, String.valueOf(DataBase.GetID()) + ".")).build();
            DriveApi.MetadataBufferResult metadataBufferResult = Drive.DriveApi.query(mDriveApi, query).await();
            if (metadataBufferResult.getStatus().isSuccess()) {
                for (Metadata m : metadataBufferResult.getMetadataBuffer()) {
                    if (m.isFolder()) continue;
                    if (!mParts.contains(m.getTitle())) continue;
                    DriveResource dr = m.getDriveId().asDriveResource();
                    // delete is not awaited, so failures are not reported.
                    dr.delete(mDriveApi);
                }
            }
        }
    }

    /**
     * Downloads new part files and, when needed, the main database file, then hands control to the
     * main thread to start the merge. mUpload starts as the caller's choice and is forced true
     * when the remote main file is missing or more than a day old.
     */
    public static class DownloadAndSyncThread extends Thread {

        WeakReference<SyncDataBaseListener> mListener;
        Context mContext;
        String mError;
        long mLastModifiedDate;
        boolean mUpload;
        String mRemoteFileName;

        public DownloadAndSyncThread(SyncDataBaseListener listener, Context context, boolean upload) {
            Log.d("GoogleDrive", "DownloadAndSyncThread");
            mListener = new WeakReference<>(listener);
            mContext = context;
            mError = null;
            // Read once at construction, with a default of 0 when nothing is stored yet; it is
            // compared with the remote modified time in run.
            mLastModifiedDate = DataBase.Preferences.getLong("GoogleFileLastModofiedDate", 0);
            mUpload = upload;
            // Last path segment of the database path, so "/x/budget.pfd" gives "budget.pfd".
            mRemoteFileName = Uri.parse(DataBase.GetFileName()).getLastPathSegment();
        }

        @Override
        public void run() {
            // getAPI may connect here. When the client is still not connected, the listener gets a
            // localized error string and no Drive work is done.
            if (!getAPI(mContext).isConnected() || Drive.DriveApi.getRootFolder(getAPI(mContext)) == null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener.get() != null)
                            mListener.get().onSyncDone(mContext.getResources().getString(R.string.loc_1204));
                    }
                });
                return;
            }

            // Awaited so the queries below see the latest remote state; the sync status itself is
            // ignored.
            Drive.DriveApi.requestSync(getAPI(mContext)).await();

            String fileDbName = Uri.parse(DataBase.GetFileName()).getLastPathSegment();
            final ArrayList<String> localParts = new ArrayList<>();

            /*************  Download part files *************/

            ArrayList<Metadata> parts = new ArrayList<>();
            // Part files are named starting with "<database id>." and are looked up only inside
            // the sync folder. The query matches the text anywhere in the title ("12.5" holds
            // "2."), so the title's start is checked too.
            Query query = new Query.Builder().addFilter(Filters.contains(SearchableField.TITLE, String.valueOf(DataBase.GetID()) + ".")).build();
            // Looking up the sync folder can create it and the data folder. When it cannot be
            // found or made, no parts are downloaded.
            DriveId syncFolder = get_sync_folder(getAPI(mContext));
            if (syncFolder != null) {
                DriveApi.MetadataBufferResult metadataBufferResult = syncFolder.asDriveFolder().queryChildren(getAPI(mContext), query).await();
                if (metadataBufferResult.getStatus().isSuccess()) {
                    for (Metadata m : metadataBufferResult.getMetadataBuffer()) {
                        if (m.isFolder()) continue;
                        if (!m.getTitle().startsWith(DataBase.GetID() + ".")) continue;
                        parts.add(m);
                    }
                }
            }

            for (Metadata md : parts) {
                // A title that would resolve outside the local sync folder, such as one holding
                // "../", is never written.
                if (!isInsideFolder(DataBase.GetSyncFolder(), md.getTitle())) continue;
                String fileName = DataBase.GetSyncFolder() + "/" + md.getTitle();
                if (new File(fileName).exists()) continue; // already downloaded
                // Only titles downloaded in this run go into localParts, which are the parts later
                // shared and imported. Files already on disk from earlier runs are not imported
                // again.
                if (download(md.getDriveId().asDriveFile(), fileName))
                    localParts.add(md.getTitle());
            }

            /*************  Download main file  *************/

            Metadata mainFile = get_main_file(getAPI(mContext), mRemoteFileName);
            if (mainFile != null) {
                // The threshold is 24*60*60*1000 = 86,400,000 ms. A file modified 25 hours ago
                // gives a delta of 90,000,000, which exceeds it and sets mUpload.
                long now = new Date().getTime();
                long old = mainFile.getModifiedDate().getTime();
                long delta = now - old;
                if (delta > 24 * 60 * 60 * 1000) mUpload = true;
                // The main file is downloaded only when its remote modified time differs from the
                // stored one, and that time is kept only once the download succeeds, so a failed
                // one is tried again. UploadMainFileThread stores the time of its own upload, so the
                // file it just wrote is not fetched back.
                if (mainFile.getModifiedDate().getTime() != mLastModifiedDate) {
                    Log.d("GoogleDrive", "DownloadAndSyncThread: downloading main file");
                    // Written into the cache directory under the remote name, the exact path
                    // SyncDataBaseTask checks, merges and then deletes.
                    if (download(mainFile.getDriveId().asDriveFile(), SydezaFinanceApplication.CacheDir + "/" + fileDbName))
                        mLastModifiedDate = mainFile.getModifiedDate().getTime();
                }
            } else {
                // No usable remote main file, so an upload is requested to create one.
                mUpload = true;
            }

            /*************  Synchronize database  *************/

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread after all downloads. The stored modified time is
                    // saved and the merge started only while the database is open; otherwise the
                    // old time stays stored, so the next run downloads again.
                    if (mListener.get() != null) mListener.get().onFileDownloaded(mError);
                    if (!localParts.isEmpty())
                        SydezaFinanceApplication.ShareAutoSyncData(localParts, 1);
                    if (DataBase.IsOpened()) {
                        DataBase.Preferences.edit().putLong("GoogleFileLastModofiedDate", mLastModifiedDate).apply();
                        // mListener.get() may be null here, in which case SyncDataBaseTask sends a
                        // broadcast instead of calling back.
                        new SyncDataBaseTask(mListener.get(), mContext, localParts, mUpload).execute();
                    }
                }
            });
        }
    }

    /**
     * Uploads each staged file whose name starts with "<database id>." as a new file in the sync
     * folder. The local copy is deleted only after creation succeeds, so failed files stay staged
     * for the next run.
     */
    public static class UploadAutoSyncFilesThread extends Thread {

        public UploadAutoSyncFilesThread() {
            Log.d("GoogleDrive", "UploadFilesThread");
        }

        @Override
        public void run() {
            if (mDriveApi == null) return;
            if (!mDriveApi.isConnected()) return;
            File googleFolder = new File(uploadFolder());
            File[] files = googleFolder.listFiles();
            DriveId syncFolder = get_sync_folder(mDriveApi);
            if (syncFolder != null) {
                for (File file : files) {
                    // With id 12, "12.3" matches but "123.1" does not, because the prefix includes
                    // the dot.
                    if (file.getName().startsWith(DataBase.GetID() + ".")) {
                        DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(mDriveApi).await();
                        if (driveContentsResult.getStatus().isSuccess()) {

                            try {
                                DriveContents driveContents = driveContentsResult.getDriveContents();
                                OutputStream outputStream = driveContents.getOutputStream();
                                try (InputStream inputStream = new FileInputStream(file)) {
                                    byte[] buffer = new byte[1024];
                                    int bytesRead;
                                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, bytesRead);
                                    }
                                }
                                MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(file.getName()).setMimeType("application/octet-stream").build();
                                DriveFolder.DriveFileResult fileResult = syncFolder.asDriveFolder().createFile(mDriveApi, changeSet, driveContents).await();
                                if (fileResult.getStatus().isSuccess())
                                    file.delete();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On a read or write error the new contents are dropped; on
                                // success they pass to createFile instead.
                                driveContentsResult.getDriveContents().discard(mDriveApi);
                            }
                        }
                    }
                }

                // Done once per run after the loop, even when no file matched, and awaited before
                // the thread ends.
                MetadataChangeSet set = new MetadataChangeSet.Builder().setLastViewedByMeDate(new Date()).build();
                syncFolder.asDriveFolder().updateMetadata(mDriveApi, set).await();
            }
        }
    }

    /**
     * Writes a staged local copy to Drive. An existing main file is overwritten and committed;
     * otherwise a new file is created in the data folder. mError stays null on success, holds a
     * message or an empty string on failure, and is reported on the main thread.
     */
    public static class UploadMainFileThread extends Thread  {

        WeakReference<SyncDataBaseListener> mListener;
        String mError;
        String mRemoteFileName;
        String mLocalFileName;

        public UploadMainFileThread(String fileName, SyncDataBaseListener listener) {
            mListener =  new WeakReference<>(listener);
            mError = null;
            mRemoteFileName = Uri.parse(DataBase.GetFileName()).getLastPathSegment();
            mLocalFileName = fileName;

            Log.d("GoogleDrive", "UploadMainFileThread " );
        }

        @Override
        public void run() {
            // An empty string marks a failure with no message, which keeps it apart from null,
            // meaning success.
            if (mDriveApi == null)
                mError = "";
            else if (!mDriveApi.isConnected())
                mError = "";
            else if (Drive.DriveApi.getRootFolder(mDriveApi) == null)
                mError = "";
            else {
                Metadata mainFile = get_main_file(mDriveApi, mRemoteFileName);
                if (mainFile != null) {
                    DriveFile driveFile = mainFile.getDriveId().asDriveFile();

                    DriveApi.DriveContentsResult driveContentsResult = driveFile.open(mDriveApi, DriveFile.MODE_WRITE_ONLY, null).await();
                    if (driveContentsResult.getStatus().isSuccess()) {

                        try {
                            DriveContents driveContents = driveContentsResult.getDriveContents();
                            OutputStream outputStream = driveContents.getOutputStream();
                            try (FileInputStream inputStream = new FileInputStream(mLocalFileName)) {
                                byte[] buffer = new byte[1024];
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, bytesRead);
                                }
                            }
                            // commit is awaited; a failed status becomes the error, using an empty
                            // string when Drive gives no message.
                            Status status = driveContents.commit(mDriveApi, null).await();
                            if (!status.isSuccess())
                                mError = status.getStatusMessage() != null ? status.getStatusMessage() : "";
                        } catch (IOException e) {
                            mError = e.getLocalizedMessage();
                            driveContentsResult.getDriveContents().discard(mDriveApi);
                        }

                        // Runs whether or not the write above succeeded. On success it stores the
                        // remote modified time under the same key the DownloadAndSyncThread
                        // constructor reads.
                        DriveResource.MetadataResult metadataResult = driveFile.getMetadata(mDriveApi).await();
                        if (metadataResult.getStatus().isSuccess()) {
                            DataBase.Preferences.edit().putLong("GoogleFileLastModofiedDate", metadataResult.getMetadata().getModifiedDate().getTime()).apply();
                            // requestSync is not awaited.
                            Drive.DriveApi.requestSync(mDriveApi);
                        }
                        else  mError = metadataResult.getStatus().getStatusMessage();
                    }
                }
                else {
                    DriveId dataFolder = get_data_folder(mDriveApi);
                    DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(mDriveApi).await();
                    // A missing data folder and failed contents creation both give the same
                    // empty-string error.
                    if (dataFolder == null || !driveContentsResult.getStatus().isSuccess()) mError = "";
                    else {
                        try {
                            DriveContents driveContents = driveContentsResult.getDriveContents();
                            OutputStream outputStream = driveContents.getOutputStream();
                            try (InputStream inputStream = new FileInputStream(mLocalFileName)) {
                                byte[] buffer = new byte[1024];
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, bytesRead);
                                }
                            }
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(mRemoteFileName).setMimeType("application/octet-stream").build();
                            // Asks Drive to report when the created file has been committed to the
                            // server.
                            ExecutionOptions ec = new ExecutionOptions.Builder().setNotifyOnCompletion(true).build();
                            DriveFolder.DriveFileResult fileResult = dataFolder.asDriveFolder().createFile(mDriveApi, changeSet, driveContents, ec).await();
                            if (fileResult.getStatus().isSuccess()) {
                                // Subscribes to change events for the newly created file.
                                fileResult.getDriveFile().addChangeSubscription(mDriveApi);
                                Drive.DriveApi.requestSync(mDriveApi);
                            }
                            else mError = fileResult.getStatus().getStatusMessage();
                        } catch (IOException e) {
                            mError = e.getLocalizedMessage();
                        }
                    }
                }
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The staged copy is deleted whatever the outcome, so a failed upload is not
                    // retried from it; SyncDataBaseTask makes a fresh copy each time it uploads.
                    new File(mLocalFileName).delete();
                    if(mListener.get() != null) mListener.get().onFileUploaded(mError);
                }
            });
        }
    }

    /**
     * Undoes AddChangeListener: the folder listener is removed from the sync folder, and the file
     * listener from the first query match for the main file's title. The same listener instances
     * that were added must be passed in. Looking up the sync folder can create it.
     */
    public static class RemoveChangeListener extends Thread {

        private ChangeListener mFileChangeListener;
        private ChangeListener mFolderChangeListener;
        Context mContext;

        public RemoveChangeListener(Context context, ChangeListener changeListener, ChangeListener folderChangeListener){
            super();
            Log.d("GoogleDrive", "RemoveChangeListener");
            mContext = context;
            mFileChangeListener = changeListener;
            mFolderChangeListener = folderChangeListener;
        }

        @Override
        public void run() {
            if (!getAPI(mContext).isConnected()) return;

            DriveId syncFolder = get_sync_folder(getAPI(mContext));
            if(syncFolder != null){
                syncFolder.asDriveFolder().removeChangeListener(getAPI(mContext), mFolderChangeListener);
            }

            String remoteFileName =  Uri.parse(DataBase.GetFileName()).getLastPathSegment();
            Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, remoteFileName)).build();
            DriveApi.MetadataBufferResult metadataBufferResult = Drive.DriveApi.query(getAPI(mContext), query).await();
            if (metadataBufferResult.getStatus().isSuccess()){
                MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
                // Only the first match is checked. If it is a folder or trashed, no file listener
                // is removed even when a later match would qualify.
                if(metadataBuffer.getCount()>0){
                    Metadata mainFile = metadataBuffer.get(0);
                    if(!mainFile.isFolder() && !mainFile.isTrashed()){
                        mainFile.getDriveId().asDriveFile().removeChangeListener(getAPI(mContext), mFileChangeListener);
                    }
                }
            }

        }
    }

    /**
     * Merges downloaded data into the open database off the main thread, then reports the result
     * on it. Parts are imported before the main file is synchronized, and an upload, when
     * requested, is queued only after the database is saved.
     */
    private static class SyncDataBaseTask extends AsyncTask<Void, Void, Void> {
        WeakReference<SyncDataBaseListener> mListener;
        WeakReference<Context> mContext;

        String mError;
        String mCacheFileName;
        ArrayList<String> mParts;
        boolean mUpload;
        int mResult;
        boolean mSendBroadcast;

        SyncDataBaseTask(SyncDataBaseListener listener, Context context, ArrayList<String> parts, boolean upload) {

            Log.d("GoogleDrive", "SyncDataBaseTask");

            mListener = new WeakReference<>(listener);
            mContext =  new WeakReference<>(context);

            mError = null;
            mCacheFileName = SydezaFinanceApplication.CacheDir + "/"+Uri.parse(DataBase.GetFileName()).getLastPathSegment();

            mParts = parts;
            mUpload = upload;

            mResult = 0;
            mSendBroadcast = false;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // An undo point is prepared once, and only when something will be imported;
            // mSendBroadcast records that data may have changed.
            if(new File(mCacheFileName).exists() || !mParts.isEmpty()) {
                DataBase.InitUndo(DataBase.UNDO_IMPORT);
                mSendBroadcast = true;
            }

            // Each part is read from the local sync folder under the title it had on Drive.
            for(String part : mParts) DataBase.ImportAutoSyncData(DataBase.GetSyncFolder() + "/" + part, false);

            if(new File(mCacheFileName).exists()) {
                // A result of 0 is treated as success in onPostExecute; any other value is turned
                // into a message by DecodeError. The cached copy is deleted after merging whatever
                // the result.
                mResult = DataBase.Synchronize(mCacheFileName, false);
                new File(mCacheFileName).delete();
            }

            if(mUpload) {
                // Saved before copying, so the uploaded copy holds the merged state.
                DataBase.Save();

                String uploadFileName = GoogleDrive.uploadFolder()+"/"+Uri.parse(DataBase.GetFileName()).getLastPathSegment();

                Utils.copyFile(DataBase.GetFileName(), uploadFileName);
                // The listener may already be gone; UploadMainFileThread then holds a null
                // reference and skips its callback.
                SydezaFinanceApplication.GetNetworkService().execute(new UploadMainFileThread(uploadFileName, mListener.get()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // mResult stays 0 when no cached file was merged, so the sync date is also updated
            // when only parts, or nothing at all, were processed.
            if(mResult == 0)
                DataBase.Preferences.edit().putLong("LastSyncDate", new Date().getTime()).apply();
            // The listener gets null on success and a decoded message otherwise; both it and the
            // context must still be alive.
            if(mListener.get()!=null && mContext.get()!=null)
                 mListener.get().onSyncDone( mResult==0 ? null : DataBase.DecodeError(mResult, mContext.get()));
            else if(mSendBroadcast){
                // Reached only when the listener or context is gone and data was imported; the
                // broadcast still needs a live context.
                if(mContext.get()!=null)
                LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
            }
        }
    }

    /**
     * Registers the folder listener on the sync folder, awaiting it and logging its status, then
     * the file listener on the first query match for the main file's title if that match is a
     * non-trashed file. The file registration is not awaited. Unlike get_main_file, this query
     * does not skip items in the app folder.
     */
    public static class AddChangeListener extends Thread {

        private ChangeListener mFileChangeListener;
        private ChangeListener mFolderChangeListener;
        Context mContext;

        public AddChangeListener(Context context, ChangeListener changeListener, ChangeListener folderChangeListener){
            super();
            Log.d("GoogleDrive", "AddChangeListener");
            mContext = context;
            mFileChangeListener = changeListener;
            mFolderChangeListener = folderChangeListener;
        }

        @Override
        public void run() {
            // Stays null when no sync folder is found; it is only used for the log line.
            Status status = null;
            if (!getAPI(mContext).isConnected()) return;

            DriveId syncFolder = get_sync_folder(getAPI(mContext));
            if(syncFolder != null){
                status = syncFolder.asDriveFolder().addChangeListener(getAPI(mContext), mFolderChangeListener).await();
                Log.d("GoogleDrive", "AddChangeListener: " + status.toString());
            }

            String remoteFileName =  Uri.parse(DataBase.GetFileName()).getLastPathSegment();
            Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, remoteFileName)).build();
            DriveApi.MetadataBufferResult metadataBufferResult = Drive.DriveApi.query(getAPI(mContext), query).await();
            if (metadataBufferResult.getStatus().isSuccess()){
                MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
                if(metadataBuffer.getCount()>0){
                    Metadata mainFile = metadataBuffer.get(0);
                    if(!mainFile.isFolder() && !mainFile.isTrashed()){
                        mainFile.getDriveId().asDriveFile().addChangeListener(getAPI(mContext), mFileChangeListener);
                    }
                }
            }
        }
    }


}
