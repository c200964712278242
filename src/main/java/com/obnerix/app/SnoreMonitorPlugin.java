/*
 * Capacitor plugin that gives the WebView control over monitoring, saved sessions, clip files and
 * runtime permissions. start prefers launching SnoreMonitorService and falls back to creating or
 * updating the engine in this process if the launch throws. stop, status and updateSettings all
 * act on whatever engine MonitorHolder holds, whichever side created it. The plugin registers
 * itself as the holder's listener in load and clears it on destroy. In between, level and snore
 * callbacks are forwarded as "level" and "snore" JS events. Storage methods open a new NativeStore
 * on the app's files directory for each call.
 */
package com.obnerix.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor 插件 "SnoreMonitor"：把原生鼾声引擎暴露给 WebView。
 *
 * 实时 level / snore 事件通过原生事件通道推送给 Web。
 */
@CapacitorPlugin(name = "SnoreMonitor")
public class SnoreMonitorPlugin extends Plugin implements MonitorHolder.MonitorListener {

    @Override
    public void load() {
        // Once registered, every engine update posted through MonitorHolder reaches this plugin on
        // the main thread.
        MonitorHolder.setListener(this);
    }

    /** 启动前台监测服务；服务启动失败时退回到进程内直接运行引擎。 */
    @PluginMethod
    public void start(PluginCall call) {
        // A missing microphone permission is resolved, not rejected. The web side reads
        // running=false and permissionDenied=true from the result.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            try {
                ret.put("running", false);
                ret.put("foregroundService", false);
                ret.put("permissionDenied", true);
                ret.put("reason", "RECORD_AUDIO not granted");
            } catch (Exception ignored) {}
            call.resolve(ret);
            return;
        }

        Context ctx = getContext();
        Intent svc = new Intent(ctx, SnoreMonitorService.class);
        // The whole call payload is sent as a JSON string extra, and the service parses it back
        // into options.
        svc.putExtra(SnoreMonitorService.EXTRA_OPTIONS, call.getData().toString());
        Exception startError = null;
        try {
            // From Android O onward a service started this way must call startForeground soon
            // after starting. SnoreMonitorService does this in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(svc);
            } else {
                ctx.startService(svc);
            }
        } catch (Exception e) {
            startError = e;
        }
        // If launching throws, the engine runs directly in this process without the service's
        // notification or wake lock. reason carries the exception message.
        if (startError != null) {
            SnoreNativeEngine eng = MonitorHolder.getEngine();
            // An engine left from an earlier start gets the new options instead of being replaced
            // by a second one.
            if (eng == null) {
                eng = new SnoreNativeEngine(ctx.getFilesDir(), call.getData());
                MonitorHolder.setEngine(eng);
                eng.start();
            } else {
                eng.applyOptions(call.getData());
            }
            JSObject ret = new JSObject();
            try {
                ret.put("running", true);
                ret.put("foregroundService", false);
                ret.put("reason", startError.getMessage());
            } catch (Exception ignored) {}
            call.resolve(ret);
            return;
        }

        // Here running only means the service was asked to start. The service creates the engine
        // later, in its onStartCommand.
        JSObject ret = new JSObject();
        try {
            ret.put("running", true);
            ret.put("foregroundService", true);
        } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /** 停止并持久化本次会话，同时停掉 Service。 */
    @PluginMethod
    public void stop(PluginCall call) {
        SnoreNativeEngine eng = MonitorHolder.getEngine();
        JSONObject session = null;
        if (eng != null) {
            session = eng.stopAndSave();
        }
        // The holder is cleared before the service is stopped. The service's onDestroy then finds
        // no engine and does not stop and save a second time.
        MonitorHolder.setEngine(null);

        // 无论是否由 Service 持有，都尝试停止服务，保证最终态一致
        try {
            getContext().stopService(new Intent(getContext(), SnoreMonitorService.class));
        } catch (Exception ignored) {}

        JSObject ret = new JSObject();
        try {
            // JSONObject.NULL keeps the session key present as JSON null when no engine was
            // running.
            ret.put("session", session != null ? session : JSONObject.NULL);
        } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /** 获取当前快照。 */
    @PluginMethod
    public void status(PluginCall call) {
        SnoreNativeEngine eng = MonitorHolder.getEngine();
        JSObject ret = new JSObject();
        // With no engine, only running=false is returned and the other fields are absent.
        if (eng == null) {
            try { ret.put("running", false); } catch (Exception ignored) {}
            call.resolve(ret);
            return;
        }
        JSONObject s = eng.status();
        try {
            // Copies selected keys from the engine snapshot. opt getters supply defaults such as
            // false or 0 when a key is missing.
            ret.put("running", s.optBoolean("running"));
            ret.put("elapsedMs", s.optLong("elapsedMs"));
            ret.put("db", s.optDouble("db"));
            ret.put("floorDb", s.optDouble("floorDb"));
            ret.put("snoring", s.optBoolean("snoring"));
            ret.put("stats", s.optJSONObject("stats"));
            ret.put("spectrum", s.optJSONArray("spectrum"));
            ret.put("buckets", s.optJSONArray("buckets"));
            ret.put("events", s.optJSONArray("events"));
        } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /** 会话进行中就地更新 options。 */
    @PluginMethod
    public void updateSettings(PluginCall call) {
        SnoreNativeEngine eng = MonitorHolder.getEngine();
        // With no active engine the settings are dropped and the call still resolves successfully.
        if (eng != null) eng.applyOptions(call.getData());
        call.resolve();
    }

    /* ---------- 持久化 ---------- */

    /** 返回全部已保存的会话。 */
    @PluginMethod
    public void sessions(PluginCall call) {
        JSONArray arr = new NativeStore(getContext().getFilesDir()).listSessions();
        JSObject ret = new JSObject();
        try { ret.put("sessions", arr); } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /** 删除一个会话（同时清理其鼾声音频文件）。 */
    @PluginMethod
    public void deleteSession(PluginCall call) {
        String id = call.getString("id");
        // A missing id deletes nothing, and the call still resolves.
        if (id != null) {
            new NativeStore(getContext().getFilesDir()).deleteSession(id);
        }
        call.resolve();
    }

    /** 批量删除鼾声音频文件。 */
    @PluginMethod
    public void deleteClips(PluginCall call) {
        JSONArray ids = call.getArray("ids");
        int deleted = 0;
        if (ids != null) {
            NativeStore st = new NativeStore(getContext().getFilesDir());
            for (int i = 0; i < ids.length(); i++) {
                // Missing or empty entries become "" and are skipped. deleted counts each
                // non-empty id handed to deleteClip, whether or not a file existed.
                String id = ids.optString(i, "");
                if (id.isEmpty()) continue;
                st.deleteClip(id);
                deleted++;
            }
        }
        JSObject ret = new JSObject();
        try { ret.put("deleted", deleted); } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /** 返回某个鼾声片段 WAV 的本地绝对路径；文件不存在时为空串。 */
    @PluginMethod
    public void clipPath(PluginCall call) {
        String id = call.getString("clipId");
        JSObject ret = new JSObject();
        String path = "";
        if (id != null) {
            try {
                // clipPath throws for an id that resolves outside the clips directory. The call
                // then resolves with no path key at all.
                path = new NativeStore(getContext().getFilesDir()).clipPath(id);
            } catch (Exception e) {
                call.resolve(ret);
                return;
            }
        }
        try {
            // A path whose file does not exist is reported as an empty string rather than as a
            // missing key.
            if (path == null || path.isEmpty() || !new File(path).exists()) path = "";
            ret.put("path", path);
        } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /**
     * 电池优化白名单：未加入时跳系统授权页，返回调用时的状态。
     */
    @PluginMethod
    public void batteryExemption(PluginCall call) {
        PowerManager pm = (PowerManager)
            getContext().getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as not exempt, which leads to opening the prompt below.
        boolean ignoring = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        // 没给就主动弹系统授权页
        if (!ignoring) {
            try {
                // Opens the system dialog for this package. NEW_TASK is needed because the start
                // comes from the plugin's context rather than from an activity. The result
                // reflects the state before the user answers.
                Intent i = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                i.setData(Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        JSObject ret = new JSObject();
        try { ret.put("ignoring", ignoring); } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /* ---------- 运行时权限 ---------- */

    /**
     * 一次性申请所有缺失的运行时权限：
     *   麦克风（始终） + 通知（Android 13+）。
     * 全部已授予时回 granted=true；否则发起请求后立即回 granted=false，prompted 表示是否成功弹出请求。
     */
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Collects only the permissions that are still missing, so already granted ones are not
        // requested again.
        ArrayList<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.RECORD_AUDIO);
        // POST_NOTIFICATIONS exists as a runtime permission only from Android 13 (TIRAMISU), so
        // older devices never request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        JSObject ret = new JSObject();
        if (need.isEmpty()) {
            try { ret.put("granted", true); } catch (Exception ignored) {}
            call.resolve(ret);
            return;
        }
        boolean asked = true;
        try {
            // The result for request code 2001 is not awaited; the call resolves right away with
            // granted=false. If the request throws, prompted is reported as false.
            ActivityCompat.requestPermissions(getActivity(),
                need.toArray(new String[0]), 2001);
        } catch (Exception e) {
            asked = false;
        }
        try {
            ret.put("granted", false);
            ret.put("prompted", asked);
        } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /** 查询麦克风运行时权限是否已授予（不弹窗）。 */
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        JSObject ret = new JSObject();
        try { ret.put("granted", granted); } catch (Exception ignored) {}
        call.resolve(ret);
    }

    @Override
    public void handleRequestPermissionsResult(int requestCode,
                                               String[] permissions,
                                               int[] grantResults) {
        // Passes the result straight to the base class; this plugin does not handle request codes
        // 2001 or 2002 itself.
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 相机权限申请。发起 requestPermissions 后立即 resolve，不等结果回调。
     */
    @PluginMethod
    public void requestCameraPermission(PluginCall call) {
        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
        JSObject ret = new JSObject();
        try {
            if (!granted) {
                // When the permission is missing, the result holds only prompted=true and no
                // granted key. If the request throws, the call resolves with neither key.
                ActivityCompat.requestPermissions(getActivity(),
                    new String[]{ Manifest.permission.CAMERA }, 2002);
                ret.put("prompted", true);
            } else {
                ret.put("granted", true);
            }
        } catch (Exception ignored) {}
        call.resolve(ret);
    }

    /* ---------- MonitorHolder 回调 → 推 JS 事件 ---------- */

    @Override
    public void onLevel(double db, double floorDb, boolean snoring, long elapsedMs, float[] spectrum) {
        JSObject data = new JSObject();
        try {
            data.put("db", db);
            data.put("floorDb", floorDb);
            data.put("snoring", snoring);
            data.put("elapsedMs", elapsedMs);
            // The float spectrum is copied into a JSON array. A null spectrum becomes an empty
            // array, so the field is always present.
            JSONArray sp = new JSONArray();
            if (spectrum != null) {
                for (float v : spectrum) sp.put(v);
            }
            data.put("spectrum", sp);
        } catch (Exception ignored) {}
        notifyListeners("level", data);
    }

    @Override
    public void onSnore(long startMs, long durMs, double peakDb, double avgDb, String clipId) {
        JSObject data = new JSObject();
        try {
            data.put("startMs", startMs);
            data.put("durMs", durMs);
            data.put("peakDb", peakDb);
            data.put("avgDb", avgDb);
            // A null clipId is sent as "", so JS always receives a string.
            data.put("clipId", clipId == null ? "" : clipId);
        } catch (Exception ignored) {}
        notifyListeners("snore", data);
    }

    @Override
    protected void handleOnDestroy() {
        // The listener is cleared before the base teardown, so posts still queued in MonitorHolder
        // find no listener and drop their events.
        MonitorHolder.setListener(null);
        super.handleOnDestroy();
    }
}
