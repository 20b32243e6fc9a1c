/*
 * Exercises SessionStore and Prefs directly on the capy_guide preferences, with no activity or
 * host. Robolectric builds a fresh application for each test, so each one starts with empty
 * preferences.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SessionStore's and Prefs' rules: fallback keys, the live format, history and favorites. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("capy_guide", Context.MODE_PRIVATE);
    }

    @Test
    public void aSessionIsRebuiltFromItsCredentialKeysWhenItsJsonIsUnreadable() {
        Session session = new Session();
        session.username = "capy";
        session.password = "guide";
        session.playlists.add(new Playlist("x", "Other", "http://other/"));
        SessionStore.save(app, session);
        assertEquals("Other", SessionStore.load(app).playlists.get(0).name);
        // Unreadable session JSON makes load rebuild from the separate credential keys: the
        // username survives, but the custom playlist is replaced by the merge playlist.
        prefs().edit().putString("session", "{broken").commit();
        Session rebuilt = SessionStore.load(app);
        assertEquals("capy", rebuilt.username);
        assertTrue(Xtream.isMergePlaylist(rebuilt.playlists.get(0)));
        // With merge_pass empty there is nothing to rebuild from, so load returns null.
        prefs().edit().putString("merge_pass", "").commit();
        assertNull(SessionStore.load(app));
        SessionStore.save(app, session);
        SessionStore.clear(app);
        assertNull(SessionStore.load(app));
    }

    @Test
    public void theLiveFormatIsHlsUntilTheUserPicksOne() {
        // A live_ext written straight into the file is not honoured; only setLiveExt changes the
        // format, and it takes the label MPEG-TS as ts.
        prefs().edit().putString("live_ext", "ts").commit();
        assertEquals("m3u8", SessionStore.liveExt(app));
        SessionStore.setLiveExt(app, "MPEG-TS");
        assertEquals("ts", SessionStore.liveExt(app));
        SessionStore.setLiveExt(app, "m3u8");
        assertEquals("m3u8", SessionStore.liveExt(app));
    }

    @Test
    public void roomNamesAreTrimmedCappedAndBlankOnesKeepThePrevious() {
        assertEquals("TV", SessionStore.roomName(app));
        SessionStore.setRoomName(app, "  Den  ");
        // The blank name is ignored, keeping Den; the 41-character name below is cut to 32.
        SessionStore.setRoomName(app, "   ");
        assertEquals("Den", SessionStore.roomName(app));
        SessionStore.setRoomName(app, "A very long room name that goes on and on");
        assertEquals(32, SessionStore.roomName(app).length());
    }

    @Test
    public void historyIsNewestFirstUniqueByUrlAndCappedAtTwenty() {
        // Trace: after 25 adds the cap keeps url5 to url24. Re-adding url10 moves it to the front
        // with its new title and kind, and the blank-titled url99 is not added. So Again leads,
        // url24 is second and url4 is gone.
        for (int i = 0; i < 25; i++) Prefs.addHistory(app, "T" + i, "url" + i, "live");
        Prefs.addHistory(app, "Again", "url10", "vod");
        Prefs.addHistory(app, "", "url99", "live");
        List<HistoryItem> history = Prefs.history(app);
        assertEquals(20, history.size());
        assertEquals("Again", history.get(0).title);
        assertEquals("vod", history.get(0).kind);
        assertEquals("url24", history.get(1).url);
        List<String> urls = new ArrayList<>();
        for (HistoryItem item : history) urls.add(item.url);
        assertEquals(1, urls.stream().filter("url10"::equals).count());
        assertFalse(urls.contains("url4"));
    }
}
