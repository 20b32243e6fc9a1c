package com.fenterex.capyguide;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Polls the portal's remote API while the player runs, so a phone can tune
 * the TV. Device id and room name come from the local SessionStore.
 */
final class TvRemote {

    private static final String API = Xtream.remoteApi();
    private static final int POLL_MS = 500;

    private final PlayerActivity player;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Session session;
    private boolean running;
    /** Counts the starts, so a poll that outlives a stop does not queue a tick for a later run. */
    private int generation;
    private int lastStreamId;
    private String lastName = "";

    TvRemote(PlayerActivity player) {
        this.player = player;
    }

    void start(Session s) {
        if (s == null || running) {
            return;
        }
        session = s;
        running = true;
        generation++;
        // Clears any delayed tick still queued from an earlier run, so that only one poll loop is
        // scheduled after a restart.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    void stop() {
        running = false;
        main.removeCallbacks(tick);
    }

    /** Fetches the guide URL and shows it as an "open on phone" QR. */
    void requestGuideQr() {
        if (session == null || player.isFinishing()) {
            return;
        }
        // Room details and credentials are read here into finals before the worker thread starts.
        // The thread then works only with these values.
        final String device = SessionStore.deviceId(player);
        final String name = SessionStore.roomName(player);
        final String user = session.username;
        final String pass = session.password;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "guide");
                body.put("username", user);
                body.put("password", pass);
                body.put("deviceId", device);
                body.put("name", name);
                String response = Http.postJson(API, body.toString(), 4000, 8000);
                JSONObject out = new JSONObject(response);
                String url = out.optString("url", "");
                // If the server omits roomName, the locally stored room name is shown.
                String roomName = out.optString("roomName", name);
                if (!url.isEmpty()) {
                    main.post(() -> player.showPhoneGuideQr(url, roomName));
                }
            } catch (Exception ignored) {
            }
        }, "capy-guide-qr").start();
    }

    void noteChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        lastStreamId = channel.streamId;
        lastName = channel.name == null ? "" : channel.name;
    }

    private final Runnable tick = this::poll;

    private void poll() {
        if (!running || player.isFinishing()) {
            return;
        }
        if (session == null) {
            main.postDelayed(tick, 4000);
            return;
        }
        final String device = SessionStore.deviceId(player);
        final String name = SessionStore.roomName(player);
        // Snapshot taken on the main thread. noteChannel may change the fields while the request
        // is in flight.
        final int playingId = lastStreamId;
        final String playingName = lastName;
        final int run = generation;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "poll");
                body.put("username", session.username);
                body.put("password", session.password);
                body.put("deviceId", device);
                body.put("name", name);
                // A streamId of 0 means no channel has been noted yet, so nothing is reported as
                // playing.
                if (playingId > 0) {
                    body.put("streamId", playingId);
                    body.put("streamName", playingName);
                }
                String response = Http.postJson(API, body.toString(), 4000, 8000);
                JSONObject out = new JSONObject(response);
                JSONObject tune = out.optJSONObject("tune");
                if (tune != null) {
                    final int streamId = tune.optInt("streamId", 0);
                    final String title = tune.optString("title", "");
                    if (streamId > 0) {
                        main.post(() -> player.tuneFromPhone(streamId, title));
                    }
                }
            } catch (Exception ignored) {
            }
            // The next tick is queued only after this request ends, whether it succeeded or
            // failed, and only by a request of the current run. Only one poll loop runs, and
            // polls are spaced POLL_MS after each response.
            main.post(() -> {
                if (running && run == generation && !player.isFinishing()) {
                    main.postDelayed(tick, POLL_MS);
                }
            });
        }, "capy-tv-remote").start();
    }
}
