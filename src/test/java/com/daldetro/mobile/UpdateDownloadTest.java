/*
 * Drives the update flow end to end. Each test launches MainActivity, writes a small byte file
 * into a temporary served folder and takes its SHA-256. It then calls downloadUpdate through the
 * bridge and lets UpdateServerStub copy the file and announce completion. Each test checks the
 * latest toast, the shadow DownloadManager's requests, the pending update in the
 * standby_pulse_update preferences and the downloaded file. The shadow numbers requests from 0 in
 * enqueue order, so tests refer to downloads by the order they were requested.
 */
package com.daldetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
    private static final String NAME = "app-1.0.5.apk";
    private static final String URL = "https://update.daldetro.example/releases/" + NAME;
    /** A self-signed certificate of a signer other than the app's. */
    private static final String OTHER_SIGNER =
        "MIIBRjCB7qADAgECAgkAjCJZySW7S14wCgYIKoZIzj0EAwIwFzEVMBMGA1UEAxMMT3RoZXIgU2lnbmVyMCAXDTI2MTIxNTIz"
        + "NTI1NFoYDzIxMjYxMTIxMjM1MjU0WjAXMRUwEwYDVQQDEwxPdGhlciBTaWduZXIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC"
        + "AAQFyqJr+lWlG6D16nCLDw1970uz94NDh3nOFW9uvRTT576EGwL7Jhkk4N9ELUH38azIR1Q21aD75JboeDm6dJhFoyEwHzAd"
        + "BgNVHQ4EFgQU55ZEBpUSKr1NBcfgOHDYEQTuVWMwCgYIKoZIzj0EAwIDRwAwRAIgLSGj0XPAcCXiSX0lykVfr6l1ht0meOxh"
        + "A7ToEJiJ+9kCIAcEf4TzEse9SQ+zq/rcuTslKYYr1Z45fRn7o+bZssSw";

    /**
     * Files here are found by the stub under the last path segment of the requested URL.
     */
    @Rule public TemporaryFolder served = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private byte[] apk;
    private String sha256;

    @Before
    public void launchAndServeAnUpdate() throws Exception {
        controller = MainActivityLauncher.launch();
        apk = "not really an archive, but real bytes to fetch".getBytes();
        Files.write(new File(served.getRoot(), NAME).toPath(), apk);
        // Lowercase hex; this is the form the app is expected to save, whatever case the request
        // used.
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
    }

    private void request(String url, String fileName, String sha, String size) throws Exception {
        MainActivityLauncher.downloadUpdate(controller.get(), url, fileName, sha, size);
    }

    private void requestServedUpdate() throws Exception {
        request(URL, NAME, sha256, String.valueOf(apk.length));
    }

    private void deliver() throws Exception {
        new UpdateServerStub(served.getRoot()).deliver(RuntimeEnvironment.getApplication());
    }

    private void announceCompletion(long id) {
        // Sends the completion the system would send for this id, then idles the main looper so
        // the activity's receiver handles it before the asserts run.
        controller.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private SharedPreferences pending() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("standby_pulse_update", Context.MODE_PRIVATE);
    }

    private File downloaded(String name) {
        return new File(controller.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void goodRequestIsEnqueuedOnceAndSaved() throws Exception {
        // The name contains a slash and a space, and the hash is uppercase. The expected file name
        // turns each of those characters into a dash, giving ..-evil-app.apk inside the Downloads
        // folder, and the saved hash is lowercase.
        request(URL, "../evil app.apk", sha256.toUpperCase(), String.valueOf(apk.length));
        assertEquals("Update download started", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
        String path = downloaded("..-evil-app.apk").getAbsolutePath();
        assertEquals(path, shadowOf(downloads().getRequest(0)).getDestination().getPath());
        // The shadow gives the first request id 0, and that id must be kept as downloadId.
        assertEquals(0L, pending().getLong("downloadId", -1L));
        assertEquals(path, pending().getString("filePath", ""));
        assertEquals(sha256, pending().getString("sha256", ""));
        assertEquals(apk.length, pending().getLong("sizeBytes", -1L));

        // While downloadId is kept, a second request must be refused without enqueueing anything.
        requestServedUpdate();
        assertEquals("An update download is already in progress", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void refusedRequestsEnqueueNothing() throws Exception {
        String size = String.valueOf(apk.length);
        // Each row breaks one rule: http instead of https, a host other than
        // update.daldetro.example, a path that does not end in .apk though the query does, a
        // 63-character hash, a size that is not a number, and a size of zero.
        String[][] refused = {
            {"http://update.daldetro.example/releases/" + NAME, sha256, size},
            {"https://cdn.update.daldetro.example/releases/" + NAME, sha256, size},
            {"https://update.daldetro.example/releases/app.zip?f=.apk", sha256, size},
            {URL, sha256.substring(1), size},
            {URL, sha256, "abc"},
            {URL, sha256, "0"},
        };
        for (String[] call : refused) {
            request(call[0], NAME, call[1], call[2]);
            assertEquals(call[0] + " " + call[2], "Update address rejected", ShadowToast.getTextOfLatestToast());
        }
        // One toast per call, so each refusal is reported exactly once.
        assertEquals(refused.length, ShadowToast.shownToastCount());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void failedOrMissingDownloadClearsThePendingUpdate() throws Exception {
        // gone.apk is not in the served folder, so the stub marks download 0 failed, and the
        // pending update must be cleared.
        request("https://update.daldetro.example/releases/gone.apk", "gone.apk", sha256, "10");
        deliver();
        assertEquals("Update download failed", ShadowToast.getTextOfLatestToast());
        assertFalse(pending().contains("downloadId"));

        requestServedUpdate();
        // Download 1 is marked successful without any file being written, so nothing exists at the
        // saved path.
        shadowOf(downloads().getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        announceCompletion(1L);
        assertEquals("Downloaded update file not found", ShadowToast.getTextOfLatestToast());
        assertFalse(pending().contains("downloadId"));

        requestServedUpdate();
        ((DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE)).remove(2L);
        controller.pause().resume();
        requestServedUpdate();
        assertEquals("Update download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongSizeOrHashFailsVerificationAndDeletesTheFile() throws Exception {
        // One row claims a size one byte too big; the other gives a well-formed 64-zero hash that
        // cannot match. Both must delete the file and clear the pending update.
        String[][] wrong = {{sha256, String.valueOf(apk.length + 1)}, {"0".repeat(64), String.valueOf(apk.length)}};
        for (String[] call : wrong) {
            request(URL, NAME, call[0], call[1]);
            deliver();
            assertEquals("Update verification failed", ShadowToast.getTextOfLatestToast());
            assertFalse(downloaded(NAME).exists());
            assertFalse(pending().contains("downloadId"));
        }
    }

    @Test
    public void newerArchiveFromAnotherSignerIsNotInstalled() throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.daldetro.mobile";
        // The archive info registered for the download path claims the same package at a higher
        // version code but signed by OTHER_SIGNER, so only a signer check can reject it.
        archive.setLongVersionCode(BuildConfig.VERSION_CODE + 1);
        archive.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(OTHER_SIGNER))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(downloaded(NAME).getAbsolutePath(), archive);

        requestServedUpdate();
        deliver();
        assertEquals("Update verification failed", ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded(NAME).exists());
        // No activity may be started, so no install is offered.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void completionOfAnotherDownloadChangesNothing() throws Exception {
        requestServedUpdate();
        // Id 7 was never enqueued. The only toast stays the start message, and downloadId 0 is
        // kept.
        announceCompletion(7L);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0L, pending().getLong("downloadId", -1L));
    }

    @Test
    public void updateDeliveredWhileClosedIsCheckedOnNextCreate() throws Exception {
        // The size is one byte too big so that the check, whenever it runs, fails visibly.
        request(URL, NAME, sha256, String.valueOf(apk.length + 1));
        controller.pause().stop().destroy();
        deliver();
        // Still the start toast: with the activity destroyed, nothing handled the completion, and
        // the file is left in place.
        assertEquals("Update download started", ShadowToast.getTextOfLatestToast());
        assertTrue(downloaded(NAME).exists());

        // A fresh launch must check the pending download during create and reject it.
        MainActivityLauncher.launch();
        assertEquals("Update verification failed", ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded(NAME).exists());
    }
}
