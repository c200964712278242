/*
 * Drives the snore monitor end to end through the page's plugin calls. feed installs synthetic PCM
 * as the microphone's source. start grants the microphone, calls start and runs the service from
 * the intent the plugin issued. awaitAudio waits until the engine has consumed the audio and then
 * lets the main looper deliver queued events. Each test then checks what reached the listeners,
 * the status and saved sessions, the clip files, the service and the wake lock.
 */
package com.obnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;

/** The monitoring jobs, on audio fed to Robolectric's AudioRecord: 16 kHz, 1024-sample frames of 64 ms. */
public class MonitoringTest extends PageTestBase {
    /** A quiet room, a 640 ms snore, a 128 ms click, a 768 ms snore, quiet again: 74 frames. */
    private static final short[] NIGHT = tone(20, 30, 10, 10000, 10, 30, 2, 10000, 10, 30, 12, 10000, 10, 30);
    /**
     * The frames are 20+10+10+2+10+12+10, 64 ms each, so 4736 ms; 74*1024 samples at 16 kHz divide
     * evenly into this, so the engine's elapsedMs lands on it exactly.
     */
    private static final int NIGHT_MS = 74 * 64;

    private final Application app = RuntimeEnvironment.getApplication();
    /** While set, the microphone gives nothing yet. */
    private volatile boolean held;

    /** Frames of a 200 Hz tone, given as pairs of frame count and amplitude. */
    private static short[] tone(int... framesAndAmplitudes) {
        int total = 0;
        // The first value of each pair is a frame count, so each pair adds count*1024 samples.
        for (int i = 0; i < framesAndAmplitudes.length; i += 2) total += framesAndAmplitudes[i] * 1024;
        short[] out = new short[total];
        int p = 0;
        for (int i = 0; i < framesAndAmplitudes.length; i += 2) {
            for (int k = 0; k < framesAndAmplitudes[i] * 1024; k++, p++) {
                // The phase uses the running index p, so the sine continues across segments
                // without a jump. By the engine's level formula, amplitude 30 gives an RMS near
                // 21, about 26.5 dB, and 10000 gives about 77 dB. Each loud stretch therefore sits
                // some 50 dB over the quiet floor, well past the default 10 dB threshold.
                out[p] = (short) (framesAndAmplitudes[i + 1] * Math.sin(2 * Math.PI * 200 * p / 16000.0));
            }
        }
        return out;
    }

