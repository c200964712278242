package com.obnerix.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生鼾声引擎：采样麦克风，逐帧计算电平、噪声底、频谱，检测鼾声并保存 WAV 片段与会话。
 *
 * A frame is FRAME samples of 16-bit mono PCM at RATE. Its level is 20*log10(RMS) in sample
 * units, so 0 dB is an RMS of one sample step and a full-scale sine reads about 87 dB. Times in a
 * session follow the audio read (samples / RATE), from the session's start.
 */
public class SnoreNativeEngine {
    private static final int RATE = 16000;
    /** FFT size, a power of two: 1024 samples are 64 ms. */
    private static final int FRAME = 1024;
    private static final double FRAME_MS = FRAME * 1000.0 / RATE;
    /** A snoring stretch shorter than this is a click, not a snore. */
    private static final long MIN_SNORE_MS = 300;
    /** A clip keeps at most the first 30 s of a snore. */
    private static final int MAX_CLIP_BYTES = RATE * 2 * 30;
    /** The floor falls fast to a quieter level and rises slowly, so a snore barely lifts it. */
    private static final double FLOOR_FALL = 0.3;
    private static final double FLOOR_RISE = 0.01;

    private final NativeStore store;
    private final Fft fft = new Fft(FRAME);

    private volatile double thresholdDb = 10;
    private volatile boolean saveClips = true;

    private AudioRecord rec;
    private Thread thread;
    private volatile boolean running;

    private long startedAt;
    private String id;
    private long samples;
    private double db;
    private double floorDb = Double.NaN;
    private boolean snoring;
    private double peakDb;
    private float[] spectrum = new float[0];
    private final JSONArray events = new JSONArray();
    private long snoreMs;
    /** One per minute: sum of frame dB, frames, peak dB, snoring ms. */
    private final List<double[]> buckets = new ArrayList<>();

    private boolean inSnore;
    private long snoreStart;
    private double snorePeak;
    private double snoreSum;
    private int snoreFrames;
    private final ByteArrayOutputStream clip = new ByteArrayOutputStream();

    SnoreNativeEngine(File filesDir, JSONObject options) {
        this.store = new NativeStore(filesDir);
        applyOptions(options);
    }

    /** thresholdDb: dB above the floor that counts as snoring; saveClips: keep each snore's WAV. */
    void applyOptions(JSONObject options) {
        thresholdDb = options.optDouble("thresholdDb", thresholdDb);
        saveClips = options.optBoolean("saveClips", saveClips);
    }

