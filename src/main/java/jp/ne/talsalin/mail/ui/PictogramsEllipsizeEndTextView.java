/*
 * Draws text that contains pictograms, shortening it with an end ellipsis and passing the result
 * through EmoticonReplacer before super.onDraw runs. When ellipsizing is enabled,
 * ellipsizeIfNeeded caches the first text it sees together with the width and text size. If either
 * of those changes later, it reapplies the cached full text. The drawing step then ellipsizes to
 * the number of laid-out lines multiplied by the view width. New text has to be given through
 * setNewText so the cache is rebuilt.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that ellipsizes text containing pictograms at the end.
 * Ellipsizing is done when onDraw() is called.
 */
public class PictogramsEllipsizeEndTextView extends TextView {

    private boolean mEllipsizeEnabled = false;

    private CharSequence mOriginalText;
    /**
     * mTextCached is false until the first enabled draw, and setNewText resets it.
     */
    private boolean mTextCached;
    private int mLastWidth = -1;
    private float mLastTextSize = -1;

    public PictogramsEllipsizeEndTextView(Context context, AttributeSet attrs) {
     super(context, attrs);
    }
    /**
     * Check render status of TextView object.
     */
    private void ellipsizeIfNeeded() {

        if (mEllipsizeEnabled) {

            if (!mTextCached) {
                mTextCached = true;

                mOriginalText = getText();
                mLastWidth = getWidth();
                mLastTextSize = getTextSize();
            }

            // On the first enabled draw the values have just been stored, so this branch only runs
            // on later size or text-size changes.
            if (mLastWidth != getWidth() || mLastTextSize != getTextSize()) {
                mLastWidth = getWidth();
                mLastTextSize = getTextSize();

                // A length difference means an earlier draw replaced the text with a shortened
                // copy. Restoring the original lets the new size ellipsize from the full text.
                if (mOriginalText != null && mOriginalText.length() != getText().length()) {
                    setText(EmoticonReplacer.getInstance(getContext()).replaceEmoticons(mOriginalText, mEllipsizeEnabled));
                }
            }
        }
    }
    /**
     * Turns re-applying the original text on size changes on or off.
     */
    public void setEllipsizeEnabled(boolean enable) {
        mEllipsizeEnabled = enable;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        ellipsizeIfNeeded();

        Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }

        CharSequence text = getText();
        CharSequence ellipsizedText = layout.getText();
        // Texts of five characters or fewer are drawn as they are.
        if (text == null
                || ellipsizedText == null
                || text.length() <= 5) {
            super.onDraw(canvas);
            return;
        }

        int width = getWidth();
        // The budget covers every laid-out line. For example, 2 lines in a 300 px wide view give
        // TextUtils.ellipsize 600 px.
        int maxWidth = layout.getLineCount() * width;
        if (maxWidth > 0) {
            CharSequence result = TextUtils.ellipsize(text, getPaint(),
                    maxWidth, TextUtils.TruncateAt.END);
            // The text is replaced only when the ellipsized result is shorter than the text the
            // layout currently holds.
            if (result != null && result.length() < ellipsizedText.length()) {
                setText(EmoticonReplacer.getInstance(getContext()).replaceEmoticons(result, mEllipsizeEnabled));
            }
        }

        super.onDraw(canvas);
    }

    /**
     * ellipsizeIfNeeded() cannot work newly input text. So if new
     * text is set, must set this method.
     */
    public void setNewText(CharSequence text) {
        setText(text);
        // Clearing the flag makes the next enabled draw cache this text as the new original.
        mTextCached = false;
    }
}
