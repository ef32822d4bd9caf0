/*
 * Draws a decoded GIF inline in text and cycles its frames on the view's main looper. The
 * constructor or attachView wraps each decoded bitmap in a drawable sized for the view and creates
 * a FrameHandler. Each draw paints the current frame and calls tick, which queues the next wake-up
 * and invalidates the view. Once the frame's delay has elapsed, draw also advances to the next
 * frame. The view is held weakly, so once it is collected tick stops reposting and the cycle ends.
 */
package jp.ne.talsalin.mail.html.spans;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.SourcedSpan;
import jp.ne.talsalin.mail.gif.GifDecoder;
import jp.ne.talsalin.mail.util.MessageUtil;

public class AnimatedImageSpan extends ReplacementSpan implements SourcedSpan, Animatable {

    private int frameWidth;
    private int frameHeight;
    private long lastFrameTime;
    /**
     * Weak, so a span that outlives its TextView does not keep it alive; each use checks get() for
     * null.
     */
    private WeakReference viewRef;

    private GifDecoder frameSet;
    private BitmapDrawable[] frames;

    private int frameIndex = 0;
    /**
     * Milliseconds the current frame stays on screen; replaced by the decoder's delay each time
     * the frame advances.
     */
    private int frameDuration = 1000;
    /**
     * Message id that FrameHandler matches on; package-private because FrameHandler reads it.
     */
    int frameMessage = 1;

    private Handler handler;

    private int position;
    private String source;
    private Attachment callback;

    private boolean fitToView;

    public AnimatedImageSpan(GifDecoder frameSet, TextView view, String source, Attachment callback, boolean fitToView) {
        this(frameSet, view, source, 0, callback, fitToView);
    }
    public AnimatedImageSpan(GifDecoder frameSet, TextView view, String source, boolean fitToView) {
        this(frameSet, view, source,0, null, fitToView);
    }
    public AnimatedImageSpan(GifDecoder frameSet, TextView view, String source, int position, Attachment callback, boolean fitToView) {
        super();

        this.fitToView = fitToView;
        this.viewRef = new WeakReference(view);
        if (view != null) {
            this.handler = new FrameHandler(this, view.getContext().getMainLooper());
        }
        this.position = position;
        this.setFrameSet(frameSet);
        this.source = source;
        this.callback = callback;
    }

    /**
     * Rebuilds the drawables from the decoder's bitmaps and sizes each one for the current view.
     * frameWidth and frameHeight end up holding the last frame's bounds, and layout uses that
     * size. Resetting lastFrameTime makes the next draw treat the first frame as already due.
     */
    private void setFrameSet(GifDecoder frameSet){
        this.frameSet = frameSet;
        lastFrameTime = 0;

        frameDuration = frameSet.getCurrentDelay();

        Bitmap[] frames = frameSet.getFrames();
        this.frames = new BitmapDrawable[frames.length];

        for (int i = 0; i < frames.length; i++) {
            this.frames[i] = new BitmapDrawable(null, frames[i]);
            MessageUtil.setDrawableBounds(this.frames[i], (TextView) viewRef.get(), position, fitToView);
            this.frameHeight = this.frames[i].getBounds().height();
            this.frameWidth = this.frames[i].getBounds().width();
        }
    }

    private BitmapDrawable getCurrentFrame() {
        return this.frames[frameIndex];
    }

    private void advanceFrame() {
        frameIndex++;
        if (frameIndex > this.frames.length - 1) {
            frameIndex = 0;
        }
    }

    @Override
    public void start() {
        TextView view = (TextView) viewRef.get();
        if (view != null) {
            if (handler == null) {
                handler = new FrameHandler(this, view.getContext().getMainLooper());
            }
        }
    }

    /**
     * Rebinds to a new view, replacing the handler and recomputing the drawable bounds against the
     * new view.
     */
    public void attachView(TextView view){
        this.viewRef = new WeakReference(view);
        if (view != null) {
            this.handler = new FrameHandler(this, view.getContext().getMainLooper());
        }
        setFrameSet(frameSet);
    }

    @Override
    public void setSource(String source){
        // The constructor stores the source as given, while this setter prefixes it with the cid:
        // scheme.
        this.source = "cid:" + source;
    }

    public void setCallback(Attachment callback){
        this.callback = callback;
    }

    void tick() {
        if (handler != null) {
            handler.removeMessages(frameMessage);

            // Delays under 100 ms are raised to 1000 ms; for example, a frame delay of 50 becomes
            // a one-second wake-up.
            if (frameDuration < 100) {
                frameDuration = 1000;
            }
            TextView view = (TextView) viewRef.get();
            if (view != null) {
                // The delayed message brings FrameHandler back to tick, and invalidate triggers
                // draw, which calls tick again, so the loop runs while a handler exists and the
                // view is alive.
                handler.sendEmptyMessageDelayed(frameMessage, this.frameDuration);
                view.invalidate();
            }
        }
    }

    public String getSource(){
        return source;
    }

    public GifDecoder getFrameSet(){
        return frameSet;
    }

    public Attachment getCallback(){
        return callback;
    }

    /**
     * With the handler gone tick does nothing, so no more wake-ups are posted; start creates a
     * fresh handler to resume.
     */
    public void stopAnimation(){
        this.handler = null;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
            int start, int end, float x,
            int top, int y, int bottom, Paint paint) {

        long now = android.os.SystemClock.uptimeMillis();
        // Backdates the first draw by one frame so it advances at once; now 5000 and duration 100
        // give 4900, and 5000 >= 4900 + 100.
        if (this.lastFrameTime==0) {
            this.lastFrameTime = now - this.frameDuration;
        }

        BitmapDrawable frame = this.getCurrentFrame();

        canvas.save();
        // Aligns the image's bottom edge with the bottom of the line.
        canvas.translate(x, bottom - this.frameHeight);
        frame.draw(canvas);
        canvas.restore();
		
        tick();

        if (now >= this.lastFrameTime + this.frameDuration)
        {
          this.lastFrameTime = now;
          advanceFrame();
          GifDecoder decoder = this.frameSet;
          decoder.nextFrame();
          // Keeps the drawable index and the decoder in step, then takes the new frame's delay.
          this.frameDuration = decoder.getCurrentDelay();
        }
    }

    @Override
    public int getSize(
        Paint paint, CharSequence text,
        int start, int end,
        Paint.FontMetricsInt fm) {

        if (fm != null)
        {
          // Makes the line at least as tall as the image, with the whole image above the baseline.
          fm.ascent = -this.frameHeight;
          fm.descent = 0;
          fm.top = fm.ascent;
          fm.bottom = 0;
        }
        return this.frameWidth;
    }

}
