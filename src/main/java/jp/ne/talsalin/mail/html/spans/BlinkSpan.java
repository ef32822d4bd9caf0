/*
 * Toggles text between visible and fully transparent about once a second. Each redraw of the span
 * through updateDrawState queues run one second later. run flips the flag and invalidates the
 * view, which redraws it and queues the next toggle.
 */
package jp.ne.talsalin.mail.html.spans;

import android.os.Handler;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class BlinkSpan extends CharacterStyle implements Runnable, Animatable {

    private WeakReference viewRef;
    private Handler handler;
    private boolean visible;

    public BlinkSpan(TextView view){
        super();

        viewRef = new WeakReference(view);

        if(view != null) {
            handler = new Handler(view.getContext().getMainLooper());
        }
    }

    @Override
    public void start() {
        handler.postDelayed(this, 1000L);
    }

    public void attachView(TextView view){
        viewRef = new WeakReference(view);
        if(view != null) {
            handler = new Handler(view.getContext().getMainLooper());
        }
    }

    @Override
    public void run() {
        // Drops any other queued copies, so many redraws collapse into a single pending toggle.
        handler.removeCallbacks(this);

        visible = !visible;
        TextView view = (TextView) viewRef.get();
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        TextView view = (TextView) viewRef.get();

        if (view != null) {
            if (!visible) {
                // Alpha 0 hides the glyphs but keeps their layout space.
                textPaint.setAlpha(0);
            }

            handler.postDelayed(this, 1000L);
        }
    }
}
