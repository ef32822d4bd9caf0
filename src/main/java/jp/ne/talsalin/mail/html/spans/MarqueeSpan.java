/*
 * Scrolls a run of text across the full width of its TextView. start waits for layout and resets
 * the scroll, and 300 ms later the handler switches to SCROLLING. step then moves the offset every
 * 33 ms until it passes scrollLength, then queues another start. draw places the text from that
 * offset and measures what it drew, so the next pass can extend the scroll distance by the text's
 * width. In mode 2 the direction flips after each run.
 */
package jp.ne.talsalin.mail.html.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.ne.talsalin.mail.html.TextScale;
import jp.ne.talsalin.mail.ui.CenteredDrawableSpan;

public class MarqueeSpan extends ViewSpan implements Animatable {

    /**
     * States
     */
    static final byte STOPPED = 0;
    static final byte RUNNING = 1;
    static final byte SCROLLING = 2;

    /**
     * Message ids
     */
    static final int MSG_START = 1;
    static final int MSG_TICK = 2;
    static final int MSG_RESTART = 3;

    /**
     * Distance in pixels one run covers: the available width, plus the text width once draw has
     * measured it.
     */
    private float scrollLength;

    private float scrollOffset;

    /**
     * Pixels per tick, density × 50 / 33; with ticks every 33 ms that is about 50 dp per second,
     * or about 3.03 px per tick at density 2.
     */
    private float scrollSpeed;

    /**
     * Text width measured in an earlier draw pass; backward scrolling starts shifted left by this
     * much.
     */
    private int shiftBase;

    /**
     * Width drawn so far in the current draw pass; it places each later piece right after the
     * earlier ones.
     */
    private int pendingShift;

    private int mode;

    private boolean forward;

    /**
     * Start index of the first draw call seen; a later call with this start marks a new pass.
     */
    private int lastStart;

    /**
     * Package-private because MarqueeHandler reads and writes it.
     */
    byte state = STOPPED;

    private Handler handler;

    public MarqueeSpan(TextView view, int mode) {
        super(view);
        this.mode = mode;
        forward = true;
        pendingShift = 0;
        shiftBase = 0;
        lastStart = -1;

        // Without a view there is no handler, and scrolling is not started.
        if (view != null) {
                this.scrollSpeed = view.getContext().getResources().getDisplayMetrics().density * 50.0f / 33.0f;
                this.handler = new MarqueeHandler(this);
                start();
        }
    }

    /**
     * Forward, x moves left from the right edge (width 400 and offset 100 give 300); backward, x
     * starts at minus the text width and moves right.
     */
    private int computeOffset(CharSequence text, final int start, final int end, final Paint paint) {
        if (forward) {
            return (int) (getAvailableWidth() - scrollOffset);
        } else {
            return (int) scrollOffset - shiftBase;
        }
    }

    private void resetScroll() {
        scrollOffset = 0;
        TextView view = (TextView) viewRef.get();
        if (view != null) {
            view.invalidate();
        }
    }


    @Override
    public void start() {
        final TextView view = (TextView) viewRef.get();
        if (view == null) {
            stop();
        } else {
            state = RUNNING;
            // With no layout there is no width to scroll over, so a restart is queued; the handler
            // accepts it because the state is already RUNNING.
            if (view.getLayout() == null) {
                // Layout not ready yet, retry later
                handler.sendEmptyMessageDelayed(MSG_RESTART, 300);
            } else {
                scrollOffset = 0.0f;
                scrollLength = getAvailableWidth();
                view.invalidate();
                handler.sendEmptyMessageDelayed(MSG_START, 300);
            }
        }
    }

