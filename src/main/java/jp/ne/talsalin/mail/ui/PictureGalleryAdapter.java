/*
 * Backs a picture gallery with a cursor of _id and path rows. Each cell shows a thumbnail decoded
 * from the row's file path. applyPictureSpan decodes the chosen file with GifDecoder and places it
 * as an AnimatedImageSpan over a caption TextView's text.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.gif.GifDecoder;
import jp.ne.talsalin.mail.html.spans.AnimatedImageSpan;

public class PictureGalleryAdapter extends CursorAdapter {

    /**
     * Columns the cursor must provide; CursorAdapter itself requires the _id column.
     */
    public static final String[] projection = {
        "_id", "path",
    };

    private LayoutInflater inflater;
    private boolean showCaption;

    public PictureGalleryAdapter(Context c, Cursor cursor, boolean showCaption) {
        super(c, cursor);

        inflater = LayoutInflater.from(c);
        this.showCaption = showCaption;
    }

    /**
     * Reads the row the shared cursor is currently on, not a given position, so it depends on the
     * last call that moved the cursor.
     */
    public String getCurrentPath() {
        Cursor cursor = getCursor();
        return cursor.getString(cursor.getColumnIndex("path"));
    }

    public void applyPictureSpan(TextView editableView, int position) {
        // CursorAdapter.getItem moves the shared cursor to position, so the cursor stays on that
        // row afterwards.
        Cursor cursor = (Cursor) getItem(position);
        String path = cursor.getString(cursor.getColumnIndex("path"));

        try {
            GifDecoder decoder = GifDecoder.open(new FileInputStream(path));
            AnimatedImageSpan span = new AnimatedImageSpan(decoder, editableView, null, showCaption);
            // The span runs from 0 to the view's current text length, covering all of its text.
            editableView.getEditableText().setSpan(span, 0, editableView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (FileNotFoundException e) {
            // A missing file, a read error or running out of memory while decoding leaves the
            // caption unchanged.
            Log.d("DecorePictureViewerAdapter", "", e);
        } catch (IOException e) {
            Log.d("DecorePictureViewerAdapter", "", e);
        } catch (OutOfMemoryError e) {
            
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndex("path"));
        // The path constructor decodes the whole file into a bitmap on every bind.
        BitmapDrawable thumb = new BitmapDrawable(path);

        LinearLayout layout = (LinearLayout) view;
        ImageView  image = (ImageView) layout.findViewById(R.id.thumbnail);
        image.setImageDrawable(thumb);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; bindView expects the root to be a LinearLayout containing
        // R.id.thumbnail.
        return inflater.inflate(R.layout.decore_picture_viewer_gallery_item_layout, null);
    }

}
