package jp.ne.talsalin.mail.html;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Layout.Alignment;
import android.text.Selection;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashSet;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.gif.GifDecoder;
import jp.ne.talsalin.mail.html.spans.Animatable;
import jp.ne.talsalin.mail.html.spans.AnimatedImageSpan;
import jp.ne.talsalin.mail.html.spans.MarqueeSpan;
import jp.ne.talsalin.mail.html.spans.RefreshableImageSpan;
import jp.ne.talsalin.mail.html.spans.RuleSpan;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.ui.SizeLimitChecker;
import jp.ne.talsalin.mail.ui.StyleChangeListener;
import jp.ne.talsalin.mail.ui.EmoticonReplacer;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * <p>{@link EditText} that keeps style spans for composing rich mail bodies
 * and carries them over through cut, copy and paste within the editor.</p>
 */
public class RichTextEditor extends EditText {

    /**
     * May be null; paste and setBackgroundColor then skip the size check.
     */
    SizeLimitChecker messageSizeMonitor;
    ProgressDialog progressDialog;

    private boolean simpleMode = true;

    /**
     * Indicates if it's processing paste action.
     */
    boolean pasting;

    /**
     * Indicates if the paste operation is allowed to restore the style
     * information captured on cut or copy. It is set default to {@code true}.
     *
     * @see #setRichPaste(boolean)
     */
    private boolean richPaste;

    /**
     * Message 0 is posted 300 ms after a paste starts and is withdrawn only when no size check
     * follows.
     */
    Handler handler = new RichTextHandler(this);

    /**
     * Text and spans captured on the last cut or copy.
     */
    private EditorState state;
    private int backgroundColor = Color.WHITE;

    // copy the default values of the Attrs
    private Drawable presetBackground = this.getBackground();
    /**
     * Field initializers run after the EditText constructor, so these hold the background and text
     * colours set up from the attributes; restoreBackground and restoreTextColor return to them.
     */
    private ColorStateList defaultTextColors = this.getTextColors();

    /**
     * Indicates whether the editor is temporarily disabled.
     */
    boolean disabled = false;

    /**
     * Indicates whether a {@link MessageSizeCheckTask} is running.
     */
    boolean spanTaskRunning = false;

    /**
     * The paragraph alignment mode of the selection.
     */
    private Alignment alignment = Alignment.ALIGN_NORMAL;

    /**
     * The styler formatting changes in the text body.
     */
    RichTextFormatter styler;

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The styler is still null while the superclass constructor runs, which is why the
        // selection and text callbacks test it for null.
        styler = new RichTextFormatter(this);
        addTextChangedListener(new TextChangeWatcher(this));
        this.state = EditorState.create();
        this.pasting = false;
        // default value for rich paste feature is true
        this.richPaste = true;