    void start() {
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME * 4));
        startedAt = System.currentTimeMillis();
        id = String.valueOf(startedAt);
        running = true;
        rec.startRecording();
        thread = new Thread(this::sample, "SnoreNativeEngine");
        thread.start();
    }

    private void sample() {
        short[] pcm = new short[FRAME];
        int fill = 0;
        while (running) {
            int n = rec.read(pcm, fill, FRAME - fill);
            // A negative count is the microphone's error: sampling ends, the session keeps its data
            if (n < 0) break;
            fill += n;
            if (fill == FRAME) {
                frame(pcm);
                fill = 0;
            }
        }
    }

    private void frame(short[] pcm) {
        float[] x = new float[FRAME];
        double sum = 0;
        for (int i = 0; i < FRAME; i++) {
            x[i] = pcm[i] / 32768f;
            sum += (double) pcm[i] * pcm[i];
        }
        double level = 20 * Math.log10(Math.max(Math.sqrt(sum / FRAME), 1));
        // Fft reuses its output array, and MonitorHolder passes it on uncopied
        float[] sp = fft.magnitudes(x).clone();
        long elapsed;
        synchronized (this) {
            long frameStart = elapsedMs();
            samples += FRAME;
            elapsed = elapsedMs();
            db = level;
            spectrum = sp;
            snoring = !Double.isNaN(floorDb) && level >= floorDb + thresholdDb;
            floorDb = Double.isNaN(floorDb) ? level
                : floorDb + (level - floorDb) * (level < floorDb ? FLOOR_FALL : FLOOR_RISE);
            peakDb = Math.max(peakDb, level);

            int minute = (int) (frameStart / 60000);
            while (buckets.size() <= minute) buckets.add(new double[4]);
            double[] b = buckets.get(minute);
            b[0] += level;
            b[1]++;
            b[2] = Math.max(b[2], level);

            if (snoring) {
                b[3] += FRAME_MS;
                if (!inSnore) {
                    inSnore = true;
                    snoreStart = frameStart;
                    snorePeak = 0;
                    snoreSum = 0;
                    snoreFrames = 0;
                    clip.reset();
                }
                snorePeak = Math.max(snorePeak, level);
                snoreSum += level;
                snoreFrames++;
                if (saveClips && clip.size() < MAX_CLIP_BYTES) {
                    ByteBuffer le = ByteBuffer.allocate(FRAME * 2).order(ByteOrder.LITTLE_ENDIAN);
                    le.asShortBuffer().put(pcm);
                    clip.write(le.array(), 0, FRAME * 2);
                }
            } else if (inSnore) {
                endSnore(frameStart);
            }
        }
        MonitorHolder.emitLevel(level, floorDb, snoring, elapsed, sp);
    }

    /** Closes the snore in progress at endMs; a long enough one becomes an event. */
    private void endSnore(long endMs) {
        inSnore = false;
        long durMs = endMs - snoreStart;
        if (durMs < MIN_SNORE_MS) return;
        double avg = snoreSum / snoreFrames;
        String clipId = null;
        if (saveClips && clip.size() > 0) {
            clipId = id + "_" + (events.length() + 1);
            if (!writeWav(store.clipPath(clipId), clip.toByteArray())) clipId = null;
        }
        try {
            JSONObject ev = new JSONObject();
            ev.put("startMs", snoreStart);
            ev.put("durMs", durMs);
            ev.put("peakDb", snorePeak);
            ev.put("avgDb", avg);
            ev.put("clipId", clipId == null ? "" : clipId);
            events.put(ev);
        } catch (Exception ignored) {}
        snoreMs += durMs;
        MonitorHolder.emitSnore(snoreStart, durMs, snorePeak, avg, clipId);
    }

    /** RIFF/WAVE, PCM 16-bit mono at RATE. */
    private static boolean writeWav(String path, byte[] data) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length)
         .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
         .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
         .putShort((short) 2).putShort((short) 16)
         .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(h.array());
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private long elapsedMs() {
        return samples * 1000 / RATE;
    }

    synchronized JSONObject status() {
        JSONObject s = new JSONObject();
        try {
            s.put("running", running);
            s.put("elapsedMs", elapsedMs());
            s.put("db", db);
            s.put("floorDb", Double.isNaN(floorDb) ? 0 : floorDb);
            s.put("snoring", snoring);
            s.put("stats", stats());
            JSONArray sp = new JSONArray();
            for (float v : spectrum) sp.put(v);
            s.put("spectrum", sp);
            s.put("buckets", bucketsJson());
            s.put("events", new JSONArray(events.toString()));
        } catch (Exception ignored) {}
        return s;
    }

    private JSONObject stats() throws Exception {
        JSONObject st = new JSONObject();
        st.put("snoreCount", events.length());
        st.put("snoreMs", snoreMs);
        st.put("peakDb", peakDb);
        return st;
    }

    private JSONArray bucketsJson() throws Exception {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < buckets.size(); i++) {
            double[] b = buckets.get(i);
            JSONObject o = new JSONObject();
            o.put("minute", i);
            o.put("avgDb", b[1] > 0 ? b[0] / b[1] : 0);
            o.put("peakDb", b[2]);
            o.put("snoreMs", (long) b[3]);
            arr.put(o);
        }
        return arr;
    }

    /** Stops sampling, closes a snore in progress, then saves and returns the session. */
    JSONObject stopAndSave() {
        running = false;
        try { thread.join(); } catch (InterruptedException ignored) {}
        try { rec.stop(); } catch (Exception ignored) {}
        rec.release();
        JSONObject session = new JSONObject();
        synchronized (this) {
            if (inSnore) endSnore(elapsedMs());
            try {
                session.put("id", id);
                session.put("startedAt", startedAt);
                session.put("endedAt", System.currentTimeMillis());
                session.put("durationMs", elapsedMs());
                session.put("events", events);
                session.put("stats", stats());
                session.put("buckets", bucketsJson());
                store.saveSession(session);
            } catch (Exception ignored) {}
        }
        return session;
    }
}
