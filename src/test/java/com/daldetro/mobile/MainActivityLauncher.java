/*
 * Starts MainActivity under Robolectric through its create, start and resume steps, then prints
 * the loaded URL, whether the bridge is present, every toast shown and every activity started. If
 * the update.url property is set, it first calls downloadUpdate with the other update properties.
 * It can destroy the activity before delivery and launch it again afterwards. UpdateServerStub
 * finishes the queued download. The other tests reuse launch, webView and downloadUpdate.
 */
package com.daldetro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches MainActivity on Robolectric as Android does and prints what the app shows.
 * With -Dupdate.url, -Dupdate.fileName, -Dupdate.sha256 and -Dupdate.sizeBytes it makes the page's
 * DaldeTroNative.downloadUpdate call; -Dupdate.served=DIR has UpdateServerStub deliver from DIR,
 * and -Dupdate.restart=true closes the app before the delivery and opens it again after it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {

    /** Does the device's part: a device has a WebView provider installed. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        // Gives the WebView shadow a provider package before buildActivity, so code that asks
        // WebView for its current provider already gets one during onCreate, as on a device.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Calls DaldeTroNative.downloadUpdate as the page's script does. */
    static void downloadUpdate(MainActivity activity, String url, String fileName, String sha256, String sizeBytes) throws Exception {
        // The object the activity added under this name has a class not known here, so its method
        // is looked up and invoked by reflection. setAccessible lets invoke succeed even if that
        // class is not public.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("DaldeTroNative");
        Method call = bridge.getClass().getMethod("downloadUpdate", String.class, String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, url, fileName, sha256, sizeBytes);
        // Runs whatever the call posted to the main thread, such as toasts, so callers can assert
        // straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = launch();
        WebView web = webView(controller.get());
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("DaldeTroNative installed: " + (shadowOf(web).getJavascriptInterface("DaldeTroNative") != null));

        String url = System.getProperty("update.url");
        if (url != null) {
            downloadUpdate(controller.get(), url, System.getProperty("update.fileName"),
                System.getProperty("update.sha256"), System.getProperty("update.sizeBytes"));
            // Boolean.getBoolean is true only when the property is the string true, ignoring case.
            boolean restart = Boolean.getBoolean("update.restart");
            // Destroying first means the completion broadcast finds no receiver, so the relaunch
            // shows what the activity does with a download that finished while it was closed.
            if (restart) controller.pause().stop().destroy();
            String served = System.getProperty("update.served");
            if (served != null) new UpdateServerStub(new File(served)).deliver(RuntimeEnvironment.getApplication());
            if (restart) launch();
        }

        Application app = RuntimeEnvironment.getApplication();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        // getNextStartedActivity removes each intent as it returns it, so the loop drains the
        // queue and stops on null.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
    }
}
