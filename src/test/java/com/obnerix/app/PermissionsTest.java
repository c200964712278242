/*
 * Checks the plugin's permission calls against Robolectric's granted permissions and recorded
 * requests. Checking only reads, requesting prompts for whatever is missing, and the battery call
 * opens the system exemption request unless the app is already exempt.
 */
package com.obnerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PermissionsTest extends PageTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkPermissionsTellsWhetherTheMicrophoneIsGranted() throws Exception {
        assertFalse(call("checkPermissions", new JSObject()).getBool("granted"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(call("checkPermissions", new JSObject()).getBool("granted"));
        // checkPermissions made no permission request of its own.
        assertNull(shadowOf(activity.get()).getLastRequestedPermission());
    }

    @Test
    public void requestPermissionsAsksForTheMicrophoneAndNotifications() throws Exception {
        JSObject ret = call("requestPermissions", new JSObject());
        assertFalse(ret.getBool("granted"));
        // A false granted together with a true prompted means the request went out to the system.
        assertTrue(ret.getBool("prompted"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity.get()).getLastRequestedPermission();
        // The test pins the microphone request code; the camera request is checked below under its
        // own code.
        assertEquals(2001, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
            asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Once both permissions are granted, the same call reports granted.
        assertTrue(call("requestPermissions", new JSObject()).getBool("granted"));
    }

    @Test
    public void requestCameraPermissionPromptsUntilGranted() throws Exception {
        JSObject ret = call("requestCameraPermission", new JSObject());
        assertTrue(ret.getBool("prompted"));
        // A prompted answer carries no granted key, and a granted one carries no prompted key, so
        // the page tells the two apart by which key is present.
        assertFalse(ret.has("granted"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity.get()).getLastRequestedPermission();
        assertEquals(2002, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ret = call("requestCameraPermission", new JSObject());
        assertTrue(ret.getBool("granted"));
        assertFalse(ret.has("prompted"));
    }

    @Test
    public void batteryExemptionOpensTheSystemRequestUnlessIgnoring() throws Exception {
        assertFalse(call("batteryExemption", new JSObject()).getBool("ignoring"));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", page.getAction());
        assertEquals("package:com.obnerix.app", page.getDataString());
        // The settings request names the app's package URI and carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Once the power manager reports the package exempt, the call returns ignoring true and
        // opens nothing.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.obnerix.app", true);
        assertTrue(call("batteryExemption", new JSObject()).getBool("ignoring"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
