/*
 * Loads images by url through one process-wide instance. loadBitmap answers from an LRU memory
 * cache at once; on a miss it queues a download on a pool of three threads, caches the decoded
 * bitmap and posts it to the callback on the main thread. displayImage ties this to an ImageView
 * and uses the view's tag to ignore results for urls the view no longer shows.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Images by url: a memory cache in front of a background fetch whose result is
 * handed over on the main thread.
 */
public class ImageLoader {

    /**
     * Receives a fetched image on the main thread: the bitmap, or null when it could not be
     * loaded, and the url it was asked for.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap, String url);
    }

    private static final int TIMEOUT_MS = 15000;

    private static ImageLoader instance;

    /**
     * Keys are urls, or any string a caller stores through put; sizes are counted in kB.
     */
    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader() {
        // An eighth of the heap, counted in kB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // Example: a 256 MB heap gives a limit of 32768 kB, and a 100x100 ARGB_8888 bitmap counts
        // as 39 kB.
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The size is at least 1, so small bitmaps still count toward the limit.
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    /**
     * Synchronized, so concurrent first calls share one instance and one thread pool.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * The cached bitmap of the key, or null.
     */
    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    /**
     * The cached bitmap of the url, or null; then the callback gets the fetched image later.
     */
    public Bitmap loadBitmap(final String url, final BitmapCallback callback) {
        Bitmap cached = get(url);
        if (cached != null) {
            // A hit is returned directly without calling the callback; only misses reach it.
            return cached;
        }
        if (TextUtils.isEmpty(url)) {
            // Even an empty or null url gets a null answer through the callback, posted to the
            // main thread.
            deliver(callback, null, url);
            return null;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetch(url);
                // put ignores a null bitmap, so a failed download is not cached and a later call
                // tries again.
                put(url, bitmap);
                deliver(callback, bitmap, url);
            }
        });
        return null;
    }

    /**
     * Shows the url's image in the view once it is there.
     */
    public static void displayImage(Context context, final ImageView imageView, final String url) {
        // The tag holds the latest url asked for. It is set before loading so that the callback
        // can compare against it.
        imageView.setTag(url);
        Bitmap bitmap = getInstance(context).loadBitmap(url, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, String loadedUrl) {
                // A view asked for another image meanwhile keeps that one.
                if (bitmap != null && TextUtils.equals(loadedUrl, (String) imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        // A cache hit is shown at once; on a miss the view keeps its current image until the
        // callback arrives.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void deliver(final BitmapCallback callback, final Bitmap bitmap, final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBitmapLoaded(bitmap, url);
            }
        });
    }

    /**
     * Downloads the url; null on failure.
     */
    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
            // decodeStream gives null for data that is not an image, and that null reaches the
            // callback just like a failed download.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.log("ImageLoader", "fetch " + url + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
