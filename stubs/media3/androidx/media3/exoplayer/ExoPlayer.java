/*
 * Stand-in for the androidx.media3 library, which no registry here serves. It decodes and draws
 * nothing, but it loads for real: prepare() requests the media item's address off the main thread
 * with the user agent and timeouts of the DefaultHttpDataSource.Factory, and reports back on the
 * looper that built it. An address that answers makes the player ready (and playing with
 * playWhenReady); an HTTP error or an unreachable host goes to onPlayerError.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ExoPlayer implements Player {
    private final Handler handler;
    private final DefaultHttpDataSource.Factory http;
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    /** Bumped by every new load, stop and release, so a stale answer is dropped. */
    private int generation;
    private long positionMs;
    private long playingSinceMs;

    private ExoPlayer(Builder builder) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        http = builder.mediaSourceFactory.http;
    }

    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {
        }

        public Builder setRenderersFactory(DefaultRenderersFactory factory) {
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) {
            mediaSourceFactory = factory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }

    public void setWakeMode(int wakeMode) {
    }

    public void setVideoScalingMode(int mode) {
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /** The app always resets the position. */
    public void setMediaItem(MediaItem item, boolean resetPosition) {
        generation++;
        items.clear();
        items.add(item);
        positionMs = 0;
        setState(STATE_IDLE);
    }

    public int getMediaItemCount() {
        return items.size();
    }

    public void clearMediaItems() {
        generation++;
        items.clear();
        if (state != STATE_IDLE) setState(STATE_ENDED);
    }

    public void prepare() {
        if (items.isEmpty()) {
            setState(STATE_ENDED);
            return;
        }
        final int load = ++generation;
        final String address = String.valueOf(items.get(0).uri);
        setState(STATE_BUFFERING);
        new Thread(() -> {
            PlaybackException failure = request(address);
            handler.post(() -> {
                if (load != generation) return;
                if (failure == null) {
                    setState(STATE_READY);
                    return;
                }
                setState(STATE_IDLE);
                for (Player.Listener listener : new ArrayList<>(listeners)) listener.onPlayerError(failure);
            });
        }, "media3-load").start();
    }

    /** Opens the address and reads its first bytes; null when it answered. */
    private PlaybackException request(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(http.connectTimeoutMs);
            connection.setReadTimeout(http.readTimeoutMs);
            connection.setInstanceFollowRedirects(true);
            if (http.userAgent != null) connection.setRequestProperty("User-Agent", http.userAgent);
            try {
                int code = connection.getResponseCode();
                if (code >= 400) return new PlaybackException("Response code: " + code, null);
                try (InputStream in = connection.getInputStream()) {
                    in.read(new byte[4096]);
                }
                return null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            return new PlaybackException("Source error: " + error.getMessage(), error);
        }
    }

    public int getPlaybackState() {
        return state;
    }

    public void setPlayWhenReady(boolean value) {
        playWhenReady = value;
        updatePlaying();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return playing ? positionMs + SystemClock.elapsedRealtime() - playingSinceMs : positionMs;
    }

    /** Nothing is decoded, so the length of a stream is never known. */
    public long getDuration() {
        return C.TIME_UNSET;
    }

    public void seekTo(long position) {
        positionMs = Math.max(0, position);
        playingSinceMs = SystemClock.elapsedRealtime();
    }

    public void stop() {
        generation++;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
        items.clear();
    }

    /** Nothing is drawn, so the surface is not kept. */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
    }

    public void clearVideoSurfaceHolder(SurfaceHolder holder) {
    }

    public void clearVideoSurfaceView(SurfaceView view) {
    }

    private void setState(int next) {
        state = next;
        updatePlaying();
    }

    private void updatePlaying() {
        boolean now = playWhenReady && state == STATE_READY;
        if (now == playing) return;
        if (now) playingSinceMs = SystemClock.elapsedRealtime();
        else positionMs = getCurrentPosition();
        playing = now;
        for (Player.Listener listener : new ArrayList<>(listeners)) listener.onIsPlayingChanged(now);
    }
}
