/*
 * Stand-in for the Xtream-style panel that the app talks to (it can't be had here): the data
 * side of the replacement portal. It reads the accounts, categories, channels, movies and shows
 * of one JSON data file and computes the panel's answers from them and the clock. Guide rows are
 * laid out around the current time, so a shipped file stays valid.
 */
package xtream;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PortalData {
    private static final long HALF_HOUR = 1800L;

    private final JSONObject root;

    PortalData(JSONObject root) {
        this.root = root;
    }

    static PortalData load(Path file) throws Exception {
        return new PortalData(new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
    }

    static long nowSec() {
        return System.currentTimeMillis() / 1000L;
    }

    /** The account whose username and password both match, or null. */
    JSONObject account(String username, String password) {
        JSONArray accounts = root.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null && account.optString("username").equals(username)
                    && account.optString("password").equals(password)) {
                return account;
            }
        }
        return null;
    }

    /** Active status and an expiry date still ahead. */
    static boolean active(JSONObject account) {
        return account != null && "Active".equalsIgnoreCase(account.optString("status", "Active"))
                && expiry(account) > nowSec();
    }

    /** exp_days counts from today, so a shipped file keeps its expired and valid accounts. */
    static long expiry(JSONObject account) {
        return nowSec() + account.optLong("exp_days", 365) * 86400L;
    }

    /** The plain player_api answer: the account's user_info. */
    JSONObject userInfo(JSONObject account) throws JSONException {
        JSONObject user = new JSONObject();
        if (account == null) {
            user.put("auth", 0);
        } else {
            user.put("auth", 1).put("status", account.optString("status", "Active"))
                    .put("exp_date", String.valueOf(expiry(account)));
        }
        return new JSONObject().put("user_info", user);
    }

    JSONArray categories(String key) {
        JSONArray out = root.optJSONArray(key);
        return out != null ? out : new JSONArray();
    }

    /** Live channels in the account's bouquet (its live category ids; all when it names none). */
    List<JSONObject> channels(JSONObject account) {
        JSONArray bouquet = account.optJSONArray("bouquet");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject channel : list("live")) {
            if (bouquet == null || contains(bouquet, channel.optString("category_id"))) out.add(channel);
        }
        return out;
    }

    JSONObject channel(JSONObject account, int streamId) {
        for (JSONObject channel : channels(account)) {
            if (channel.optInt("stream_id") == streamId) return channel;
        }
        return null;
    }

    JSONObject find(String key, String idField, String id) {
        for (JSONObject item : list(key)) {
            if (item.optString(idField).equals(id)) return item;
        }
        return null;
    }

    List<JSONObject> list(String key) {
        JSONArray array = root.optJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) out.add(item);
        }
        return out;
    }

    /** The episode with this id among all shows, with its show's id under "series_id". */
    JSONObject episode(String id) throws JSONException {
        for (JSONObject show : list("series")) {
            JSONObject seasons = show.optJSONObject("episodes");
            JSONArray keys = seasons == null ? null : seasons.names();
            for (int s = 0; keys != null && s < keys.length(); s++) {
                JSONArray rows = seasons.getJSONArray(keys.getString(s));
                for (int i = 0; i < rows.length(); i++) {
                    if (rows.getJSONObject(i).optString("id").equals(id)) return rows.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * The channel's guide: its programmes back to back from guide_from_minutes before the current
     * half hour, with Base64 titles and descriptions and both date and timestamp fields.
     */
    List<JSONObject> schedule(JSONObject channel) throws JSONException {
        long now = nowSec();
        long start = now - now % HALF_HOUR - channel.optLong("guide_from_minutes", 0) * 60L;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray guide = channel.optJSONArray("guide");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; guide != null && i < guide.length(); i++) {
            JSONObject programme = guide.getJSONObject(i);
            long stop = start + programme.optLong("minutes", 30) * 60L;
            out.add(new JSONObject()
                    .put("title", base64(programme.optString("title")))
                    .put("description", base64(programme.optString("description")))
                    .put("start", format.format(new Date(start * 1000L)))
                    .put("end", format.format(new Date(stop * 1000L)))
                    .put("start_timestamp", String.valueOf(start))
                    .put("stop_timestamp", String.valueOf(stop))
                    .put("now_playing", start <= now && stop > now ? 1 : 0));
            start = stop;
        }
        return out;
    }

    /** Short EPG: the programme on air and the ones after it, at most limit. */
    JSONArray shortEpg(JSONObject channel, int limit) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : schedule(channel)) {
            if (out.length() < limit && row.getLong("stop_timestamp") > nowSec()) out.put(row);
        }
        return out;
    }

    /** Title of the programme on air, or the channel name. */
    String onAir(JSONObject channel) throws JSONException {
        List<JSONObject> rows = schedule(channel);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getInt("now_playing") == 1) {
                return channel.getJSONArray("guide").getJSONObject(i).optString("title");
            }
        }
        return channel.optString("name");
    }

    int pairSeconds() {
        return root.optInt("pair_seconds", 300);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }
}
