/*
 * Handles Drive upload completion callbacks: when the shared GoogleDrive client is set, it fetches
 * the file's metadata and saves its modified time as epoch milliseconds under
 * "GoogleFileLastModofiedDate".
 */
package com.sydeza.finance.utils;

import android.util.Log;

import com.sydeza.finance.database.DataBase;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

public class GoogleDriveChangeEventService extends DriveEventService {
    @Override
    public void onCompletion(CompletionEvent event) {
        super.onCompletion(event);
        Log.d("GoogleDrive","onComplete: "+event.getDriveId().getResourceId());
        if (GoogleDrive.mDriveApi!= null) {
            // await() blocks this callback until the metadata request finishes.
            DriveResource.MetadataResult mr = event.getDriveId().asDriveFile().getMetadata(GoogleDrive.mDriveApi).await();
            if (mr.getStatus().isSuccess()) {
                DataBase.Preferences.edit().putLong("GoogleFileLastModofiedDate", mr.getMetadata().getModifiedDate().getTime()).apply();
            }
        }
        // Dismissed even when the client is null or the lookup fails.
        event.dismiss();
    }
}
