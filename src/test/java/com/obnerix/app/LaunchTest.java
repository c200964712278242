/*
 * Checks that launching MainActivity loads the SnoreMonitor plugin, and that MonitorHolder's
 * static field listener holds that same plugin instance.
 */
package com.obnerix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class LaunchTest extends PageTestBase {
    @Test
    public void launchLoadsThePluginAsTheMonitorListener() {
        assertNotNull(bridge.getPlugin("SnoreMonitor"));
        // Compares identity, so a second plugin instance would fail.
        assertSame(bridge.getPlugin("SnoreMonitor").getInstance(),
            ReflectionHelpers.getStaticField(MonitorHolder.class, "listener"));
    }
}
