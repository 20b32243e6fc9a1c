/*
 * Immutable record of one history entry: title, playback URL, a kind string and the long value at.
 */
package com.fenterex.capyguide;

final class HistoryItem {
    final String title;
    final String url;
    final String kind;
    final long at;

    HistoryItem(String title, String url, String kind, long at) {
        this.title = title;
        this.url = url;
        this.kind = kind;
        this.at = at;
    }
}