        this.initProgressDialog(context);

    }

    /**
     * Copies spans touching start..end with offsets relative to start, clipped to the range.
     * Example: range 10..20, span 5..15 becomes 0..5 and span 12..30 becomes 2..10.
     */
    private void captureSelection(int start, int end) {
        // Cleared first so one capture never mixes with spans of an earlier cut or copy.
        state.clear();
        CharacterStyle[] spans = getEditableText().getSpans(start, end, CharacterStyle.class);
        if(spans != null && spans.length > 0) {
            int _start;
            int _end;
            int flags;
            for(CharacterStyle span : spans) {
                _start = getEditableText().getSpanStart(span);
                _end = getEditableText().getSpanEnd(span);
                flags = getEditableText().getSpanFlags(span);

                // adjust offsets
                if(_start < start) _start = 0;
                else               _start = _start - start;

                if(_end > end) _end = end - start;
                else           _end = _end - start;

                state.addSpan(_start, _end, span, flags);
            }
        }
        // The plain text is kept so a later paste can check that the clipboard still holds it.
        state.setText(getEditableText().toString().substring(start, end));
    }

    /**
     * Spans are rebuilt only if the clipboard text equals the captured text; otherwise the capture
     * is dropped. Offsets shift by start, so a record 0..3 pasted at 7 becomes 7..10.
     */
    private void restoreClipboardSpans(ClipboardManager cb, int start) {
        HashSet<SpanRecord> states = state.getSpans();
        String cable = state.getText();
        // validate clipboard with state
        if(!state.isEmpty()) {
            if(cb.getText().toString().equals(cable)) {
                // restore spans
                RuleSpan ruleSpan;
                RefreshableImageSpan rplSpan;
                AnimatedImageSpan animatedSpan;
                Drawable drawable;
                int _start;
                int _end;
                for(SpanRecord rec : states) {
                    _start = start + rec.start;
                    _end = start + rec.end;
                    // Only rule, refreshable image and animated image spans are rebuilt as new
                    // objects; other captured styles are not restored.
                    if(rec.span instanceof RuleSpan) {
                        int color = ((RuleSpan)rec.span).getColor();
                        ruleSpan = new RuleSpan(this, color);
                        styler.addSpanRecorded(ruleSpan, _start, _end, rec.flags, true);
                    } else if(rec.span instanceof RefreshableImageSpan) {
                        rplSpan = (RefreshableImageSpan)rec.span;
                        drawable = rplSpan.getDrawable();
                        String source = rplSpan.getSource();
                        Attachment callback = rplSpan.getListener();
                        RefreshableImageSpan newSpan = new RefreshableImageSpan(this, drawable, source, callback, simpleMode);
                        styler.addSpanRecorded(newSpan, _start, _end, rec.flags, true);
                        // The attachment also tracks the new copy, alongside the span it was cut
                        // or copied from.
                        if(callback != null) {
                            // register this style
                            callback.addSpan(newSpan);
                        }
                    } else if(rec.span instanceof AnimatedImageSpan) {
                        animatedSpan = (AnimatedImageSpan)rec.span;
                        GifDecoder frameSet = animatedSpan.getFrameSet();
                        String source = animatedSpan.getSource();
                        Attachment callback = animatedSpan.getCallback();
                        AnimatedImageSpan newSpan = new AnimatedImageSpan(frameSet, this, source, callback, simpleMode);
                        styler.addSpanRecorded(newSpan, _start, _end, rec.flags, true);
                        if(callback != null) {
                            // register this style
                            callback.addSpan(newSpan);
                        }
                    }
                }
            } else {
                // it's modified, abandon them
                state.clear();
            }
        }
    }

    /**
     * end is clipped to the text length; an empty or inverted range removes nothing. Only
     * MarqueeSpan instances are removed.
     */
    final void removeMarkerSpans(int start, int end) {
        int length = getText().length();
        if(length < end) end = length;
        CharacterStyle[] spans = null;
        if(end > start) {
            spans = getText().getSpans(start, end, CharacterStyle.class);
            if(spans != null && spans.length > 0) {
                for(CharacterStyle span : spans) {
                    if(span instanceof MarqueeSpan) {
                        getText().removeSpan(span);
                    }
                }
            }
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void insertRule(int color) {
        // Acts only with a plain caret and focus; otherwise the call does nothing.
        if(!hasSelection() && hasFocus()) {
            styler.insertRule(getSelectionStart(), color);
        }
    }

    public void initProgressDialog(Context context) {
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(SkinResourceManager.getDrawable("alert_dialog_icon",simpleMode));
        progressDialog.setMessage(context.getString(R.string.wait_for_composing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Insert the given <b>image</b> at the end of the text.
     *
     * @param image Image to insert
     * @param source The image's source
     */
    public void insertImage(Drawable image, String source) {
        // Always appends at the end, whatever the caret position.
        int position = getText().length();
        styler.insertImage(position, image, source, simpleMode);
    }

    public void insertDrawable(Drawable drawable, Attachment callback) {
        if(!hasSelection() && hasFocus()) {
            int position = getSelectionStart();
            styler.insertContentImage(position, drawable, callback, simpleMode);
        }
    }

    public void insertPictogram(GifDecoder frameSet, Attachment callback) {
        if(!hasSelection() && hasFocus()) {
            int position = getSelectionStart();
            styler.insertMailImage(position, frameSet, this, callback, simpleMode);
        }
    }

    public void setRichPaste(boolean richPaste) {
        this.richPaste = richPaste;
    }

    /**
     * Falls back to ALIGN_NORMAL when there is a selection or no focus.
     */
    public Alignment getSelectionAlignment() {
        Alignment alignment = Alignment.ALIGN_NORMAL;
        if(!hasSelection() && hasFocus()) {
            int position = getSelectionStart();
            alignment = styler.getAlignment(position);
        }
        return alignment;
    }

    public boolean undo() {
        if(disabled) return false;
        return styler.undo();
    }

    public boolean redo() {
        if(disabled) return false;
        return styler.redo();
    }

    /**
     * Restore the text color and the background, then return the formatted
     * text of the editor.
     *
     * @return formatted text
     */
    public String getHtmlContent() {
        // restore text color and background
        restoreTextColor();
        restoreBackground();
        return styler.takeText();
    }

    /**
     * Clear up style data kept by the formatter.
     */
    public void clearStyle() {
        styler.reset();
    }

    public void restoreTextColor() {
        this.setTextColor(this.defaultTextColors);
    }

    public void restoreBackground() {
        this.backgroundColor = Color.WHITE;
        this.setBackgroundDrawable(this.presetBackground);
    }

    public void reset() {
        if(styler != null) {
            styler.dropLatest();
        }
    }

    /**
     * @return The instance of {@link SizeLimitChecker} for this editor
     */
    public SizeLimitChecker getMessageSizeMonitor() {
        return messageSizeMonitor;
    }

    public MessageSizeCheckTask createSizeCheckTask() {
        return new MessageSizeCheckTask(this);
    }

    public SizeLimitChecker getSpanChangeListener() {
        return messageSizeMonitor;
    }

    public MessageSizeCheckTask createSpanTask() {
        return createSizeCheckTask();
    }

    public boolean isSpanTaskRunning() {
        return spanTaskRunning;
    }

    public void insertGif(GifDecoder frameSet, Attachment callback) {
        insertPictogram(frameSet, callback);
    }

    public void insertBitmap(BitmapDrawable bitmap, Attachment callback) {
        insertDrawable(bitmap, callback);
    }

    public void applyBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void undoLastEdit() {
        reset();
    }

    public CharSequence getContent() {
        return getHtmlContent();
    }

    /** Re-attaches and restarts the animated spans after the text was replaced. */
    public void refreshSpans() {
        // Walks every Animatable in the whole text.
        for (Animatable span : getText().getSpans(0, getText().length(), Animatable.class)) {
            span.attachView(this);
            span.start();
        }
    }

    public void clearState() {
        state.clear();
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isPasting() {
        return pasting;
    }

    /**
     * Notice the new location of the selection.
     *
     * @param selectionStart New starting edge of the selection
     * @param selectionEnd New ending edge of the selection
     *
     * @see TextView#onSelectionChanged(int, int)
     */
    @Override
    protected void onSelectionChanged(int selectionStart, int selectionEnd) {
        super.onSelectionChanged(selectionStart, selectionEnd);
        if (styler != null) {
            // Any caret move drops a pending colour or size.
            styler.setColorPending(false);
            styler.setSizePending(false);
            // Alignment is pushed to the styler only for a focused caret whose alignment differs
            // from the last one seen.
            if (!hasSelection() && hasFocus() && this.alignment != getSelectionAlignment()) {
                this.alignment = getSelectionAlignment();
                styler.setAlignment(getSelectionStart(), getSelectionEnd(), this.alignment, false);
            }
        }
    }

    /**
     * Trace event of text change for updating style spans.
     *
     * @param text text of the text field
     * @param start starting position of the change
     * @param lengthBefore number of characters to expel from the presenting
     *            text
     * @param lengthAfter count of characters to insert after that position
     *
     * @see TextView#onTextChanged(CharSequence, int, int, int)
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        /*
         * Apparently this method is called when the text is changed, however
         * not only because of the users. Handle only if #pasting is not on.
         */
        if(styler != null && !disabled && !pasting) {
            int colour = this.getTextColors().getDefaultColor();
            int size = (int) getTextSize();
            styler.onTextChanged(start, lengthBefore, lengthAfter, colour, size);
        }
    }

    /**
     * Handle cut, copy and paste so that the style spans of the selection are
     * captured and restored within the editor.
     *
     * @param id identifier of the menu action
     * @return true if it successfully interpreted the requested menu action
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if(android.R.id.cut == id || android.R.id.copy == id || android.R.id.paste == id) {
            /*
             * identify current location of the cursor, to process within the
             * selection area
             */
            int start = getSelectionStart();
            int end = getSelectionEnd();
            // Without focus the whole text is the working range.
            if(!isFocused()) {
                // if focus is lost, expand all the text
                start = 0;
                end = getEditableText().length();
            }
            // Orders a reversed selection; a selection start or end of -1 (no selection) is
            // clamped to 0.
            int min = Math.min(start, end);
            int max = Math.max(start, end);
            if(min < 0) {
                min = 0;
            }
            if(max < 0) {
                max = 0;
            }
            ClipboardManager cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            switch(id) {
                case android.R.id.cut: {
                    // Cut with an empty selection takes the whole text.
                    if(min == max) {
                        min = 0;
                        max = getEditableText().length();
                    }

                    // Spans must be captured before the delete below removes them.
                    captureSelection(min, max);
                    cb.setText(getEditableText().subSequence(min, max));
                    this.getEditableText().delete(min, max);
                    return true;
                }

                case android.R.id.copy: {
                    // Copy with an empty selection takes the whole text.
                    if(min == max) {
                        min = 0;
                        max = getEditableText().length();
                    }

                    captureSelection(min, max);
                    cb.setText(getEditableText().subSequence(min, max));
                    return true;
                }

                case android.R.id.paste: {
                    CharSequence paste = cb.getText();
                    if(paste != null) {
                        /*
                         * Set pasting flag.
                         */
                        pasting = true;

                        /*
                         * Schedule the progress dialog tick.
                         */
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 300);

                        if(!richPaste) {
                            // Plain paste drops line feeds and the two control characters;
                            // emoticon replacement below applies in both modes.
                            paste = paste.toString().replaceAll("\n", "").replaceAll("\u0081", "").replaceAll("\u007F", "");
                        }

                        Selection.setSelection(getEditableText(), max);
                        getEditableText().replace(
                                min,
                                max,
                                EmoticonReplacer.getInstance(getContext()).replaceEmoticons(paste, true));

                        /*
                         * Clipboard may contain previous state before the user
                         * start editing the body.
                         */
                        if(richPaste) {
                            // restore clipboard spans
                            restoreClipboardSpans(cb, min);
                        }

                        if(messageSizeMonitor != null) {
                            /*
                             * Check size of the body and see if the operation
                             * is allowed.
                             */
                            new MessageSizeCheckTask(this).execute();
                        } else {
                            /*
                             * No size monitor, just dismiss the dialog.
                             */
                            handler.removeMessages(0);
                            progressDialog.hide();
                        }
                        pasting = false;
                    }
                    // Returns true even for an empty clipboard, so EditText's own paste never
                    // runs.
                    return true;
                }
                default:
                    break;
            }
        }
        // Any other menu action is left to EditText.
        return super.onTextContextMenuItem(id);
    }

    public void setAlign(Alignment a) {
        styler.setAlignment(getSelectionStart(), getSelectionEnd(), a, true);
        this.alignment = a;
    }

    /**
     * Set the background color to the body.
     *
     * @param color new color code to use for the body
     */
    @Override
    public void setBackgroundColor(int color) {
        // The colour is applied first so the monitor sees it; if that puts the message over the
        // limit, the previous colour comes back and a toast is shown.
        int before = getBackgroundColor();
        super.setBackgroundColor(color);
        backgroundColor = color;
        if(messageSizeMonitor != null && messageSizeMonitor.isOverLimit()) {
            super.setBackgroundColor(before);
            backgroundColor = before;
            Toast.makeText(getContext(), R.string.edit_mail_failed, Toast.LENGTH_LONG).show();
            Log.d("RichTextEditor", "size exceed limit");
        } else {
            // Text colour is adapted only when the new background is kept.
            MessageUtil.setTextColorForBackground(this, backgroundColor);
        }
    }

    public void setBlinkEffect(boolean use) {
        // Needs a non-empty selection, unlike font colour and size.
        if(hasSelection()) {
            styler.setBlink(getSelectionStart(), getSelectionEnd(), use);
        }
    }

    public void setFontColor(int color) {
        styler.setColor(getSelectionStart(), getSelectionEnd(), color);
    }

    public void setFontSize(int size) {
        styler.setSize(getSelectionStart(), getSelectionEnd(), size);
    }

    public void setMarqueeEffect(boolean set, int loop) {
        if(hasSelection()) {
            styler.setMarquee(getSelectionStart(), getSelectionEnd(), set, loop);
        }
        // collapse the selection to its end
        setSelection(this.getSelectionEnd());
    }

    public void setMessageSizeMonitor(SizeLimitChecker monitor) {
        this.messageSizeMonitor = monitor;
    }

    public void setOnActionEnabledListener(StyleChangeListener listener) {
        styler.setListener(listener);
    }

    public void setPresetBackgroundDrawable(Drawable background) {
        this.presetBackground = background;
        // Applies at once and resets backgroundColor to white.
        restoreBackground();
    }

    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

}
