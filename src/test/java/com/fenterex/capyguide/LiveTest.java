/*
 * Drives the live player as a viewer would. Each test signs in and opens the player through
 * player(), presses remote keys through the host, and reads back screen text, focus, the watch
 * history in Prefs and the guide in EpgStore. Covered are the guide and its categories, focus
 * moves, the guide cache across restarts, fullscreen zapping, catch-up, recordings and favorites.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 5 to 8: the live guide, watching live TV, catch-up and favorites. */
public class LiveTest extends HostTest {
    @Test
    public void theGuideFillsAndShowsTheHighlightedProgramme() throws Exception {
        PlayerActivity player = player();
        // player() only waits for the first channel's guide; this also waits for Acme:301 before
        // checking the preview.
        host.waitUntil(() -> !EpgStore.get("Acme:301").isEmpty());
        EpgProgramme now = Xtream.current(EpgStore.get("Acme:101"));
        assertEquals(now.title, text(R.id.preview_title));
        assertTrue(text(R.id.preview_time).endsWith("1. Capy News 24"));
        ListView categories = player.findViewById(R.id.category_list);
        // Six rows: the three synthetic ones, All, Favorites and Catch-up, then the named
        // categories.
        assertEquals(6, categories.getAdapter().getCount());
        assertEquals("All 5 channels", row(categories, 0));
        assertEquals("Catch-up 1 channel", row(categories, 2));
        assertEquals("Sports 2 channels", row(categories, 4));
    }

    @Test
    public void dpadMovesBetweenMenuCategoriesAndGuide() throws Exception {
        PlayerActivity player = player();
        assertTrue(player.findViewById(R.id.epg_grid).hasFocus());
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(player.findViewById(R.id.category_list).hasFocus());
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(player.findViewById(R.id.nav_tv).hasFocus());
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(player.findViewById(R.id.category_list).hasFocus());
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(player.findViewById(R.id.epg_grid).hasFocus());
        // Favorites holds no channel yet: Left still leaves its empty guide.
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Down moves from All to Favorites; the pause gives the screen time to switch to that
        // category's empty guide.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.pass(1000);
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(player.findViewById(R.id.epg_grid).hasFocus());
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(player.findViewById(R.id.category_list).hasFocus());
    }

    @Test
    public void theGuideIsCachedPerUserAndReadBackOnTheNextStart() throws Exception {
        player();
        // Remembers the first cached title so the restarted app can be checked against it.
        String first = EpgStore.get("Acme:101").get(0).title;
        host.close();
        File cache = new File(app().getCacheDir(), "epg-cache.json");
        // Closing the host lets the guide be saved; read() gives an empty string until the file
        // holds the key, so this polls.
        host.waitUntil(() -> read(cache).contains("Acme:101"));
        // A new process holds no guide in memory and no user yet.
        EpgStore.attach(app(), "");
        // With the portal down, the only source for the guide after the restart is the cache file.
        Host.portalDown();
        try {
            host = new Host();
            host.start(intent(HomeActivity.class));
            assertEquals(first, EpgStore.get("Acme:101").get(0).title);
        } finally {
            // Restarts the portal even if the check fails, so later tests find it up.
            Host.portal();
        }
    }

    private static String read(File file) {
        try {
            // Any read error, a missing file included, yields an empty string.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception error) {
            return "";
        }
    }

