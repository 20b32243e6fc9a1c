/*
 * Tests the standalone screens by starting each activity directly for a signed-in capy account and
 * driving it with remote keys through the host. Checks what each screen lists, which stream URL a
 * played title passes on in its media_url extra and in the watch history, and that sign-out clears
 * the stored session.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

import host.Host;

import org.junit.Test;

/** Jobs 14 to 18: the Library, Series detail, Search, Playlists and Settings screens. */
public class ScreensTest extends HostTest {
    private Activity library(String type) throws Exception {
        // The type extra picks the library, "movies" or "shows".
        return host.start(intent(LibraryActivity.class).putExtra("type", type));
    }

    private void waitForTitles(int titles) throws Exception {
        // The status line starts with the number of titles shown once a list has loaded.
        host.waitUntil(() -> text(R.id.status).startsWith(titles + " titles"));
    }

    @Test
    public void libraryListsEveryMovieUnderAllFiltersAGenreAndPlaysOneWithOk() throws Exception {
        signedIn("capy", "guide");
        library("movies");
        waitForTitles(3);
        // Left moves into the category list; each Down and OK picks the next genre and the title
        // count follows: 3, 2, 1, then back to 3 under All.
        moveTo(R.id.categories, KeyEvent.KEYCODE_DPAD_LEFT);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForTitles(2);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForTitles(1);
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForTitles(3);
        // Right into the grid, then Right again to the second movie.
        moveTo(R.id.grid, KeyEvent.KEYCODE_DPAD_RIGHT);
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Movie URLs carry the username and password and the title's own container extension.
        String url = portal + "/movie/capy/guide/1002.mkv";
        assertEquals(url, host.front().getIntent().getStringExtra("media_url"));
        assertEquals(url, Prefs.history(app()).get(0).url);
        host.waitUntil(() -> playing(host.front()));
    }

    @Test
    public void aLibraryOpenedWhileThePortalIsDownLoadsWhenOpenedAgain() throws Exception {
        signedIn("capy", "guide");
        // With the portal down the library shows no titles; reopened once the portal is back, it
        // loads in full instead of keeping the empty result.
        Host.portalDown();
        library("movies");
        waitForTitles(0);
        host.press(KeyEvent.KEYCODE_BACK);
        Host.portal();
        library("movies");
        waitForTitles(3);
    }

    @Test
    public void okOnAShowOpensItsEpisodesAndOkPlaysOne() throws Exception {
        signedIn("capy", "guide");
        library("shows");
        waitForTitles(2);
        moveTo(R.id.grid, KeyEvent.KEYCODE_DPAD_RIGHT);
        // OK on the first show opens its series screen, whose episodes load after it starts.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.front() instanceof SeriesDetailActivity);
        GridView episodes = host.front().findViewById(R.id.grid);
        host.waitUntil(() -> episodes.getAdapter().getCount() == 3);
        assertEquals("3 episodes · OK to play", text(R.id.status));
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Episode URLs use the series path with the episode's id and extension.
        assertEquals(portal + "/series/capy/guide/5002.mp4", host.front().getIntent().getStringExtra("media_url"));
        host.waitUntil(() -> playing(host.front()));
    }

    /** A new search screen: types the query, then Down to the first hit and OK. */
    private void searchAndOpen(String query) throws Exception {
        // Each search starts in a fresh host so the screen begins empty.
        host.close();
        host = new Host();
        host.start(intent(SearchActivity.class));
        // Search needs the catalog loaded, so that is awaited before typing.
        host.waitUntil(Catalog::isLoaded);
        type(query);
        host.pass(200);
        // Each query is chosen to give exactly one match.
        assertEquals("1 match · OK to open", text(R.id.status));
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void searchScreenOpensAChannelInItsCategoryPlaysAMovieAndOpensAShow() throws Exception {
        // Movies and shows are searched once their lists have loaded, here on the library screens.
        signedIn("capy", "guide");
        // Opening both library screens loads the movies and shows that search looks through.
        library("movies");
        waitForTitles(3);
        library("shows");
        waitForTitles(2);
        searchAndOpen("arena");
        host.waitUntil(() -> host.front() instanceof PlayerActivity);
        // A channel hit opens the player on that channel's category.
        assertEquals("Sports", host.front().getIntent().getStringExtra("category"));
        host.waitUntil(() -> text(R.id.preview_time).endsWith("3. Arena Sports"));
        searchAndOpen("laugh");
        // A movie hit plays it directly.
        assertEquals(portal + "/movie/capy/guide/1003.mp4", host.front().getIntent().getStringExtra("media_url"));
        searchAndOpen("wild");
        assertTrue(host.front() instanceof SeriesDetailActivity);
        assertEquals("Wild Capybaras", text(R.id.title));
    }

    @Test
    public void playlistsListTheirChannelCountsOpenThePlayerAndSignOut() throws Exception {
        signedIn("capy", "guide");
        Activity playlists = host.start(intent(PlaylistsActivity.class));
        ListView rows = playlists.findViewById(R.id.playlists);
        // Rows appear once the catalog is loaded: an entry for all playlists, then one per
        // playlist.
        host.waitUntil(() -> Catalog.isLoaded() && rows.getAdapter().getCount() == 2);
        assertEquals("All playlists 5 live channels from every loaded playlist", row(rows, 0));
        assertEquals("Acme Live TV · 5 channels", row(rows, 1));
        // Down to the Acme row and OK opens the player.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.front() instanceof PlayerActivity);
        host.close();
        host = new Host();
        // A new host reopens the screen to reach its sign-out button.
        host.start(intent(PlaylistsActivity.class));
        moveTo(R.id.sign_out, KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.front() instanceof LoginActivity);
        assertNull(SessionStore.load(app()));
    }

    @Test
    public void settingsScreenChoosesTheLiveFormatAndSignsOut() throws Exception {
        signedIn("capy", "guide");
        // A favorite is stored first so its removal by sign-out can be checked.
        Prefs.toggleFavorite(app(), "Acme:101");
        host.start(intent(SettingsActivity.class));
        assertEquals("Acme", text(R.id.playlists));
        assertEquals("Capy Guide 34.0", text(R.id.version));
        assertEquals("Live format: HLS", text(R.id.format));
        moveTo(R.id.fmt_ts, KeyEvent.KEYCODE_DPAD_RIGHT);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Live format: MPEG-TS", text(R.id.format));
        assertEquals("ts", SessionStore.liveExt(app()));
        moveTo(R.id.sign_out, KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.front() instanceof LoginActivity);
        assertNull(SessionStore.load(app()));
        assertTrue(Prefs.favorites(app()).isEmpty());
    }
}
