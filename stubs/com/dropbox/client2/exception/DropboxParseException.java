// A plain stand-in for the old Dropbox SDK, written from its callers (ActivityDropboxBrowser, utils/DropboxHelper).
package com.dropbox.client2.exception;

/** An answer could not be read. */
public class DropboxParseException extends DropboxException {
    public DropboxParseException(String message) {
        super(message);
    }
}
