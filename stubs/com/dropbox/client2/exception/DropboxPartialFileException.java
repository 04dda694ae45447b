// A plain stand-in for the old Dropbox SDK, written from its callers (ActivityDropboxBrowser, utils/DropboxHelper).
package com.dropbox.client2.exception;

/** A transfer was cancelled part way. */
public class DropboxPartialFileException extends DropboxException {
    public DropboxPartialFileException(String message) {
        super(message);
    }
}
