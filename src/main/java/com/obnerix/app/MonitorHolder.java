/*
 * Lets the foreground service and the plugin find each other inside one process by sharing a
 * static engine reference and a single listener. Engine get/set are synchronized, while the
 * listener is only volatile. Both emit methods post to the main thread and read the listener when
 * the post runs. A listener cleared in between therefore receives nothing.
 */
package com.obnerix.app;

import android.os.Handler;
import android.os.Looper;

/**
 * 进程内单例，保存活动的 {@link SnoreNativeEngine} 与插件监听器。
 *
 * Service 与 Plugin 在同进程内运行，通过它互相找到对方。
 */
public class MonitorHolder {

    public interface MonitorListener {
        void onLevel(double db, double floorDb, boolean snoring, long elapsedMs, float[] spectrum);
        void onSnore(long startMs, long durMs, double peakDb, double avgDb, String clipId);
    }

    private static volatile SnoreNativeEngine engine;
    private static volatile MonitorListener listener;

    /**
     * Bound to the main looper, so posted callbacks run one after another on the UI thread in
     * posting order.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    static synchronized void setEngine(SnoreNativeEngine e) { engine = e; }

    static synchronized SnoreNativeEngine getEngine() { return engine; }

    static void setListener(MonitorListener l) { listener = l; }

    /** 在主线程派发 level，避免阻塞采样线程 */
    static void emitLevel(final double db, final double floorDb, final boolean snoring, final long elapsedMs, final float[] spectrum) {
        main.post(() -> {
            // The volatile field is read once into a local, so the null check and the call use the
            // same listener.
            MonitorListener l = listener;
            if (l != null) l.onLevel(db, floorDb, snoring, elapsedMs, spectrum);
        });
    }

    static void emitSnore(final long startMs, final long durMs, final double peakDb, final double avgDb, final String clipId) {
        main.post(() -> {
            MonitorListener l = listener;
            if (l != null) l.onSnore(startMs, durMs, peakDb, avgDb, clipId);
        });
    }
}
