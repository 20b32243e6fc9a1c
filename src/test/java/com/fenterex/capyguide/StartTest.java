/*
 * Checks where each entry activity routes: HomeActivity and LiveCategoriesActivity send a user
 * without a session to LoginActivity and one with a session to PlayerActivity. The demo extra
 * opens the player on sample data with the portal down. Between launches the host is closed and a
 * new Host built, which starts with no tasks and no surfaced views.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import host.Host;

import org.junit.Test;

/** Jobs 1 and 4: start routing and the offline demo preview. */
public class StartTest extends HostTest {
    @Test
    public void homeOpensSignInWithoutASessionAndTheGuideWithOne() throws Exception {
        host.start(intent(HomeActivity.class));
        assertTrue(host.front() instanceof LoginActivity);
        host.close();
        // The session is set up only after the first host is closed, so the first launch runs
        // without one.
        signedIn("capy", "guide");
        host = new Host();
        host.start(intent(HomeActivity.class));
        host.waitUntil(() -> host.front() instanceof PlayerActivity && Catalog.isLoaded());
        assertEquals(View.VISIBLE, host.front().findViewById(R.id.shell).getVisibility());
    }

    @Test
    public void liveCategoriesForwardsItsCategoryAndFlagOrAsksToSignIn() throws Exception {
        Intent live = intent(LiveCategoriesActivity.class).putExtra("category", "Sports").putExtra("open_guide", false);
        host.start(live);
        assertTrue(host.front() instanceof LoginActivity);
        host.close();
        signedIn("capy", "guide");
        host = new Host();
        host.start(live);
        host.waitUntil(() -> host.front() instanceof PlayerActivity && "Arena Sports".equals(text(R.id.osd_name)));
        // With a category and open_guide false, the player tunes straight to a channel with the
        // shell hidden, unlike the Home route, where the shell shows.
        assertEquals(View.GONE, host.front().findViewById(R.id.shell).getVisibility());
    }

    @Test
    public void theDemoShowsTheSampleChannelsGuideAndEpisodesWithNoNetwork() throws Exception {
        Host.portalDown();
        try {
            host.start(intent(LoginActivity.class).putExtra("demo", true));
            // Checked right after start with no wait: the demo reaches the player within start's
            // own settling.
            assertTrue(host.front() instanceof PlayerActivity);
            ListView categories = host.front().findViewById(R.id.category_list);
            assertEquals("All", ((Category) categories.getAdapter().getItem(0)).name);
            assertEquals(5, Catalog.liveCount("all"));
            assertEquals("ESPN Now", text(R.id.preview_title));
            assertEquals(5, EpgStore.map().size());
            assertEquals(View.GONE, host.front().findViewById(R.id.error).getVisibility());
            host.close();
            host = new Host();
            host.start(intent(PlayerActivity.class).putExtra("demo", true).putExtra("section", "EPISODES"));
            host.waitUntil(() -> text(R.id.episodes_status).equals("3 episodes · OK to play"));
            assertEquals("Game Day Desk", text(R.id.episodes_title));
            assertEquals(View.GONE, host.front().findViewById(R.id.pane_vod).getVisibility());
        } finally {
            Host.portal();
        }
    }

    @Test
    public void eachDemoSectionOpens() throws Exception {
        String[] sections = {"TV", "MOVIES", "SHOWS", "SEARCH", "RECORDINGS", "LIST", "SETTINGS", "EPISODES", "OSD"};
        // Paired by index with sections, so both arrays must keep one length and order; MOVIES and
        // SHOWS share pane_vod, and RECORDINGS and LIST share pane_list.
        int[] panes = {R.id.pane_tv, R.id.pane_vod, R.id.pane_vod, R.id.pane_search, R.id.pane_list,
                R.id.pane_list, R.id.pane_settings, R.id.pane_episodes, R.id.osd};
        for (int i = 0; i < sections.length; i++) {
            host.close();
            host = new Host();
            host.start(intent(LoginActivity.class).putExtra("demo", true).putExtra("section", sections[i]));
            assertEquals(sections[i], View.VISIBLE, host.front().findViewById(panes[i]).getVisibility());
        }
        // Only the last launch, the OSD section, is in front here.
        assertEquals(View.GONE, host.front().findViewById(R.id.shell).getVisibility());
    }
}
