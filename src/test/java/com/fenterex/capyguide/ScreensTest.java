package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import host.Host;

import org.junit.Test;

/** Jobs 14 to 18: the Library, Series detail, Search, Playlists and Settings screens. */
public class ScreensTest extends HostTest {
    /** LibraryActivity of this type, opened on the category at this row. */
    private GridView library(String type, int row, int titles) throws Exception {
        signedIn("capy", "guide");
        Activity library = host.start(intent(LibraryActivity.class).putExtra("type", type));
        ListView categories = library.findViewById(R.id.categories);
        host.waitUntil(() -> categories.getAdapter().getCount() == 3);
        categories.performItemClick(null, row, row);
        GridView grid = library.findViewById(R.id.grid);
        host.waitUntil(() -> grid.getAdapter().getCount() == titles);
        return grid;
    }

    @Test
    public void libraryShowsACategorysPostersAndPlaysAMovie() throws Exception {
        GridView grid = library("movies", 1, 2);
        assertEquals("2 titles · OK to play · Back to home", text(R.id.status));
        grid.performItemClick(null, 1, 1);
        host.settle(0);
        String url = portal + "/movie/capy/guide/1002.mkv";
        assertEquals(url, host.front().getIntent().getStringExtra("media_url"));
        assertEquals(url, Prefs.history(app()).get(0).url);
        host.waitUntil(() -> playing(host.front()));
    }

    @Test
    public void seriesDetailListsTheEpisodesAndPlaysOne() throws Exception {
        library("shows", 1, 1).performItemClick(null, 0, 0);
        host.settle(0);
        assertTrue(host.front() instanceof SeriesDetailActivity);
        GridView episodes = host.front().findViewById(R.id.grid);
        host.waitUntil(() -> episodes.getAdapter().getCount() == 3);
        assertEquals("3 episodes · OK to play", text(R.id.status));
        episodes.performItemClick(null, 1, 1);
        host.settle(0);
        assertEquals(portal + "/series/capy/guide/5002.mp4", host.front().getIntent().getStringExtra("media_url"));
        host.waitUntil(() -> playing(host.front()));
    }

    private ListView search(String query) throws Exception {
        Activity search = host.front();
        ((EditText) search.findViewById(R.id.query)).setText(query);
        host.pass(200);
        return search.findViewById(R.id.results);
    }

    @Test
    public void searchScreenOpensAChannelInThePlayerInItsCategory() throws Exception {
        signedIn("capy", "guide");
        host.start(intent(SearchActivity.class));
        host.waitUntil(Catalog::isLoaded);
        ListView results = search("arena");
        assertEquals("1 match · OK to open", text(R.id.status));
        results.performItemClick(null, 0, 0);
        host.waitUntil(() -> host.front() instanceof PlayerActivity);
        assertEquals("Sports", host.front().getIntent().getStringExtra("category"));
        host.waitUntil(() -> text(R.id.preview_time).endsWith("3. Arena Sports"));
    }

    @Test
    public void searchScreenPlaysAMovieAndOpensAShow() throws Exception {
        Session session = signedIn("capy", "guide");
        Catalog.warmVodLibrary(false, session.playlists, "capy", "guide");
        Catalog.warmVodLibrary(true, session.playlists, "capy", "guide");
        Activity screen = host.start(intent(SearchActivity.class));
        search("laugh").performItemClick(null, 0, 0);
        host.settle(0);
        assertEquals(portal + "/movie/capy/guide/1003.mp4", host.front().getIntent().getStringExtra("media_url"));
        host.close();
        host = new Host();
        host.start(intent(SearchActivity.class));
        search("wild").performItemClick(null, 0, 0);
        host.settle(0);
        assertTrue(host.front() instanceof SeriesDetailActivity);
        assertEquals("Wild Capybaras", text(R.id.title));
    }

    @Test
    public void playlistsListTheirChannelCountsOpenThePlayerAndSignOut() throws Exception {
        signedIn("capy", "guide");
        Activity playlists = host.start(intent(PlaylistsActivity.class));
        ListView rows = playlists.findViewById(R.id.playlists);
        host.waitUntil(() -> Catalog.isLoaded() && rows.getAdapter().getCount() == 2);
        assertEquals("All playlists 5 live channels from every loaded playlist", row(rows, 0));
        assertEquals("Acme Live TV · 5 channels", row(rows, 1));
        rows.performItemClick(null, 1, 1);
        host.settle(0);
        assertTrue(host.front() instanceof PlayerActivity);
        host.close();
        host = new Host();
        host.start(intent(PlaylistsActivity.class)).findViewById(R.id.sign_out).performClick();
        host.settle(0);
        assertTrue(host.front() instanceof LoginActivity);
        assertNull(SessionStore.load(app()));
    }

    @Test
    public void settingsScreenChoosesTheLiveFormatAndSignsOut() throws Exception {
        signedIn("capy", "guide");
        Prefs.toggleFavorite(app(), "Acme:101");
        Activity settings = host.start(intent(SettingsActivity.class));
        assertEquals("Acme", text(R.id.playlists));
        assertEquals("Capy Guide 34.0", text(R.id.version));
        assertEquals("Live format: HLS", text(R.id.format));
        settings.findViewById(R.id.fmt_ts).performClick();
        assertEquals("Live format: MPEG-TS", text(R.id.format));
        assertEquals("ts", SessionStore.liveExt(app()));
        settings.findViewById(R.id.sign_out).performClick();
        host.settle(0);
        assertTrue(host.front() instanceof LoginActivity);
        assertNull(SessionStore.load(app()));
        assertTrue(Prefs.favorites(app()).isEmpty());
    }
}
