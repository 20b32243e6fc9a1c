/*
 * Holds one series episode and builds its stream address from the owning series' playlist media
 * base, the percent-encoded username and password, and the episode id with its file extension.
 */
package com.fenterex.capyguide;

import android.net.Uri;

final class Episode {
    final SeriesItem series;
    final String id;
    final int season;
    final int number;
    final String title;
    final String extension;

    Episode(SeriesItem series, String id, int season, int number, String title, String extension) {
        this.series = series;
        this.id = id;
        this.season = season;
        this.number = number;
        this.title = title;
        // A null or empty extension becomes "mp4", so url() never ends in a bare dot.
        this.extension = extension == null || extension.isEmpty() ? "mp4" : extension;
    }

    String url(String username, String password) {
        return series.playlist.mediaBase() + "/series/"
                + Uri.encode(username) + "/"
                + Uri.encode(password) + "/"
                + id + "." + extension;
    }
}
