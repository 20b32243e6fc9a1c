/*
 * Shows the signed-in playlists, the panel text and the app version, and lets the user pick the
 * live stream format or sign out. Each format button stores its choice through
 * SessionStore.setLiveExt. refreshFormat then reads it back through SessionStore.liveExt, so the
 * label and the highlighted button show what was saved. Sign-out clears Catalog and the user
 * prefs, then opens LoginActivity and closes this screen.
 */
package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Session session = SessionStore.load(this);
        if (session == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_settings);
        TextView lists = findViewById(R.id.playlists);
        TextView panel = findViewById(R.id.panel);
        TextView format = findViewById(R.id.format);
        StringBuilder names = new StringBuilder();
        for (Playlist playlist : session.playlists) {
            // Names are joined with a spaced dot, as in A  ·  B; with no playlists, the text says
            // so.
            if (names.length() > 0) {
                names.append("  ·  ");
            }
            names.append(playlist.name);
        }
        lists.setText(names.length() == 0 ? "No playlists loaded" : names.toString());
        panel.setText(getString(R.string.settings_panel));
        refreshFormat(format);
        bindFormat(findViewById(R.id.fmt_ts), "ts", format);
        bindFormat(findViewById(R.id.fmt_hls), "m3u8", format);
        findViewById(R.id.sign_out).setOnClickListener(view -> {
            Catalog.clear();
            Prefs.clearUser(this);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
    }

    private void bindFormat(Button button, String ext, TextView format) {
        button.setOnClickListener(view -> {
            SessionStore.setLiveExt(this, ext);
            refreshFormat(format);
        });
    }

    private void refreshFormat(TextView format) {
        String ext = SessionStore.liveExt(this);
        boolean ts = "ts".equals(ext) || "MPEG-TS".equalsIgnoreCase(ext);
        format.setText(ts ? "Live format: MPEG-TS" : "Live format: HLS");
        // The current format's button is styled gold with dark text, and the other one is styled
        // as an input.
        styleFormat(findViewById(R.id.fmt_hls), !ts);
        styleFormat(findViewById(R.id.fmt_ts), ts);
    }

    private void styleFormat(Button button, boolean gold) {
        // A layout without the button is left alone.
        if (button == null) {
            return;
        }
        button.setBackgroundResource(gold ? R.drawable.gold_button : R.drawable.input_bg);
        button.setTextColor(gold ? 0xff1a1406 : 0xffe8eefc);
    }
}
