/*
 * Persists sessions as one JSON file per id under sessions/ and snore clips as .wav files under
 * clips/, both beneath the given root. Every file name built from an outside id passes through
 * child(). child() compares canonical paths and rejects names that resolve outside the target
 * directory. saveSession and clipPath throw on a rejected id, while the delete methods just do
 * nothing. Both directories are created in the constructor, so callers can build a fresh instance
 * for each operation.
 */
package com.obnerix.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轻量持久层：JSON 会话文件 + WAV 片段文件。
 * 目录：
 * {appData}/sessions/{sessionId}.json
 * {appData}/clips/{clipId}.wav
 */
public class NativeStore {
    private final File root;

    NativeStore(File root) {
        this.root = root;
        sessionsDir().mkdirs();
        clipsDir().mkdirs();
    }

    File sessionsDir() { return new File(root, "sessions"); }
    File clipsDir()    { return new File(root, "clips"); }

    void saveSession(JSONObject session) throws Exception {
        // getString throws when the session has no id, so nothing is written in that case.
        File f = child(sessionsDir(), session.getString("id") + ".json");
        if (f == null) throw new IllegalArgumentException("invalid session id");
        // FileOutputStream truncates an existing file, so saving an existing id replaces that
        // session.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(session.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 列出全部会话，按 startedAt 降序 */
    JSONArray listSessions() {
        List<JSONObject> list = new ArrayList<>();
        File[] files = sessionsDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".json")) continue;
                try {
                    // The buffer is sized from the file length, and only the n bytes the read
                    // returned are parsed. Files that yield no bytes are skipped.
                    byte[] buf = new byte[(int) f.length()];
                    FileInputStream in = new FileInputStream(f);
                    int n = in.read(buf); in.close();
                    if (n > 0) {
                        list.add(new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8)));
                    }
                } catch (Exception ignored) {}
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                long ta = a.optLong("startedAt", 0);
                long tb = b.optLong("startedAt", 0);
                // Swapping the arguments gives newest-first order. A session without startedAt
                // counts as 0, so it sorts after any session with a positive timestamp.
                return Long.compare(tb, ta);
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : list) arr.put(o);
        return arr;
    }

    void deleteSession(String sessionId) {
        File f = child(sessionsDir(), sessionId + ".json");
        if (f != null && f.exists()) {
            // 清理关联的事件音频
            try {
                // The session is read before it is deleted so its clip ids are still available. If
                // parsing fails, the session file is still deleted below and its clips stay on
                // disk.
                JSONObject s = new JSONObject(new String(readAll(f), StandardCharsets.UTF_8));
                JSONArray evs = s.optJSONArray("events");
                if (evs != null) {
                    for (int i = 0; i < evs.length(); i++) {
                        JSONObject e = evs.optJSONObject(i);
                        String clipId = e.optString("clipId", "");
                        // Events without a clipId (empty string) have no audio and are skipped.
                        if (!clipId.isEmpty()) deleteClip(clipId);
                    }
                }
            } catch (Exception ignored) {}
            f.delete();
        }
    }

    void deleteClip(String clipId) {
        File f = child(clipsDir(), clipId + ".wav");
        // A rejected or already missing clip is a no-op.
        if (f != null && f.exists()) f.delete();
    }

    String clipPath(String clipId) {
        File f = child(clipsDir(), clipId + ".wav");
        // The path is returned even when no file exists yet; callers must check existence
        // themselves.
        if (f == null) throw new IllegalArgumentException("invalid clip id");
        return f.getAbsolutePath();
    }

    /** 返回 dir 下的 name 文件；解析后不在 dir 内时返回 null */
    private static File child(File dir, String name) {
        File f = new File(dir, name);
        try {
            // Appending the separator forces a real child. With base /x/clips/, a sibling like
            // /x/clips2/a.wav is rejected, and a name like ../sessions/a.json resolves outside and
            // yields null.
            String base = dir.getCanonicalPath() + File.separator;
            if (f.getCanonicalPath().startsWith(base)) return f;
        } catch (IOException ignored) {}
        return null;
    }

    private static byte[] readAll(File f) throws Exception {
        byte[] buf = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        int off = 0, n;
        while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
        in.close();
        return buf;
    }
}
