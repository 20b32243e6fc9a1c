/*
 * Keeps the app's live channels, live categories, movies and shows in static collections shared by
 * every caller, and fills them from Xtream playlists on demand. Live TV goes through ensureLive,
 * which fetches categories and streams per playlist into channels and liveCategoryNames and stamps
 * liveLoadedAt, so later calls skip the network until the ten-minute TTL lapses.
 * mergedLiveCategories, inCategory and search then read that state. VOD has three paths:
 * ensureVodCategories loads only genre lists, ensureVodInCategory swaps in one genre's items, and
 * warmVodLibrary runs beginVodLibrary, appendVodGenre per genre and finishVodLibrary to load
 * everything. Most methods lock on Catalog.class, but a few readers such as isLoaded and
 * categoryName do not.
 */
package com.fenterex.capyguide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Catalog - in-memory channel store backing the whole app. Channels + categories
 * from Xtream. VOD/series library here.
 */
final class Catalog {
    private Catalog() {
    }

    /**
     * Keyed by playlist name, so a second put for the same name replaces that playlist's channels.
     * The LinkedHashMap keeps insertion order, which makes all() list channels playlist by
     * playlist.
     */
    static final Map<String, ArrayList<Channel>> channels = new LinkedHashMap<>();
    /**
     * One entry per case-insensitive category name; the first id seen for a name is the one kept.
     */
    static final ArrayList<Category> liveCategories = new ArrayList<>();
    /**
     * Maps "playlistName:categoryId" to the trimmed category name, so each playlist's ids stay
     * separate even when names repeat.
     */
    static final Map<String, String> liveCategoryNames = new LinkedHashMap<>();

    static final ArrayList<VodItem> movies = new ArrayList<>();
    static final ArrayList<Category> movieCategories = new ArrayList<>();
    static final ArrayList<SeriesItem> shows = new ArrayList<>();
    static final ArrayList<Category> showCategories = new ArrayList<>();
    /**
     * Each loaded flag pairs with its CatId: an empty CatId means nothing is loaded, "all" means
     * warmVodLibrary finished the whole library, and any other value is the single genre loaded by
     * ensureVodInCategory.
     */
    static boolean moviesLoaded;
    static boolean showsLoaded;
    static boolean movieCatsLoaded;
    static boolean showCatsLoaded;
    static String moviesCatId = "";
    static String showsCatId = "";

    /**
     * Ten minutes, that is 600,000 ms.
     */
    private static final long LIVE_TTL_MS = 10 * 60 * 1000L;
    /** Hard cap per pull. */
    private static final int VOD_CAP = 5000;
    /**
     * Zero means live data was never stamped or was cleared, and liveNeedsRefresh treats zero as
     * stale.
     */
    private static long liveLoadedAt;

