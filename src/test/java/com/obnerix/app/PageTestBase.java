package com.obnerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity and calls the plugin SnoreMonitor as Capacitor's bridge does for the web
 * page, keeping what each call and each listener gets back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestBase {
    protected ActivityController<MainActivity> activity;
    protected Bridge bridge;
    private final Map<String, List<JSObject>> responses = new HashMap<>();
    private MessageHandler page;
    private int callbackIds;

    @Before
    public void launch() {
        // The device's part: Capacitor checks the installed WebView's version
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = activity.get().getBridge();
        page = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                try {
                    JSObject data = new JSObject(ok == null ? "{}" : ok.toString());
                    responses.computeIfAbsent(call.getCallbackId(), k -> new ArrayList<>()).add(data);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    @After
    public void stopEngine() {
        SnoreNativeEngine engine = MonitorHolder.getEngine();
        if (engine != null) engine.stopAndSave();
        MonitorHolder.setEngine(null);
    }

    /** Calls a plugin method with the page's options; returns what it resolved, or null. */
    protected JSObject call(String method, JSObject options) throws Exception {
        String id = "callback" + callbackIds++;
        bridge.getPlugin("SnoreMonitor").invoke(method, new PluginCall(page, "SnoreMonitor", id, method, options));
        List<JSObject> got = responses.get(id);
        return got == null ? null : got.get(got.size() - 1);
    }

    /** The page's addListener: the returned list fills with each event as the main thread runs. */
    protected List<JSObject> listen(String eventName) throws Exception {
        String id = "callback" + callbackIds;
        call("addListener", new JSObject().put("eventName", eventName));
        shadowOf(Looper.getMainLooper()).idle();
        return responses.computeIfAbsent(id, k -> new ArrayList<>());
    }
}
