/*
 * Keeps one process-wide guide cache keyed by channel key and saves it as a single JSON file in
 * the app cache directory, scoped to a user key. attach must run first: it sets the file and, when
 * the user key changes, empties the map and loads only entries saved under that same key. put
 * replaces a channel's list and schedules a throttled write on one low-priority background thread.
 * The write serialises a capped snapshot to a temporary file and then renames it. All state is
 * static.
 */
package com.fenterex.capyguide;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpgStore {

    /**
     * A concurrent map because write iterates it on the io thread while callers put and clear.
     */
    private static final Map<String, List<EpgProgramme>> rows = new ConcurrentHashMap<>();
    /**
     * A single thread runs writes one at a time in the order they were queued, below normal
     * priority.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "capy-epg-store");
        thread.setPriority(Thread.NORM_PRIORITY - 2);
        return thread;
    });
    private static final int MAX_CHANNELS = 400;
    private static final int DESC_MAX = 180;
    private static File file;
    /**
     * An empty userKey means no user is attached, and scheduleSave then queues nothing.
     */
    private static String userKey = "";
    private static volatile long lastSaveAt;

    private EpgStore() {}

    static Map<String, List<EpgProgramme>> map() {
        // Returns the live map, so callers see later puts and clears.
        return rows;
    }

    static void attach(Context context, String storeKey) {
        File nextFile = new File(context.getCacheDir(), "epg-cache.json");
        String nextUser = storeKey != null ? storeKey : "";
        // The lock covers switching the file and user and reloading; put and scheduleSave do not
        // take it.
        synchronized (EpgStore.class) {
            file = nextFile;
            // Attaching the same key again only repoints the file and keeps the loaded rows.
            if (!nextUser.equals(userKey)) {
                rows.clear();
                userKey = nextUser;
                loadLocked();
            }
        }
    }

    static void put(String key, List<EpgProgramme> programmes) {
        if (key == null || key.isEmpty() || programmes == null) return;
        // Replaces the whole list for the key rather than merging.
        rows.put(key, programmes);
        scheduleSave();
    }

    static List<EpgProgramme> get(String key) {
        List<EpgProgramme> programmes = rows.get(key);
        return programmes != null ? programmes : new ArrayList<EpgProgramme>();
    }

    static boolean stillCurrent(String key) {
        List<EpgProgramme> programmes = rows.get(key);
        // Unknown or empty keys give false; otherwise the result is true only if Xtream.current's
        // pick is on air now.
        if (programmes == null || programmes.isEmpty()) return false;
        EpgProgramme current = Xtream.current(programmes);
        return current != null && current.isNow();
    }

    static void clear() {
        rows.clear();
        // Resetting the key makes the next attach with any non-empty key reload, from a file that
        // has just been deleted.
        userKey = "";
        File f = file;
        if (f != null) f.delete();
    }

    // Saves at most once every 2.5 seconds, off the calling thread
    private static void scheduleSave() {
        long now = System.currentTimeMillis();
        // A put within 2.5 s of the last scheduled save queues nothing; a queued write reads rows
        // when it runs, not when it was queued.
        if (now - lastSaveAt < 2500) return;
        // The stamp advances even when the checks below then skip the write.
        lastSaveAt = now;
        // Copied to locals so the task uses the file and user seen at scheduling time.
        File f = file;
        String user = userKey;
        if (f == null || user.isEmpty()) return;
        io.execute(() -> write(f, user));
    }

    private static void loadLocked() {
        File f = file;
        // Files under 8 bytes are skipped.
        if (f == null || !f.isFile() || f.length() < 8) return;
        try {
            // Reads at most 8 MiB; a longer file is cut short, fails to parse, and the exception
            // leaves the cache empty.
            int len = (int) Math.min(f.length(), 8L * 1024L * 1024L);
            byte[] raw = new byte[len];
            FileInputStream in = new FileInputStream(f);
            int read = 0;
            while (read < len) {
                int count = in.read(raw, read, len - read);
                // An early end of stream stops reading, and only the bytes already read are
                // parsed.
                if (count < 0) break;
                read += count;
            }
            in.close();
            if (read <= 0) return;
            JSONObject root = new JSONObject(new String(raw, 0, read, StandardCharsets.UTF_8));
            // A file saved under another user key is ignored.
            if (!userKey.equals(root.optString("user", ""))) return;
            JSONObject guide = root.optJSONObject("rows");
            if (guide == null) return;
            JSONArray keys = guide.names();
            if (keys == null) return;
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.optString(i, "");
                JSONArray array = guide.optJSONArray(key);
                if (key.isEmpty() || array == null) continue;
                ArrayList<EpgProgramme> list = new ArrayList<>();
                for (int j = 0; j < array.length(); j++) {
                    JSONObject item = array.optJSONObject(j);
                    if (item == null) continue;
                    long start = item.optLong("start", 0);
                    long stop = item.optLong("stop", 0);
                    // Entries with a start of zero or below, or a stop not after the start, are
                    // dropped; a missing title becomes "Programme".
                    if (start > 0 && stop > start) {
                        list.add(new EpgProgramme(
                                item.optString("title", "Programme"),
                                start,
                                stop,
                                item.optString("desc", "")));
                    }
                }
                // A channel with no valid entries is not added.
                if (!list.isEmpty()) rows.put(key, list);
            }
        } catch (Exception ignored) {
        }
    }

    private static void write(File target, String user) {
        try {
            JSONObject guide = new JSONObject();
            int channels = 0;
            for (Map.Entry<String, List<EpgProgramme>> entry : rows.entrySet()) {
                // At most 400 channels are saved, in the map's iteration order.
                if (channels >= MAX_CHANNELS) break;
                List<EpgProgramme> list = entry.getValue();
                if (list == null || list.isEmpty()) continue;
                JSONArray array = new JSONArray();
                // Only the first 24 entries of each list, in list order, are saved.
                int limit = Math.min(list.size(), 24);
                for (int i = 0; i < limit; i++) {
                    EpgProgramme item = list.get(i);
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("start", item.startTs);
                    o.put("stop", item.stopTs);
                    String description = item.description;
                    // Descriptions are cut to 180 characters.
                    if (description.length() > DESC_MAX) description = description.substring(0, DESC_MAX);
                    o.put("desc", description);
                    array.put(o);
                }
                guide.put(entry.getKey(), array);
                channels++;
            }
            JSONObject root = new JSONObject();
            root.put("user", user);
            // "at" records the write time in milliseconds; loadLocked does not read it.
            root.put("at", System.currentTimeMillis());
            root.put("rows", guide);
            byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);
            // Write to a temporary file first, then move it into place
            File temp = new File(target.getAbsolutePath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            out.write(data);
            out.close();
            // If the rename fails, the temporary file is deleted and the previous cache file stays
            // in place.
            if (!temp.renameTo(target)) temp.delete();
        } catch (Exception ignored) {
        }
    }
}
