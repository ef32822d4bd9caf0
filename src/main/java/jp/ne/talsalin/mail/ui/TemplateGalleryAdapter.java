/*
 * Cursor adapter for the template gallery. It shows a thumbnail per row in portrait and a rendered
 * text preview in landscape, with orientation fixed when the adapter is built. Views come from a
 * ring of at most twenty inflated items, which newView reuses in turn once the ring is full.
 * Rendered previews are cached by template key, and renderedKeys records keys that rendered for
 * isRenderedAt. evictPreviewAt drops a cached preview so the next bind renders again, and a
 * listener, if set, hears each bound position.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.provider.TemplateContract;
import jp.ne.talsalin.mail.template.TemplateFile;
import jp.ne.talsalin.mail.util.ImageCache;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.TemplateUtil;

public class TemplateGalleryAdapter extends CursorAdapter {
    /**
     * Capacity of the view ring; once this many views exist, newView returns pooled views instead
     * of inflating new ones.
     */
    private static final int POOL_SIZE = 20;
    private Context context;
    /**
     * Maps ring slots 0 to POOL_SIZE-1 to their inflated views, keyed by boxed poolIndex values.
     */
    private HashMap viewPool;
    /**
     * Next ring slot to fill or reuse; advancePoolIndex wraps it from 19 back to 0.
     */
    private int poolIndex;
    /**
     * Read once in the constructor, so a later rotation does not change which layout or bind path
     * is used.
     */
    private int orientation;

    /**
     * Cache for storing rendered previews.
     */
    private HashMap previewCache;
    private ImageCache imageCache;
    /**
     * Template keys whose preview bound without a load failure; a key leaves only when its
     * template fails to load, not on eviction.
     */
    private HashSet renderedKeys;
    /**
     * Null means bound positions are not reported.
     */
    private PreviewListener listener;
    /**
     * When true, landscape binds show black loading text and never render or touch either cache.
     */
    private boolean useLoadingPlaceholder;

    public TemplateGalleryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        this.orientation = context.getResources().getConfiguration().orientation;
        useLoadingPlaceholder = false;
        viewPool = new HashMap(POOL_SIZE);
        previewCache = new HashMap();
        poolIndex = 0;
        imageCache = ImageCache.getInstance();
        renderedKeys = new HashSet();
        listener = null;
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    public void setUseLoadingPlaceholder(boolean useLoadingPlaceholder) {
        this.useLoadingPlaceholder = useLoadingPlaceholder;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        // Example: the first twenty calls inflate views into slots 0 to 19; the twenty-first finds
        // the pool full and returns the slot 0 view, the next returns slot 1, and so on.
        if (viewPool.size() < POOL_SIZE) {
            // pool not full yet: inflate a new view
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.template_gallery_item_layout_land, null);
            } else {
                view = LayoutInflater.from(context).inflate(
                        R.layout.template_gallery_item_layout, null);
            }

            viewPool.put(poolIndex, view);
            advancePoolIndex();
        } else {
            // otherwise just cycle through cached views
            view = (View) viewPool.get(poolIndex);
            advancePoolIndex();
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Orientations other than portrait and landscape bind nothing.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            LinearLayout layout = (LinearLayout) view;
            ImageView img = (ImageView) layout.findViewById(R.id.thumbnail);
            // Column 7 holds the thumbnail file path, looked up through the shared image cache.
            BitmapDrawable bd = loadThumbnail(cursor.getString(7));
            img.setImageDrawable(bd);
        } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            FrameLayout layout = (FrameLayout) view;
            TextView tv = (TextView) layout.findViewById(R.id.template_preview);

            if (useLoadingPlaceholder) {
                tv.setBackgroundColor(Color.BLACK);
                tv.setText(R.string.template_loading);
            } else {
                bindPreview(cursor, tv);
            }
        }
    }

    /**
     * Binds the preview for the template keyed by column 2. On a cache miss, it loads the template
     * and renders it with a size argument of 180 times the screen density, e.g. 360 at density
     * 2.0, caching a non-null result. A null template shows the error text and forgets the key. On
     * a hit, the cached background and text are reapplied. In every case the listener then hears
     * the cursor position.
     */
    private void bindPreview(Cursor cursor, TextView tv) {
        String key = cursor.getString(2);
        int pos = cursor.getPosition();

        if (!previewCache.containsKey(key)) {
            TemplateFile template = TemplateUtil.loadTemplate(context, key);
            tv.setBackgroundColor(Color.WHITE);
            if (template != null) {
                TemplatePreview preview = TemplateUtil.renderTemplate(context,
                        tv, template, null, false,
                        (int) (180 * getDensity()));
                // The key counts as rendered even when renderTemplate returns null; nothing is
                // cached then, so the next bind renders again.
                renderedKeys.add(key);
                if (preview != null) {
                    previewCache.put(key, preview);
                }
            } else {
                tv.setText(R.string.template_error_msg);
                renderedKeys.remove(key);
            }
        } else {
            TemplatePreview p = (TemplatePreview) previewCache.get(key);
            tv.setBackgroundColor(p.backgroundColor);
            // The emoticon-replaced text is written back into the cached preview, so later hits
            // start from the already replaced text.
            p.text = EmoticonReplacer.getInstance(context).replaceEmoticons(
                    p.text, true);
            tv.setText(p.text);
            renderedKeys.add(key);
        }
        if (listener != null) {
            listener.onPreviewRendered(pos);
        }
    }

    /**
     * Returns the drawable cached under src, or decodes one from that path with null resources and
     * caches it under src.
     */
    private BitmapDrawable loadThumbnail(String src) {
        BitmapDrawable bd = null;
        if (imageCache.contains(src)) {
            bd = imageCache.get(src);
        } else {
            bd = new BitmapDrawable(null, src);
            imageCache.put(src, bd);
        }
        return bd;
    }

    /**
     * True once the template at pos has bound a preview without a load failure; evicting its
     * preview does not reset this.
     */
    public boolean isRenderedAt(int pos) {
        Cursor cursor = (Cursor) getItem(pos);
        String key = cursor.getString(2);
        return renderedKeys.contains(key);
    }

    /**
     * Drops only the cached preview, so the next bind at pos re-renders; renderedKeys is left
     * unchanged.
     */
    public void evictPreviewAt(int pos) {
        Cursor cursor = (Cursor) getItem(pos);
        String key = cursor.getString(2);
        previewCache.remove(key);
    }

    /**
     * Render a template with the given position.
     * 
     * @param pos
     * @param tv
     */
    public void bindPreviewAt(int pos, TextView tv) {
        // getItem moves the adapter's cursor to pos, so bindPreview reports that same position to
        // the listener.
        Cursor cursor = (Cursor) getItem(pos);
        bindPreview(cursor, tv);
    }

    /**
     * Builds the template's content URI from the id in column 0, e.g. id 12 gives templateUri with
     * the segment "/12" appended. It returns null when getItem yields no cursor.
     */
    public Uri getUriAt(int pos) {
        Cursor cursor = (Cursor) getItem(pos);
        Uri ret = null;
        if (cursor != null) {
            int id = cursor.getInt(0);
            ret = Uri.withAppendedPath(TemplateContract.templateUri, "/" + id);
        }
        return ret;
    }

    public String getTemplateKeyAt(int pos) {
        Cursor cursor = (Cursor) getItem(pos);
        String key = cursor.getString(2);
        return key;
    }

    public String getTitleAt(int pos) {
        Cursor cursor = (Cursor) getItem(pos);
        return cursor.getString(1);
    }

    /**
     * Formats the timestamp in column 4 with the pattern held in the template_date_format string.
     */
    public CharSequence getDateTextAt(int pos) {
        Cursor cursor = (Cursor) getItem(pos);
        long date = cursor.getLong(4);
        return DateFormat.format(context
                .getString(R.string.template_date_format), date);
    }

    public String getSizeTextAt(int pos) {
        Cursor cursor = (Cursor) getItem(pos);
        // Column 3 is read as an int and widened to long, so only int-range sizes reach
        // formatFileSize.
        long size = cursor.getInt(3);
        return MessageUtil.formatFileSize(size);
    }

    private void advancePoolIndex() {
        poolIndex++;
        // Wraps to 0 after slot 19, keeping the index inside the ring.
        poolIndex = poolIndex < POOL_SIZE ? poolIndex : 0;
    }

    private float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }
}
