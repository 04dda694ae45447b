// A plain stand-in for the old Dropbox SDK, written from its callers (ActivityDropboxBrowser, utils/DropboxHelper).
package com.dropbox.client2.exception;

/** The session has no account linked. */
public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
        super("No account linked");
    }
}