    /**
     * Each call gets a fresh position counter, so feeding again replays the audio from its start
     * while the engine's own sample count keeps growing.
     */
    private void feed(short[] audio) {
        AtomicInteger at = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // While held, or after the audio runs out, a read returns 0 after a 2 ms pause.
                // The engine's loop treats 0 as no new samples, so elapsedMs stops at the audio's
                // length instead of sampling ending.
                int n = held ? 0 : Math.min(size, audio.length - at.get());
                if (n <= 0) {
                    try { Thread.sleep(2); } catch (InterruptedException ignored) {}
                    return 0;
                }
                // The counter advances by exactly the samples copied, so a partial read of a frame
                // resumes where it stopped.
                System.arraycopy(audio, at.getAndAdd(n), buf, offset, n);
                return n;
            }
        });
    }

    /** The page's start, then the service started with the intent that the plugin gave Android. */
    private ServiceController<SnoreMonitorService> start(JSObject options) throws Exception {
        // The permission is granted first; without it, start answers permissionDenied and no
        // service starts, as the denial test shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSObject ret = call("start", options);
        assertTrue(ret.getBool("running"));
        assertTrue(ret.getBool("foregroundService"));
        // Robolectric only records the started service; building it from that intent and sending
        // one start command is what runs it and its engine.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(SnoreMonitorService.class, intent).create().startCommand(0, 1);
    }

    private void awaitAudio(long ms) throws Exception {
        // A 10 s deadline turns a stuck engine into a failure rather than a hang.
        long until = System.currentTimeMillis() + 10000;
        while (MonitorHolder.getEngine().status().optLong("elapsedMs") < ms) {
            assertTrue("engine stalled", System.currentTimeMillis() < until);
            Thread.sleep(5);
        }
        // Listener events are delivered as the main thread runs, so the looper is idled once the
        // audio is in.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * WAV header fields are little-endian: offset 24 holds the sample rate and offset 40 the data
     * length.
     */
    private static int intAt(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void startRunsTheServiceWhoseEngineDetectsSnoresAndSavesClips() throws Exception {
        feed(NIGHT);
        List<JSObject> levels = listen("level");
        List<JSObject> snores = listen("snore");
        ServiceController<SnoreMonitorService> service = start(new JSObject().put("saveClips", true));
        awaitAudio(NIGHT_MS);

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, snores.size());
        // Frames 20-29 and 52-63 are loud, giving 20*64=1280 ms for 640 ms and 52*64=3328 ms for
        // 768 ms. The 2-frame click at 40-41 lasts 128 ms, under the engine's 300 ms minimum, so
        // it makes no event.
        long[][] expected = {{1280, 640}, {3328, 768}};
        for (int i = 0; i < 2; i++) {
            JSObject snore = snores.get(i);
            assertEquals(expected[i][0], snore.getLong("startMs"));
            assertEquals(expected[i][1], snore.getLong("durMs"));
            byte[] wav = Files.readAllBytes(new File(app.getFilesDir(), "clips/" + snore.getString("clipId") + ".wav").toPath());
            // Each snoring frame adds 1024 samples of 2 bytes, so 640 ms is 10 frames and 20480
            // bytes after the 44-byte header.
            int data = (int) expected[i][1] / 64 * 2048;
            assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
            assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
            assertEquals(16000, intAt(wav, 24));
            assertEquals(data, intAt(wav, 40));
            assertEquals(44 + data, wav.length);
        }
        // One level event is expected per 1024-sample frame, none dropped.
        assertEquals(74, levels.size());
        JSObject loud = levels.get(25);
        assertTrue(loud.getBool("snoring"));
        // Frame 25 is mid-snore, at about 77 dB. The floor has risen only a few dB from about
        // 26.5, since it moves 1% of the gap per louder frame.
        assertTrue(loud.getDouble("db") > loud.getDouble("floorDb") + 30);
        assertFalse(levels.get(10).getBool("snoring"));
        JSONArray spectrum = loud.getJSONArray("spectrum");
        assertEquals(512, spectrum.length());
        int top = 0;
        for (int i = 0; i < spectrum.length(); i++) if (spectrum.getDouble(i) > spectrum.getDouble(top)) top = i;
        // 200/15.625 is 12.8, so the peak falls in the nearest bin, 13.
        assertEquals(13, top); // 200 Hz in bins of 15.625 Hz
    }

    @Test
    public void startWithoutTheMicrophoneIsDeniedAndStartsNoService() throws Exception {
        JSObject ret = call("start", new JSObject());
        assertFalse(ret.getBool("running"));
        assertTrue(ret.getBool("permissionDenied"));
        // The denial comes before any intent is sent, so neither a service nor an engine exists.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(MonitorHolder.getEngine());
    }

    @Test
    public void stopSavesAndReturnsTheSessionAndStopsTheService() throws Exception {
        feed(NIGHT);
        start(new JSObject());
        awaitAudio(NIGHT_MS);

        JSONObject session = call("stop", new JSObject()).getJSONObject("session");
        // This matches the audio's 4736 ms because it comes from the samples read, not from the
        // clock.
        assertEquals(NIGHT_MS, session.getLong("durationMs"));
        assertEquals(2, session.getJSONArray("events").length());
        // The total is 640 + 768; the dropped click adds nothing to it.
        assertEquals(1408, session.getJSONObject("stats").getLong("snoreMs"));
        assertNull(MonitorHolder.getEngine());
        assertEquals(SnoreMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        JSONArray saved = call("sessions", new JSObject()).getJSONArray("sessions");
        assertEquals(session.getString("id"), saved.getJSONObject(0).getString("id"));
        // With no engine left, a second stop resolves session as JSON null.
        assertEquals(JSONObject.NULL, call("stop", new JSObject()).get("session"));
    }

    @Test
    public void statusReportsWhatTheEngineMeasured() throws Exception {
        assertFalse(call("status", new JSObject()).getBool("running"));
        feed(NIGHT);
        start(new JSObject());
        awaitAudio(NIGHT_MS);

        JSObject status = call("status", new JSObject());
        assertTrue(status.getBool("running"));
        assertEquals(NIGHT_MS, status.getLong("elapsedMs"));
        assertFalse(status.getBool("snoring"));
        // After the last snore the floor falls by 30% of the gap per quiet frame, so ten quiet
        // frames bring it back near 26.5 dB.
        assertTrue(status.getDouble("floorDb") < 30);
        assertEquals(2, status.getJSONObject("stats").getInt("snoreCount"));
        assertEquals(2, status.getJSONArray("events").length());
        assertEquals(512, status.getJSONArray("spectrum").length());
        JSONObject minute = status.getJSONArray("buckets").getJSONObject(0);
        // Minute buckets count every snoring frame, the dropped click included: 24 frames of 64 ms
        // make 1536 ms, all in minute 0.
        assertEquals(1408 + 128, minute.getLong("snoreMs"));
    }

    @Test
    public void updateSettingsAppliesToTheRunningEngine() throws Exception {
        // This is sent with no engine running; the two snores found below show it does not carry
        // into the next start.
        call("updateSettings", new JSObject().put("thresholdDb", 100));
        // Keeps the engine from reading any frame until saveClips is turned off, so no clip can be
        // written first.
        held = true;
        feed(NIGHT);
        List<JSObject> snores = listen("snore");
        start(new JSObject().put("saveClips", true));
        call("updateSettings", new JSObject().put("saveClips", false));
        held = false;
        awaitAudio(NIGHT_MS);

        assertEquals(2, snores.size());
        assertEquals("", snores.get(0).getString("clipId"));
        // The clips folder exists but stays empty.
        assertEquals(0, new File(app.getFilesDir(), "clips").list().length);
        // The running engine now needs 100 dB above the floor, more than the roughly 50 dB the
        // loud stretches reach, so replaying NIGHT adds no snore.
        call("updateSettings", new JSObject().put("thresholdDb", 100));
        feed(NIGHT);
        // The engine's elapsed time keeps counting from the first pass, hence twice the length.
        awaitAudio(2 * NIGHT_MS);
        assertEquals(2, snores.size());
    }

    @Test
    public void eventsStopWhenTheActivityIsDestroyed() throws Exception {
        held = true;
        feed(NIGHT);
        List<JSObject> levels = listen("level");
        start(new JSObject());
        // The activity is destroyed before any audio flows; the engine still consumes all of it,
        // yet no level event reaches the page's listener.
        activity.destroy();
        held = false;
        awaitAudio(NIGHT_MS);
        assertEquals(0, levels.size());
    }

    @Test
    public void serviceRestartedWithNoIntentRunsWithEmptyOptions() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        feed(NIGHT);
        // Built with no intent, as Android does when restarting a sticky service; a null intent
        // still starts an engine with default options, which finds the two snores.
        SnoreMonitorService service = Robolectric.buildService(SnoreMonitorService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        awaitAudio(NIGHT_MS);
        assertEquals(2, MonitorHolder.getEngine().status().getJSONArray("events").length());
    }

    @Test
    public void serviceWithoutTheMicrophoneStopsItself() {
        // RECORD_AUDIO is not granted here, so the service stops itself without creating an
        // engine.
        ServiceController<SnoreMonitorService> service = Robolectric.buildService(SnoreMonitorService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(MonitorHolder.getEngine());
    }

    @Test
    public void serviceDestroyedWhileRunningSavesTheSession() throws Exception {
        feed(NIGHT);
        ServiceController<SnoreMonitorService> service = start(new JSObject());
        awaitAudio(NIGHT_MS);
        // Destroying the service stops the engine, releases the wake lock and saves the session,
        // which sessions then lists first.
        service.destroy();
        assertNull(MonitorHolder.getEngine());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, call("sessions", new JSObject()).getJSONArray("sessions").getJSONObject(0).getJSONArray("events").length());
    }

    @Test
    public void taskRemovalKeepsTheWakeLockWhileMonitoringContinues() throws Exception {
        feed(NIGHT);
        ServiceController<SnoreMonitorService> service = start(new JSObject());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Removing the app's task leaves the lock held while the service keeps monitoring.
        service.get().onTaskRemoved(new Intent());
        assertTrue(lock.isHeld());
    }
}
