/*
 * Holds one live channel of a playlist and builds its Xtream playback URLs. key joins the playlist
 * name and stream id, the form used for favorites and guide maps. liveUrl and catchupUrl choose
 * playlist.baseUrl or mediaBase and URI-encode the credentials into the path.
 */
package com.fenterex.capyguide;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** One live channel. */
final class Channel {
    final int num, streamId;
    final String name, icon, categoryId;
    /** Xtream tv_archive - catch-up / timeshift available */
    final boolean archive;
    /**
     * Archive length in hours; zero when there is no catch-up.
     */
    final int archiveHours;
    final Playlist playlist;

    /**
     * Builds a channel without catch-up.
     */
    Channel(Playlist pl, int num, String name, int streamId, String icon, String categoryId) {
        this(pl, num, name, streamId, icon, categoryId, false, 0);
    }

    Channel(Playlist pl, int num, String name, int streamId, String icon, String categoryId,
            boolean archive, int archiveHours) {
        playlist = pl;
        this.num = num;
        this.name = name;
        this.streamId = streamId;
        this.icon = icon;
        this.categoryId = categoryId;
        this.archive = archive;
        this.archiveHours = archiveHours;
    }

    /**
     * For example playlist "Portal" and stream 2000000002 give "Portal:2000000002".
     */
    String key() {
        return playlist.name + ":" + streamId;
    }

    String liveUrl(String user, String pass, String ext) {
        return liveUrl(user, pass, ext, false);
    }

    /** full uses the playlist base URL, otherwise the media base. */
    String liveUrl(String user, String pass, String ext, boolean full) {
        String base = full ? playlist.baseUrl : playlist.mediaBase();
        // For example ext "ts" gives base/live/user/pass/streamId.ts.
        return base + "/live/" + enc(user) + "/" + enc(pass) + "/" + streamId + "." + ext;
    }

    /**
     * Xtream catch-up URL for [start..end] unix seconds.
     */
    String catchupUrl(String user, String pass, long startSec, long endSec) {
        return catchupUrl(user, pass, startSec, endSec, false);
    }

    String catchupUrl(String user, String pass, long startSec, long endSec, boolean full) {
        // Rounds the span up to whole minutes, at least 1: 5400 s gives 90, 61 s gives 2, and an
        // end at or before the start gives 1.
        int duration = (int) Math.max(1, Math.ceil((endSec - startSec) / 60.0));
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the start is
        // written in UTC as year-month-day:hour-minute.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String playStart = fmt.format(new Date(startSec * 1000L));
        String base = full ? playlist.baseUrl : playlist.mediaBase();
        return base + "/timeshift/" + enc(user) + "/" + enc(pass) + "/" + duration + "/" + playStart + "/" + streamId + ".ts";
    }

    private static String enc(String s) {
        // Encoding keeps characters such as '/' or '@' in the credentials from breaking the URL
        // path.
        return Uri.encode(s);
    }
}