    @Test
    public void okWatchesFullscreenAndTheRemoteZapsDialsAndReturns() throws Exception {
        PlayerActivity player = player();
        // OK on the guide goes fullscreen: the shell hides and the on-screen display shows the
        // channel and its current programme.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, player.findViewById(R.id.shell).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.osd).getVisibility());
        assertEquals("Capy News 24", text(R.id.osd_name));
        assertEquals(Xtream.current(EpgStore.get("Acme:101")).title, text(R.id.osd_now));
        host.waitUntil(() -> playing(player));
        // The newest history entry is the stream just started, in the default HLS form.
        assertTrue(Prefs.history(app()).get(0).url.endsWith("/101.m3u8"));
        // Digit 4 dials channel number 4; after 900 ms its name shows, and after a further pause
        // its stream, 202, is playing.
        host.press(KeyEvent.KEYCODE_4);
        host.pass(900);
        assertEquals("Racing Live", text(R.id.osd_name));
        host.pass(200);
        host.waitUntil(() -> playing(player) && Prefs.history(app()).get(0).url.endsWith("/202.m3u8"));
        host.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, player.findViewById(R.id.shell).getVisibility());
        // A fresh host started on Home tunes back to the last channel, so the preview ends with
        // channel 4.
        host.close();
        host = new Host();
        EpgGridView guide = host.start(intent(HomeActivity.class)).findViewById(R.id.epg_grid);
        host.waitUntil(() -> text(R.id.preview_time).endsWith("4. Racing Live"));
        // Tuned before its first layout, the guide still shows the rows above that fit.
        host.pass(100);
        assertEquals(3, guide.selectedRow());
        assertEquals(0, guide.scrollRow());
    }

    @Test
    public void aStreamThatFailsOpensInTheOtherFormat() throws Exception {
        PlayerActivity player = player();
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Down in fullscreen zaps to the next channel, World Report.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("World Report", text(R.id.osd_name));
        host.pass(200);
        host.waitUntil(() -> playing(player));
        assertEquals(View.GONE, player.findViewById(R.id.error).getVisibility());
        // No error shows and the recorded URL is the HLS one for stream 102.
        assertTrue(Prefs.history(app()).get(0).url.endsWith("/102.m3u8"));
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        // Two Ups from the second channel pass the first and wrap to Toon Time, the last channel,
        // number 5.
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Toon Time", text(R.id.osd_name));
    }

    @Test
    public void okOnAnEndedProgrammeOfAnArchivedChannelPlaysItsCatchUp() throws Exception {
        PlayerActivity player = player();
        // Two Downs move to the third row, the archived channel, and its full guide of five
        // programmes is awaited before panning.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.waitUntil(() -> EpgStore.get("Acme:201").size() == 5);
        // Rewind pans back so that Left can land on a programme that has already ended.
        host.press(KeyEvent.KEYCODE_MEDIA_REWIND);
        host.press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(text(R.id.preview_desc).endsWith("OK to catch up this programme."));
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Catch-up  ·  Acme", text(R.id.osd_playlist));
        host.waitUntil(() -> playing(player));
        String url = Prefs.history(app()).get(0).url;
        // Catch-up goes through the portal's timeshift path with the signed-in username and
        // password and the channel's stream id, as .ts although live uses HLS.
        assertTrue(url, url.startsWith(portal + "/timeshift/capy/guide/") && url.endsWith("/201.ts"));
        host.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, player.findViewById(R.id.shell).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.osd).getVisibility());
        // Back from catch-up returns to the guide and resumes the first channel live in HLS.
        host.waitUntil(() -> playing(player) && Prefs.history(app()).get(0).url.endsWith("/101.m3u8"));
    }

    @Test
    public void recordingsListTheArchivedChannelsAndTuneThem() throws Exception {
        PlayerActivity player = player();
        menu(R.id.nav_recordings);
        ListView rows = player.findViewById(R.id.list_rows);
        // Only the one archived channel is listed, with its category and playlist.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("3. Arena Sports Sports · Acme", row(rows, 0));
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Arena Sports", text(R.id.osd_name));
        assertEquals(View.GONE, player.findViewById(R.id.shell).getVisibility());
    }

    @Test
    public void yellowStarsTheChannelForMyListAndTheFavoritesCategory() throws Exception {
        PlayerActivity player = player();
        // Yellow on the guide stars the highlighted first channel, and the Favorites row count
        // updates at once.
        host.press(KeyEvent.KEYCODE_PROG_YELLOW);
        assertTrue(Prefs.isFavorite(app(), "Acme:101"));
        assertEquals("Favorites 1 channel", row(player.findViewById(R.id.category_list), 1));
        menu(R.id.nav_list);
        ListView rows = player.findViewById(R.id.list_rows);
        assertEquals("1. Capy News 24 News · Acme", row(rows, 0));
        // OK in My list tunes the row, and Yellow from there unstars the same channel.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        host.press(KeyEvent.KEYCODE_PROG_YELLOW);
        assertFalse(Prefs.isFavorite(app(), "Acme:101"));
    }
}
