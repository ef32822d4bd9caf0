/*
 * An ImageSpan that remembers its image source and keeps its drawable sized for a TextView. The
 * constructor and start both pass the drawable, view, alignment and fit flag to
 * MessageUtil.setDrawableBounds. start then invalidates the view so it redraws with the new
 * bounds. Unlike the other spans here, it holds the view by a strong reference.
 */
package jp.ne.talsalin.mail.html.spans;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.widget.TextView;

import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.SourcedSpan;
import jp.ne.talsalin.mail.util.MessageUtil;

public class RefreshableImageSpan extends ImageSpan implements SourcedSpan, Animatable {

    private TextView view;
    private String source;
    private boolean cached;
    /**
     * Passed only to the bounds helper; the ImageSpan itself is built with its default alignment.
     */
    private int alignment;
    private Attachment listener;
    private boolean fitToView;

    /**
     * The shorter constructors pass cached as false and alignment as 0.
     */
    public RefreshableImageSpan(TextView view, Drawable drawable, String source, Attachment listener, boolean fitToView) {
        this(view, drawable, source, false, 0, listener, fitToView);
    }
    public RefreshableImageSpan(TextView view, Drawable drawable, String source, boolean fitToView) {
        this(view, drawable, source, false, 0, null, fitToView);
    }

    public RefreshableImageSpan(TextView view, Drawable drawable, String source, boolean cached, int verticalAlignment, Attachment listener, boolean fitToView) {
        super(drawable, source);

        this.fitToView = fitToView;
        this.source = source;
        this.cached = cached;
        this.alignment = verticalAlignment;
        this.view = view;
        MessageUtil.setDrawableBounds(getDrawable(), this.view, this.alignment, this.fitToView);
        this.listener = listener;
    }

    @Override
    public void start() {
        MessageUtil.setDrawableBounds(getDrawable(), view, alignment, fitToView);
        view.invalidate();
    }

    @Override
    public void attachView(TextView view) {
        // Only swaps the view; bounds are not recomputed until start is called.
        this.view = view;
    }

    @Override
    public void setSource(String source){
        // Stored with the cid: prefix here, but without it when given to the constructor.
        this.source = "cid:" + source;
    }

    public void setListener(Attachment listener){
        this.listener = listener;
    }

    public Attachment getListener(){
        return listener;
    }


    public boolean isCached(){
        return cached;
    }

    public String getSource(){
        return source;
    }
}
