/*
 * Keeps monitoring alive while the screen is off, using a low-importance ongoing notification and
 * a partial wake lock. onStartCommand parses options from the intent, checks microphone permission
 * and enters the foreground, using the microphone type where supported. It then acquires the wake
 * lock and creates or updates the shared engine in MonitorHolder. Repeated start commands reuse
 * that engine. onDestroy stops and saves any engine still registered, then releases the lock.
 */
package com.obnerix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

/**
 * 监测前台服务。
 *
 * 负责：创建前台通知 + 持有 WakeLock，让 {@link SnoreNativeEngine} 在息屏后继续采样。
 * 原生引擎存在进程级单例里。
 */
public class SnoreMonitorService extends Service {

    private static final String CHANNEL_ID = "snore_monitor";
    /**
     * The same id is passed to startForeground on every start command.
     */
    private static final int NOTIFY_ID = 1001;

    public static final String EXTRA_OPTIONS = "options";

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or unparsable JSON leaves options empty instead
        // of failing.
        JSONObject opts = new JSONObject();
        if (intent != null) {
            String raw = intent.getStringExtra(EXTRA_OPTIONS);
            if (raw != null) {
                try { opts = new JSONObject(raw); } catch (Exception ignored) {}
            }
        }
        // Without microphone permission the service stops before entering the foreground.
        // NOT_STICKY keeps the system from recreating it.
        if (!hasMicPermission()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            Notification n = buildNotification();
            // If startForeground throws SecurityException, the service stops without taking the
            // wake lock or starting an engine.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFY_ID, n);
            }
        } catch (SecurityException e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The wake lock is taken only after the foreground start succeeds, so a failed start never
        // holds it.
        acquireWakeLock();
        startInProcessEngine(opts);
        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // arrives with a null intent, which is why empty options are handled above.
        return START_STICKY;
    }

    private boolean hasMicPermission() {
        return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startInProcessEngine(JSONObject opts) {
        SnoreNativeEngine eng = MonitorHolder.getEngine();
        // When an engine already exists, whether from the plugin fallback or an earlier command,
        // only its options are updated.
        if (eng == null) {
            eng = new SnoreNativeEngine(getFilesDir(), opts);
            MonitorHolder.setEngine(eng);
            eng.start();
        } else {
            eng.applyOptions(opts);
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created only when absent, so an existing channel is left as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "鼾声监测", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("监测进行中，息屏也会继续记录");
            // A null sound keeps the channel silent.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("鼾声监测中")
         .setContentText("正在记录睡眠鼾声，息屏也会继续")
         .setSmallIcon(android.R.drawable.ic_dialog_info)
         .setOngoing(true)
         .setCategory(Notification.CATEGORY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this asks for the notification to be shown at once rather
            // than deferred.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        if (wakeLock == null || !wakeLock.isHeld()) {
            // Acquired without a timeout, so it stays held until onDestroy releases it, or
            // onTaskRemoved once no engine runs.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SnoreLab:Monitor");
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        // Clearing the field lets the next acquireWakeLock create a fresh lock.
        wakeLock = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only as a started service.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 任务被移除时，仅在没有引擎运行时释放 WakeLock；前台监测继续时需保持采样
        if (MonitorHolder.getEngine() == null) releaseWakeLock();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // 仍有引擎在运行时停止并保存会话
        SnoreNativeEngine eng = MonitorHolder.getEngine();
        if (eng != null) {
            // The engine is still registered here when the service is destroyed without going
            // through the plugin's stop, which clears the holder first.
            eng.stopAndSave();
            MonitorHolder.setEngine(null);
        }
        // The lock is released only after stopAndSave has run, so the CPU stays held while the
        // session is saved.
        releaseWakeLock();
        super.onDestroy();
    }
}
