/*
 * Drives the player's side-menu pages through the host. Each test opens the player as the capy
 * account, reaches a page with Left, Up or Down and OK, and checks screen text, pane visibility,
 * the player and the watch history. The last test replaces the portal with a local socket server
 * that holds the remote's polls open, to count how many poll threads run at once.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;

import org.junit.Test;

/** Jobs 9 to 13: the player's Movies, Shows, Search, Settings and Phone guide pages. */
public class PagesTest extends HostTest {
    private PlayerActivity library(int navId) throws Exception {
        PlayerActivity player = player();
        host.waitUntil(() -> player.findViewById(navId).isEnabled());
        menu(navId);
        return player;
    }

    private int visibility(int id) {
        return host.front().findViewById(id).getVisibility();
    }

    @Test
    public void moviesBrowseByGenreWithDetailsAndPlayOnDemand() throws Exception {
        PlayerActivity player = library(R.id.nav_movies);
        assertEquals(View.VISIBLE, visibility(R.id.pane_vod));
        // The page opens on All movies, whose row holds all three movie posters.
        assertEquals("‹  All movies  ›", text(R.id.vod_cat));
        LinearLayout row = player.findViewById(R.id.vod_row);
        assertEquals(3, row.getChildCount());
        // Details and poster images load after the page shows, so both are awaited.
        host.waitUntil(() -> text(R.id.vod_meta).contains("Ana Ruiz"));
        host.waitUntil(() -> ((ImageView) row.getChildAt(0).findViewById(R.id.poster_image)).getDrawable() != null);
        // Right on the genre bar steps to the next genre, Adventure, with two movies.
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("‹  Adventure  ›", text(R.id.vod_cat));
        assertEquals(2, row.getChildCount());
        // Up, then Right, moves on to Comedy with its single movie.
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("‹  Comedy  ›", text(R.id.vod_cat));
        assertEquals(1, row.getChildCount());
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Laugh Lines", text(R.id.osd_name));
        host.waitUntil(() -> playing(player));
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right during playback seeks ahead at least 30 seconds.
        assertTrue(exo(player).getCurrentPosition() >= 30_000);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // OK toggles pause, and the on-screen display says so.
        assertEquals("Paused", text(R.id.osd_now));
        host.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(R.id.pane_vod));
        // Back returns to the Movies page, and the first live channel is again the newest history
        // entry.
        assertTrue(Prefs.history(app()).get(0).url.endsWith("/101.m3u8"));
    }

    @Test
    public void showsOpenTheirEpisodesAndPlayOne() throws Exception {
        PlayerActivity player = library(R.id.nav_shows);
        assertEquals("‹  All shows  ›", text(R.id.vod_cat));
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, visibility(R.id.pane_episodes));
        ListView episodes = player.findViewById(R.id.episodes_list);
        // Episodes load after the pane opens, so their count is awaited.
        host.waitUntil(() -> episodes.getAdapter().getCount() == 3);
        assertEquals("3 episodes · OK to play", text(R.id.episodes_status));
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The third episode shows its show and episode titles together.
        assertEquals("Harbor Lights · New Lights", text(R.id.osd_name));
        host.waitUntil(() -> playing(player));
        // Back leaves the player for the episodes pane, and a second Back returns to the shows
        // page.
        host.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(R.id.pane_episodes));
        host.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(R.id.pane_vod));
    }

    private ListView search(String query) throws Exception {
        type(query);
        // Results refresh shortly after typing, so 200 ms pass before they are read.
        host.pass(200);
        return host.front().findViewById(R.id.search_results);
    }

    /** Down from the query to the first hit, and OK. */
    private void openFirstHit() throws Exception {
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void searchTunesAChannelByNumberPlaysAMovieAndOpensAShow() throws Exception {
        PlayerActivity player = player();
        // Both items are awaited so the movie and show lists have loaded before searching.
        host.waitUntil(() -> player.findViewById(R.id.nav_movies).isEnabled()
                && player.findViewById(R.id.nav_shows).isEnabled());
        menu(R.id.nav_search);
        // "5" matches only the channel numbered 5, Toon Time, and OK tunes it fullscreen.
        assertEquals(1, search("5").getAdapter().getCount());
        assertEquals("1 match · OK to open", text(R.id.search_status));
        openFirstHit();
        assertEquals("Toon Time", text(R.id.osd_name));
        assertEquals(View.GONE, visibility(R.id.shell));
        host.press(KeyEvent.KEYCODE_BACK);
        menu(R.id.nav_search);
        // A movie hit plays it; Back returns to the search pane rather than the guide.
        search("river");
        openFirstHit();
        assertEquals("The Long River", text(R.id.osd_name));
        host.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(R.id.pane_search));
        // A show hit swaps the search pane for that show's episodes.
        search("harbor");
        openFirstHit();
        assertEquals(View.VISIBLE, visibility(R.id.pane_episodes));
        assertEquals(View.GONE, visibility(R.id.pane_search));
        assertEquals("Harbor Lights", text(R.id.episodes_title));
    }

    @Test
    public void settingsKeepTheLiveFormatAndSignOutClearsTheUser() throws Exception {
        player();
        // Yellow stars the first channel so the sign-out below has a favorite to clear.
        host.press(KeyEvent.KEYCODE_PROG_YELLOW);
        menu(R.id.nav_settings);
        assertEquals("Acme", text(R.id.settings_playlists));
        assertEquals("Capy Guide 34.0", text(R.id.settings_version));
        assertEquals("Live format: HLS", text(R.id.settings_format));
        // Right moves to the MPEG-TS button; OK stores "ts" as the live extension.
        moveTo(R.id.fmt_ts, KeyEvent.KEYCODE_DPAD_RIGHT);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Live format: MPEG-TS", text(R.id.settings_format));
        assertEquals("ts", SessionStore.liveExt(app()));
        host.press(KeyEvent.KEYCODE_BACK);
        // Dialling 5 after the switch plays stream 301 with the new .ts extension.
        host.press(KeyEvent.KEYCODE_5);
        host.pass(1200);
        host.waitUntil(() -> Prefs.history(app()).get(0).url.endsWith("/301.ts"));
        host.press(KeyEvent.KEYCODE_BACK);
        menu(R.id.nav_settings);
        moveTo(R.id.sign_out, KeyEvent.KEYCODE_DPAD_DOWN);
        // Sign-out clears the session, favorites, history, last channel and the guide in memory
        // and on disk, but keeps the chosen live format.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.front() instanceof LoginActivity);
        assertNull(SessionStore.load(app()));
        assertTrue(Prefs.favorites(app()).isEmpty() && Prefs.history(app()).isEmpty());
        assertEquals("", Prefs.lastChannelKey(app()));
        assertEquals("ts", SessionStore.liveExt(app()));
        assertTrue(EpgStore.map().isEmpty());
        assertTrue(!new File(app().getCacheDir(), "epg-cache.json").exists());
    }

    @Test
    public void thePhoneGuideShowsItsQrAndAChannelPickedThereTunesTheTv() throws Exception {
        PlayerActivity player = player();
        menu(R.id.nav_phone_guide);
        ImageView qr = player.findViewById(R.id.phone_guide_large_qr);
        // The QR image is drawn after the page opens, so it is awaited before decoding.
        host.waitUntil(() -> qr.getDrawable() != null);
        assertEquals(View.VISIBLE, visibility(R.id.phone_guide_large));
        assertEquals("Scan to open the phone guide for TV.", text(R.id.phone_guide_large_label));
        String guide = scan(qr);
        assertTrue(guide, guide.startsWith(portal + "/phone-guide?device="));
        host.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, visibility(R.id.phone_guide_large));
        // Opening that link with pick=202, as a phone would, returns 200 and then the TV tunes
        // Racing Live fullscreen within the wait.
        assertEquals(200, open(guide + "&pick=202"));
        host.waitUntil(500, () -> "Racing Live".equals(text(R.id.osd_name)));
        assertEquals(View.GONE, visibility(R.id.shell));
    }

    /** The remote's poll requests now in flight. */
    private static long polls() {
        // Counts live threads named capy-tv-remote, one per poll in flight.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("capy-tv-remote")).count();
    }

    /**
     * A slow network in place of the portal: the remote's polls get no answer until let go, and any
     * other request fails at once.
     */
    private static final class SlowPolls implements AutoCloseable {
        private final ServerSocket server;
        /**
         * The accept thread adds held sockets while letGo and close iterate them, hence a
         * copy-on-write list.
         */
        private final List<Socket> waiting = new CopyOnWriteArrayList<>();

        SlowPolls(String portal) throws Exception {
            Host.portalDown();
            // The port is the part of the portal URL after its last colon; only loopback
            // connections are accepted, with a backlog of 50.
            server = new ServerSocket(Integer.parseInt(portal.substring(portal.lastIndexOf(':') + 1)), 50,
                    InetAddress.getLoopbackAddress());
            new Thread(() -> {
                try {
                    while (true) {
                        Socket request = server.accept();
                        // Only the request line is read; a request naming tv-remote is held open
                        // with no reply, and any other is closed at once so it fails.
                        String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                        if (line != null && line.contains("tv-remote")) waiting.add(request);
                        else request.close();
                    }
                } catch (Exception closed) {
                    // The server is closed.
                }
            }).start();
        }

        /**
         * Closing the held sockets ends each waiting poll without an answer.
         */
        void letGo() throws Exception {
            for (Socket request : waiting) request.close();
            waiting.clear();
        }

        @Override
        public void close() throws Exception {
            // The server closes first so the accept loop ends, then held polls are released.
            server.close();
            letGo();
        }
    }

    @Test
    public void homeAndBackWhileAPollWaitsKeepsOnePollAtATime() throws Exception {
        player();
        // Starts only once no poll is in flight, so the counts below are this test's alone.
        host.waitUntil(() -> polls() == 0);
        try (SlowPolls network = new SlowPolls(portal)) {
            host.waitUntil(100, () -> polls() == 1);
            // Home and then the app again, while the first poll is still held.
            host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            host.start(intent(HomeActivity.class));
            // Two polls are then in flight: the held one and one started on return.
            host.waitUntil(() -> polls() == 2);
            network.letGo();
            host.waitUntil(() -> polls() == 0);
            host.pass(2000);
            // Once both are released and two seconds pass, exactly one poll runs again.
            assertEquals(1, polls());
        }
    }
}
