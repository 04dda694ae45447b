// A plain stand-in for the old Dropbox SDK, written from its callers (ActivityDropboxBrowser, utils/DropboxHelper).
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.io.File;

/**
 * The link to an account. The account is a local folder, and the access token is its path:
 * signing in picks the app's private folder "dropbox" and needs no other screen.
 */
public class AndroidAuthSession {
    private final AppKeyPair mAppKeyPair;
    private String mAccessToken;
    private String mPendingToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        mAppKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String token) {
        mAccessToken = token;
    }

    public String getOAuth2AccessToken() {
        return mAccessToken;
    }

    public boolean isLinked() {
        return mAccessToken != null;
    }

    public void unlink() {
        mAccessToken = null;
    }

    public void startOAuth2Authentication(Context context) {
        // The SDK opens the Dropbox app or a browser for the user to approve; in this stub no user
        // step happens, so the sign-in counts as done at once.
        mPendingToken = context.getDir("dropbox", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /** True once a sign-in was started and not yet finished. */
    public boolean authenticationSuccessful() {
        return mPendingToken != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (mPendingToken == null) throw new IllegalStateException("No sign-in in progress");
        mAccessToken = mPendingToken;
        mPendingToken = null;
    }

    /** The account's folder. */
    public File getFolder() {
        return new File(mAccessToken);
    }
}
