/*
 * Fills Catalog with fixed sample data for layout preview, with no network. install clears the
 * catalog, then adds five channels in three live categories, two movies and two shows under one
 * merged playlist, and sets the loaded flags so category loads and requests for the same genre
 * skip fetching. session, guide and episodes supply a matching account, a guide and episodes;
 * guide reads Catalog.all(), so it needs install to have run first.
 */
package com.fenterex.capyguide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Offline sample catalog for layout preview. */
final class DemoCatalog {
    private DemoCatalog() {
    }

    /** One merged panel for the demo. */
    static Session session() {
        // Demo credentials with an empty expiry date and the single merged playlist.
        Session s = new Session();
        s.username = "demo";
        s.password = "demo";
        s.expireDate = "";
        s.playlists = new ArrayList<>();
        s.playlists.add(Xtream.mergePlaylist());
        return s;
    }

    static void install() {
        Catalog.clear();
        Playlist merged = Xtream.mergePlaylist();
        ArrayList<Channel> live = new ArrayList<>();
        live.add(channel(merged, 2, "ESPN", "g-sports", true));
        live.add(channel(merged, 4, "NFL Network", "g-sports", true));
        live.add(channel(merged, 6, "CNN", "g-news", false));
        live.add(channel(merged, 8, "BBC News", "g-news", false));
        live.add(channel(merged, 12, "HGTV", "g-ent", false));
        // Categories go in before channels, so categoryName resolves each channel's genre at once.
        Catalog.addLiveCategories(merged, categories());
        Catalog.put(merged, live);
        // Stamps liveLoadedAt, so liveNeedsRefresh reports fresh until the TTL lapses.
        Catalog.markLiveReady();

        Catalog.movies.add(vod(merged, 101, "Local Kickoff", "g-movies"));
        Catalog.movies.add(vod(merged, 102, "Friday Night Lights", "g-movies"));
        Catalog.movieCategories.add(new Category("g-movies", "Movies"));
        // The flags plus CatId "g-movies" make ensureVodCategories return early and
        // ensureVodInCategory skip that genre.
        Catalog.movieCatsLoaded = true;
        Catalog.moviesLoaded = true;
        Catalog.moviesCatId = "g-movies";

        Catalog.shows.add(show(merged, 201, "Game Day Desk", "g-shows"));
        Catalog.shows.add(show(merged, 202, "Locker Room", "g-shows"));
        Catalog.showCategories.add(new Category("g-shows", "Shows"));
        Catalog.showCatsLoaded = true;
        Catalog.showsLoaded = true;
        Catalog.showsCatId = "g-shows";
    }

    static Map<String, List<EpgProgramme>> guide() {
        // Times are unix seconds: the current programme started 20 minutes ago and ends in 40, and
        // the next one runs from 40 to 100 minutes ahead.
        long now = System.currentTimeMillis() / 1000L;
        Map<String, List<EpgProgramme>> out = new LinkedHashMap<>();
        for (Channel c : Catalog.all()) {
            ArrayList<EpgProgramme> row = new ArrayList<>();
            row.add(new EpgProgramme(c.name + " Now", now - 1200L, now + 2400L,
                    "Sample guide row. No live stream is started in layout preview."));
            row.add(new EpgProgramme("Up next on " + c.name, now + 2400L, now + 6000L,
                    "The next hour on this channel."));
            // Keyed by Channel.key, matching the guide map form.
            out.put(c.key(), row);
        }
        return out;
    }

    /** Three sample episodes of season 1 for a sample show. */
    static List<Episode> episodes(SeriesItem show) {
        ArrayList<Episode> out = new ArrayList<>();
        for (int n = 1; n <= 3; n++) {
            // The episode id is the series id, "0" and the episode number, so show 201 gives
            // "20101" to "20103", all season 1.
            out.add(new Episode(show, show.seriesId + "0" + n, 1, n, "Episode " + n, "mp4"));
        }
        return out;
    }

    private static List<Category> categories() {
        ArrayList<Category> out = new ArrayList<>();
        out.add(new Category("g-sports", "Sports"));
        out.add(new Category("g-news", "News"));
        out.add(new Category("g-ent", "Entertainment"));
        return out;
    }

    private static Channel channel(Playlist p, int num, String name, String catId, boolean archive) {
        // Stream ids are 2,000,000,000 plus the number, for example 2,000,000,002 for ESPN, still
        // below the int limit of 2,147,483,647; archive channels get 24 hours.
        return new Channel(p, num, name, 2_000_000_000 + num, "", catId, archive, archive ? 24 : 0);
    }

    private static VodItem vod(Playlist p, int id, String name, String catId) {
        VodItem v = new VodItem(p, id, name, "", catId, "mp4");
        v.year = "2024";
        v.plot = "Layout preview title. Playback is off.";
        v.genre = "Sports";
        // Marked loaded so the sample needs no details fetch.
        v.detailsLoaded = true;
        return v;
    }

    private static SeriesItem show(Playlist p, int id, String name, String catId) {
        SeriesItem s = new SeriesItem(p, id, name, "", catId);
        s.year = "2024";
        s.plot = "Layout preview series. Playback is off.";
        s.genre = "Talk";
        s.detailsLoaded = true;
        return s;
    }
}
