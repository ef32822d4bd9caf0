/*
 * Base for spans drawn against their TextView's width. It holds the view weakly and reports zero
 * width, so these spans add no horizontal advance.
 */
package jp.ne.talsalin.mail.html.spans;

import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public abstract class ViewSpan extends ReplacementSpan implements Animatable {

    protected WeakReference viewRef;

    public ViewSpan(TextView view){
        super();
        viewRef = new WeakReference(view);
    }

    /**
     * Width inside the compound paddings, or 0 once the view has been collected.
     */
    protected int getAvailableWidth(){
        int width = 0;
        TextView view = (TextView) viewRef.get();
        if (view != null) {
            width = view.getWidth()
                      - view.getCompoundPaddingLeft()
                      - view.getCompoundPaddingRight();
        }
        return width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return 0;
    }
}
