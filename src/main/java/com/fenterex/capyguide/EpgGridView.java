/*
 * Draws a TV guide grid where each channel is a row and its programmes are cells placed by time
 * across a three-hour window of six half-hour slots, and turns remote-control keys into row moves,
 * programme steps, window pans and play requests. setData loads the channels, a guide map keyed by
 * channel key, the favourites and the playing channel, and keeps the selection by key where it
 * can. The selection is a row index plus selectedStart, an epoch second. moveTime, pan and
 * snapSelectionToWindow keep selectedStart on a programme inside the window, and fireHighlight and
 * onKeyDown report choices through Callbacks. onDraw recomputes the whole layout on every frame
 * and also corrects scrollRow.
 */
package com.fenterex.capyguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EpgGridView extends View {

    /**
     * onHighlight fires after moveRow, moveTime, pan and a focusing setData; onPlay fires on
     * centre or enter; onLeaveLeft fires when LEFT is pressed at the left edge or on an empty
     * guide.
     */
    interface Callbacks {
        void onHighlight(Channel channel, EpgProgramme programme);
        void onPlay(Channel channel, EpgProgramme programme);
        void onLeaveLeft();
    }

    /**
     * Six slots of 1800 seconds give a 10800-second (three-hour) window; onDraw, atLeftEdge,
     * moveTime, pan and snapSelectionToWindow all derive the window end this way.
     */
    static final int SLOT_SEC = 1800;
    static final int SLOTS = 6;

    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint channelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mutedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat day = new SimpleDateFormat("EEE d MMM", Locale.getDefault());

    private final ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Keyed by Channel.key(); the map passed to setData is kept as given, not copied.
     */
    private Map<String, List<EpgProgramme>> epg = new HashMap<>();
    private Set<String> favorites = new HashSet<>();
    /**
     * Compared by key() in onDraw to draw the side marker.
     */
    private Channel playing;
    private Callbacks callbacks;
    /**
     * selectedRow indexes channels; scrollRow is the first row drawn.
     */
    private int selectedRow;
    private int scrollRow;
    /**
     * windowStart is in epoch seconds; a programme counts as selected when its startTs equals
     * selectedStart or it covers that second.
     */
    private long windowStart;
    private long selectedStart;

    public EpgGridView(Context context) { super(context); init(); }
    public EpgGridView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        // Focus is needed for onKeyDown to receive D-pad keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        headerPaint.setColor(0xFF101828);
        channelPaint.setColor(0xFF101828);
        nowPaint.setColor(0xFFE0B85A);
        nowPaint.setStrokeWidth(dp(2));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(3));
        strokePaint.setColor(0xFFE0B85A);
        textPaint.setColor(0xFFE8EEFC);
        textPaint.setTextSize(dp(14));
        mutedPaint.setColor(0xFF93A0C2);
        mutedPaint.setTextSize(dp(13));
        resetWindow();
    }

    void setCallbacks(Callbacks value) { callbacks = value; }
    int selectedRow() { return selectedRow; }
    int scrollRow() { return scrollRow; }

    void resetWindow() {
        long now = nowSec();
        // Rounds down to a slot boundary: for now=5000, 5000 % 1800 = 1400, so windowStart is 3600
        // and the window runs to 14400.
        windowStart = now - (now % SLOT_SEC);
        // Set to the current second rather than a programme start, so the overlap test selects
        // whatever is on air.
        selectedStart = now;
        invalidate();
    }

    void setData(List<Channel> value, Map<String, List<EpgProgramme>> guide, Channel fallback) {
        // Passing null favourites makes setData install an empty set, which clears the stars; the
        // boolean overload keeps the current set instead.
        setData(value, guide, fallback, null, false);
    }

    void setData(List<Channel> value, Map<String, List<EpgProgramme>> guide, Channel fallback, Set<String> preferred) {
        setData(value, guide, fallback, preferred, false);
    }

    void setData(List<Channel> value, Map<String, List<EpgProgramme>> guide, Channel fallback, boolean focus) {
        // Reuses the current favourites set, so only channels, guide and playing channel change.
        setData(value, guide, fallback, favorites, focus);
    }

    void setData(List<Channel> value, Map<String, List<EpgProgramme>> guide, Channel fallback,
                 Set<String> preferred, boolean focus) {
        // Read before channels is cleared, because selectedKey indexes the old list; an empty
        // result never matches in indexOfKey.
        String previousKey = selectedKey();
        channels.clear();
        if (value != null) channels.addAll(value);
        // Null arguments become empty collections, so later lookups need no null checks.
        epg = guide != null ? guide : new HashMap<String, List<EpgProgramme>>();
        favorites = preferred != null ? preferred : new HashSet<String>();
        playing = fallback;
        // Keep the previously selected channel if it is still listed, otherwise jump to the playing one
        int rememberedIndex = indexOfKey(previousKey);
        if (rememberedIndex >= 0) selectedRow = rememberedIndex;
        else if (fallback != null) {
            int index = indexOf(fallback);
            // A fallback channel that is not in the new list selects the first row.
            selectedRow = index >= 0 ? index : 0;
        } else if (selectedRow >= channels.size()) {
            selectedRow = Math.max(0, channels.size() - 1);
        }
        ensureVisibleRow();
        // setData never changes selectedStart, and it reports a highlight only when focus is true.
        if (focus) fireHighlight();
        invalidate();
    }

    void selectChannel(Channel channel) {
        int index = indexOf(channel);
        // A null or unlisted channel is ignored, and unlike moveRow no highlight is fired.
        if (index < 0) return;
        selectedRow = index;
        ensureVisibleRow();
        invalidate();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every handler below but LEFT's indexes channels by selectedRow, so with no channels the
        // other keys go to super; LEFT still leaves an empty guide through atLeftEdge.
        if (channels.isEmpty() && keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return super.onKeyDown(keyCode, event);
        // Page keys jump by a screenful through pageRows.
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) { pageRows(-1); return true; }
        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) { pageRows(1); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            moveRow(-1); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            moveRow(1); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // LEFT hands focus out through onLeaveLeft instead of stepping back once the first
            // visible programme is selected.
            if (atLeftEdge()) {
                if (callbacks != null) callbacks.onLeaveLeft();
            } else moveTime(-1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { moveTime(1); return true; }
        // Rewind and fast-forward shift the window by four slots, two hours, without stepping
        // through programmes.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { pan(-4); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { pan(4); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (callbacks != null && !channels.isEmpty()) {
                Channel channel = channels.get(selectedRow);
                // Falls back to Xtream.current's pick when selectedStart matches no programme.
                EpgProgramme programme = selectedProgramme(channel);
                callbacks.onPlay(channel, programme);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // pageRows and ensureVisibleRow() repeat the 40 and 52 dp header and row sizes, so those
        // values must change together.
        final float headerH = dp(40);
        final float channelW = dp(210);
        final float rowH = dp(52);
        // The grid keeps at least dp(80) even when the view is narrower than the channel column.
        final float gridW = Math.max(dp(80), getWidth() - channelW);
        // For example, a 600 px grid gives 100 px per 30-minute slot.
        final float slotW = gridW / SLOTS;
        final long windowEnd = windowStart + SLOTS * SLOT_SEC;
        final long now = nowSec();

        canvas.drawRect(0, 0, getWidth(), headerH, headerPaint);
        mutedPaint.setTextSize(dp(13));
        // Epoch seconds are multiplied by 1000 because Date takes milliseconds.
        canvas.drawText(day.format(new Date(windowStart * 1000L)), dp(12), headerH * 0.5f + dp(5), mutedPaint);
        textPaint.setTextSize(dp(14));
        for (int slot = 0; slot < SLOTS; slot++) {
            long time = windowStart + slot * SLOT_SEC;
            canvas.drawText(clock.format(new Date(time * 1000L)), channelW + slot * slotW + dp(8),
                    headerH * 0.5f + dp(5), textPaint);
        }

        // Counts whole rows below the header, at least one; at density 1 a 500 px height gives
        // (500 - 40) / 52 = 8 rows.
        int visibleRows = Math.max(1, (int) ((getHeight() - headerH) / rowH));
        // Scrolling is settled here because the no-argument ensureVisibleRow does nothing before
        // the view has a height.
        ensureVisibleRow(visibleRows);
        int last = Math.min(channels.size(), scrollRow + visibleRows);
        for (int row = scrollRow; row < last; row++) {
            Channel channel = channels.get(row);
            float top = headerH + (row - scrollRow) * rowH;
            boolean selected = row == selectedRow;
            channelPaint.setColor(selected ? 0xFF2A2410 : 0xFF101828);
            canvas.drawRect(0, top, channelW, top + rowH - dp(2), channelPaint);
            textPaint.setColor(selected ? 0xFFE0B85A : 0xFFE8EEFC);
            textPaint.setTextSize(dp(14));
            boolean starred = favorites.contains(channel.key());
            // The star prefix counts toward the 24-character limit.
            canvas.drawText(clip((starred ? "★ " : "") + channel.num + "  " + channel.name, 24), dp(10), top + dp(22), textPaint);
            mutedPaint.setTextSize(dp(11));
            List<EpgProgramme> programmes = programmes(channel);
            // The second line shows Xtream.current's pick for the row, regardless of the window,
            // or the loading text when that pick is null.
            EpgProgramme currentProgramme = Xtream.current(programmes);
            canvas.drawText(clip(currentProgramme != null ? currentProgramme.title : "Loading guide…", 26),
                    dp(10), top + dp(40), mutedPaint);
            // Marker for the channel that is currently playing
            if (playing != null && playing.key().equals(channel.key())) {
                cellPaint.setColor(0xFFE0B85A);
                canvas.drawRect(0, top, dp(4), top + rowH - dp(2), cellPaint);
            }

            // Only programmes overlapping [windowStart, windowEnd) become cells; with none, one
            // full-width placeholder cell is drawn.
            List<EpgProgramme> visibleProgrammes = overlapping(programmes, windowStart, windowEnd);
            if (visibleProgrammes.isEmpty()) {
                drawCell(canvas, channelW, top, gridW, rowH - dp(2),
                        "No programme info", false, selected);
            } else for (EpgProgramme programme : visibleProgrammes) {
                // Start and stop are clamped to the window edges so cells never extend past the
                // grid.
                long start = Math.max(programme.startTs, windowStart);
                long stop = Math.min(programme.stopTs, windowEnd);
                // With slotW 100 px, a programme starting 2700 s after windowStart begins 150 px
                // into the grid, and one hour of it is 200 px wide.
                float left = channelW + (start - windowStart) * slotW / SLOT_SEC;
                // The dp(8) minimum keeps very short programmes visible; the width passed on is
                // reduced by dp(2) to leave a gap.
                float width = Math.max(dp(8), (stop - start) * slotW / SLOT_SEC);
                // Matches on the real start time, not the clipped one, so a programme that began
                // before the window can still be highlighted. After resetWindow selectedStart is
                // the current second, which the programme on air covers.
                boolean isSelected = selected && (programme.startTs == selectedStart
                        || programme.overlaps(selectedStart, selectedStart + 1));
                // Uses the frame's single now value, so every cell agrees on what is on air.
                boolean nowOnAir = programme.startTs <= now && programme.stopTs > now;
                drawCell(canvas, left, top, width - dp(2), rowH - dp(2),
                        clock.format(new Date(programme.startTs * 1000L)) + "  " + programme.title,
                        nowOnAir, isSelected);
            }
        }

        if (now >= windowStart && now <= windowEnd) {
            // x scales across the 10800-second window, so now 5400 s after windowStart lands at
            // the middle of gridW.
            float x = channelW + (now - windowStart) * gridW / (float) (windowEnd - windowStart);
            canvas.drawLine(x, headerH, x, getHeight(), nowPaint);
        }
    }

    private void drawCell(Canvas canvas, float left, float top, float width, float height,
                          String label, boolean current, boolean selected) {
        // On-air cells get the warm fill; selection adds the stroke outline on top of either fill.
        cellPaint.setColor(current ? 0xFF3A3018 : 0xFF1B243C);
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, dp(4), dp(4), cellPaint);
        if (selected) canvas.drawRoundRect(rect, dp(4), dp(4), strokePaint);
        textPaint.setColor(0xFFE8EEFC);
        textPaint.setTextSize(dp(13));
        // Cells dp(36) wide or less get no label; clipRect between save and restore keeps long
        // titles inside their cell.
        if (width > dp(36)) {
            canvas.save();
            canvas.clipRect(left + dp(6), top, left + width - dp(4), top + height);
            canvas.drawText(label, left + dp(8), top + height * 0.5f + dp(5), textPaint);
            canvas.restore();
        }
    }

    private void moveRow(int delta) {
        if (channels.isEmpty()) return;
        // Clamped to the list: row 2 with delta -5 becomes 0, and row 8 of 10 with delta +7
        // becomes 9.
        selectedRow = Math.max(0, Math.min(channels.size() - 1, selectedRow + delta));
        // Moves selectedStart onto a programme of the new row before fireHighlight reports it.
        snapSelectionToWindow();
        ensureVisibleRow();
        fireHighlight();
        invalidate();
    }

    void pageRows(int pages) {
        // Moves one row less than fits, so the edge row of the old page stays visible; 8 visible
        // rows give a move of 7, and negative pages move up.
        int visibleRows = Math.max(1, (int) ((getHeight() - dp(40)) / dp(52)));
        moveRow(pages * Math.max(1, visibleRows - 1));
    }

    // True when the selection is on the first programme visible in the current window
    private boolean atLeftEdge() {
        if (channels.isEmpty()) return true;
        // The window end matches onDraw's windowEnd.
        List<EpgProgramme> programmes = overlapping(programmes(channels.get(selectedRow)),
                windowStart, windowStart + SLOTS * SLOT_SEC);
        // A row with no programme in the window counts as the edge, so LEFT leaves the guide.
        if (programmes.isEmpty()) return true;
        EpgProgramme first = programmes.get(0);
        // "First" means first in the guide list's order among overlapping programmes, which is the
        // earliest only when lists are sorted by start.
        return first.startTs == selectedStart || first.overlaps(selectedStart, selectedStart + 1);
    }

    private void moveTime(int delta) {
        // Needs a non-empty list; onKeyDown only calls this after its emptiness and atLeftEdge
        // checks.
        Channel channel = channels.get(selectedRow);
        List<EpgProgramme> programmes = overlapping(programmes(channel), windowStart,
                windowStart + SLOTS * SLOT_SEC);
        // With no cells to step through, the window shifts by one slot in the pressed direction.
        if (programmes.isEmpty()) {
            pan(delta);
            return;
        }
        // An exact start match wins and stops the scan; otherwise the last programme covering
        // selectedStart is used, and 0 when nothing matches, so RIGHT then jumps to the second
        // cell and LEFT pans back.
        int index = 0;
        for (int i = 0; i < programmes.size(); i++) {
            if (programmes.get(i).startTs == selectedStart) {
                index = i;
                break;
            }
            if (programmes.get(i).overlaps(selectedStart, selectedStart + 1)) index = i;
        }
        int target = index + delta;
        // Stepping past either end pans one slot; pan's snap then picks the selection.
        if (target < 0) {
            pan(-1);
            return;
        }
        if (target >= programmes.size()) {
            pan(1);
            return;
        }
        // Stores the programme's real start, even when it began before windowStart.
        selectedStart = programmes.get(target).startTs;
        fireHighlight();
        invalidate();
    }

    private void pan(int slots) {
        // The bounds follow the current time, not the previous window.
        long now = nowSec();
        // The window may start from three hours back up to eighteen hours ahead
        long floor = now - (6 * SLOT_SEC);
        long ceiling = now + (36 * SLOT_SEC);
        // The clamp can leave the window off a slot boundary: with now=100000 the window starts at
        // 99000, and pan(-6) gives 88200, which clamps to the floor 89200, not a multiple of 1800.
        windowStart = Math.max(floor, Math.min(ceiling, windowStart + slots * SLOT_SEC));
        snapSelectionToWindow();
        // The highlight fires even when clamping left the window where it was.
        fireHighlight();
        invalidate();
    }

    private void snapSelectionToWindow() {
        if (channels.isEmpty()) return;
        long windowEnd = windowStart + SLOTS * SLOT_SEC;
        List<EpgProgramme> programmes = overlapping(programmes(channels.get(selectedRow)),
                windowStart, windowEnd);
        if (programmes.isEmpty()) return;
        // Starts from the first overlapping programme; the strict comparison keeps the earlier
        // candidate on ties.
        EpgProgramme nearest = programmes.get(0);
        for (EpgProgramme programme : programmes) {
            // A programme that covers or starts at selectedStart wins immediately.
            if (programme.overlaps(selectedStart, selectedStart + 1) || programme.startTs == selectedStart) {
                nearest = programme;
                break;
            }
            if (Math.abs(programme.startTs - selectedStart) < Math.abs(nearest.startTs - selectedStart)) {
                nearest = programme;
            }
        }
        // Always ends on a real startTs, so later lookups match by equality.
        selectedStart = nearest.startTs;
    }

    private void ensureVisibleRow() {
        // Before the first layout no row fits yet; onDraw scrolls once the height is known.
        if (getHeight() == 0) return;
        int visibleRows = Math.max(1, (int) ((getHeight() - dp(40)) / dp(52)));
        ensureVisibleRow(visibleRows);
    }

    private void ensureVisibleRow(int visibleRows) {
        if (selectedRow < scrollRow) scrollRow = selectedRow;
        // Example: with scrollRow 0, 8 visible rows and selectedRow 10, scrollRow becomes 3, so
        // rows 3 to 10 are shown.
        if (selectedRow >= scrollRow + visibleRows) scrollRow = selectedRow - visibleRows + 1;
        if (scrollRow < 0) scrollRow = 0;
    }

    private void fireHighlight() {
        // Nothing is reported without a listener or with no rows.
        if (callbacks == null || channels.isEmpty()) return;
        Channel channel = channels.get(selectedRow);
        EpgProgramme selected = null;
        // Searches the whole guide list for the row, not just the window, and takes the first
        // match in list order.
        for (EpgProgramme programme : programmes(channel)) {
            if (programme.startTs == selectedStart || programme.overlaps(selectedStart, selectedStart + 1)) {
                selected = programme;
                break;
            }
        }
        // When selectedStart matches nothing on this row, for example after moving to a row with
        // no programme in the window, Xtream.current's pick is reported.
        if (selected == null) selected = Xtream.current(programmes(channel));
        callbacks.onHighlight(channel, selected);
    }

    /**
     * Uses the same lookup as fireHighlight, for the programme passed to onPlay.
     */
    private EpgProgramme selectedProgramme(Channel channel) {
        for (EpgProgramme programme : programmes(channel)) {
            if (programme.startTs == selectedStart || programme.overlaps(selectedStart, selectedStart + 1)) {
                return programme;
            }
        }
        return Xtream.current(programmes(channel));
    }

    private List<EpgProgramme> programmes(Channel channel) {
        List<EpgProgramme> programmes = epg.get(channel.key());
        // A missing key yields a fresh empty list, which is not stored in epg.
        return programmes != null ? programmes : new ArrayList<EpgProgramme>();
    }

    private static List<EpgProgramme> overlapping(List<EpgProgramme> programmes, long start, long stop) {
        ArrayList<EpgProgramme> result = new ArrayList<>();
        // The filter keeps the input order.
        for (EpgProgramme programme : programmes) if (programme.overlaps(start, stop)) result.add(programme);
        return result;
    }

    private String selectedKey() {
        // Gives "" when the row is out of range; indexOfKey treats that as no match.
        return selectedRow >= 0 && selectedRow < channels.size() ? channels.get(selectedRow).key() : "";
    }

    private int indexOf(Channel channel) {
        return channel == null ? -1 : indexOfKey(channel.key());
    }

    private int indexOfKey(String key) {
        // A null or empty key never matches, even a channel whose own key is empty.
        if (key == null || key.isEmpty()) return -1;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).key().equals(key)) return i;
        }
        return -1;
    }

    private float dp(float value) {
        // Converts density-independent units to pixels using the current display metrics, on every
        // call.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Epoch seconds, the unit of startTs, stopTs, windowStart and selectedStart.
     */
    private static long nowSec() { return System.currentTimeMillis() / 1000L; }

    private static String clip(String value, int max) {
        if (value == null) return "";
        // Keeps max - 1 characters plus an ellipsis, so clip("Evening News", 8) gives "Evening…";
        // shorter values are returned unchanged.
        return value.length() > max ? value.substring(0, max - 1) + "…" : value;
    }
}
