/*
 * A process-wide image store keyed by string and reached through getInstance. put, contains and
 * get are synchronized on that one instance, and nothing is ever evicted.
 */
package jp.ne.talsalin.mail.util;

import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;

/**
 * A size-limited image cache. Once {@link #SIZE} entries are stored, further entries are ignored.
 */
public class ImageCache {
    static final int SIZE = 500;
    private static ImageCache instance = null;
    private HashMap cache = new HashMap(SIZE);

    private ImageCache() {}

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public synchronized void put(String key, BitmapDrawable drawable) {
        // The size check runs before the put, so at 500 entries even a key already present is not
        // replaced.
        if (this.cache.size() < SIZE) {
            this.cache.put(key, drawable);
        }
    }

    public synchronized boolean contains(String key) {
        return this.cache.containsKey(key);
    }

    public synchronized BitmapDrawable get(String key) {
        return (BitmapDrawable)this.cache.get(key);
    }
}
