package com.daldetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchHostsTheWebAppWithTheUpdateBridgeUntilDestroyed() {
        ActivityController<MainActivity> controller = MainActivityLauncher.launch();
        WebView web = MainActivityLauncher.webView(controller.get());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(100, settings.getTextZoom());
        assertFalse(settings.supportZoom());
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("DaldeTroNative"));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent completion = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The ACTION_DOWNLOAD_COMPLETE receiver must be registered while the activity lives and
        // gone after destroy. A completion that arrives while the app is closed is therefore not
        // handled then; UpdateDownloadTest expects it to be checked on the next create.
        assertTrue(app.hasReceiverForIntent(completion));
        controller.pause().stop().destroy();
        assertFalse(app.hasReceiverForIntent(completion));
    }
}
