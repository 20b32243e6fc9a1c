/*
 * Lists the episodes of one show and plays the one picked. onCreate looks the show up in
 * Catalog.shows from the intent's id and playlist name. It reuses the library layout as a
 * one-column list and fetches episodes with Xtream.seriesEpisodes on a background thread. The
 * result is posted back to the main thread, where it replaces the episodes list that both the
 * adapter and the click handler read.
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
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SeriesDetailActivity extends Activity {
    static final String EXTRA_SERIES_ID = "series_id";
    static final String EXTRA_PLAYLIST = "playlist";

    private Session session;
    private SeriesItem series;
    private TextView status;
    private Adapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Episode> episodes = new ArrayList<Episode>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = SessionStore.load(this);
        // A missing id reads as 0. A missing playlist name is null, which equals never matches, so
        // the screen then finishes.
        int seriesId = getIntent().getIntExtra(EXTRA_SERIES_ID, 0);
        String playlistName = getIntent().getStringExtra(EXTRA_PLAYLIST);
        for (SeriesItem item : Catalog.shows) {
            if (item.seriesId == seriesId && item.playlist.name.equals(playlistName)) {
                series = item;
                break;
            }
        }
        if (session == null || series == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_library);
        ((TextView) findViewById(R.id.title)).setText(series.name);
        status = findViewById(R.id.status);
        status.setText("Loading episodes…");
        // The library layout's category column is hidden and the grid is set to one column, so it
        // acts as a plain episode list.
        findViewById(R.id.categories).setVisibility(View.GONE);
        GridView grid = findViewById(R.id.grid);
        grid.setNumColumns(1);
        adapter = new Adapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> play(episodes.get(position)));
        new Thread(() -> {
            final List<Episode> found = Xtream.seriesEpisodes(series, session.username, session.password);
            // Views and the episodes list are touched only on the main thread, so the adapter
            // never sees a half-filled list. For 12 episodes the status reads 12 episodes · OK to
            // play.
            main.post(() -> {
                episodes.clear();
                episodes.addAll(found);
                status.setText(episodes.isEmpty() ? "No episodes found." : episodes.size() + " episodes · OK to play");
                adapter.notifyDataSetChanged();
                grid.requestFocus();
            });
        }, "capy-episodes").start();
    }

    private void play(Episode episode) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("media_url", episode.url(session.username, session.password));
        // The player title joins the show and episode names, for example Show · Pilot.
        intent.putExtra("media_title",
                series.name + " · " + episode.title);
        startActivity(intent);
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return episodes.size();
        }

        @Override
        public Episode getItem(int position) {
            return episodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SeriesDetailActivity.this)
                        .inflate(R.layout.row_channel, parent, false);
            }
            Episode episode = episodes.get(position);
            ((TextView) convertView.findViewById(R.id.row_title))
                    .setText("S" + episode.season + "E" + episode.number + "  " + episode.title);
            ((TextView) convertView.findViewById(R.id.row_sub)).setText(episode.series.playlist.name);
            return convertView;
        }
    }
}
