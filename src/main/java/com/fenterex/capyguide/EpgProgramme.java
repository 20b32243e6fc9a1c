/*
 * Holds one immutable guide entry: a title, a description that is never null, and start and stop
 * times in epoch seconds, with tests against the current clock.
 */
package com.fenterex.capyguide;

final class EpgProgramme {

    final String title;
    final String description;
    final long startTs;
    final long stopTs;

    EpgProgramme(String t, long start, long stop) {
        this(t, start, stop, "");
    }

    EpgProgramme(String t, long start, long stop, String d) {
        title = t;
        startTs = start;
        stopTs = stop;
        description = d != null ? d : "";
    }

    boolean overlaps(long start, long stop) {
        // The range is half-open: a 100–200 programme overlaps (199, 200) but not (200, 201), so
        // overlaps(s, s + 1) asks whether second s is covered.
        return startTs < stop && stopTs > start;
    }

    boolean isPast() {
        return stopTs < (System.currentTimeMillis() / 1000L);
    }

    boolean isNow() {
        long now = System.currentTimeMillis() / 1000L;
        return startTs <= now && stopTs > now;
    }
}