    public void attachView(TextView view) {
        this.viewRef = new WeakReference(view);
        if (view != null) {
                this.scrollSpeed = view.getContext().getResources().getDisplayMetrics().density * 50.0f / 33.0f;
                this.handler = new MarqueeHandler(this);
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Each tick moves scrollSpeed pixels and queues the next tick. At the end the offset is
     * clamped and a restart is queued 300 ms later. In mode 2 the direction also flips and the
     * offset returns to zero.
     */
    void step() {
        if (state != SCROLLING){
            return;
        }

        // Removing any queued tick first keeps at most one tick pending.
        handler.removeMessages(MSG_TICK);
        TextView view = (TextView) viewRef.get();
        if (view != null) {
            scrollOffset += scrollSpeed;
            if (scrollOffset > scrollLength) {
                scrollOffset = scrollLength;
                handler.sendEmptyMessageDelayed(MSG_RESTART, 300);

                // Two-way mode reverses direction at the end
                if (2 == mode){
                    forward = !forward;
                    resetScroll();
                }
            } else {
                // 30 FPS
                handler.sendEmptyMessageDelayed(MSG_TICK, 33);
            }
            view.invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {

        final int j;
        if (-1 == lastStart){
            lastStart = start;
        }

        // On the first call of a new pass, the width measured in the last pass becomes shiftBase
        // and is added to scrollLength. This happens only while scrollLength still equals the bare
        // width, so once per start. Width 400 and text 150 give scrollLength 550, so forward
        // scrolling ends at x = -150 with the text just off the left edge.
        if(lastStart == start){
            if(getAvailableWidth() == scrollLength && pendingShift > 0){
                scrollLength += shiftBase = pendingShift;
            }
            pendingShift = 0;
        }

        j = computeOffset(text, start, end, paint) + pendingShift;

        // The x passed in by layout is not used; position comes from the scroll offset. The paint
        // is cast to TextPaint for its baseline shift.
        final int baseline = y + ((TextPaint) paint).baselineShift;
        if (text instanceof Spanned) {
            // Check for CenteredDrawableSpan
            CenteredDrawableSpan spans[] = ((Spanned) text).getSpans(start, end, CenteredDrawableSpan.class);
            // When drawables sit in the range, only they are drawn, each at the running offset,
            // and their sizes advance it; the plain text is skipped.
            if (spans != null && spans.length > 0) {

                for (CenteredDrawableSpan span : spans) {
                    final int spanStart = ((Spanned) text).getSpanStart(span);
                    final int spanEnd = ((Spanned) text).getSpanEnd(span);
                    span.draw(canvas, text, spanStart, spanEnd, j, top, baseline, bottom, paint);
                    pendingShift += span.getSize(paint, text, spanStart, spanEnd, null);
                }
            } else {
                canvas.drawText(text, start, end, j, baseline, paint);
                pendingShift += paint.measureText(text, start, end);
            }
        } else {
            canvas.drawText(text, start, end, j, baseline, paint);
            pendingShift += paint.measureText(text, start, end);
        }
    }

    /**
     * Clears every queued message so no tick or restart brings the scroll back, then rewinds and
     * redraws.
     */
    public void stop() {
        state = STOPPED;
        handler.removeMessages(MSG_START);
        handler.removeMessages(MSG_RESTART);
        handler.removeMessages(MSG_TICK);
        resetScroll();
    }

    /**
     * Sets the line's ascent to the largest TextAppearanceSpan size in the range, ignoring -1, or
     * to the default text size when none is set; sizes 24 and -1 give 24. The width comes from
     * ViewSpan, so the span takes no horizontal room.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (text instanceof Spannable && viewRef.get() != null) {
            TextAppearanceSpan textAppearanceSpans[] = ((Spannable) text).getSpans(start, end, TextAppearanceSpan.class);
            int textSize = 0;
            for (TextAppearanceSpan span : textAppearanceSpans) {
                int size = span.getTextSize();
                if(-1 != size && size > textSize){
                    textSize = size;
                }
            }
            if(textSize == 0){
                textSize = TextScale.getDefaultTextSize(((TextView) viewRef.get()).getContext());
            }

            if (fm != null) {
                fm.ascent = -textSize;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
        }
        return super.getSize(paint, text, start, end, fm);
    }

}
