/*
 * Tests Catalog's static store directly. Categories and channels are added per playlist, then the
 * merged category list, per-category counts, favorites lookup, search and the live refresh flag
 * are read back, with the store emptied before each test.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Catalog's rules: merged categories, search, and when live TV is due again. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private final Playlist one = new Playlist("1", "One", "http://one");
    private final Playlist two = new Playlist("2", "Two", "http://two");

    @Before
    public void empty() {
        // Catalog is static and outlives a test, so emptying it here keeps one test's channels out
        // of the next.
        Catalog.clear();
    }

    private static List<String> names(List<Category> categories) {
        List<String> out = new ArrayList<>();
        for (Category category : categories) out.add(category.name);
        return out;
    }

    @Test
    public void mergedCategoriesKeepOrderJoinSameNamesAndDropEmptyOnes() {
        // Category "3" has only a blank name and Kids gets no channel below, so neither should
        // appear in the merged list.
        Catalog.addLiveCategories(one, Arrays.asList(new Category("1", "News"), new Category("2", "Kids"),
                new Category("3", " ")));
        // "news " differs from "News" only in case and a trailing space, and is expected to merge
        // into it rather than add a row.
        Catalog.addLiveCategories(two, Arrays.asList(new Category("9", "news "), new Category("8", "Music")));
        Catalog.put(one, Arrays.asList(new Channel(one, 1, "A", 1, "", "1"), new Channel(one, 2, "B", 2, "", "7")));
        Catalog.put(two, Arrays.asList(new Channel(two, 3, "C", 3, "", "9", true, 24),
                new Channel(two, 4, "D", 4, "", "8")));
        // The three synthetic entries lead, then named categories in first-seen order;
        // Uncategorized is there because channel B's category "7" matches no added category.
        assertEquals(Arrays.asList("All", "Favorites", "Catch-up", "News", "Music", "Uncategorized"),
                names(Catalog.mergedLiveCategories()));
        // Counting by name ignores case: A in "1" and C in "9" are both counted as News.
        assertEquals(2, Catalog.liveCount("NEWS"));
        assertEquals(1, Catalog.liveCount("catchup"));
        assertEquals(0, Catalog.liveCount("favorites"));
        assertEquals(3, Catalog.categoryIndex("news"));
        // Kids was dropped, so its index comes back as 0, the same as All.
        assertEquals(0, Catalog.categoryIndex("Kids"));
        assertEquals(Collections.singletonList(Catalog.all().get(3)),
                Catalog.liveFavorites(Collections.singleton("Two:4")));
    }

    @Test
    public void searchMatchesNamesNumbersAndLoadedTitles() {
        Catalog.put(one, Arrays.asList(new Channel(one, 4, "Arena", 10, "", "1"),
                new Channel(one, 14, "Channel 4 Plus", 11, "", "1"), new Channel(one, 40, "Other", 12, "", "1")));
        Catalog.movies.add(new VodItem(one, 5, "Arena Story", "", "1", "mp4"));
        Catalog.shows.add(new SeriesItem(one, 6, "Arena Nights", "", "1"));
        // The query is trimmed; number 4 and the name "Channel 4 Plus" match, while number 40 does
        // not, so numbers aren't matched as substrings.
        assertEquals(2, Catalog.search(" 4 ").size());
        List<SearchHit> hits = Catalog.search("ARENA");
        assertEquals(3, hits.size());
        assertEquals("4. Arena", hits.get(0).title);
        assertTrue(hits.get(1).target instanceof VodItem);
        assertTrue(hits.get(2).target instanceof SeriesItem);
        assertTrue(Catalog.search("  ").isEmpty());
    }

    @Test
    public void liveIsDueUntilALoadWithChannelsIsStamped() {
        assertTrue(Catalog.liveNeedsRefresh());
        Catalog.markLiveReady();
        // Stamping while no channels are loaded leaves live TV still due.
        assertTrue(Catalog.liveNeedsRefresh());
        Catalog.put(one, Collections.singletonList(new Channel(one, 1, "A", 1, "", "1")));
        assertTrue(Catalog.liveNeedsRefresh());
        Catalog.markLiveReady();
        assertFalse(Catalog.liveNeedsRefresh());
    }
}
