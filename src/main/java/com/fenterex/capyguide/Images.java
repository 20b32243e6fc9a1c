/*
 * Loads remote poster images into ImageViews asynchronously with a small in-memory cache. bind
 * tags the view with the URL and shows cached bitmaps or a placeholder color at once. On a miss it
 * downloads and downsamples on a two-thread background pool, then posts the result to the main
 * thread. The tag check there keeps recycled views from getting a stale image.
 */
package com.fenterex.capyguide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Images {
    /**
     * Without a sizeOf override, LruCache counts entries, so this holds at most 32 bitmaps
     * whatever their size.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(32);
    /**
     * Two low-priority threads keep image decoding from competing with UI work.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "capy-img");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Images() {
    }

    static void bind(ImageView view, String url) {
        bind(view, url, 0xFF1B243C);
    }

    static void bind(ImageView view, String url, int placeholderColor) {
        if (view == null) return;
        String key = url == null ? "" : url.trim();
        // The tag records the latest URL requested for this view; a later bind on the same
        // recycled view overwrites it.
        view.setTag(R.id.poster_image, key);
        if (key.isEmpty()) {
            view.setImageBitmap(null);
            view.setBackgroundColor(placeholderColor);
            return;
        }

        Bitmap bitmap = CACHE.get(key);
        if (bitmap != null) {
            view.setBackgroundColor(0);
            view.setImageBitmap(bitmap);
            return;
        }
        view.setImageBitmap(null);
        view.setBackgroundColor(placeholderColor);
        POOL.execute(() -> {
            Bitmap loaded = download(key);
            if (loaded != null) CACHE.put(key, loaded);
            MAIN.post(() -> {
                // Applies the bitmap only if the view still wants this URL, so a fast scroll can't
                // show an older poster in a reused row.
                if (key.equals(view.getTag(R.id.poster_image)) && loaded != null) {
                    view.setBackgroundColor(0);
                    view.setImageBitmap(loaded);
                }
            });
        });
    }

    private static Bitmap download(String url) {
        try {
            byte[] data = Http.bytes(url, 4000, 8000);
            // Fewer than 32 bytes is treated as too small to be an image.
            if (data == null || data.length < 32) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only dimensions; the second decodes at the chosen sample size
            // to limit memory.
            options.inSampleSize = sample(bounds.outWidth, bounds.outHeight, 480, 720);
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int sample(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        // Halves until both sides fit within twice the target: for 2000x3000 against 960x1440,
        // sample goes 1, 2, 4 and gives 500x750.
        while (width / sample > maxWidth * 2 || height / sample > maxHeight * 2) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }
}
