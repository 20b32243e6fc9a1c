/*
 * Runs Xtream's portal calls and the stream address builders against a loopback JDK HttpServer.
 * The server answers each request by its action parameter from the answers map and records every
 * query string in asked. Tests fill answers first, then check the parsed result and what was
 * asked. The row and listings helpers build epg_listings JSON with raw start and stop members, so
 * a test can vary the keys and whether times are strings, seconds, milliseconds or dates.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The portal protocol rules that the guide and sign-in rest on, against canned answers. */
@RunWith(RobolectricTestRunner.class)
public class XtreamTest {
    private final Map<String, String> answers = new HashMap<>();
    private final List<String> asked = new java.util.ArrayList<>();
    private HttpServer server;
    private Playlist playlist;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which the playlist's base URL picks up below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The lowercase-and-underscore word after action= picks the answer; an action with no
            // entry in answers gets an empty JSON array.
            String action = query.replaceAll(".*action=([a-z_]+).*", "$1");
            asked.add(query);
            byte[] body = answers.getOrDefault(action, "[]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        playlist = new Playlist("t", "Test", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * start and stop are spliced in as whole JSON members, not values, so callers pass complete
     * key:value text.
     */
    private static String row(String title, String start, String stop) {
        return "{\"title\":\"" + title + "\"," + start + "," + stop + "}";
    }

    private static String listings(String... rows) {
        return "{\"epg_listings\":[" + String.join(",", rows) + "]}";
    }

    @Test
    public void guideRowsTakeSecondsMillisecondsOrDatesAndBase64Titles() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long dated = format.parse("2026-12-16 20:00:00").getTime() / 1000L;
        answers.put("get_short_epg", listings(
                row("TmV3cw==", "\"start_timestamp\":\"1800000000\"", "\"stop_timestamp\":\"1800001800\""),
                row("Plain title!", "\"start_timestamp\":1800003600000", "\"stop_timestamp\":1800005400000"),
                row("", "\"start\":\"2026-12-16 20:00:00\"", "\"end\":\"2026-12-16T20:30:00Z\""),
                row("Bad", "\"start_timestamp\":10", "\"stop_timestamp\":5")));
        // Trace: the dated row, in December 2026, sorts before 1800000000 and before
        // 1800003600000, which is read as milliseconds and so becomes 1800003600 seconds. The row
        // stopping before it starts is dropped, leaving three in start order, and the empty title
        // becomes Programme.
        List<EpgProgramme> guide = Xtream.shortEpgGrid(playlist, "u", "p", 7, 8);
        assertEquals(3, guide.size());
        assertEquals(dated, guide.get(0).startTs);
        assertEquals("Programme", guide.get(0).title);
        assertEquals(1800, guide.get(0).stopTs - guide.get(0).startTs);
        assertEquals("News", guide.get(1).title);
        assertEquals(1800003600L, guide.get(2).startTs);
        assertEquals("Plain title!", guide.get(2).title);
    }

    @Test
    public void aThinShortGuideFallsBackToTheFullTable() throws Exception {
        String one = row("T25l", "\"start_timestamp\":100", "\"stop_timestamp\":200");
        answers.put("get_short_epg", listings(one));
        answers.put("get_simple_data_table", listings(one,
                row("VHdv", "\"start_timestamp\":200", "\"stop_timestamp\":300")));
        // One row counts as thin, so shortEpg also asks get_simple_data_table and returns its two
        // rows; shortEpgDetail does the same for a one-row grid.
        assertEquals(2, Xtream.shortEpg(playlist, "u", "p", 7, 8).size());
        assertEquals(2, Xtream.shortEpgDetail(playlist, "u", "p", 7, Xtream.shortEpgGrid(playlist, "u", "p", 7, 8)).size());
        String four = String.join(",", one, one, one, one);
        answers.put("get_short_epg", listings(four));
        asked.clear();
        assertEquals(4, Xtream.shortEpg(playlist, "u", "p", 7, 8).size());
        // Four rows are enough: one request is made, and the full table is not asked for.
        assertEquals(1, asked.size());
    }

