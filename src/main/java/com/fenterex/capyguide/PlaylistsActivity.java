/*
 * Shows one "all" row plus one row per session playlist, each with a live-channel count from
 * Catalog, and opens PlayerActivity filtered to the chosen row. When Catalog reports that a
 * refresh is needed, the catalog loads on a worker thread and render is posted back to the main
 * thread. Without a saved session the screen goes to login instead. Sign-out clears the catalog
 * and the session. The rows list is the adapter's data and is rebuilt only by render.
 */
package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistsActivity extends Activity {
    private Session session;
    private TextView status;
    private ListView list;
    private Adapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The order matches the list positions: index 0 is "all", followed by the session's playlists
     * in order; the click handler reads the filter by position.
     */
    private final ArrayList<Row> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SessionStore.load(this);
        if (session == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_playlists);
        status = findViewById(R.id.status);
        list = findViewById(R.id.playlists);
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                open(rows.get(position).filter));

        findViewById(R.id.sign_out).setOnClickListener(v -> {
            Catalog.clear();
            SessionStore.clear(this);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        load();
    }

    private void load() {
        // When the catalog is still current, rows are rendered right away without a network load.
        if (!Catalog.liveNeedsRefresh()) {
            render();
            return;
        }
        status.setText("Loading Nova and Nova+ channels…");
        new Thread(() -> {
            // ensureLive blocks this worker thread, and render then runs on the main thread with
            // whatever was loaded.
            Catalog.ensureLive(session.playlists, session.username, session.password);
            main.post(this::render);
        }, "capy-catalog").start();
    }

    private void render() {
        rows.clear();
        // "all" is the filter key for every playlist; per-playlist rows use the playlist name as
        // both their count key and their filter.
        int total = Catalog.count("all");
        rows.add(new Row("All playlists", total + " live channels from every loaded playlist", "all"));
        for (Playlist playlist : session.playlists) {
            int count = Catalog.count(playlist.name);
            rows.add(new Row(playlist.name, "Live TV · " + count + " channels", playlist.name));
        }
        adapter.notifyDataSetChanged();

        // A total of zero means the sign-in worked but no channels came back, which gets a
        // separate hint.
        if (total == 0) {
            status.setText("Signed in, but no live channels came back. Check the DNS URLs in the panel.");
        } else {
            status.setText("Select a playlist. Same username and password is on both.");
        }
        list.requestFocus();
    }

    private void open(String filter) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // PlayerActivity receives the row's filter, either "all" or a playlist name.
        intent.putExtra("playlist", filter);
        startActivity(intent);
    }

    private static final class Row {
        final String title;
        final String sub;
        final String filter;

        Row(String title, String sub, String filter) {
            this.title = title;
            this.sub = sub;
            this.filter = filter;
        }
    }

    /**
     * Reuses convertView when one is given, and uses the position as the item id.
     */
    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Row getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PlaylistsActivity.this)
                        .inflate(R.layout.row_playlist, parent, false);
            }
            Row row = rows.get(position);
            ((TextView) convertView.findViewById(R.id.row_title)).setText(row.title);
            ((TextView) convertView.findViewById(R.id.row_sub)).setText(row.sub);
            return convertView;
        }
    }
}
