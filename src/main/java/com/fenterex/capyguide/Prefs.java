/*
 * Stores per-user viewing data in the private "capy_guide" preferences file. Favorites, a set of
 * URLs, and history, a list of entries, are kept as JSON array strings; the last channel key and
 * last category are plain strings. Every read parses the stored string again, and every write
 * rebuilds the whole value and saves it with apply. clearUser removes these keys and also clears
 * the session and the EPG store.
 */
package com.fenterex.capyguide;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Prefs {
    private static final String FILE = "capy_guide";
    private static final String FAVORITES = "favorites";
    private static final String HISTORY = "history";
    private static final String LAST_CHANNEL = "last_channel";
    private static final String LAST_CATEGORY = "last_category";
    /**
     * At most 20 entries are kept, counting the newest one.
     */
    private static final int HISTORY_MAX = 20;

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static Set<String> favorites(Context context) {
        // LinkedHashSet keeps the order favorites were added and drops duplicates; stored JSON
        // that cannot be parsed gives an empty set.
        Set<String> out = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(FAVORITES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                String url = array.optString(i, "");
                if (!url.isEmpty()) out.add(url);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    static boolean isFavorite(Context context, String url) {
        return favorites(context).contains(url);
    }

    /**
     * Returns the new state: true if the URL was just added, false if it was removed.
     */
    static boolean toggleFavorite(Context context, String url) {
        Set<String> favorites = favorites(context);
        boolean now;
        if (favorites.contains(url)) {
            favorites.remove(url);
            now = false;
        } else {
            favorites.add(url);
            now = true;
        }
        JSONArray array = new JSONArray();
        for (String item : favorites) array.put(item);
        prefs(context).edit().putString(FAVORITES, array.toString()).apply();
        return now;
    }

    static int favoriteCount(Context context) {
        return favorites(context).size();
    }

    /**
     * Entries with a missing name or URL are ignored. The new entry goes first and any older entry
     * with the same URL is dropped, so re-watching moves a channel to the top.
     */
    static void addHistory(Context context, String name, String url, String kind) {
        if (name == null || name.isEmpty() || url == null || url.isEmpty()) return;
        ArrayList<HistoryItem> items = history(context);
        ArrayList<HistoryItem> next = new ArrayList<>();
        next.add(new HistoryItem(name, url, kind, System.currentTimeMillis()));
        for (HistoryItem item : items) {
            if (item.url.equals(url)) continue;
            // Once next holds 20 items (the new one plus 19 older), the rest are cut off; with 25
            // stored and no match, 6 are dropped.
            if (next.size() >= HISTORY_MAX) break;
            next.add(item);
        }
        JSONArray array = new JSONArray();
        for (HistoryItem item : next) {
            try {
                JSONObject json = new JSONObject();
                json.put("title", item.title);
                json.put("url", item.url);
                json.put("kind", item.kind);
                json.put("at", item.at);
                array.put(json);
            } catch (Exception ignored) {
            }
        }
        prefs(context).edit().putString(HISTORY, array.toString()).apply();
    }

    /**
     * Entries without a title or URL are skipped; kind defaults to "watch", and "at" defaults to
     * 0. A non-object element throws, which ends reading with the entries gathered so far.
     */
    static ArrayList<HistoryItem> history(Context context) {
        ArrayList<HistoryItem> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String title = item.optString("title", "");
                String url = item.optString("url", "");
                if (title.isEmpty() || url.isEmpty()) continue;
                out.add(new HistoryItem(title, url, item.optString("kind", "watch"), item.optLong("at")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * An empty string means no last channel has been stored.
     */
    static String lastChannelKey(Context context) {
        return prefs(context).getString(LAST_CHANNEL, "");
    }

    static void setLastChannel(Context context, String key) {
        prefs(context).edit().putString(LAST_CHANNEL, key == null ? "" : key).apply();
    }

    static String lastCategory(Context context) {
        return prefs(context).getString(LAST_CATEGORY, "");
    }

    static void setLastCategory(Context context, String category) {
        prefs(context).edit().putString(LAST_CATEGORY, category == null ? "" : category).apply();
    }

    static void clearUser(Context context) {
        prefs(context).edit().remove(FAVORITES).remove(HISTORY).remove(LAST_CHANNEL)
                .remove(LAST_CATEGORY).apply();
        SessionStore.clear(context);
        EpgStore.clear();
    }
}
