package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;

/**
 * The attachments of a partly received mail that are still on the server, each with a
 * check box, and the button that receives the checked ones.
 */
public class UnloadMessageView extends LinearLayout {
    Context context;
    /**
     * Holds the checked attachments. checkedCount and checkedSize are kept in step with it by the
     * check listener.
     */
    List selectedAttachments = new ArrayList();
    ActionCallback callback;
    int checkedCount;
    long checkedSize;
    Button continueButton;

    public UnloadMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Shows one row for each attachment; the view is hidden when there is none.
     */
    public void setAttachments(List attachments) {
        // Everything is reset, including the counts, so calling this again replaces the rows
        // rather than adding to them.
        removeAllViews();
        selectedAttachments.clear();
        checkedCount = 0;
        checkedSize = 0;
        // All rows share one listener.
        AttachmentCheckListener listener = new AttachmentCheckListener(this);
        for (Object attachment : attachments) {
            addView(new AttachmentFileItem(context, (Attachment) attachment, listener));
        }
        continueButton = new Button(context);
        // The button starts with a count of 0 because no row is checked yet.
        continueButton.setText(context.getString(R.string.continue_receive_button_text, 0));
        continueButton.setOnClickListener(new ContinueReceiveClickListener(this));
        // The button is always added last, below the rows.
        addView(continueButton);
        // The view is hidden when the list is empty, even though the button was still added.
        setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The number of checked attachments.
     */
    public int getAvailableCount() {
        return checkedCount;
    }
}
