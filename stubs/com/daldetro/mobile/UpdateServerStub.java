/*
 * Stand-in for the update server (https://update.daldetro.example) and for the system's download
 * transfer, which Robolectric's DownloadManager records but never carries out. It serves the file
 * that a request's URL names by its last path segment from a local folder, as the server would.
 */
package com.daldetro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowDownloadManager;

public final class UpdateServerStub {
    private final File servedDir;

    public UpdateServerStub(File servedDir) {
        this.servedDir = servedDir;
    }

    /**
     * Finishes each enqueued download that has not finished: copies the served file to the
     * request's destination and marks it successful, or marks it failed when the folder has no
     * such file. Then it announces the completion as the system does.
     */
    public void deliver(Context context) throws IOException {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
            int status = request.getStatus();
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) continue;
            File source = new File(servedDir, request.getUri().getLastPathSegment());
            if (source.isFile()) {
                File destination = new File(request.getDestination().getPath());
                destination.getParentFile().mkdirs();
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setTotalSize(source.length());
                request.setBytesSoFar(source.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                // A missing file fails at once with no reason recorded, whereas the system
                // DownloadManager reports a reason code in COLUMN_REASON for failed downloads.
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
