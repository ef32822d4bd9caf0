/*
 * Gallery that notifies an optional listener whenever a fling gesture arrives, then lets the
 * normal fling proceed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class TemplateGallery extends Gallery {

    private TemplateChangeCallback flingListener;

    public TemplateGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The listener runs before the base fling handling; with no listener set, the gallery
        // behaves as a plain Gallery.
        if (flingListener != null) {
            flingListener.onTemplatesChanged();
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    public void setOnFlingListener(TemplateChangeCallback listener) {
    	this.flingListener = listener;
    }
}
