// A plain stand-in for the old Dropbox SDK, written from its callers (ActivityDropboxBrowser, utils/DropboxHelper).
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The files of the linked account, a local folder: paths are relative to it. */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /** A file or folder of the account. */
    public static class Entry {
        public String path;
        public boolean isDir;
        public boolean isDeleted;
        public String rev;
        public String size;
        public List<Entry> contents;

        public String fileName() {
            return new File(path).getName();
        }
    }

    private File file(String path) throws DropboxUnlinkedException {
        if (!mSession.isLinked()) throw new DropboxUnlinkedException();
        return new File(mSession.getFolder(), path);
    }

    private Entry entry(File file, String path) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        long bytes = file.length();
        entry.size = bytes < 1024 ? bytes + " bytes" : String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
        entry.rev = Long.toHexString(file.lastModified());
        return entry;
    }

    /** The entry at path; with list, a folder's entry holds its children. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        // This stub reads the local folder and ignores fileLimit, hash and rev, and it never sets
        // isDeleted; the SDK asks the server and uses those arguments to cap, skip or pick a
        // revision.
        File file = file(path);
        if (!file.exists()) throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not found: " + path);
        Entry entry = entry(file, path);
        File[] children = file.listFiles();
        if (list && children != null) {
            entry.contents = new ArrayList<>();
            for (File child : children)
                entry.contents.add(entry(child, path + "/" + child.getName()));
        }
        return entry;
    }

    /** Copies the file at path into out. */
    public void getFile(String path, String rev, OutputStream out, Object progressListener) throws DropboxException {
        File file = file(path);
        if (!file.isFile()) throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not found: " + path);
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            throw new DropboxIOException(e.getMessage());
        }
    }

    /** Writes length bytes of in to path, replacing what was there, and returns the new entry. */
    public Entry putFile(String path, InputStream in, long length, String parentRev, Object progressListener) throws DropboxException {
        // This stub ignores parentRev and length and always overwrites the file; the SDK's putFile
        // keeps an existing file unless parentRev matches its revision, and otherwise stores the
        // upload under a new name.
        File file = file(path);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            throw new DropboxIOException(e.getMessage());
        }
        return entry(file, path);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }
}
