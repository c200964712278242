/*
 * Launches the app's Capacitor bridge activity with the SnoreMonitor plugin registered.
 */
package com.obnerix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** 应用入口：Capacitor 桥接 Activity，启动前注册 SnoreMonitor 插件。 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, which builds the bridge.
        registerPlugin(SnoreMonitorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
