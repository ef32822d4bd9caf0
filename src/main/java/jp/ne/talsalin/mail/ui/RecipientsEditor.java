package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.text.Annotation;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;

import jp.ne.talsalin.mail.draft.RecipientAddress;

/**
 * A specialized TextView for use in the recipients editor, which
 * consists of a list of the recipients and some editing capabilities.
 * The popup window of possible completions is based on the last
 * token of the entered text rather than on the text as a whole.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

    /**
     * Also set as the view's tokenizer, so completion works on the last recipient only. Context
     * menu lookups use it as well.
     */
    private final RecipientTokenizer tokenizer;

    char separator = ',';

    /**
     * Text offset of the last ACTION_DOWN, or -1 when there was no layout. getContextMenuInfo uses
     * it to pick the recipient.
     */
    private int lastTouchOffset = -1;

    private Context mContext;


    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs,
              android.R.attr.autoCompleteTextViewStyle);
        this.tokenizer = new RecipientTokenizer(this, context, this);
        this.setTokenizer(tokenizer);
        this.mContext = context;
        // Asks the keyboard for a Next action and no full-screen extract editor.
        this.setImeOptions(EditorInfo.IME_ACTION_NEXT |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        addTextChangedListener(new AnnotationWatcher(this));
    }

    /**
     * Suggestions appear only while the cursor is at the end of the text. Editing an earlier
     * recipient therefore shows none.
     */
    public boolean enoughToFilter() {
        return super.enoughToFilter() &&
            this.getSelectionEnd() == getText().length();
    }

    /**
     * Touch coordinates are shifted by padding and scroll into layout space before mapping to a
     * text offset. The result is -1 when there is no layout yet.
     */
    private int offsetForTouch(int touchedX, int touchedY) {

        // Let superclass figure out where user clicked
        final int LEFT_PADDING = getCompoundPaddingLeft();
        final int TOP_PADDING = getExtendedPaddingTop();

        int x = touchedX - LEFT_PADDING;
        int y = touchedY - TOP_PADDING;

        x += getScrollX();
        y += getScrollY();

        // Map the x and y that we need to the closest string offset that
        // the user has touched

        Layout layout = getLayout();
        // No layout; we can't do anything
        if (layout == null) {
            return -1;
        }
        final int line = layout.getLineForVertical(y);
        final int offset = layout.getOffsetForHorizontal(line, x);

        return offset;
    }

    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        if (lastTouchOffset >= 0) {
            Spanned text = this.getText();
            if (lastTouchOffset <= text.length()) {
                // The token around the touched offset is the recipient. An empty token (start ==
                // end) gives no menu info.
                int start = tokenizer.findTokenStart(text, lastTouchOffset);
                int end = tokenizer.findTokenEnd(text, start);
                if (end != start) {
                    RecipientAddress ra =
                        RecipientAddress.create(getRecipientText(this.getText(),
                                    start, end, getContext()), false);

                    return new RecipientContextMenuInfo(ra);
                }
            }
        }

        return null;
    }

    /**
     * Returns the recipientText surrounded by annotation spans.
     *
     * @param text      The spanned text from which to extract the annotation.
     * @param start     Start of the recipient text within text
     * @param end       End of the recipient text within text
     */
    private static String getRecipientText(Spanned text, int start, int end,
            Context context) {
        // extracts the name or number of a recipient
        // from a recipient annotation string
        return getAnnotatedText("number", text, start, end, context);
    }

    // finds an annotation in the text between start and end offsets,
    // and returns the value corresponding to the key.
    private static String getAnnotatedText(String key, Spanned text,
                                           int start, int end, Context context) {
        // The first "number" annotation inside the token wins over the visible text. If none is
        // found, or its value is empty, the raw substring is returned.
        Annotation[] annotation = text.getSpans(start, end, Annotation.class);

        String value = findAnnotationValue(annotation, key);
        // return annotated text if found value, else, return original text
        return TextUtils.isEmpty(value)?TextUtils.substring(text, start, end):value;

    }

    //finds an annotation in an array that contains the specified key.
    private static String findAnnotationValue(Annotation[] annotations,
                                              String key) {
        for (int i = 0; i < annotations.length; i++) {
            if (annotations[i].getKey().equals(key)) {
                return annotations[i].getValue();
            }
        }
        // An empty string means "not found" to the isEmpty check in getAnnotatedText.
        return "";
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        final int touchX = (int) event.getX();
        final int touchY = (int) event.getY();

        // Only ACTION_DOWN updates the offset, so a long-press menu uses where the finger first
        // went down.
        if (action == MotionEvent.ACTION_DOWN) {
            // Remember which offset was touched
            lastTouchOffset = offsetForTouch(touchX, touchY);
        }

        return super.onTouchEvent(event);
    }
}
