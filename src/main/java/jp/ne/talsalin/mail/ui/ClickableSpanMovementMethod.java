/*
 * Drives key and touch navigation between clickable spans in a TextView. The up, down, left and
 * right handlers call moveToSpan with a direction code and use the superclass scrolling only when
 * it returns false. moveToSpan searches only spans on the lines scrolled into view and uses the
 * buffer's selection as the cursor that marks the current span. A static marker span, placed by
 * onTakeFocus and cleared by initialize, changes how a missing selection is treated. Both keys and
 * touches activate spans through activateSpan.
 */
package jp.ne.talsalin.mail.ui;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * ScrollingMovementMethod that moves the selection between the visible
 * ClickableSpans with the arrow keys and activates a span on touch or with the
 * center and enter keys. URL spans show a list of link options instead of
 * being opened directly.
 */
public class ClickableSpanMovementMethod extends ScrollingMovementMethod {
    /**
     * A single NoCopySpan marker shared by every instance. onTakeFocus puts it at offset 0 on
     * backward focus, and moveToSpan checks whether it is attached.
     */
    private static Object span = new NoCopySpan.Concrete();

    private boolean openInNewWindow;

    public ClickableSpanMovementMethod(boolean inNewWindow) {
        this.openInNewWindow = inNewWindow;
    }

    /**
     * For a URLSpan, a one-entry list holding the URL is passed with openInNewWindow to the
     * MessageUtil options dialog, which is shown instead of opening the link. Any other span runs
     * its own onClick.
     */
    private void activateSpan(ClickableSpan ds, TextView widget) {
        if (ds instanceof URLSpan) {
            ArrayList items = new ArrayList();
            items.add(((URLSpan) ds).getURL());
            MessageUtil.createMessageOptionsDialog(widget.getContext(),
                items, this.openInNewWindow).show();
        }
        else {
            ds.onClick(widget);
        }
    }

    /**
     * Direction 1 activates the selected span, 2 selects the previous span and
     * 3 selects the next span within the visible lines.
     */
    private boolean moveToSpan(int direction, TextView widget, Spannable buffer) {
        boolean ret = false;
        Layout layout = widget.getLayout();

        // Sets the visible band in content pixels, without top and bottom padding. Example:
        // scrollY 100, height 500, padding 40 gives 100 to 560. Those pixels become lines, then
        // character offsets, and spans overlapping that range are the candidates.
        int padding =
            widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
        int areaTop = widget.getScrollY();
        int areaBot = widget.getHeight() + areaTop - padding;

        int lineTop = layout.getLineForVertical(areaTop);
        int lineBot = layout.getLineForVertical(areaBot);

        int startOff = layout.getLineStart(lineTop);
        int endOff = layout.getLineEnd(lineBot);

        ArrayList spans = new ArrayList();
        Object[] localSpans =
            buffer.getSpans(startOff, endOff, ClickableSpan.class);

        for (Object o : localSpans) {
            spans.add((ClickableSpan) o);
        }

        int selStart = Selection.getSelectionStart(buffer);
        int selEnd = Selection.getSelectionEnd(buffer);
        // Normalised because case 2 sets the selection with its anchor after its cursor, so the
        // raw start can be larger than the end.
        int selectionStart = Math.min(selStart, selEnd);
        int selectionEnd = Math.max(selStart, selEnd);

        // With no selection (-1) and the marker attached, the selection collapses to the end of
        // the text.
        if (selectionStart < 0) {
            if (buffer.getSpanStart(span) >= 0) {
                selectionEnd = selectionStart = buffer.length();
            }
        }

        // A selection below the visible lines collapses to MAX_VALUE and one above them to -1.
        // Either way start equals end, so the searches below accept every visible span.
        if (selectionStart > endOff) {
            selectionEnd = selectionStart = Integer.MAX_VALUE;
        }

        if (selectionEnd < startOff) {
            selectionEnd = selectionStart = -1;
        }

        switch (direction) {
        case 1:
            // Only a non-empty selection that covers exactly one clickable span is activated. ret
            // stays false in this case.
            if (selectionStart != selectionEnd) {
                ClickableSpan[] link =
                    buffer.getSpans(selectionStart, selectionEnd,
                        ClickableSpan.class);
                if (link.length == 1) {
                    activateSpan(link[0], widget);
                }
            }
            break;

        case 2:
            // Picks the candidate with the largest end that is still before selectionEnd. Example:
            // spans [5,10] and [20,30] with [20,30] selected: only end 10 qualifies, so [5,10] is
            // chosen. A collapsed selection accepts every span, which picks the last one.
            int bestStart = -1;
            int bestEnd2 = -1;

            for (int i = 0; i < spans.size(); i++) {
                int a = buffer.getSpanEnd(spans.get(i));

                if (a < selectionEnd || selectionStart == selectionEnd) {
                    if (a > bestEnd2) {
                        bestStart = buffer.getSpanStart(spans.get(i));
                        bestEnd2 = a;
                    }
                }
            }

            if (bestStart >= 0) {
                Selection.setSelection(buffer, bestEnd2, bestStart);
                ret = true;
            }

            break;

        case 3:
            // Picks the candidate with the smallest start after selectionStart. With [5,10]
            // selected, [20,30] is chosen. If none qualifies, bestEnd stays MAX_VALUE and the
            // selection is left unchanged.
            bestStart = Integer.MAX_VALUE;
            int bestEnd = Integer.MAX_VALUE;

            for (int i = 0; i < spans.size(); i++) {
                int a = buffer.getSpanStart(spans.get(i));

                if (a > selectionStart || selectionStart == selectionEnd) {
                    if (a < bestStart) {
                        bestStart = a;
                        bestEnd = buffer.getSpanEnd(spans.get(i));
                    }
                }
            }

            if (bestEnd < Integer.MAX_VALUE) {
                Selection.setSelection(buffer, bestStart, bestEnd);
                ret = true;
            }

            break;
        }

        return ret;
    }

