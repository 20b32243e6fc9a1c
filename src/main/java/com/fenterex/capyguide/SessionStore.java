/*
 * Keeps the sign-in and a few device settings in one private SharedPreferences file. save writes
 * the whole session as JSON under one key and also copies the username and password under two
 * separate keys. load reads the JSON first and, if it is missing or unparseable, rebuilds a bare
 * session from those copies. The live stream extension, a generated device id and a room name are
 * stored in the same file. Every write tries commit and falls back to apply when commit reports
 * failure.
 */
package com.fenterex.capyguide;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SessionStore {
    private static final String PREF = "capy_guide";
    private static final String KEY = "session";
    private static final String KEY_USER = "merge_user";
    private static final String KEY_PASS = "merge_pass";

    private SessionStore() {
    }

    static void save(Context context, Session session) {
        if (context == null || session == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            // Null fields are stored as empty strings, which load later treats as signed out.
            object.put("username", session.username == null ? "" : session.username);
            object.put("password", session.password == null ? "" : session.password);
            JSONArray array = new JSONArray();
            if (session.playlists != null) {
                for (Playlist playlist : session.playlists) {
                    JSONObject item = new JSONObject();
                    item.put("id", playlist.id);
                    item.put("name", playlist.name);
                    item.put("url", playlist.baseUrl);
                    item.put("stream", playlist.streamUrl);
                    array.put(item);
                }
            }
            object.put("playlists", array);
            object.put("expireDate", session.expireDate == null ? "" : session.expireDate);
            // The separate credential keys let load recover a session even when the JSON entry
            // cannot be parsed.
            SharedPreferences.Editor editor = prefs(context).edit()
                    .putString(KEY, object.toString())
                    .putString(KEY_USER, session.username == null ? "" : session.username)
                    .putString(KEY_PASS, session.password == null ? "" : session.password);
            // commit writes synchronously and returns false on failure; apply then queues the same
            // edits for an asynchronous write.
            if (!editor.commit()) {
                editor.apply();
            }
        } catch (Exception ignored) {
        }
    }

    static Session load(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = prefs(context);
        Session session = parse(preferences.getString(KEY, null));
        if (session == null) {
            String username = preferences.getString(KEY_USER, "");
            String password = preferences.getString(KEY_PASS, "");
            if (username.isEmpty() || password.isEmpty()) {
                return null;
            }
            session = new Session();
            session.username = username;
            session.password = password;
        }
        // optString yields an empty string for a missing key, so a JSON entry without credentials
        // is rejected here too.
        if (session.username.isEmpty() || session.password.isEmpty()) {
            return null;
        }
        // A session rebuilt from the separate keys, or one whose playlists were all skipped by
        // parse, has no playlists, so it is passed to Xtream.useMergePlaylist before it is
        // returned.
        if (session.playlists == null || session.playlists.isEmpty()) {
            Xtream.useMergePlaylist(session);
        }
        return session;
    }

    static void clear(Context context) {
        if (context == null) {
            return;
        }
        // Only the session keys are removed; the live format, device id and room name stay.
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove(KEY)
                .remove(KEY_USER)
                .remove(KEY_PASS);
        if (!editor.commit()) {
            editor.apply();
        }
    }

    static String liveExt(Context context) {
        SharedPreferences preferences = prefs(context);
        boolean custom = preferences.getBoolean("live_ext_user", false);
        // Until the user picks a format, any saved value is ignored and HLS is used.
        return resolveLiveExt(custom, preferences.getString("live_ext", "m3u8"));
    }

    /** Live output extension resolver; ts must be selected by the user. */
    static String resolveLiveExt(boolean custom, String saved) {
        if (!custom) {
            return "m3u8";
        }
        // With custom set, m3u8 stays m3u8 and anything else, such as ts or an unknown value,
        // becomes ts. With custom unset, a saved ts still gives m3u8.
        return "m3u8".equals(saved) ? "m3u8" : "ts";
    }

    static void setLiveExt(Context context, String ext) {
        // Setting the flag is what makes resolveLiveExt honour the saved value; any ext other than
        // m3u8 is stored as ts.
        SharedPreferences.Editor editor = prefs(context).edit()
                .putBoolean("live_ext_user", true)
                .putString("live_ext", "m3u8".equals(ext) ? "m3u8" : "ts");
        if (!editor.commit()) {
            editor.apply();
        }
    }

    /** Random device id, created and stored on first use. */
    static String deviceId(Context context) {
        SharedPreferences preferences = prefs(context);
        String existing = preferences.getString("tv_device_id", "");
        // Once stored, the same id is returned on every later call.
        if (!existing.isEmpty()) {
            return existing;
        }
        String created = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = preferences.edit().putString("tv_device_id", created);
        if (!editor.commit()) {
            editor.apply();
        }
        return created;
    }

    static String roomName(Context context) {
        return prefs(context).getString("tv_room_name", "TV");
    }

    static void setRoomName(Context context, String name) {
        if (context == null) {
            return;
        }
        // Names are trimmed and cut to 32 characters, so a 40-character name keeps its first 32; a
        // null or blank name leaves the stored one unchanged.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.length() > 32) {
            trimmed = trimmed.substring(0, 32);
        }
        SharedPreferences.Editor editor = prefs(context).edit().putString("tv_room_name", trimmed);
        if (!editor.commit()) {
            editor.apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static Session parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(value);
            Session session = new Session();
            session.username = object.optString("username");
            session.password = object.optString("password");
            session.expireDate = object.optString("expireDate", "");
            JSONArray array = object.optJSONArray("playlists");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String id = item.optString("id", "");
                    String name = item.optString("name");
                    String url = item.optString("url");
                    String stream = item.optString("stream", "");
                    // Playlists lacking a name or URL are dropped, and id and stream default to
                    // empty.
                    if (!name.isEmpty() && !url.isEmpty()) {
                        session.playlists.add(new Playlist(id, name, url, stream));
                    }
                }
            }
            return session;
        } catch (Exception ignored) {
            return null;
        }
    }
}
