/*
 * Stand-in for the androidx.media3 library, which no registry here serves: the error that
 * Player.Listener.onPlayerError receives when a media item cannot be loaded.
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
