/*
 * Shows one message attachment as a row whose visibility and progress bar follow the attachment's
 * numeric status and an active flag. bindAttachment posts updateVisibility to the view's queue,
 * while setActive applies it at once. Both end in the same status table: status 1 shows the bar
 * and sends the progress handler message 0, status 2 hides the bar and calls onFailed, and the
 * other cases hide the bar or the whole row. Subclasses look up the child views, call initHandler
 * when progress must be tracked, and override onFailed. Rows order among themselves through
 * compareTo, which delegates to MessageUtil.compareAttachments.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.util.MessageUtil;

public class AttachmentView extends LinearLayout implements Comparable {
    protected Attachment attachment;
    protected TextView description;
    protected ImageView typeImage;
    protected ProgressBar progressBar;
    /**
     * Starts false, so until setActive(true) runs, every attachment whose status is not 2 leaves
     * the row hidden.
     */
    protected boolean active = false;
    protected Handler handler;
    protected Context context;

    /**
     * Posted by bindAttachment, so the visibility refresh runs later from the view's message queue
     * rather than inside the caller.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibility();
        }
    };

    /**
     * Grants read permission on the attachment uri to whichever app handles the VIEW intent; when
     * no default activity resolves, the method returns without any feedback.
     */
    protected void openAttachment() {
        PackageManager pm = context.getPackageManager();
        Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
        openAttachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openAttachmentIntent.setDataAndType(attachment.uri, attachment.mimeType);

        List<ResolveInfo> list = pm.queryIntentActivities(openAttachmentIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // check if there is an activity available
        if (list.size() > 0) {
            context.startActivity(openAttachmentIntent);
        }
    }

    final public void setActive(boolean on) {
        // While the bound attachment has status 2 the flag is frozen, so a row already styled by
        // onFailed keeps that look regardless of activation.
        if (attachment == null || attachment.status != 2) {
            active = on;
            updateVisibility();
        }
    }

    // status 1 shows the download progress, status 2 is handed to onFailed()
    private void updateVisibility() {
        // Active with status 1: bar and row visible, handler pinged. Active with status 0 or 3:
        // only the bar is hidden and the row keeps its current visibility. Active with any other
        // status except 2: row shown. Inactive, or no attachment: row and bar hidden, except that
        // status 2 always goes to onFailed.
        if (active) {
            if (attachment != null) {
                if (attachment.status == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                    setVisibility(View.VISIBLE);
                    // Requires initHandler to have run first, because handler stays null until
                    // then.
                    handler.sendEmptyMessage(0);
                } else {
                    if (attachment.status == 2) {
                        progressBar.setVisibility(View.GONE);
                        onFailed();
                    } else if (attachment.status == 0
                            || attachment.status == 3) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        setVisibility(View.VISIBLE);
                    }
                }
            } else {
                progressBar.setVisibility(View.GONE);
                setVisibility(View.GONE);
            }
        } else {
            if (attachment != null
                    && attachment.status == 2) {
                progressBar.setVisibility(View.GONE);
                onFailed();
            } else {
                progressBar.setVisibility(View.GONE);
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called for status 2 whether or not the row is active; empty here, so only subclasses change
     * the row's look.
     */
    protected void onFailed() {

    }

    public void bindAttachment(Attachment attachment) {
        this.attachment = attachment;
        // The refresh is deferred through post; binding null ends with the row GONE, whether or
        // not it is active.
        post(updateRunnable);
    }

    public int compareAttachment(AttachmentView another) {
        return MessageUtil.compareAttachments(attachment,
                another.getAttachment());
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not an AttachmentView throws ClassCastException;
        // AttachmentsViewerLayout's TreeSet relies on this ordering.
        return compareAttachment((AttachmentView) another);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    final protected void initHandler() {
        // The handler is tied to the main looper. The immediate updateVisibility runs while active
        // is usually still false, so the row goes GONE unless the status is 2.
        handler = new AttachmentProgressHandler(this, context
                .getMainLooper());
        updateVisibility();
    }

    public boolean showIfReady() {
        // Acts only on a visible row that has both an attachment and a handler. Status 1 or 4
        // shows the bar, sends message 0 and returns true, which lets startObserving stop after
        // the first row started.
        if (getVisibility() == View.VISIBLE && attachment != null
                && handler != null) {
            if (attachment.status == 1
                    || attachment.status == 4) {
                progressBar.setVisibility(View.VISIBLE);
                handler.sendEmptyMessage(0);

                return true;
            }
        }

        return false;
    }

    final public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        // Plain assignment with no visibility refresh; subclasses override it to fill their own
        // child views.
        this.attachment = attachment;
    }
}
