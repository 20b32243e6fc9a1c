/*
 * Holds one movie from a playlist: list fields fixed at construction, plus detail fields that
 * start empty and are filled in later, with detailsLoaded marking them done. key() makes an id
 * from the playlist name and stream id, and url() builds the playback address from the playlist's
 * media base and the user's credentials.
 */
package com.fenterex.capyguide;

import android.net.Uri;

final class VodItem {
    final Playlist playlist;
    final int streamId;
    final String name;
    final String icon;
    final String categoryId;
    final String extension;
    String year = "";
    String rating = "";
    String plot = "";
    String genre = "";
    String director = "";
    String cast = "";
    String backdrop = "";
    String duration = "";
    boolean detailsLoaded;

    VodItem(Playlist playlist, int streamId, String name, String icon, String categoryId, String extension) {
        this.playlist = playlist;
        this.streamId = streamId;
        this.name = name;
        this.icon = icon;
        this.categoryId = categoryId;
        // A null or empty container extension becomes "mp4", so url() always ends in a usable file
        // suffix.
        this.extension = extension == null || extension.isEmpty() ? "mp4" : extension;
    }

    String key() {
        return "movie:" + playlist.name + ":" + streamId;
    }

    String url(String username, String password) {
        return playlist.mediaBase()
                + "/movie/" + Uri.encode(username) + "/" + Uri.encode(password)
                + "/" + streamId + "." + extension;
    }
}
