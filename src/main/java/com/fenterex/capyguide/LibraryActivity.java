/*
 * Shows a category list beside a poster grid for either movies or shows, chosen by the "type"
 * extra. load fetches VOD categories on a background thread when Catalog hasn't loaded them yet,
 * then render fills the category list on the main thread. apply filters Catalog.movies or
 * Catalog.shows by the selected category into items, which both adapters read. A movie opens the
 * player and is recorded in history. A series opens its detail screen.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class LibraryActivity extends Activity {
    static final String EXTRA_TYPE = "type";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Category> categories = new ArrayList<>();
    private final ArrayList<Object> items = new ArrayList<>();
    private CatAdapter catAdapter;
    private GridAdapter gridAdapter;
    private TextView status;
    private Session session;
    private String type;
    /**
     * Empty means no selection yet; render picks the first category and apply treats empty like
     * "all".
     */
    private String categoryId = "";
    private int loadGen;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SessionStore.load(this);
        // Any type other than "shows", including a missing extra, is handled as movies.
        type = getIntent().getStringExtra(EXTRA_TYPE);
        if (session == null) { finish(); return; }
        setContentView(R.layout.activity_library);
        TextView title = findViewById(R.id.title);
        status = findViewById(R.id.status);
        title.setText("shows".equals(type) ? "SHOWS" : "MOVIES");
        ListView cats = findViewById(R.id.categories);
        GridView grid = findViewById(R.id.grid);
        catAdapter = new CatAdapter();
        gridAdapter = new GridAdapter();
        cats.setAdapter(catAdapter);
        grid.setAdapter(gridAdapter);
        // Selecting a category loads that category's titles, then shows them.
        cats.setOnItemClickListener((p, v, pos, id) -> { categoryId = categories.get(pos).id; catAdapter.notifyDataSetChanged(); loadCategory(); });
        grid.setOnItemClickListener((p, v, pos, id) -> open(items.get(pos)));
        load();
    }

    private void load() {
        boolean isShows = "shows".equals(type);
        // Categories already loaded skip the thread and render at once.
        if (isShows ? Catalog.showCatsLoaded : Catalog.movieCatsLoaded) { render(); return; }
        status.setText("Loading " + (isShows ? "show" : "movie") + " categories…");
        new Thread(() -> {
            Catalog.ensureVodCategories(isShows, session.playlists, session.username, session.password);
            // Catalog work runs off the main thread, and the UI updates are posted back to it.
            main.post(this::render);
        }, "capy-lib").start();
    }

    private void render() {
        boolean isShows = "shows".equals(type);
        categories.clear();
        categories.addAll(Catalog.mergedVodCategories(isShows));
        // Keeps an earlier selection across re-renders and only defaults when nothing is chosen.
        if (categoryId.isEmpty() && !categories.isEmpty()) categoryId = categories.get(0).id;
        catAdapter.notifyDataSetChanged();
        loadCategory();
        // Moves focus to the grid after each render.
        findViewById(R.id.grid).requestFocus();
    }

    private void loadCategory() {
        boolean isShows = "shows".equals(type);
        String catId = categoryId;
        // A newer selection bumps loadGen, so an older load that ends later does not apply.
        int gen = ++loadGen;
        new Thread(() -> {
            // "All" takes the whole library, genre by genre; it is loaded once, and genres then
            // filter it.
            boolean whole = "all".equals(isShows ? Catalog.showsCatId : Catalog.moviesCatId);
            if ("all".equalsIgnoreCase(catId) && !whole) {
                Catalog.warmVodLibrary(isShows, session.playlists, session.username, session.password);
            } else {
                Catalog.ensureVodInCategory(isShows, catId, session.playlists, session.username, session.password);
            }
            main.post(() -> { if (gen == loadGen) apply(); });
        }, "capy-lib-cat").start();
    }

    private void apply() {
        items.clear();
        // The category id "all", in any case, matches every item.
        boolean all = categoryId.isEmpty() || "all".equalsIgnoreCase(categoryId);
        if ("shows".equals(type)) {
            for (SeriesItem s : Catalog.shows) if (all || categoryId.equals(s.categoryId)) items.add(s);
        } else {
            for (VodItem v : Catalog.movies) if (all || categoryId.equals(v.categoryId)) items.add(v);
        }
        // The count is updated on every filter, so an empty category shows "0 titles".
        status.setText(items.size() + " titles · OK to play · Back to home");
        gridAdapter.notifyDataSetChanged();
    }

    private void open(Object item) {
        if (item instanceof VodItem) {
            VodItem v = (VodItem) item;
            // The history entry stores the same credential-bearing URL that is passed to the
            // player.
            Prefs.addHistory(this, v.name, v.url(session.username, session.password), "movie");
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("media_url", v.url(session.username, session.password));
            i.putExtra("media_title", v.name);
            startActivity(i);
        } else if (item instanceof SeriesItem) {
            Intent i = new Intent(this, SeriesDetailActivity.class);
            SeriesItem s = (SeriesItem) item;
            i.putExtra("series_id", s.seriesId);
            // Only the playlist name and series id are passed; the detail screen must look the
            // series up again from these.
            i.putExtra("playlist", s.playlist.name);
            startActivity(i);
        }
    }

    private class CatAdapter extends BaseAdapter {
        @Override public int getCount() { return categories.size(); }
        @Override public Object getItem(int p) { return categories.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View convert, ViewGroup parent) {
            View v = convert != null ? convert : LayoutInflater.from(LibraryActivity.this).inflate(R.layout.row_channel, parent, false);
            Category c = categories.get(p);
            ((TextView) v.findViewById(R.id.row_title)).setText(c.name);
            ((TextView) v.findViewById(R.id.row_sub)).setText("");
            // Highlights the row whose id matches the current selection; rows are recycled, so the
            // flag is set on every bind.
            v.setSelected(c.id.equals(categoryId));
            return v;
        }
    }

    private class GridAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View convert, ViewGroup parent) {
            View v = convert != null ? convert : LayoutInflater.from(LibraryActivity.this).inflate(R.layout.row_poster, parent, false);
            Object item = items.get(p);
            TextView title = v.findViewById(R.id.poster_title);
            if (item instanceof VodItem) {
                VodItem vod = (VodItem) item;
                // The second line shows the playlist name, so the same title from different
                // playlists can be told apart.
                title.setText(vod.name + "\n" + vod.playlist.name);
            } else {
                SeriesItem s = (SeriesItem) item;
                title.setText(s.name + "\n" + s.playlist.name);
            }
            return v;
        }
    }
}
