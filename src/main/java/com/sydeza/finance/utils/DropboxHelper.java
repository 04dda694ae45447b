/*
 * Wraps the Dropbox Core API for the app: building a session, keeping its OAuth 2 access token in
 * the private "prefs" shared preferences, and four background tasks that upload, download, list
 * and inspect remote files. buildSession creates the session and restores a stored token through
 * loadAuth; storeAuth saves the token and clearKeys drops it. Each task runs its Dropbox call in
 * doInBackground, turns failures into a message in ErrorMsg, and reports to its listener in
 * onPostExecute. A listener may be linked before or after the task finishes, because linkListener
 * replays a finished task's stored result.
 */
package com.sydeza.finance.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class DropboxHelper {
    private final static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private final static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /**
     * Preferences key under which loadAuth, storeAuth and clearKeys keep the access token.
     */
    private static final String ACCESS_TOKEN_NAME = "DROPBOX_ACCESS_TOKEN";
    public static final String FILE_REVISION = "FILE_REVISION";


    /**
     * One callback interface per task. Each delivery calls either the success method with the
     * result or the failure method with ErrorMsg.
     */
    public interface DropboxListFilesListener{
        void onDropboxListFiles(ArrayList<DropboxAPI.Entry> files);
        void onDropboxListFilesFailed(String errorMsg);
    }

    public interface DropboxUploadFileListener{
        void onDropboxFileUploaded(String revision);
        void onDropboxFileUploadFailed(String errorMsg);
    }

    public interface DropboxDownloadFileListener{
        void onDropboxFileDownloaded(String file);
        void onDropboxFileDownloadFailed(String errorMsg);
    }
    public interface DropboxGetFileInfoListener{
        void onDropboxGetFileInfo(DropboxAPI.Entry fileInfo);
        void onDropboxGetFileInfoFailed(String errorMsg);
    }
    //*******************************************************************************
    public static AndroidAuthSession buildSession(Context _context) {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(_context, session);
        return session;
    }

    public static void loadAuth(Context _context, AndroidAuthSession session) {
        // storeAuth and clearKeys use the same "prefs" file and key.
        SharedPreferences prefs = _context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String key = prefs.getString(ACCESS_TOKEN_NAME, null);
        // A missing or empty token leaves the session without one, which is the state after
        // clearKeys.
        if (key == null || key.length()==0)
            return;

        session.setOAuth2AccessToken(key);

    }

    public static void storeAuth(Context _context, AndroidAuthSession session) {
        // Store the OAuth 2 access token, if there is one.
        String oauth2AccessToken = session.getOAuth2AccessToken();
        // A session with no token leaves the preference untouched, so a token stored earlier
        // survives.
        if (oauth2AccessToken != null) {
            SharedPreferences prefs = _context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ACCESS_TOKEN_NAME, oauth2AccessToken);
            edit.apply();
        }
    }

    public static void clearKeys(Context _context) {
        SharedPreferences prefs = _context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Writing null removes the key, so the next loadAuth finds nothing and restores no token.
        edit.putString(ACCESS_TOKEN_NAME, null);
        edit.apply();
    }

    /**
     * Uploads LocalFileName to RemoteFileName. FileRevision goes in as the parent revision and, on
     * success, is replaced by the revision Dropbox returns, which the listener then receives.
     */
    public static class UploadFileTask extends AsyncTask<Void, Void, Boolean> {
        private DropboxAPI<?> mApi;
        private String RemoteFileName;
        private String LocalFileName;
        private String FileRevision;
        private DropboxUploadFileListener Listener;
        /**
         * Result is set only in onPostExecute. linkListener reads it together with the FINISHED
         * status to replay the outcome.
         */
        private boolean Result;
        private String ErrorMsg;

        public UploadFileTask(DropboxAPI<?> api, String _remoteFile, String _localFile, String _fileRevision){
            RemoteFileName=_remoteFile;
            LocalFileName=_localFile;
            FileRevision=_fileRevision;
            mApi=api;
        }
        /**
         * Attaching to a task that has already finished reports its stored result at once;
         * attaching earlier leaves the report to onPostExecute. Passing null detaches, and a
         * result arriving meanwhile stays stored for a later call.
         */
        public void linkListener(DropboxUploadFileListener _listener){
            Listener=_listener;
            if(Listener!=null && getStatus() == AsyncTask.Status.FINISHED) {
                if (Result) {
                    Listener.onDropboxFileUploaded(FileRevision);
                } else {
                    Listener.onDropboxFileUploadFailed(ErrorMsg);
                }
            }
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                File newFile = new File(LocalFileName);
                // Try-with-resources closes the stream whether putFile succeeds or throws. The
                // file length tells putFile how many bytes to send.
                try (FileInputStream inputStream = new FileInputStream(newFile)) {
                    DropboxAPI.Entry uploadedFile = mApi.putFile(RemoteFileName, inputStream,
                            newFile.length(), FileRevision, null);

                    FileRevision=uploadedFile.rev;
                }
                return true;
            } catch (DropboxUnlinkedException e) {
                // Unlink and discard an unauthorized access token.
                mApi.getSession().unlink();
            } catch (DropboxPartialFileException e) {
                // We canceled the operation
            } catch (DropboxServerException e) {
                // Server-side exception.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized, so we should unlink them.
                    mApi.getSession().unlink();
                }
                // Prefers the message meant for the user and falls back to the technical error
                // text. For the unlinked and cancelled cases above, ErrorMsg stays null and the
                // listener receives null.
                ErrorMsg=e.body.userError;
                if(ErrorMsg == null)
                    ErrorMsg=e.body.error;
            } catch (DropboxIOException e) {
                ErrorMsg="Network error.  Try again.";
            } catch (DropboxParseException e) {
                ErrorMsg="Dropbox error.  Try again.";
            } catch (DropboxException e) {
                ErrorMsg="Unknown error.  Try again.";
            } catch (IOException e) {
                // An IOException here comes from the local file stream, for example a missing
                // file, and is reported as a missing file.
                ErrorMsg="No file found: "+ LocalFileName;
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground. Storing Result first lets a later
            // linkListener replay the same outcome.
            Result=result;
            if(Listener!=null){
                if (result) {
                    Listener.onDropboxFileUploaded(FileRevision);
                } else {
                    Listener.onDropboxFileUploadFailed(ErrorMsg);
                }
            }
        }
    }

    /**
     * Downloads RemoteFileName into LocalFileName and reports the local path on success.
     */
    public static class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {
        private DropboxAPI<?> mApi;
        private String RemoteFileName;
        private String LocalFileName;
        private DropboxDownloadFileListener Listener;
        private boolean Result;
        private String ErrorMsg;

        public DownloadFileTask(DropboxAPI<?> api, String _remoteFile, String _localFile){
            RemoteFileName=_remoteFile;
            LocalFileName=_localFile;
            mApi=api;
        }
        public void linkListener(DropboxDownloadFileListener _listener){
            Listener=_listener;
            if(Listener!=null) {
                if (getStatus() == AsyncTask.Status.FINISHED) {
                    if (Result) {
                        Listener.onDropboxFileDownloaded(LocalFileName);
                    } else {
                        Listener.onDropboxFileDownloadFailed(ErrorMsg);
                    }
                }
            }
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // For a LocalFileName of "/data/app.db", for example, the data is written to
            // "/data/app.db.part".
            File part = new File(LocalFileName + ".part");
            try {
                File file = new File(LocalFileName);
                // The data goes to a side file, which replaces the local file only once complete,
                // so a failed download leaves the local file as it was.
                try (FileOutputStream outputStream = new FileOutputStream(part)) {
                    mApi.getFile(RemoteFileName, null, outputStream, null);
                }
                // If the rename fails, the download counts as failed and the side file is deleted
                // below.
                if (part.renameTo(file))
                    return true;
                ErrorMsg="Can't create file: "+ LocalFileName;
            } catch (DropboxUnlinkedException e) {
                // Unlink and discard an unauthorized access token.
                mApi.getSession().unlink();
            } catch (DropboxPartialFileException e) {
                // We canceled the operation
            } catch (DropboxServerException e) {
                // Server-side exception.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized, so we should unlink them.
                    mApi.getSession().unlink();
                }
                ErrorMsg=e.body.userError;
                if(ErrorMsg == null)
                    ErrorMsg=e.body.error;
            } catch (DropboxIOException e) {
                ErrorMsg="Network error.  Try again.";
            } catch (DropboxParseException e) {
                ErrorMsg="Dropbox error.  Try again.";
            } catch (DropboxException e) {
                ErrorMsg="Unknown error.  Try again.";
            } catch (IOException e) {
                ErrorMsg="Can't create file: "+ LocalFileName;
                e.printStackTrace();
            }

            // Runs on every failure path, so no side file stays behind. After a successful rename
            // the method has already returned.
            part.delete();
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Result=result;
            if(Listener!=null){
                if (result) {
                    Listener.onDropboxFileDownloaded(LocalFileName);
                } else {
                    Listener.onDropboxFileDownloadFailed(ErrorMsg);
                }
            }
        }
    }

    /**
     * Lists the files in Folder whose names end with Mask, compared case-insensitively. An empty
     * Mask keeps every file.
     */
    public static class ListFilesTask extends AsyncTask<Void, Void, Boolean> {
        private DropboxAPI<?> mApi;
        private String Folder;
        private String Mask;
        private ArrayList<DropboxAPI.Entry> Files;
        private DropboxListFilesListener Listener;
        private boolean Result;
        private String ErrorMsg;

        public ListFilesTask(DropboxAPI<?> api, String _folder, String _mask){
            mApi=api;
            Folder=_folder;
            // Mask is upper-cased once here, with the same default locale used for file names in
            // doInBackground, so the two compare consistently.
            Mask=_mask.toUpperCase(Locale.getDefault());
            // Files is created once and filled by doInBackground. The listener receives this same
            // list.
            Files=new ArrayList<>();
        }
        public void linkListener(DropboxListFilesListener activity){
            Listener=activity;
            if(Listener!=null){
                if(getStatus() == AsyncTask.Status.FINISHED) {
                    if (Result) {
                        Listener.onDropboxListFiles(Files);
                    } else {
                        Listener.onDropboxListFilesFailed(ErrorMsg);
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Requests the folder's metadata with its contents listed.
                DropboxAPI.Entry existingEntry = mApi.metadata(Folder, 0, null, true, null);
                if (existingEntry.isDir && existingEntry.contents!=null) {
                    // Deleted entries and sub-folders are skipped. With Mask ".db", stored as
                    // ".DB", a file "Backup.Db" becomes "BACKUP.DB" and matches, while "notes.txt"
                    // does not.
                    for (DropboxAPI.Entry ent : existingEntry.contents)
                        if (!ent.isDeleted && !ent.isDir)
                            if (Mask.isEmpty() || ent.fileName().toUpperCase(Locale.getDefault()).endsWith(Mask))
                                Files.add(ent);
                    return true;
                }
                // A path that names a file, or a folder whose contents came back null, ends up
                // here as a failure.
                ErrorMsg="Dropbox error. No directory exists.";
            } catch (DropboxUnlinkedException e) {
                // Unlink and discard an unauthorized access token.
                mApi.getSession().unlink();
            } catch (DropboxPartialFileException e) {
                // We canceled the operation
            } catch (DropboxServerException e) {
                // Server-side exception.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized, so we should unlink them.
                    mApi.getSession().unlink();
                }
                ErrorMsg=e.body.userError;
                if(ErrorMsg == null)
                    ErrorMsg=e.body.error;
            } catch (DropboxIOException e) {
                ErrorMsg="Network error.  Try again.";
            } catch (DropboxParseException e) {
                ErrorMsg="Dropbox error.  Try again.";
            } catch (DropboxException e) {
                ErrorMsg="Unknown error.  Try again.";
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Result=result;
            if(Listener!=null) {
                if (result) {
                    Listener.onDropboxListFiles(Files);
                } else {
                    Listener.onDropboxListFilesFailed(ErrorMsg);
                }
            }
        }
    }
    /**
     * Fetches the metadata of a single remote path and passes the entry to the listener.
     */
    public static class GetFileInfoTask extends AsyncTask<Void, Void, Boolean> {
        private DropboxAPI<?> mApi;
        private String FileName;
        private DropboxAPI.Entry FileInfo;
        private DropboxGetFileInfoListener Listener;
        private boolean Result;
        private String ErrorMsg;

        public GetFileInfoTask(DropboxAPI<?> api, String _fileName){
            mApi=api;
            FileName=_fileName;
        }
        public void linkListener(DropboxGetFileInfoListener activity){
            Listener=activity;
            if(Listener!=null && getStatus() == AsyncTask.Status.FINISHED) {
                if (Result) {
                    Listener.onDropboxGetFileInfo(FileInfo);
                } else {
                    Listener.onDropboxGetFileInfoFailed(ErrorMsg);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // With the list flag false, only the entry itself is returned, without children.
                // If the call throws, FileInfo stays null.
                FileInfo = mApi.metadata(FileName, 0, null, false, null);
                return true;
            } catch (DropboxUnlinkedException e) {
                // Unlink and discard an unauthorized access token.
                mApi.getSession().unlink();
            } catch (DropboxPartialFileException e) {
                // We canceled the operation
            } catch (DropboxServerException e) {
                // Server-side exception.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized, so we should unlink them.
                    mApi.getSession().unlink();
                }
                ErrorMsg=e.body.userError;
                if(ErrorMsg == null)
                    ErrorMsg=e.body.error;
            } catch (DropboxIOException e) {
                ErrorMsg="Network error.  Try again.";
            } catch (DropboxParseException e) {
                ErrorMsg="Dropbox error.  Try again.";
            } catch (DropboxException e) {
                ErrorMsg="Unknown error.  Try again.";
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Uses the same replay pattern as the other tasks: Result is stored before the
            // listener is told.
            Result=result;
            if(Listener!=null) {
                if (result) {
                    Listener.onDropboxGetFileInfo(FileInfo);
                } else {
                    Listener.onDropboxGetFileInfoFailed(ErrorMsg);
                }
            }
        }
    }
}