    /**
     * Also resets liveLoadedAt, so the next ensureLive call fetches again.
     */
    static synchronized void clear() {
        channels.clear();
        liveCategories.clear();
        liveCategoryNames.clear();
        movies.clear();
        movieCategories.clear();
        shows.clear();
        showCategories.clear();
        moviesLoaded = false;
        showsLoaded = false;
        movieCatsLoaded = false;
        showCatsLoaded = false;
        moviesCatId = "";
        showsCatId = "";
        liveLoadedAt = 0L;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the store.
     */
    static synchronized void put(Playlist p, List<Channel> list) {
        channels.put(p.name, new ArrayList<>(list));
    }

    static synchronized void markLiveReady() {
        // Stamps only when some channels exist, so an empty load stays stale and is retried.
        if (isLoaded()) liveLoadedAt = System.currentTimeMillis();
    }

    static boolean isLoaded() {
        return !channels.isEmpty();
    }

    /**
     * For example, data stamped at time t is fresh through t + 600,000 ms and stale from t +
     * 600,001 ms.
     */
    static synchronized boolean liveNeedsRefresh() {
        if (channels.isEmpty() || liveLoadedAt == 0L) return true;
        return System.currentTimeMillis() - liveLoadedAt > LIVE_TTL_MS;
    }

    /**
     * Returns a new list on each call, so callers may change it freely; the Channel objects
     * themselves are shared.
     */
    static synchronized ArrayList<Channel> all() {
        ArrayList<Channel> all = new ArrayList<>();
        for (ArrayList<Channel> list : channels.values()) all.addAll(list);
        return all;
    }

    static synchronized Channel findByStreamId(int streamId) {
        // Ids below 1 return null without scanning; otherwise the first match in playlist order
        // wins.
        if (streamId < 1) return null;
        for (ArrayList<Channel> list : channels.values()) {
            for (Channel channel : list) {
                if (channel.streamId == streamId) return channel;
            }
        }
        return null;
    }

    static synchronized ArrayList<Channel> forName(String name) {
        // Null, empty or "all" gives every channel; an unknown playlist name gives an empty list,
        // never null.
        if (name == null || name.isEmpty() || "all".equals(name)) return all();
        ArrayList<Channel> list = channels.get(name);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    static int count(String name) {
        return forName(name).size();
    }

    static synchronized void addLiveCategories(Playlist playlist, List<Category> categories) {
        for (Category category : categories) {
            // Blank names are skipped for both the lookup map and the category list.
            if (category.name == null || category.name.trim().isEmpty()) continue;
            String key = playlist.name + ":" + category.id;
            liveCategoryNames.put(key, category.name.trim());
            // Only the first category of each case-insensitive name enters liveCategories, so
            // "News" from one playlist and "news" from another give one entry carrying the first
            // id.
            boolean dup = false;
            for (Category c : liveCategories) {
                if (c.name.equalsIgnoreCase(category.name.trim())) {
                    dup = true;
                    break;
                }
            }
            if (!dup) liveCategories.add(new Category(category.id, category.name.trim()));
        }
    }

    static String categoryName(Channel channel) {
        String name = liveCategoryNames.get(channel.playlist.name + ":" + channel.categoryId);
        // A missing or empty mapping yields "Uncategorized", which mergedLiveCategories counts as
        // a bucket of its own.
        return name == null || name.isEmpty() ? "Uncategorized" : name;
    }

    static ArrayList<Channel> liveFavorites(Set<String> favs) {
        ArrayList<Channel> out = new ArrayList<>();
        if (favs == null || favs.isEmpty()) return out;
        for (Channel c : all()) {
            // Matches on Channel.key, the "playlistName:streamId" form.
            if (favs.contains(c.key())) out.add(c);
        }
        return out;
    }

    static ArrayList<Channel> liveArchive() {
        ArrayList<Channel> out = new ArrayList<>();
        for (Channel c : all()) {
            if (c.archive) out.add(c);
        }
        return out;
    }

    /** Filter live list by merged category (id, favorites, catchup, or category name). */
    static boolean inCategory(Channel c, String cat) {
        if (cat == null || cat.isEmpty() || "all".equals(cat)) return true;
        // The favorites tile matches no channel here; liveFavorites filters by a key set instead.
        if ("favorites".equalsIgnoreCase(cat)) return false;
        if ("catchup".equalsIgnoreCase(cat)) return c.archive;
        // Matches by display name rather than id, so same-named categories from different
        // playlists merge into one tile.
        return categoryName(c).equalsIgnoreCase(cat);
    }

    static ArrayList<Channel> liveInCategory(String cat) {
        ArrayList<Channel> out = new ArrayList<>();
        for (Channel c : all()) {
            if (inCategory(c, cat)) out.add(c);
        }
        return out;
    }

    static int liveCount(String cat) {
        return liveInCategory(cat).size();
    }

    /**
     * Builds the live tile row: All and Favorites always come first, Catch-up only when some
     * channel has an archive, then each named category that has channels, in liveCategories order.
     */
    static synchronized ArrayList<Category> mergedLiveCategories() {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        LinkedHashMap<String, String> byKey = new LinkedHashMap<>();
        // Every known category is seeded at zero, so byKey keeps the category's own spelling ahead
        // of any other spelling.
        for (Category category : liveCategories) {
            String name = category.name.trim();
            if (name.isEmpty()) continue;
            String key = name.toLowerCase(Locale.US);
            byKey.putIfAbsent(key, name);
            counts.putIfAbsent(key, 0);
        }
        // Counts channels by display name; for example channels in News, News and Sports give
        // news=2 and sports=1.
        for (Channel channel : all()) {
            String display = categoryName(channel);
            String key = display.toLowerCase(Locale.US);
            byKey.putIfAbsent(key, display);
            Integer existing = counts.get(key);
            counts.put(key, (existing == null ? 0 : existing) + 1);
        }
        ArrayList<Category> out = new ArrayList<>();
        out.add(new Category("all", "All"));
        out.add(new Category("favorites", "Favorites"));
        if (!liveArchive().isEmpty()) out.add(new Category("catchup", "Catch-up"));
        LinkedHashMap<String, Boolean> seen = new LinkedHashMap<>();
        for (Category category : liveCategories) {
            String key = category.name.trim().toLowerCase(Locale.US);
            if (key.isEmpty() || seen.containsKey(key)) continue;
            // Categories with no channels are dropped; with News at 2 and Sports at 0 the row ends
            // All, Favorites, News.
            if (counts.getOrDefault(key, 0) == 0) continue;
            seen.put(key, true);
            // Id and name are both the display name, which is what inCategory compares against.
            out.add(new Category(byKey.get(key), byKey.get(key)));
        }
        // Appended last when some channels have no category name, unless a real category of that
        // name was already added.
        if (counts.getOrDefault("uncategorized", 0) > 0 && !seen.containsKey("uncategorized")) {
            out.add(new Category("Uncategorized", "Uncategorized"));
        }
        return out;
    }

    static int categoryIndex(String catId) {
        // Rebuilds the merged list on each call; ids compare case-insensitively, null counts as
        // "all", and an id not found gives 0, the All tile.
        ArrayList<Category> cats = mergedLiveCategories();
        for (int i = 0; i < cats.size(); i++) {
            if (cats.get(i).id.equalsIgnoreCase(catId == null ? "all" : catId)) return i;
        }
        return 0;
    }

    /** Load live TV once (or when TTL expired). */
    static synchronized void ensureLive(List<Playlist> playlists, String user, String pass) {
        // needCats also covers categories gone missing while streams are still fresh.
        boolean refresh = liveNeedsRefresh();
        boolean needStreams = refresh || !isLoaded();
        boolean needCats = liveCategoryNames.isEmpty() || refresh;
        if (!needStreams && !needCats) return;
        // A refresh drops the old live data first, so channels that are no longer served do not
        // stay in the store.
        if (refresh) {
            channels.clear();
            liveCategories.clear();
            liveCategoryNames.clear();
        }
        for (Playlist p : playlists) {
            try {
                // One try covers both fetches, so a failed category fetch also skips that
                // playlist's streams.
                if (needCats) addLiveCategories(p, Xtream.liveCategories(p, user, pass));
                if (needStreams) put(p, Xtream.liveStreams(p, user, pass));
            } catch (Exception ignored) {
            }
        }
        // Stamps only when some channel loaded; if every playlist failed, the next call tries
        // again.
        if (isLoaded()) liveLoadedAt = System.currentTimeMillis();
    }

    /** Real VOD categories only. */
    static ArrayList<Category> vodGenres(boolean series) {
        // Drops null or blank ids and the synthetic "all" tile, leaving only provider genres to
        // fetch.
        ArrayList<Category> out = new ArrayList<>();
        for (Category c : mergedVodCategories(series)) {
            if (c == null || c.id == null || c.id.isEmpty()) continue;
            if ("all".equalsIgnoreCase(c.id)) continue;
            out.add(c);
        }
        return out;
    }

    static synchronized void beginVodLibrary(boolean series) {
        // Clears the list and the flags, so ensureVodInCategory fetches on its own until
        // finishVodLibrary runs.
        if (series) {
            shows.clear();
            showsLoaded = false;
            showsCatId = "";
        } else {
            movies.clear();
            moviesLoaded = false;
            moviesCatId = "";
        }
    }

    /**
     * Only the append holds the lock; each network fetch runs outside it. OutOfMemoryError is
     * rethrown so warmVodLibrary can stop the genre loop. Any other failure skips that playlist.
     * Returns whether some playlist answered.
     */
    static boolean appendVodGenre(boolean series, String catId, List<Playlist> playlists, String user, String pass) {
        // Blank or "all" counts as answered, so it never makes warmVodLibrary incomplete.
        if (catId == null || catId.isEmpty() || "all".equalsIgnoreCase(catId)) return true;
        boolean any = false;
        for (Playlist p : playlists) {
            try {
                if (series) {
                    // VOD_CAP is passed as the per-playlist, per-genre item limit.
                    List<SeriesItem> rows = Xtream.series(p, user, pass, catId, VOD_CAP);
                    synchronized (Catalog.class) {
                        shows.addAll(rows);
                    }
                } else {
                    List<VodItem> rows = Xtream.vodStreams(p, user, pass, catId, VOD_CAP);
                    synchronized (Catalog.class) {
                        movies.addAll(rows);
                    }
                }
                any = true;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Exception ignored) {
            }
        }
        return any;
    }

    /**
     * Setting CatId to "all" makes ensureVodInCategory skip per-genre loads, since every genre is
     * already present.
     */
    static synchronized void finishVodLibrary(boolean series) {
        if (series) {
            showCatsLoaded = true;
            showsLoaded = true;
            showsCatId = "all";
        } else {
            movieCatsLoaded = true;
            moviesLoaded = true;
            moviesCatId = "all";
        }
    }

    /**
     * Fetches categories first, then pulls each category separately.
     */
    static synchronized void warmVodLibrary(boolean series, List<Playlist> playlists, String user, String pass) {
        // Categories come first; if none loaded, genres is empty and complete starts false.
        ensureVodCategories(series, playlists, user, pass);
        ArrayList<Category> genres = vodGenres(series);
        beginVodLibrary(series);
        // Unless the categories and every genre answered, the library stays unfinished, so the
        // next call loads it again.
        boolean complete = series ? showCatsLoaded : movieCatsLoaded;
        // An OutOfMemoryError thrown by appendVodGenre ends the genre loop, keeping the items
        // appended so far.
        try {
            for (Category c : genres) {
                complete &= appendVodGenre(series, c.id, playlists, user, pass);
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (complete) finishVodLibrary(series);
    }

    /** Loads the movie category list only. */
    static synchronized void ensureMovies(List<Playlist> playlists, String user, String pass) {
        ensureVodCategories(false, playlists, user, pass);
    }

    /** Category list only (light). Used for both movies and shows. */
    static synchronized void ensureVodCategories(boolean series, List<Playlist> playlists, String user, String pass) {
        // The loaded flag is set only when at least one playlist gave categories; a failed fetch
        // gives none. If every fetch fails, the next call tries again.
        boolean done = series ? showCatsLoaded : movieCatsLoaded;
        // Once the flag is set, this returns without any network call.
        if (done) return;
        ArrayList<Category> catList = series ? showCategories : movieCategories;
        // Clearing first keeps a retry from adding the same categories twice.
        catList.clear();
        boolean any = false;
        for (Playlist p : playlists) {
            try {
                List<Category> cats = series
                        ? Xtream.seriesCategories(p, user, pass)
                        : Xtream.vodCategories(p, user, pass);
                // Categories from every playlist are appended; repeated ids are removed later by
                // mergedVodCategories.
                catList.addAll(cats);
                any |= !cats.isEmpty();
            } catch (Exception ignored) {
            }
        }
        if (series) showCatsLoaded = any;
        else movieCatsLoaded = any;
    }

    /** Load one genre lazily by category id. */
    static synchronized void ensureVodInCategory(boolean series, String catId, List<Playlist> playlists, String user, String pass) {
        // Blank ids and "all" load nothing here; the whole library is warmVodLibrary's job.
        if (catId == null || catId.isEmpty()) return;
        if ("all".equalsIgnoreCase(catId)) return;
        // Once the whole library is loaded, every genre is already in the list.
        if (series && showsLoaded && "all".equals(showsCatId)) return;
        if (!series && moviesLoaded && "all".equals(moviesCatId)) return;
        // The same genre loaded last time is kept as is.
        if (series && showsLoaded && catId.equals(showsCatId)) return;
        if (!series && moviesLoaded && catId.equals(moviesCatId)) return;
        // The list holds only one genre at a time. Running out of memory empties it and skips the
        // remaining playlists, but the genre is still marked loaded. A genre that no playlist
        // answered is not, so choosing it again fetches it again.
        if (series) shows.clear();
        else movies.clear();
        boolean any = false;
        for (Playlist p : playlists) {
            try {
                if (series) {
                    // Items from every playlist are appended to the one genre list, up to VOD_CAP
                    // each.
                    shows.addAll(Xtream.series(p, user, pass, catId, VOD_CAP));
                } else {
                    movies.addAll(Xtream.vodStreams(p, user, pass, catId, VOD_CAP));
                }
                any = true;
            } catch (OutOfMemoryError e) {
                if (series) shows.clear();
                else movies.clear();
                any = true;
                break;
            } catch (Exception ignored) {
            }
        }
        // The genre id is recorded even when no playlist answered, but the loaded flag stays
        // false, so the early returns above do not skip the next try.
        if (series) {
            showsCatId = catId;
            showsLoaded = any;
        } else {
            moviesCatId = catId;
            moviesLoaded = any;
        }
    }

    /** VOD category tiles: All first, then provider genres (deduped). */
    static synchronized ArrayList<Category> mergedVodCategories(boolean series) {
        // The All tile comes first and the first category for each id wins; if two playlists both
        // give id "5", the first one's name is shown.
        ArrayList<Category> genres = series ? showCategories : movieCategories;
        LinkedHashMap<String, Category> by = new LinkedHashMap<>();
        by.put("all", new Category("all", series ? "All shows" : "All movies"));
        for (Category c : genres) {
            if (c == null || c.id == null || c.id.isEmpty() || "all".equalsIgnoreCase(c.id)) continue;
            if (!by.containsKey(c.id)) by.put(c.id, c);
        }
        return new ArrayList<>(by.values());
    }

    static synchronized ArrayList<SearchHit> search(String q) {
        ArrayList<SearchHit> hits = new ArrayList<>();
        // Case is ignored by lowercasing both sides under Locale.US; a blank query returns no
        // hits.
        String n = q == null ? "" : q.trim().toLowerCase(Locale.US);
        if (n.isEmpty()) return hits;
        for (Channel c : all()) {
            // A live channel matches on a name substring or an exact number, so "12" finds channel
            // 12 by number but channel 112 only if its name holds "12".
            if (c.name.toLowerCase(Locale.US).contains(n) || String.valueOf(c.num).equals(n)) {
                // The title reads like "12. Name" and the subtitle "Live · category · playlist".
                hits.add(new SearchHit(c.num + ". " + c.name, "Live · " + categoryName(c) + " · " + c.playlist.name, c));
            }
        }
        // Movies and shows are searched only as far as they are loaded, which may be a single
        // genre.
        for (VodItem v : movies) {
            if (v.name.toLowerCase(Locale.US).contains(n)) {
                hits.add(new SearchHit(v.name, "Movie · " + v.playlist.name, v));
            }
        }
        for (SeriesItem s : shows) {
            if (s.name.toLowerCase(Locale.US).contains(n)) {
                hits.add(new SearchHit(s.name, "Show · " + s.playlist.name, s));
            }
        }
        return hits;
    }

    /** Loads the show category list only. */
    static synchronized void ensureShows(List<Playlist> playlists, String user, String pass) {
        ensureVodCategories(true, playlists, user, pass);
    }
}