    @Test
    public void batchAnswersAreKeyedByStreamAndASingleIdAsksAlone() throws Exception {
        String one = row("T25l", "\"start_timestamp\":100", "\"stop_timestamp\":200");
        answers.put("get_short_epg", "{\"epgs\":{\"1\":" + listings(one) + ",\"2\":" + listings(one, one) + "}}");
        // Trace: ids 1, 2, 2, 3, 0 go out in one request as 1,2,3, with the repeat and the zero
        // dropped and first-seen order kept. Answers under epgs are matched by id, and 3, absent
        // from them, maps to an empty list.
        Map<Integer, List<EpgProgramme>> batch = Xtream.shortEpgBatch(playlist, "u", "p", Arrays.asList(1, 2, 2, 3, 0), 8);
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(batch.keySet()));
        assertEquals(1, batch.get(1).size());
        assertEquals(2, batch.get(2).size());
        assertTrue(batch.get(3).isEmpty());
        assertTrue(asked.get(0).contains("stream_id=1,2,3&limit=8"));
        // A single id is asked alone, and its answer is a plain listings object, not one wrapped
        // in epgs.
        answers.put("get_short_epg", listings(one));
        assertEquals(1, Xtream.shortEpgBatch(playlist, "u", "p", Arrays.asList(9), 8).get(9).size());
        assertTrue(asked.get(1).contains("stream_id=9&limit=8"));
    }

    @Test
    public void onlyAnActiveAuthorizedAccountSignsIn() throws Exception {
        assertTrue(Xtream.authorized(new JSONObject("{\"user_info\":{\"auth\":1,\"status\":\"Active\"}}")));
        assertTrue(Xtream.authorized(new JSONObject("{\"user_info\":{\"auth\":1}}")));
        // A missing status counts as active, but Expired or Disabled refuse even with auth 1.
        assertFalse(Xtream.authorized(new JSONObject("{\"user_info\":{\"auth\":1,\"status\":\"Expired\"}}")));
        assertFalse(Xtream.authorized(new JSONObject("{\"user_info\":{\"auth\":1,\"status\":\"Disabled\"}}")));
        assertFalse(Xtream.authorized(new JSONObject("{\"user_info\":{\"auth\":0}}")));
        assertFalse(Xtream.authorized(new JSONObject("{}")));
    }

    @Test
    public void episodesComeBySeasonWithTheirTitlesAndStreams() throws Exception {
        answers.put("get_series_info", "{\"episodes\":{\"2\":[{\"id\":\"77\",\"episode_num\":4,\"title\":\"\","
                + "\"container_extension\":\"mkv\"}],\"extra\":[{\"id\":\"78\",\"info\":{\"name\":\"Bonus\"}}]}}");
        SeriesItem show = new SeriesItem(playlist, 5, "Show", "", "1");
        List<Episode> episodes = Xtream.seriesEpisodes(show, "u s", "p/w");
        assertEquals(2, episodes.size());
        // The empty title falls back to S, the season key, E and episode_num. The entry under
        // extra has no season key, yet it gets season 2 and takes its title from info.name.
        assertEquals("S2E4", episodes.get(0).title);
        assertEquals(playlist.baseUrl + "/series/u%20s/p%2Fw/77.mkv", episodes.get(0).url("u s", "p/w"));
        assertEquals(2, episodes.get(1).season);
        assertEquals("Bonus", episodes.get(1).title);
    }

    @Test
    public void streamAddressesEncodeCredentialsAndRoundCatchUpUpToMinutes() {
        Channel channel = new Channel(new Playlist("m", "M", "http://api///", "http://media/"), 3, "C", 42, "", "1");
        assertEquals("http://media/live/a%2Fb/p%20w/42.ts", channel.liveUrl("a/b", "p w", "ts"));
        assertEquals("http://api/live/u/p/42.m3u8", channel.liveUrl("u", "p", "m3u8", true));
        // Trace: start 0 formats as 1970-01-01:00-00, and a 90-second span rounds up to 2 minutes.
        // From 3600 to 3600 the span is empty, yet it still asks for 1 minute at 01-00.
        assertEquals("http://media/timeshift/u/p/2/1970-01-01:00-00/42.ts", channel.catchupUrl("u", "p", 0, 90));
        assertEquals("http://media/timeshift/u/p/1/1970-01-01:01-00/42.ts", channel.catchupUrl("u", "p", 3600, 3600));
        assertEquals("http://media/movie/u/p/7.mp4", new VodItem(channel.playlist, 7, "V", "", "1", "").url("u", "p"));
    }
}
