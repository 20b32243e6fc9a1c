/*
 * Drives EpgGridView with remote key events over a two-row guide built around the current time
 * slot, recording each callback as a line of text so a test can compare what one key did. Row
 * moves, the left edge, OK, panning with Rewind and the initial outline are each checked.
 */
package com.fenterex.capyguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide grid's remote navigation: rows, programmes, the left edge, OK, and panning. */
@RunWith(RobolectricTestRunner.class)
public class EpgGridViewTest {
    private final Playlist playlist = new Playlist("1", "P", "http://p");
    private final List<String> events = new ArrayList<>();
    private EpgGridView grid;
    private long slot;

    @Before
    public void guide() {
        long now = System.currentTimeMillis() / 1000L;
        // Rounding now down to a whole slot makes "A now" start exactly at the slot, with "Before"
        // ending there and "B now" already ten minutes in.
        slot = now - now % EpgGridView.SLOT_SEC;
        Channel a = new Channel(playlist, 1, "A", 1, "", "1");
        Channel b = new Channel(playlist, 2, "B", 2, "", "1");
        Map<String, List<EpgProgramme>> epg = new HashMap<>();
        epg.put(a.key(), Arrays.asList(new EpgProgramme("Before", slot - 7200, slot),
                new EpgProgramme("A now", slot, slot + 1800), new EpgProgramme("A next", slot + 1800, slot + 3600)));
        epg.put(b.key(), Arrays.asList(new EpgProgramme("B now", slot - 600, slot + 3600)));
        grid = new EpgGridView(RuntimeEnvironment.getApplication());
        // A fixed 1200 by 600 layout gives the view a size without attaching it to a window.
        grid.layout(0, 0, 1200, 600);
        grid.setCallbacks(new EpgGridView.Callbacks() {
            @Override
            public void onHighlight(Channel channel, EpgProgramme programme) {
                events.add("highlight " + channel.name + " " + (programme == null ? "-" : programme.title));
            }

            @Override
            public void onPlay(Channel channel, EpgProgramme programme) {
                events.add("play " + channel.name + " " + programme.title);
            }

            @Override
            public void onLeaveLeft() {
                events.add("left");
            }
        });
        grid.setData(Arrays.asList(a, b), epg, null);
    }

    private String key(int code) {
        events.clear();
        // Fails the test unless the grid consumed the key; an empty string means no callback
        // fired.
        assertTrue(grid.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        return String.join("; ", events);
    }

    @Test
    public void leftLeavesFromTheFirstVisibleProgrammeAndStepsBackOtherwise() {
        // Left from the first programme on screen leaves the grid instead of stepping into the
        // past.
        assertEquals("left", key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("highlight A A next", key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("highlight A A now", key(KeyEvent.KEYCODE_DPAD_LEFT));
        // Rewind keeps the highlight on "A now", and after it the next Left reaches "Before"
        // instead of leaving the grid.
        assertEquals("highlight A A now", key(KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals("highlight A Before", key(KeyEvent.KEYCODE_DPAD_LEFT));
        // OK plays the highlighted programme even though it has already ended.
        assertEquals("play A Before", key(KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void rowsMoveWithinTheListAndSnapToTheProgrammeOnAir() {
        assertEquals("highlight B B now", key(KeyEvent.KEYCODE_DPAD_DOWN));
        // Down on the last row stays there and highlights B again rather than wrapping.
        assertEquals("highlight B B now", key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(1, grid.selectedRow());
        assertEquals("highlight A A now", key(KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(0, grid.selectedRow());
        grid.setData(new ArrayList<>(), new HashMap<>(), null);
        // With no rows, the key is not consumed.
        assertFalse(grid.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
    }

    @Test
    public void theProgrammeOnAirIsOutlinedBeforeAnyKey() {
        List<RectF> outlined = new ArrayList<>();
        // Only stroked round rectangles are recorded, so the count is the number of outlines
        // drawn.
        grid.draw(new Canvas(Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                if (paint.getStyle() == Paint.Style.STROKE) outlined.add(new RectF(rect));
                super.drawRoundRect(rect, rx, ry, paint);
            }
        });
        // Exactly one outline shows before any key, marking the programme on air as selected.
        assertEquals(1, outlined.size());
    }
}
