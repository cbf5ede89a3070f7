/*
 * Hosts the app's web page in the Capacitor WebView and lets the page ask for an APK update
 * through a JavaScript bridge, while native code decides whether the request is accepted. An
 * accepted request is queued with DownloadManager, and its id, target file, expected hash and size
 * are kept in SharedPreferences so a restart can pick the work back up. When the download
 * completes, reported either by the completion broadcast or by a status check on create and
 * resume, the file must match the size, SHA-256, package name, a higher version code and the
 * expected signer certificate before the system installer opens. pendingDownloadId carries the
 * state: -1 is idle, zero or above is an active download, and READY_TO_INSTALL_ID marks a verified
 * file.
 */
package com.daldetro.mobile;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private static final String UPDATE_PREFS = "standby_pulse_update";
    private static final String UPDATE_HOST = "update.daldetro.example";
    private static final String EXPECTED_SIGNER_SHA256 = "f1d7ddb2695a563675edda6ebcf7e6d17f2a792b1dd5f2cf459b50f7629f5f03";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Marks a file that has already passed verification; the code treats ids of zero or above as
     * real downloads, so -2 never matches one.
     */
    private static final long READY_TO_INSTALL_ID = -2L;

    private long pendingDownloadId = -1L;
    private File pendingApkFile;
    private String pendingExpectedSha256 = "";
    private long pendingExpectedSize = -1L;
    private boolean receiverRegistered = false;
    /**
     * Held only in memory, so after the process restarts, a ready update shows a toast instead of
     * opening the installer on its own.
     */
    private boolean installPermissionRequested = false;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Completion broadcasts for any other download are ignored, and so is an intent with
            // no id, which yields -1.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (downloadId == pendingDownloadId) handleCompletedDownload(downloadId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = getBridge().getWebView();
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Only the @JavascriptInterface methods of UpdateBridge are reachable from page script
        // under this object name.
        web.addJavascriptInterface(new UpdateBridge(), "DaldeTroNative");
        // The state must be restored before checkPendingDownload, or a download that finished
        // while the app was closed would never be verified.
        registerDownloadReceiver();
        restorePendingUpdate();
        checkPendingDownload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a completion missed while paused, and a return from the install-permission
        // settings screen.
        checkPendingDownload();
    }

    @Override
    public void onDestroy() {
        // The flag guards against unregistering twice, which would throw IllegalArgumentException.
        if (receiverRegistered) {
            unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ContextCompat.registerReceiver(this, downloadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
    }

    // JavaScript is only an untrusted caller. Native code independently enforces the update host and APK path.
    private boolean isApprovedUpdateUrl(String rawUrl) {
        try {
            Uri uri = Uri.parse(rawUrl);
            String host = uri.getHost();
            String path = uri.getPath();
            return "https".equalsIgnoreCase(uri.getScheme())
                && UPDATE_HOST.equalsIgnoreCase(host)
                && path != null
                && path.toLowerCase(Locale.ROOT).endsWith(".apk");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Keep the supplied name readable while preventing path or control characters from escaping app storage.
    private String safeFileName(String rawFileName) {
        // Example: "../My App.APK" becomes "..-My-App.APK". The slash and the space are replaced,
        // and the name keeps its ending because the .apk test ignores case. A null name becomes
        // ".apk".
        String base = rawFileName == null ? "" : rawFileName.replaceAll("[^A-Za-z0-9._-]", "-");
        if (!base.toLowerCase(Locale.ROOT).endsWith(".apk")) base = base + ".apk";
        // The length limit is applied after ".apk" is appended, so any longer result falls back to
        // the fixed name.
        return base.length() > 96 ? "DaldeTro-update.apk" : base;
    }

    private boolean isValidSha256(String value) {
        // The (?i) flag accepts upper-case hex; the value is lower-cased when stored.
        return value != null && value.matches("(?i)^[a-f0-9]{64}$");
    }

    private void startApprovedDownload(String rawUrl, String rawFileName, String expectedSha256, long expectedSize) {
        // Rejected input changes no state, so a download already in progress is left untouched.
        if (!isApprovedUpdateUrl(rawUrl) || !isValidSha256(expectedSha256) || expectedSize <= 0) {
            Toast.makeText(this, "Update address rejected", Toast.LENGTH_SHORT).show();
            return;
        }
        // An already verified file is reused and the new arguments are not used, so nothing is
        // downloaded again.
        if (pendingDownloadId == READY_TO_INSTALL_ID && pendingApkFile != null && verifyPendingApk()) {
            openPackageInstaller(pendingApkFile);
            return;
        }
        // An active id means a download is already running, so its status is refreshed instead of
        // starting a second one.
        if (pendingDownloadId >= 0) {
            checkPendingDownload();
            Toast.makeText(this, "An update download is already in progress", Toast.LENGTH_SHORT).show();
            return;
        }

        String safeName = safeFileName(rawFileName);
        // getExternalFilesDir returns null when shared storage is not available.
        File destinationDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (destinationDir == null) {
            Toast.makeText(this, "Download storage unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        pendingApkFile = new File(destinationDir, safeName);
        // If a leftover file can't be deleted, a timestamped name keeps the new download off that
        // path.
        if (pendingApkFile.exists() && !pendingApkFile.delete()) {
            pendingApkFile = new File(destinationDir, "DaldeTro-update-" + System.currentTimeMillis() + ".apk");
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(rawUrl));
        request.setTitle("Standby Pulse update");
        request.setDescription("Downloading verified update package");
        request.setMimeType(APK_MIME);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(false);
        // The same name is passed here, so the file DownloadManager writes is the one
        // pendingApkFile later hashes.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, pendingApkFile.getName());

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // State is saved right after enqueue, so the id survives a process restart.
        pendingDownloadId = manager.enqueue(request);
        pendingExpectedSha256 = expectedSha256.toLowerCase(Locale.ROOT);
        pendingExpectedSize = expectedSize;
        persistPendingUpdate();
        Toast.makeText(this, "Update download started", Toast.LENGTH_SHORT).show();
    }

    private void restorePendingUpdate() {
        SharedPreferences prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE);
        // The defaults match the idle state: -1 id, empty hash, -1 size and a null file.
        pendingDownloadId = prefs.getLong("downloadId", -1L);
        pendingExpectedSha256 = prefs.getString("sha256", "");
        pendingExpectedSize = prefs.getLong("sizeBytes", -1L);
        String path = prefs.getString("filePath", "");
        pendingApkFile = path.isEmpty() ? null : new File(path);
    }

    private void persistPendingUpdate() {
        getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).edit()
            .putLong("downloadId", pendingDownloadId)
            .putString("filePath", pendingApkFile == null ? "" : pendingApkFile.getAbsolutePath())
            .putString("sha256", pendingExpectedSha256)
            .putLong("sizeBytes", pendingExpectedSize)
            .apply();
    }

    private void clearPendingUpdate(boolean deleteFile) {
        if (deleteFile && pendingApkFile != null && pendingApkFile.isFile()) pendingApkFile.delete();
        pendingDownloadId = -1L;
        pendingApkFile = null;
        pendingExpectedSha256 = "";
        pendingExpectedSize = -1L;
        // Removes every key in this preferences file, not just the four written by
        // persistPendingUpdate.
        getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).edit().clear().apply();
    }

    private void checkPendingDownload() {
        if (pendingApkFile == null) return;
        if (pendingDownloadId == READY_TO_INSTALL_ID) {
            // The file is checked again on every call because it may have changed on disk since it
            // was last verified; a failure deletes it and resets the state.
            if (!verifyPendingApk()) clearPendingUpdate(true);
            // Back from the unknown-sources settings screen with permission granted: open the
            // installer once.
            else if (installPermissionRequested && canInstallPackages()) {
                installPermissionRequested = false;
                openPackageInstaller(pendingApkFile);
            } else Toast.makeText(this, "Update is ready; tap Update to open the installer", Toast.LENGTH_SHORT).show();
            return;
        }
        if (pendingDownloadId < 0) return;

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(pendingDownloadId))) {
            // A null cursor leaves the state as it is, so the next resume retries.
            if (cursor == null) return;
            // No row: the download was cancelled or removed, so nothing is pending any more.
            if (!cursor.moveToFirst()) {
                clearPendingUpdate(true);
                return;
            }
            int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            // A missing status column also leaves the state unchanged for a later retry.
            if (statusColumn < 0) return;
            int status = cursor.getInt(statusColumn);
            if (status == DownloadManager.STATUS_FAILED) {
                Toast.makeText(this, "Update download failed", Toast.LENGTH_LONG).show();
                clearPendingUpdate(true);
                return;
            }
            // Pending, running and paused downloads return here and wait for the broadcast or the
            // next resume.
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;
        }

        if (pendingApkFile == null || !pendingApkFile.isFile()) {
            Toast.makeText(this, "Downloaded update file not found", Toast.LENGTH_LONG).show();
            // False, since there is no file to delete.
            clearPendingUpdate(false);
            return;
        }
        if (!verifyPendingApk()) {
            Toast.makeText(this, "Update verification failed", Toast.LENGTH_LONG).show();
            clearPendingUpdate(true);
            return;
        }
        if (canInstallPackages()) {
            // The state is persisted before the installer opens, so a restart finds the file ready
            // instead of querying a download id that is gone.
            pendingDownloadId = READY_TO_INSTALL_ID;
            persistPendingUpdate();
            openPackageInstaller(pendingApkFile);
        } else {
            // Marked ready as well, so returning without the permission does not reopen the
            // settings screen.
            pendingDownloadId = READY_TO_INSTALL_ID;
            persistPendingUpdate();
            installPermissionRequested = true;
            requestInstallPermission();
        }
    }

    private void handleCompletedDownload(long downloadId) {
        if (downloadId == pendingDownloadId) checkPendingDownload();
    }

    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // Reads in 64 KiB chunks. read returns -1 at end of file, and zero-length reads add
            // nothing to the digest.
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) >= 0) if (count > 0) digest.update(buffer, 0, count);
        }
        StringBuilder builder = new StringBuilder(64);
        // Masking prints byte -1 as "ff" rather than a sign-extended value. The 32 digest bytes
        // become 64 hex characters, the form isValidSha256 expects.
        for (byte value : digest.digest()) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    private String certificateSha256(Signature signature) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The hash covers the DER-encoded certificate, not the APK, so it identifies the signer
        // across releases.
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest.digest(certificate.getEncoded())) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    private boolean packageIdentityMatches(File apk) throws Exception {
        PackageManager manager = getPackageManager();
        PackageInfo packageInfo;
        // From API 28 the signing-certificate flag replaces the deprecated signature flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            packageInfo = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        }
        // An archive for any other package name is rejected before its version or signers are
        // read.
        if (packageInfo == null || !getPackageName().equals(packageInfo.packageName)) return false;

        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        PackageInfo currentPackage = manager.getPackageInfo(getPackageName(), 0);
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? currentPackage.getLongVersionCode() : currentPackage.versionCode;
        // Example: with installed version 5, an archive at 5 or below is rejected and one at 6
        // continues.
        if (archiveVersion <= installedVersion) return false;

        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            // With several signers, only the current content signers are used. With a single
            // signer, the rotation history is used, so a certificate from the lineage can also
            // match.
            signatures = packageInfo.signingInfo.hasMultipleSigners()
                ? packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0) return false;
        for (Signature signature : signatures) {
            // One matching certificate is enough, and an exception in parsing one aborts the whole
            // check as false.
            if (EXPECTED_SIGNER_SHA256.equalsIgnoreCase(certificateSha256(signature))) return true;
        }
        return false;
    }

    private boolean verifyPendingApk() {
        try {
            // Ordered from cheap to costly: the size check comes before hashing the whole file,
            // and the hash before parsing the package. Any exception counts as a failure.
            return pendingApkFile != null
                && pendingApkFile.length() == pendingExpectedSize
                && isValidSha256(pendingExpectedSha256)
                && pendingExpectedSha256.equalsIgnoreCase(sha256(pendingApkFile))
                && packageIdentityMatches(pendingApkFile);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean canInstallPackages() {
        // Before Android 8.0 there is no per-app install permission, so this reports true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    private void requestInstallPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Toast.makeText(this, "Allow Standby Pulse to install this update", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The package: URI opens the settings page for this app alone, not the whole list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void openPackageInstaller(File apk) {
        // The authority is the package name plus .fileprovider. getUriForFile throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        // The read grant lets the installer open the content URI. NEW_TASK starts it in a separate
        // task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private final class UpdateBridge {
        @JavascriptInterface
        public void downloadUpdate(String rawUrl, String fileName, String expectedSha256, String expectedSizeBytes) {
            long expectedSize;
            try {
                // A missing or non-numeric size becomes -1, which startApprovedDownload rejects
                // because it is not positive.
                expectedSize = Long.parseLong(expectedSizeBytes);
            } catch (NumberFormatException ignored) {
                expectedSize = -1L;
            }
            long parsedSize = expectedSize;
            // Bridge calls arrive on a WebView background thread, so the work moves to the UI
            // thread, where the Toasts and activity state are handled; parsedSize is the
            // effectively final copy the lambda needs.
            runOnUiThread(() -> startApprovedDownload(rawUrl, fileName, expectedSha256, parsedSize));
        }
    }
}
