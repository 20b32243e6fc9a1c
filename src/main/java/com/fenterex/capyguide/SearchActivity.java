/*
 * Searches channels, movies and shows as the user types, and opens the chosen result. Each text
 * change stores the text in pending and reschedules runSearch on the main-thread Handler, so apply
 * runs once typing pauses. apply refills hits from Catalog.search and redraws the list through the
 * inner Adapter, which reads the same hits list. A click opens the player or the series detail
 * screen, depending on the hit's target type. Without a stored session the screen closes at once.
 */
package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchActivity extends Activity {
    private Session session;
    private EditText query;
    private TextView status;
    private Adapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<SearchHit> hits = new ArrayList<SearchHit>();
    /**
     * Latest query text. apply reads it when it runs, not when it was scheduled, so a delayed
     * search always uses the newest text.
     */
    private String pending = "";
    private final Runnable runSearch = this::apply;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = SessionStore.load(this);
        // finish() does not end onCreate, so the return keeps it from inflating views for a screen
        // that is closing.
        if (session == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_search);
        query = findViewById(R.id.query);
        status = findViewById(R.id.status);
        ListView list = findViewById(R.id.results);
        adapter = new Adapter();
        list.setAdapter(adapter);
        // Positions map straight into hits because the adapter serves its rows from that same
        // list.
        list.setOnItemClickListener((parent, view, position, id) -> open(hits.get(position)));
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: search 180 ms after the last keystroke.
                pending = s.toString();
                // Dropping the queued search first means only the last change in a burst runs;
                // without it, every keystroke would queue its own search.
                main.removeCallbacks(runSearch);
                main.postDelayed(runSearch, 180);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        status.setText("Type a channel, movie, or show. Movies and Shows search after those lists finish loading.");
        query.requestFocus();
        // Catalog.ensureLive runs on its own thread so onCreate returns without waiting for it;
        // the lambda captures this local copy of the session.
        final Session warmSession = session;
        new Thread(() -> Catalog.ensureLive(warmSession.playlists, warmSession.username, warmSession.password),
                "capy-search-warm").start();
    }

    private void apply() {
        hits.clear();
        hits.addAll(Catalog.search(pending));
        adapter.notifyDataSetChanged();
        // Whitespace-only text counts as empty for the status, though Catalog.search still got the
        // untrimmed text. With 1 hit the status reads 1 match · OK to open, and with 3 it reads 3
        // matches · OK to open.
        if (pending.trim().isEmpty()) {
            status.setText("Type a channel, movie, or show. Movies and Shows search after those lists finish loading.");
        } else if (hits.isEmpty()) {
            status.setText("No matches for “" + pending.trim() + "”.");
        } else {
            status.setText(hits.size() + (hits.size() == 1 ? " match" : " matches") + " · OK to open");
        }
    }

    private void open(SearchHit hit) {
        // A hit whose target is none of the three types does nothing on click.
        if (hit.target instanceof Channel) {
            Channel channel = (Channel) hit.target;
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("category", Catalog.categoryName(channel));
            intent.putExtra("channel_key", channel.key());
            startActivity(intent);
        } else if (hit.target instanceof VodItem) {
            VodItem item = (VodItem) hit.target;
            // Movies are recorded in history with kind movie before playback starts; the URL is
            // built from the session's credentials.
            Prefs.addHistory(this, item.name, item.url(session.username, session.password), "movie");
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("media_url", item.url(session.username, session.password));
            intent.putExtra("media_title", item.name);
            startActivity(intent);
        } else if (hit.target instanceof SeriesItem) {
            SeriesItem show = (SeriesItem) hit.target;
            Intent intent = new Intent(this, SeriesDetailActivity.class);
            // SeriesDetailActivity finds the show again in Catalog.shows by this id together with
            // the playlist name.
            intent.putExtra(SeriesDetailActivity.EXTRA_SERIES_ID, show.seriesId);
            intent.putExtra(SeriesDetailActivity.EXTRA_PLAYLIST, show.playlist.name);
            startActivity(intent);
        }
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return hits.size();
        }

        @Override
        public SearchHit getItem(int position) {
            return hits.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Every hit type reuses the channel row layout, and only its title and subtitle
                // are filled.
                convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.row_channel, parent, false);
            }
            SearchHit hit = hits.get(position);
            ((TextView) convertView.findViewById(R.id.row_title)).setText(hit.title);
            ((TextView) convertView.findViewById(R.id.row_sub)).setText(hit.subtitle);
            return convertView;
        }
    }
}
