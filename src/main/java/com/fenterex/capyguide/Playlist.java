/*
 * Holds one playlist's id, display name, API base URL and media base URL. Trailing slashes are
 * stripped from both URLs, and the shorter constructors reuse the base URL for streams.
 */
package com.fenterex.capyguide;

final class Playlist {
    final String id;
    final String name;
    final String baseUrl;
    final String streamUrl;

    Playlist(String name, String baseUrl) {
        this("", name, baseUrl, baseUrl);
    }

    Playlist(String id, String name, String baseUrl) {
        this(id, name, baseUrl, baseUrl);
    }

    Playlist(String id, String name, String baseUrl, String streamUrl) {
        this.id = id == null ? "" : id;
        this.name = name;
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        String media = streamUrl == null ? "" : streamUrl.replaceAll("/+$", "");
        // A null or empty stream URL falls back to the base URL.
        this.streamUrl = media.isEmpty() ? this.baseUrl : media;
    }

    String mediaBase() {
        return streamUrl;
    }
}
