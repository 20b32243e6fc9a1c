/*
 * Mutable holder for one sign-in's credentials, expiry text and playlists.
 */
package com.fenterex.capyguide;

import java.util.ArrayList;

final class Session {
    String username;
    String password;
    String expireDate;
    ArrayList<Playlist> playlists = new ArrayList<Playlist>();
}
