/*
 * A show from one playlist: final identity and cover fields, plus detail text fields that start
 * empty and a detailsLoaded flag.
 */
package com.fenterex.capyguide;

final class SeriesItem {
    final Playlist playlist;
    final int seriesId;
    final String name;
    final String cover;
    final String categoryId;
    String year = "";
    String rating = "";
    String plot = "";
    String genre = "";
    String backdrop = "";
    boolean detailsLoaded;

    SeriesItem(Playlist playlist, int seriesId, String name, String cover, String categoryId) {
        this.playlist = playlist;
        this.seriesId = seriesId;
        this.name = name;
        this.cover = cover;
        this.categoryId = categoryId;
    }

    /**
     * Combines the playlist name and the id; for example, Home and 42 give show:Home:42.
     */
    String key() {
        return "show:" + playlist.name + ":" + seriesId;
    }
}
