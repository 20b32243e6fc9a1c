/*
 * Decides where the app starts and runs the sign-in screen. A "demo" intent forwards to
 * PlayerActivity in demo mode, and a saved session goes straight to the guide. Otherwise the form
 * is shown while a phone-pairing flow runs alongside it. Pairing fetches a code and URL on a
 * worker thread, draws a QR code, then polls the code's status every 1.6 seconds through the
 * main-thread handler. A "ready" status fills in the fields and calls submit, which logs in, loads
 * the live catalog and opens the guide. The busy, pairing and currentCode fields are only written
 * on the main thread.
 */
package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * One endpoint serves both calls: startPairing POSTs an action of "start" to it, and
     * pollPairing GETs it with action=status and the code.
     */
    private static final String PAIR_API = Xtream.pairApi();

    private EditText username;
    private EditText password;
    private Button signIn;
    private TextView error;
    private TextView status;
    private TextView pairCode;
    private TextView pairHint;
    private TextView loadingDetail;
    private ImageView qrView;
    private View loadingExperience;
    /**
     * True while the login thread runs, from submit until fail resets it or the activity finishes;
     * it blocks a second submit and stops polls from rescheduling.
     */
    private boolean busy;
    /**
     * Cleared by submit and onDestroy; every posted pairing callback checks it, so results that
     * arrive after login starts are dropped.
     */
    private boolean pairing;
    /**
     * An empty string means no code has been received yet, and pollPairing then does nothing.
     */
    private String currentCode = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(pollPair) can cancel whatever poll is queued.
     */
    private final Runnable pollPair = this::pollPairing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = SessionStore.load(this);

        // The demo extra takes precedence even over a saved session.
        if (getIntent().getBooleanExtra("demo", false)) {
            openDemo(getIntent().getStringExtra("section"));
            return;
        }

        if (session != null) {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("open_guide", true);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        error = findViewById(R.id.error);
        status = findViewById(R.id.status);
        pairCode = findViewById(R.id.pair_code);
        pairHint = findViewById(R.id.pair_hint);
        qrView = findViewById(R.id.qr);
        signIn = findViewById(R.id.sign_in);
        loadingExperience = findViewById(R.id.loading_experience);
        loadingDetail = findViewById(R.id.loading_detail);

        signIn.setOnClickListener(v -> submit());
        // Any editor action on the password field submits, and returning true consumes the event.
        password.setOnEditorActionListener((view, actionId, event) -> {
            submit();
            return true;
        });

        username.requestFocus();
        // Pairing starts alongside the form, and both paths end in submit.
        startPairing();
    }

    @Override
    protected void onDestroy() {
        // In-flight worker threads are not stopped, but with pairing false their posted callbacks
        // return early, and removeCallbacks drops a queued poll.
        pairing = false;
        main.removeCallbacks(pollPair);
        super.onDestroy();
    }

    private void startPairing() {
        pairing = true;
        currentCode = "";
        if (pairCode != null) pairCode.setText("Getting a code…");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "start");
                body.put("deviceId", SessionStore.deviceId(this));

                JSONObject response = new JSONObject(Http.postJson(PAIR_API, body.toString()));
                String code = response.optString("code", "");
                String pairUrl = response.optString("url", "");
                // A reply missing either the code or the URL is treated like a network error and
                // shows the remote-login fallback.
                if (code.isEmpty() || pairUrl.isEmpty()) throw new Exception("No pairing code.");

                // The QR code is rendered off the main thread at 440 px square; if Qr.bitmap
                // returns null, the image view is left unchanged.
                Bitmap qr = Qr.bitmap(pairUrl, 440);
                main.post(() -> {
                    if (isFinishing() || !pairing) return;
                    currentCode = code;
                    if (pairCode != null) pairCode.setText(code);
                    if (qrView != null && qr != null) qrView.setImageBitmap(qr);
                    if (pairHint != null) pairHint.setText(getString(R.string.login_qr_hint, code));
                    // Clearing pending polls before scheduling keeps a single poll chain, even
                    // when startPairing runs again after a "gone" status.
                    main.removeCallbacks(pollPair);
                    main.postDelayed(pollPair, 1600);
                });
            } catch (Exception e) {
                // The fallback does not retry and currentCode stays empty, so no polling happens;
                // pairing restarts only through fail after a failed login.
                main.post(() -> {
                    if (isFinishing()) return;
                    if (pairHint != null) {
                        pairHint.setText("QR is unavailable. Sign in with the remote.");
                        if (pairCode != null) pairCode.setText("Remote login");
                    }
                });
            }
        }, "capy-pair-start").start();
    }

    private void pollPairing() {
        if (!pairing || currentCode.isEmpty() || busy || isFinishing()) return;

        // Captures the code this poll asks about, so a "gone" reply restarts pairing only if that
        // code is still the current one.
        final String code = currentCode;
        new Thread(() -> {
            try {
                String url = PAIR_API + "?action=status&code="
                        + URLEncoder.encode(code, "UTF-8");
                JSONObject response = new JSONObject(Http.get(url, 5000, 8000, 32768));
                String status = response.optString("status", "");

                // A ready or expired code ends this polling round without rescheduling.
                if ("ready".equals(status)) {
                    String user = response.optString("username", "").trim();
                    String pass = response.optString("password", "");
                    String room = response.optString("roomName", "").trim();
                    main.post(() -> {
                        // The busy check skips the auto-submit if the user already signed in by
                        // hand; both credentials must be non-empty.
                        if (isFinishing() || busy || user.isEmpty() || pass.isEmpty()) return;
                        // The room name is stored before login, and only when the server sent one.
                        if (!room.isEmpty()) SessionStore.setRoomName(this, room);
                        username.setText(user);
                        password.setText(pass);
                        if (pairHint != null) pairHint.setText("Phone login received. Signing in…");
                        submit();
                    });
                    return;
                } else if ("gone".equals(status)) {
                    main.post(() -> {
                        if (!isFinishing() && pairing && code.equals(currentCode)) startPairing();
                    });
                    return;
                }
            } catch (Exception ignored) {
            }

            // Pending or unknown statuses and any swallowed exception all reach this point, so a
            // network error just leads to another poll 1.6 seconds later.
            main.post(() -> {
                if (pairing && !isFinishing() && !busy) {
                    main.postDelayed(pollPair, 1600);
                }
            });
        }, "capy-pair-poll").start();
    }

    private void submit() {
        // Both the button and the pairing "ready" path come here; the busy flag makes repeated
        // calls harmless while a login is running.
        if (busy) return;

        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            showError("Enter your Xtream username and password.");
            return;
        }

        busy = true;
        // Stopping pairing here keeps a late "ready" poll from starting a second login.
        pairing = false;
        main.removeCallbacks(pollPair);
        signIn.setEnabled(false);
        error.setVisibility(View.GONE);
        showLoadingExperience(getString(R.string.signing_in));

        new Thread(() -> {
            try {
                Playlist playlist = Xtream.mergePlaylist();
                Session session = new Session();
                session.username = user;
                session.password = pass;
                session.playlists = new ArrayList<>();
                // The catalog is cleared before login, so channels from an earlier account never
                // mix with this one.
                Catalog.clear();

                JSONObject login = Xtream.login(playlist, user, pass);
                // On rejected credentials nothing is saved and the form comes back through fail.
                if (!Xtream.authorized(login)) {
                    fail("Wrong username or password.");
                    return;
                }

                session.playlists.add(playlist);
                JSONObject userInfo = login.optJSONObject("user_info");
                if (userInfo != null) session.expireDate = userInfo.optString("exp_date", "");
                // The session is saved right after authorization, so even if catalog loading fails
                // below, the next launch finds a session and onCreate goes straight to the guide.
                SessionStore.save(this, session);

                postStatus("Loading your live folders…");
                Catalog.addLiveCategories(playlist, Xtream.liveCategories(playlist, user, pass));
                Catalog.put(playlist, Xtream.liveStreams(playlist, user, pass));
                Catalog.markLiveReady();
                // Login succeeded but no channels loaded; this is reported as a failure rather
                // than opening an empty guide.
                if (Catalog.all().isEmpty()) {
                    fail(getString(R.string.empty_live));
                    return;
                }

                postStatus("Opening the live guide…");
                SessionStore.save(this, session);

                main.post(() -> {
                    if (isFinishing()) return;
                    Intent next = new Intent(this, PlayerActivity.class);
                    next.putExtra("open_guide", true);
                    startActivity(next);
                    finish();
                });
            } catch (OutOfMemoryError e) {
                // Clearing the catalog drops any partly loaded lists before the error is shown.
                Catalog.clear();
                fail("This device ran out of memory loading the live list. Try again.");
            } catch (Exception e) {
                // The exception's own message is shown when it has one, and the generic
                // reach_error string otherwise.
                fail(e.getMessage() == null ? getString(R.string.reach_error) : e.getMessage());
            }
        }, "capy-login").start();
    }

    private void openDemo(String section) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("demo", true);
        // The section is forwarded only when it is non-empty.
        if (section != null && !section.isEmpty()) intent.putExtra("section", section);
        startActivity(intent);
        finish();
    }

    /**
     * Safe to call from the login thread: it posts to the main thread and updates both the status
     * line and the loading overlay.
     */
    private void postStatus(String message) {
        main.post(() -> {
            if (isFinishing()) return;
            if (status != null) status.setText(message);
            if (loadingDetail != null) loadingDetail.setText(message);
        });
    }

    private void showLoadingExperience(String message) {
        if (status != null) {
            status.setVisibility(View.VISIBLE);
            status.setText(message);
        }
        if (loadingDetail != null) loadingDetail.setText(message);
        if (loadingExperience != null) {
            loadingExperience.setVisibility(View.VISIBLE);
            loadingExperience.requestFocus();
        }
    }

    private void hideLoadingExperience() {
        if (loadingExperience != null) loadingExperience.setVisibility(View.GONE);
        if (status != null) status.setVisibility(View.GONE);
    }

    /**
     * Called from the worker thread. It restores the form on the main thread, and because submit
     * cleared pairing, it restarts pairing so a QR code is offered again.
     */
    private void fail(String message) {
        main.post(() -> {
            if (isFinishing()) return;
            busy = false;
            if (signIn != null) signIn.setEnabled(true);
            hideLoadingExperience();
            showError(message);
            if (!pairing) startPairing();
        });
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }
}
