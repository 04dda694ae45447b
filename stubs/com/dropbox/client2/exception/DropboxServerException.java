// A plain stand-in for the old Dropbox SDK, written from its callers (ActivityDropboxBrowser, utils/DropboxHelper).
package com.dropbox.client2.exception;

/** The account refused a request, with an HTTP-like code and a message. */
public class DropboxServerException extends DropboxException {
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _404_NOT_FOUND = 404;

    public static class Error {
        public String error;
        public String userError;
    }

    public final int error;
    public final Error body = new Error();

    public DropboxServerException(int error, String message) {
        super(message);
        this.error = error;
        body.error = message;
    }
}
