/*
 * Lays session JSON files and WAV clips into the files dir, then checks the plugin's storage
 * calls. These cover listing sessions newest first, deleting a session with its clips, deleting
 * named clips and resolving a clip's path, including ids that would point outside their folders.
 */
package com.obnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Saved sessions and clips, laid out in the files dir as the engine lays them. */
public class StorageTest extends PageTestBase {
    private File files;

    private File lay(String path, String text) throws Exception {
        File f = new File(files, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Before
    public void laySessions() throws Exception {
        files = RuntimeEnvironment.getApplication().getFilesDir();
        // Clips link to a session through each event's clipId; the third event of old has none.
        lay("sessions/old.json", "{\"id\":\"old\",\"startedAt\":100,\"events\":[{\"clipId\":\"a\"},{\"clipId\":\"b\"},{}]}");
        lay("sessions/new.json", "{\"id\":\"new\",\"startedAt\":300,\"events\":[{\"clipId\":\"c\"}]}");
        for (String clip : new String[] {"a", "b", "c"}) lay("clips/" + clip + ".wav", "RIFF");
    }

    @Test
    public void sessionsListsEverySavedSessionNewestFirstSkippingBadFiles() throws Exception {
        // A truncated file, an empty one and a non-.json file are all skipped without failing the
        // call; notes.txt would otherwise sort first with startedAt 900.
        lay("sessions/broken.json", "{\"id\":");
        lay("sessions/empty.json", "");
        lay("sessions/notes.txt", "{\"id\":\"notes\",\"startedAt\":900}");
        JSONArray sessions = call("sessions", new JSObject()).getJSONArray("sessions");
        assertEquals(2, sessions.length());
        // Sessions come ordered by startedAt descending, 300 before 100.
        assertEquals("new", sessions.getJSONObject(0).getString("id"));
        assertEquals("old", sessions.getJSONObject(1).getString("id"));
    }

    @Test
    public void deleteSessionRemovesItsFileAndClipsOnly() throws Exception {
        File outside = lay("x.json", "{}");
        // "../x" would resolve to x.json beside the sessions folder; the test requires that file
        // to survive.
        call("deleteSession", new JSObject().put("id", "../x"));
        assertTrue(outside.exists());

        call("deleteSession", new JSObject().put("id", "old"));
        assertFalse(new File(files, "sessions/old.json").exists());
        assertFalse(new File(files, "clips/a.wav").exists());
        assertFalse(new File(files, "clips/b.wav").exists());
        // Only the named session and its own clips a and b are removed; session new and clip c
        // stay.
        assertTrue(new File(files, "sessions/new.json").exists());
        assertTrue(new File(files, "clips/c.wav").exists());
    }

    @Test
    public void deleteClipsRemovesTheNamedClipsAndCountsNonEmptyIds() throws Exception {
        JSObject ret = call("deleteClips", new JSObject().put("ids", new JSArray(new String[] {"a", "", "b"})));
        // The empty id is skipped and not counted, so three ids give 2.
        assertEquals(2, ret.getInt("deleted"));
        assertFalse(new File(files, "clips/a.wav").exists());
        assertFalse(new File(files, "clips/b.wav").exists());
        assertTrue(new File(files, "clips/c.wav").exists());
    }

    @Test
    public void clipPathGivesTheWavPathEmptyWhenMissingAndNoneOutsideClips() throws Exception {
        assertEquals(new File(files, "clips/a.wav").getCanonicalPath(),
            call("clipPath", new JSObject().put("clipId", "a")).getString("path"));
        // An unknown clip gives an empty path rather than an error.
        assertEquals("", call("clipPath", new JSObject().put("clipId", "gone")).getString("path"));
        lay("x.wav", "RIFF");
        // An id that escapes clips/ gets no path key at all, even though x.wav exists.
        assertFalse(call("clipPath", new JSObject().put("clipId", "../x")).has("path"));
    }
}
