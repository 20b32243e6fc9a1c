/*
 * Talks to a player_api.php portal: it builds query-string endpoints that carry the credentials,
 * fetches JSON through Http, and turns the rows into Channel, VodItem, SeriesItem, Episode,
 * Category and EpgProgramme objects. Most fetchers catch their errors and return empty lists,
 * while login, liveStreams, vodStreams and series declare throws and pass fetch failures up. The
 * detail fillers change the item they are given once, guarded by detailsLoaded. EPG lookups try
 * the light short EPG first and fall back to the simple data table when it is thin. One portal
 * address, MERGE, is both the API base and the stream host.
 */
package com.fenterex.capyguide;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Xtream {
    /**
     * Single portal, used both as the API base and the stream host. The system property
     * capyguide.portal points the app at another portal.
     */
    static final String MERGE = System.getProperty("capyguide.portal", "https://acme.example");

    private Xtream() {}

    /**
     * The playlist's base URL is MERGE itself, which is exactly what isMergePlaylist compares
     * against.
     */
    static Playlist mergePlaylist() {
        return new Playlist("merge", "Acme", MERGE, MERGE);
    }

    /**
     * The portal playlist is recognised by its base URL alone, so any playlist built on the same
     * address counts, whatever its name.
     */
    static boolean isMergePlaylist(Playlist p) {
        return p != null && MERGE.equals(p.baseUrl);
    }

    /** Branded User-Agent. */
    static String userAgent() {
        // The version part comes from the build's version name, so it changes with each release
        // build.
        return "AcmeTV/" + BuildConfig.VERSION_NAME;
    }

    /** Portal base URL without trailing slash. */
    static String portalUrl() {
        return MERGE.replaceAll("/+$", "");
    }

    static String pairApi() {
        // Both API endpoints are the trimmed portal URL followed by a path taken from BuildConfig.
        return portalUrl() + BuildConfig.PAIR_API_PATH;
    }

    static String remoteApi() {
        return portalUrl() + BuildConfig.REMOTE_API_PATH;
    }

    /** Guide + playback both on the portal playlist. */
    static void useMergePlaylist(Session s) {
        // A null session is left alone rather than failing.
        if (s == null) {
            return;
        }
        Playlist p = mergePlaylist();
        // The catalog is cleared only when the session held something other than exactly one
        // portal playlist; a session already on the portal keeps its cached catalog, although the
        // list is still rebuilt with a fresh Playlist.
        if (s.playlists.size() != 1 || !isMergePlaylist(s.playlists.get(0))) {
            Catalog.clear();
        }
        s.playlists.clear();
        s.playlists.add(p);
    }

    /** Same as {@link #useMergePlaylist}. */
    static void refreshStreamHosts(Session s) {
        useMergePlaylist(s);
    }

    /**
     * No action is passed, so the portal returns its account block, which authorized() then
     * checks; a reply that is not a JSON object throws.
     */
    static JSONObject login(Playlist playlist, String username, String password) throws Exception {
        String endpoint = api(playlist.baseUrl, username, password, null);
        return new JSONObject(Http.get(endpoint));
    }

    static boolean authorized(JSONObject root) {
        JSONObject user = root.optJSONObject("user_info");
        if (user == null) {
            return false;
        }
        // Access requires auth to equal exactly 1 and a status other than expired or disabled in
        // any case; a missing status counts as allowed.
        if (user.optInt("auth", 0) != 1) {
            return false;
        }
        String status = user.optString("status", "").toLowerCase();
        return !status.equals("expired") && !status.equals("disabled");
    }

    static List<Channel> liveStreams(Playlist playlist, String username, String password) throws Exception {
        // A reply that is not a JSON array gives no channels rather than an error.
        JSONArray rows = asArray(Http.get(api(playlist.baseUrl, username, password, "get_live_streams")));
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONObject row = rows.getJSONObject(i);
                // Rows without a positive stream_id are skipped, and a row that throws while being
                // read is dropped without stopping the rest.
                int id = row.optInt("stream_id");
                if (id <= 0) {
                    continue;
                }
                // The name falls back through the display fields to plain name, then to "Channel";
                // blank or "null" texts are passed over.
                String name = firstNonEmpty(
                        row.optString("stream_display_name"),
                        row.optString("display_name"),
                        row.optString("name"),
                        "Channel");
                // The channel number defaults to the row's 1-based position; category_id is turned
                // into text as is, so a missing id becomes "null"; catch-up is on only when
                // tv_archive is exactly 1.
                channels.add(new Channel(
                        playlist,
                        row.optInt("num", i + 1),
                        name,
                        id,
                        row.optString("stream_icon", ""),
                        String.valueOf(row.opt("category_id")),
                        row.optInt("tv_archive", 0) == 1,
                        row.optInt("tv_archive_duration", 0)));
            } catch (Exception ignored) {
            }
        }
        return channels;
    }

    /**
     * The three category lists share categories() and differ only in the action they send.
     */
    static List<Category> liveCategories(Playlist p, String u, String pw) {
        return categories(p, u, pw, "get_live_categories");
    }

    static List<Category> vodCategories(Playlist p, String u, String pw) {
        return categories(p, u, pw, "get_vod_categories");
    }

    static List<Category> seriesCategories(Playlist p, String u, String pw) {
        return categories(p, u, pw, "get_series_categories");
    }

    /** Without a category this returns an empty list. */
    static List<VodItem> vodStreams(Playlist playlist, String username, String password) throws Exception {
        // The empty category makes the overload below return an empty list without any request.
        return vodStreams(playlist, username, password, "", 400);
    }

    static List<VodItem> vodStreams(Playlist playlist, String username, String password,
                                    String categoryId, int limit) throws Exception {
        // A null, empty or "all" category never reaches the network.
        if (categoryId == null || categoryId.isEmpty() || "all".equalsIgnoreCase(categoryId)) {
            return new ArrayList<>();
        }
        String endpoint = api(playlist.baseUrl, username, password, "get_vod_streams")
                + "&category_id=" + enc(categoryId);
        // Category lists can be large, so this call passes explicit 10000/20000 timeouts and a 4 *
        // 1024 * 1024 limit argument to Http.get.
        JSONArray rows = asArray(Http.get(endpoint, 10000, 20000, 4 * 1024 * 1024));
        List<VodItem> items = new ArrayList<>();
        // At least one row is read even for a zero or negative limit, and never more than the
        // reply holds: limit 400 with 120 rows reads 120, and limit 0 with 120 rows reads 1.
        int max = Math.min(rows.length(), Math.max(1, limit));
        for (int i = 0; i < max; i++) {
            try {
                JSONObject row = rows.getJSONObject(i);
                VodItem item = new VodItem(
                        playlist,
                        row.optInt("stream_id"),
                        row.optString("name", "Movie"),
                        row.optString("stream_icon", ""),
                        String.valueOf(row.opt("category_id")),
                        row.optString("container_extension", "mp4"));
                // rating wins over rating_5based; if both are blank or "null", the rating stays
                // empty.
                item.rating = firstNonEmpty(
                        row.optString("rating", ""),
                        row.optString("rating_5based", ""));
                item.year = yearFrom(row);
                item.genre = row.optString("genre", "");
                items.add(item);
            } catch (Exception ignored) {
            }
        }
        return items;
    }

    static List<SeriesItem> series(Playlist p, String u, String pw) throws Exception {
        return series(p, u, pw, "", 400);
    }

    static List<SeriesItem> series(Playlist playlist, String username, String password,
                                   String categoryId, int limit) throws Exception {
        // Same rule as for movies: no category, or "all", returns an empty list without a request.
        if (categoryId == null || categoryId.isEmpty() || "all".equalsIgnoreCase(categoryId)) {
            return new ArrayList<>();
        }
        JSONArray rows = asArray(Http.get(
                api(playlist.baseUrl, username, password, "get_series") + "&category_id=" + enc(categoryId),
                10000, 20000, 4 * 1024 * 1024));
        List<SeriesItem> out = new ArrayList<>();
        // Same clamp as for movies: at least one row, at most min(limit, rows).
        int max = Math.min(rows.length(), Math.max(1, limit));
        for (int i = 0; i < max; i++) {
            try {
                JSONObject row = rows.getJSONObject(i);
                SeriesItem item = new SeriesItem(
                        playlist,
                        row.optInt("series_id"),
                        row.optString("name", "Show"),
                        row.optString("cover", ""),
                        String.valueOf(row.opt("category_id")));
                item.genre = row.optString("genre", "");
                item.rating = row.optString("rating", "");
                item.year = yearFrom(row);
                out.add(item);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    static void fillVodInfo(VodItem item, String username, String password) {
        // Items already filled are skipped. Every outcome, including a failed request or a missing
        // info block, sets detailsLoaded, so a failure is not retried on later calls.
        if (item == null || item.detailsLoaded) {
            return;
        }
        try {
            String response = Http.get(
                    api(item.playlist.baseUrl, username, password, "get_vod_info") + "&vod_id=" + item.streamId,
                    5000,
                    10000);
            JSONObject root = new JSONObject(response);
            JSONObject info = root.optJSONObject("info");
            if (info == null) {
                item.detailsLoaded = true;
                return;
            }
            // Existing values win, because firstNonEmpty sees the item's current field first, so
            // the reply only fills blanks.
            item.plot = firstNonEmpty(item.plot, info.optString("plot", ""), info.optString("description", ""));
            item.director = firstNonEmpty(item.director, info.optString("director", ""));
            item.cast = firstNonEmpty(item.cast, info.optString("cast", ""), info.optString("actors", ""));
            item.genre = firstNonEmpty(item.genre, info.optString("genre", ""));
            item.rating = firstNonEmpty(item.rating, info.optString("rating", ""));
            item.duration = firstNonEmpty(item.duration, info.optString("duration", ""));
            item.year = firstNonEmpty(item.year, yearFrom(info));
            // The backdrop is read from backdrop_path in any of its shapes and falls back to
            // movie_image.
            item.backdrop = firstNonEmpty(item.backdrop, firstBackdrop(info), info.optString("movie_image", ""));
            item.detailsLoaded = true;
        } catch (Exception ignored) {
            item.detailsLoaded = true;
        }
    }

    static void fillSeriesInfo(SeriesItem item, String username, String password) {
        if (item == null || item.detailsLoaded) {
            return;
        }
        try {
            String response = Http.get(
                    api(item.playlist.baseUrl, username, password, "get_series_info") + "&series_id=" + item.seriesId,
                    5000,
                    10000);
            JSONObject root = new JSONObject(response);
            JSONObject info = root.optJSONObject("info");
            // Without an info block the item is still marked loaded, with its fields unchanged.
            if (info != null) {
                item.plot = firstNonEmpty(item.plot, info.optString("plot", ""), info.optString("description", ""));
                item.genre = firstNonEmpty(item.genre, info.optString("genre", ""));
                item.rating = firstNonEmpty(item.rating, info.optString("rating", ""));
                item.year = firstNonEmpty(item.year, yearFrom(info));
                item.backdrop = firstNonEmpty(item.backdrop, firstBackdrop(info),
                        info.optString("cover", ""), info.optString("backdrop_path", ""));
            }
            item.detailsLoaded = true;
        } catch (Exception ignored) {
            item.detailsLoaded = true;
        }
    }

    private static String yearFrom(JSONObject row) {
        // A year field wins and is cut to four characters, so "2019-05" gives "2019"; otherwise
        // the first four characters of the first release-date spelling found are used, and a
        // shorter date gives an empty string.
        String y = row.optString("year", "");
        if (!y.isEmpty()) {
            return y.length() >= 4 ? y.substring(0, 4) : y;
        }
        String date = firstNonEmpty(row.optString("releasedate", ""), row.optString("releaseDate", ""),
                row.optString("release_date", ""));
        if (date.length() >= 4) {
            return date.substring(0, 4);
        }
        return "";
    }

    private static String firstBackdrop(JSONObject info) {
        // backdrop_path may arrive as an array, as a JSON array written as text, or as a plain
        // string; in the array cases only the first entry is taken.
        Object bd = info.opt("backdrop_path");
        if (bd instanceof JSONArray && ((JSONArray) bd).length() > 0) {
            return ((JSONArray) bd).optString(0, "");
        }
        if (bd instanceof String) {
            String s = ((String) bd).trim();
            if (s.startsWith("[")) {
                try {
                    JSONArray a = new JSONArray(s);
                    if (a.length() > 0) {
                        return a.optString(0, "");
                    }
                } catch (Exception ignored) {
                }
            }
            return s;
        }
        // The backdrop field is read only when backdrop_path is absent or of some other type.
        return info.optString("backdrop", "");
    }

    /**
     * Returns the first value that is not null, not blank and not the text "null" in any case,
     * trimmed: (" ", "NULL", " x ") gives "x". With nothing qualifying it returns an empty string.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (v != null && !v.trim().isEmpty() && !"null".equalsIgnoreCase(v.trim())) {
                return v.trim();
            }
        }
        return "";
    }

    static List<Episode> seriesEpisodes(SeriesItem show, String username, String password) {
        List<Episode> out = new ArrayList<>();
        try {
            String response = Http.get(api(show.playlist.baseUrl, username, password, "get_series_info") + "&series_id=" + show.seriesId);
            JSONObject root = new JSONObject(response);
            JSONObject episodes = root.optJSONObject("episodes");
            if (episodes == null) {
                return out;
            }
            // Seasons are the property names of the episodes object; a key that is not a number is
            // given its 1-based position as the season number.
            JSONArray seasons = episodes.names();
            if (seasons == null) {
                return out;
            }
            for (int s = 0; s < seasons.length(); s++) {
                String seasonKey = seasons.getString(s);
                int seasonNo;
                try {
                    seasonNo = Integer.parseInt(seasonKey);
                } catch (Exception ignored) {
                    seasonNo = s + 1;
                }
                JSONArray rows = episodes.optJSONArray(seasonKey);
                if (rows == null) {
                    continue;
                }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    JSONObject info = row.optJSONObject("info");
                    // The name is the title, then info.name (or "Episode N" when info has no
                    // name), and only when info is missing or its name is empty,
                    // "S<season>E<episode>".
                    String name = row.optString("title", "");
                    if (name.isEmpty() && info != null) {
                        name = info.optString("name", "Episode " + row.optInt("episode_num", i + 1));
                    }
                    if (name.isEmpty()) {
                        name = "S" + seasonNo + "E" + row.optInt("episode_num", i + 1);
                    }
                    out.add(new Episode(
                            show,
                            String.valueOf(row.opt("id")),
                            seasonNo,
                            row.optInt("episode_num", i + 1),
                            name,
                            row.optString("container_extension", "mp4")));
                }
            }
        } catch (Exception ignored) {
        }
        // A failure part-way through returns the episodes collected so far, not an empty list.
        return out;
    }

    private static List<Category> categories(Playlist p, String u, String pw, String action) {
        List<Category> out = new ArrayList<>();
        try {
            // Any failure, including a reply that is not an array, ends the loop; categories read
            // before the error are kept.
            JSONArray rows = asArray(Http.get(api(p.baseUrl, u, pw, action)));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                out.add(new Category(String.valueOf(row.opt("category_id")), row.optString("category_name", "Category")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Anything that is not text starting with '[', or that fails to parse, becomes an empty array,
     * so an error object from the portal reads as zero rows.
     */
    private static JSONArray asArray(String response) {
        if (response == null) {
            return new JSONArray();
        }
        String text = response.trim();
        try {
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
        } catch (Exception ignored) {
        }
        return new JSONArray();
    }

    /** Short EPG with up to 12 entries. */
    static List<EpgProgramme> epgFor(Playlist p, String u, String pw, int streamId) {
        return shortEpg(p, u, pw, streamId, 12);
    }

    /** Short EPG with up to 8 entries. */
    static List<EpgProgramme> shortEpg(Playlist p, String u, String pw, int streamId) {
        return shortEpg(p, u, pw, streamId, 8);
    }

    static List<EpgProgramme> shortEpgGrid(Playlist p, String u, String pw, int streamId, int limit) {
        // The limit is clamped to 1..24, so 50 asks for 24 and 0 asks for 1; a failed request
        // gives an empty body and therefore an empty list.
        String body = safeGet(p, u, pw, "get_short_epg", "&stream_id=" + streamId + "&limit="
                + Math.max(1, Math.min(limit, 24)), 3000, 7000);
        return parseEpgListings(body);
    }

    /**
     * Short EPG first; falls back to the heavier simple table when short EPG
     * returns fewer than four entries.
     */
    static List<EpgProgramme> shortEpg(Playlist p, String u, String pw, int streamId, int limit) {
        // For example, with limit 8 and only 3 short entries the simple table is fetched, but it
        // is used only if it has more than 3 entries; otherwise the 3 are kept.
        List<EpgProgramme> shortListings = shortEpgGrid(p, u, pw, streamId, limit);
        if (shortListings.size() >= 4) {
            return shortListings;
        }
        String body = safeGet(p, u, pw, "get_simple_data_table", "&stream_id=" + streamId, 4000, 10000);
        List<EpgProgramme> simple = parseEpgListings(body);
        if (simple.size() > shortListings.size()) {
            return simple;
        }
        return shortListings;
    }

    /**
     * Detail view: full simple table when the grid EPG is thin.
     */
    static List<EpgProgramme> shortEpgDetail(Playlist p, String u, String pw, int streamId,
                                             List<EpgProgramme> fromGrid) {
        // A grid list with four or more entries is returned without a request; a null grid list
        // always takes the simple-table result, even when that is empty.
        if (fromGrid != null && fromGrid.size() >= 4) {
            return fromGrid;
        }
        String body = safeGet(p, u, pw, "get_simple_data_table", "&stream_id=" + streamId, 4000, 10000);
        List<EpgProgramme> simple = parseEpgListings(body);
        if (fromGrid == null || simple.size() > fromGrid.size()) {
            return simple;
        }
        return fromGrid;
    }

    /**
     * One HTTP round-trip for many stream ids (comma-separated get_short_epg).
     */
    static Map<Integer, List<EpgProgramme>> shortEpgBatch(Playlist p, String u, String pw,
                                                          List<Integer> streamIds, int limit) {
        Map<Integer, List<EpgProgramme>> out = new LinkedHashMap<>();
        if (streamIds == null || streamIds.isEmpty()) {
            return out;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        // Ids are reduced to distinct positive values in first-seen order and capped at 40, so ids
        // past the 40th get no entry in the result.
        for (Integer id : streamIds) {
            if (id != null && id > 0 && !ids.contains(id)) {
                ids.add(id);
                if (ids.size() >= 40) {
                    break;
                }
            }
        }
        if (ids.isEmpty()) {
            return out;
        }
        // A single id uses the plain per-stream request and its reply shape.
        if (ids.size() == 1) {
            int id = ids.get(0);
            out.put(id, shortEpgGrid(p, u, pw, id, limit));
            return out;
        }
        int lim = Math.max(1, Math.min(limit, 24));
        // For example, ids 5, 9 and 12 with limit 30 give "&stream_id=5,9,12&limit=24".
        StringBuilder q = new StringBuilder("&stream_id=");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                q.append(',');
            }
            q.append(ids.get(i));
        }
        q.append("&limit=").append(lim);
        String body = safeGet(p, u, pw, "get_short_epg", q.toString(), 4000, 12000);
        return parseEpgBatch(body, ids);
    }

    private static Map<Integer, List<EpgProgramme>> parseEpgBatch(String body, List<Integer> ids) {
        Map<Integer, List<EpgProgramme>> out = new LinkedHashMap<>();
        // Every requested id gets an entry, which is empty when the reply is empty.
        if (body == null || body.isEmpty()) {
            for (int id : ids) {
                out.put(id, new ArrayList<>());
            }
            return out;
        }
        try {
            String text = body.trim();
            // The batch reply is expected to be an object with an epgs map keyed by stream id
            // text; each part is written back to text and parsed as one listing, and ids missing
            // from the map get an empty list.
            if (text.startsWith("{")) {
                JSONObject root = new JSONObject(text);
                JSONObject epgs = root.optJSONObject("epgs");
                if (epgs != null) {
                    for (int id : ids) {
                        JSONObject part = epgs.optJSONObject(String.valueOf(id));
                        out.put(id, part == null ? new ArrayList<>() : parseEpgListings(part.toString()));
                    }
                    return out;
                }
            }
        } catch (Exception ignored) {
        }
        // Any other shape is read as one listing and credited to the first id only, with the other
        // ids left empty.
        List<EpgProgramme> single = parseEpgListings(body);
        for (int i = 0; i < ids.size(); i++) {
            out.put(ids.get(i), i == 0 ? single : new ArrayList<>());
        }
        return out;
    }

    /**
     * Request failures become an empty string, which every parser here treats as no entries.
     */
    private static String safeGet(Playlist p, String u, String pw, String action, String extra,
                                  int connectMs, int readMs) {
        try {
            return Http.get(api(p.baseUrl, u, pw, action) + extra, connectMs, readMs);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static List<EpgProgramme> parseEpgListings(String body) {
        List<EpgProgramme> out = new ArrayList<>();
        if (body == null || body.isEmpty()) {
            return out;
        }
        try {
            String text = body.trim();
            JSONArray rows;
            // The listing is accepted either as a top-level array or as the epg_listings array of
            // an object; anything else yields nothing.
            if (text.startsWith("[")) {
                rows = new JSONArray(text);
            } else {
                JSONObject root = new JSONObject(text);
                rows = root.optJSONArray("epg_listings");
            }
            if (rows == null) {
                return out;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // The stop time comes from stop_timestamp or end; if it does not follow the start,
                // it is read again with stop as the fallback key. Rows without a positive start,
                // or whose stop is not after the start, are dropped.
                long start = parseTs(row, "start_timestamp", "start");
                long stop = parseTs(row, "stop_timestamp", "end");
                if (stop <= start) {
                    stop = parseTs(row, "stop_timestamp", "stop");
                }
                // Title and description go through decodeOr, so Base64-looking text is decoded; an
                // empty title shows as "Programme".
                String title = decodeOr(row.optString("title", ""), "Programme");
                String desc = decodeOr(row.optString("description", ""), "");
                if (start > 0 && stop > start) {
                    out.add(new EpgProgramme(title, start, stop, desc));
                }
            }
            // Sorting by start lets current() and next() scan the list in airing order.
            out.sort((a, b) -> Long.compare(a.startTs, b.startTs));
        } catch (Exception ignored) {
        }
        return out;
    }

    static EpgProgramme current(List<EpgProgramme> programmes) {
        // Comparison is in seconds, matching parseTs. When nothing airs now, the first entry is
        // returned whether it is past or future, and an empty list gives null.
        long now = System.currentTimeMillis() / 1000L;
        for (EpgProgramme p : programmes) {
            if (p.startTs <= now && p.stopTs > now) {
                return p;
            }
        }
        return programmes.isEmpty() ? null : programmes.get(0);
    }

    /**
     * Returns the first entry starting at or after current's stop; with the sorted lists from
     * parseEpgListings, that is the next programme to air.
     */
    static EpgProgramme next(List<EpgProgramme> programmes, EpgProgramme current) {
        if (current == null) {
            return null;
        }
        for (EpgProgramme p : programmes) {
            if (p.startTs >= current.stopTs) {
                return p;
            }
        }
        return null;
    }

    private static String api(String base, String username, String password, String action) throws Exception {
        // Trailing slashes are removed from the base, the credentials and action are URL-encoded,
        // and a null action leaves out the action parameter, as login needs.
        String endpoint = base.replaceAll("/+$", "")
                + "/player_api.php?username=" + enc(username)
                + "&password=" + enc(password);
        if (action != null) {
            endpoint += "&action=" + enc(action);
        }
        return endpoint;
    }

    private static String enc(String value) throws Exception {
        // Form encoding turns a space into '+'; a null value makes this throw.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private static long parseTs(JSONObject row, String primary, String fallback) {
        long n = row.optLong(primary, 0L);
        // Values above 10^12 are taken as milliseconds and divided by 1000, so 1700000000000
        // becomes 1700000000, while values already in seconds pass through.
        if (n > 1_000_000_000_000L) {
            n = n / 1000L;
        }
        if (n > 0) {
            return n;
        }
        // When the primary key is not a positive number, its text (or the fallback key's text when
        // that is empty) is tried as a plain integer and then as a date.
        String raw = row.optString(primary, "");
        if (raw.isEmpty()) {
            raw = row.optString(fallback, "");
        }
        try {
            if (!raw.isEmpty()) {
                return Long.parseLong(raw);
            }
        } catch (Exception ignored) {
        }
        try {
            if (raw != null && raw.length() >= 16 && raw.contains("-")) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // Only the first 19 characters are read, and a 'T' separator is accepted. A
                // shorter text is read to the minute. SimpleDateFormat uses the device's default
                // time zone.
                String text = raw.length() >= 19 ? raw.substring(0, 19) : raw.substring(0, 16) + ":00";
                Date d = fmt.parse(text.replace('T', ' '));
                if (d != null) {
                    return d.getTime() / 1000L;
                }
            }
        } catch (Exception ignored) {
        }
        // Zero means no usable time, which parseEpgListings uses to drop the row.
        return 0L;
    }

    private static String decodeMaybe(String value) {
        return decodeOr(value, "Live");
    }

    private static String decodeOr(String value, String fallback) {
        // Null or empty input gives the fallback. Otherwise a value made only of Base64 alphabet
        // characters, with a length divisible by four, is decoded as UTF-8; any other value, a
        // decode error or an empty result leaves it unchanged.
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            if (value.matches("^[A-Za-z0-9+/=]+$") && value.length() % 4 == 0) {
                byte[] bytes = Base64.decode(value, Base64.DEFAULT);
                if (bytes.length > 0) {
                    return new String(bytes, StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ignored) {
        }
        return value;
    }
}
