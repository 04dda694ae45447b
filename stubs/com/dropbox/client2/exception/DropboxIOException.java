// A plain stand-in for the old Dropbox SDK, written from its callers (ActivityDropboxBrowser, utils/DropboxHelper).
package com.dropbox.client2.exception;

/** Reading or writing the account's files failed. */
public class DropboxIOException extends DropboxException {
    public DropboxIOException(String message) {
        super(message);
    }
}