    /**
     * Down and right both move to the next visible span, and up and left to the previous one. The
     * normal scroll runs only when no span was found.
     */
    @Override
    protected boolean down(TextView widget, Spannable buffer) {
        if (moveToSpan(3, widget, buffer)) {
            return true;
        }
        return super.down(widget, buffer);
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        Selection.removeSelection(text);
        text.removeSpan(span);
    }

    @Override
    protected boolean left(TextView widget, Spannable buffer) {
        if (moveToSpan(2, widget, buffer)) {
            return true;
        }
        return super.left(widget, buffer);
    }

    @Override
    public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode,
        KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Only the first key press activates, not auto-repeats. Case 1 always returns false,
            // so the event still reaches the superclass after activation.
            int repeat = event.getRepeatCount();
            if (repeat == 0) {
                if (moveToSpan(1, widget, buffer)) {
                    return true;
                }
            }
            // fall through
        default:
            return super.onKeyDown(widget, buffer, keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(TextView widget, Spannable buffer, int keyCode,
        KeyEvent event) {
        // Key-up is never consumed and is not passed to the superclass.
        return false;
    }

    @Override
    public void onTakeFocus(TextView widget, Spannable text, int dir) {
        Selection.removeSelection(text);
        // Backward focus attaches the marker as a zero-width point at offset 0. Forward focus
        // removes it.
        if ((dir & View.FOCUS_BACKWARD) != 0) {
            text.setSpan(span, 0, 0, Spannable.SPAN_POINT_POINT);
        }
        else {
            text.removeSpan(span);
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
        MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_DOWN) {

            // Converts the touch point from view pixels into layout coordinates. Example: y 50
            // with top padding 10 and scrollY 200 gives 240.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(off, off,
                ClickableSpan.class);

            if (links.length != 0) {
                // DOWN selects the span's text, UP activates it, and both are consumed. Other
                // actions on a span, and touches that miss every span, go to the superclass; a
                // DOWN or UP that misses also clears the selection.
                if (action == MotionEvent.ACTION_UP) {
                    activateSpan(links[0], widget);
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer
                        .getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                return true;
            }
            else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    @Override
    protected boolean right(TextView widget, Spannable buffer) {
        if (moveToSpan(3, widget, buffer)) {
            return true;
        }
        return super.right(widget, buffer);
    }

    @Override
    protected boolean up(TextView widget, Spannable buffer) {
        if (moveToSpan(2, widget, buffer)) {
            return true;
        }
        return super.up(widget, buffer);
    }

}
