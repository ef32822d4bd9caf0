/*
 * Lays out a message's attachments as a vertical list of typed AttachmentView rows and, when
 * observing, keeps them in step with the attachment content provider. setAttachments fills the
 * list through populate, which inflates one row per non-hidden attachment, orders the rows with a
 * TreeSet, and hides the whole layout when no row ended up visible. startObserving registers a
 * ContentObserver and activates the rows. The package-visible reload re-reads attachments by
 * messageId and rebinds only rows whose status changed. stopObserving unregisters, reloads once
 * more and deactivates the rows, while clear drops rows, data, observer and listener.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.provider.AddressUtils;
import jp.ne.talsalin.mail.provider.AttachmentContract;

public class AttachmentsViewerLayout extends LinearLayout {
    private Context context;
    /**
     * Holds every attachment passed to populate, hidden ones included, or after reload the freshly
     * loaded set, so it can hold more entries than there are rows.
     */
    private ArrayList attachments = new ArrayList();
    private ContentObserver observer;
    /**
     * Set by populate; startObserving and stopObserving do nothing while it is false, which
     * setAttachments(Attachment[]) always chooses.
     */
    private boolean observing;
    private long messageId;
    private Refreshable2 listener;

    /**
     * Existing children are kept and new rows are appended after them; clear() is what removes old
     * rows.
     */
    private void populate(boolean useObserver, Attachment[] attaches,
            Refreshable2 listener, boolean clickable) {
        attachments.clear();
        observing = useObserver;
        this.listener = listener;
        int visible = 0;
        LayoutParams parms = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The context must be an Activity or this cast throws.
        LayoutInflater factory = ((Activity) context)
                .getLayoutInflater();
        // Ordered by AttachmentView.compareTo; a row that compares equal to one already in the set
        // is not inserted and never reaches the layout.
        TreeSet sortedAttachments = new TreeSet();

        for (Attachment attachment : attaches) {
            if (!attachment.isHidden()) {
                AttachmentView view = null;

                // The first matching test wins, in this order: image, body text, audio, video, and
                // anything else gets the unsupported layout.
                if (AddressUtils.isImageAttachment(attachment.mimeType, attachment.name)) {
                    view = (ImageAttachmentView) factory.inflate(
                            R.layout.image_attachment_view, null);
                } else if (attachment.isBodyText()) {
                    view = (BodyTextAttachmentView) factory.inflate(
                            R.layout.body_text_attachment_view, null);
                } else if (AddressUtils.isAudioAttachment(attachment.mimeType, attachment.name)) {
                    view = (AudioAttachmentView) factory.inflate(
                            R.layout.audio_attachment_view, null);
                } else if (AddressUtils.isVideoAttachment(attachment.mimeType, attachment.name)) {
                    view = (VideoAttachmentView) factory.inflate(
                            R.layout.video_attachment_view, null);
                } else {
                    view = (UnsupportedAttachmentView) factory.inflate(
                            R.layout.unsupport_attachment_view, null);
                }

                if (view != null) {
                    view.setAttachment(attachment);
                    // Visibility is read right after setAttachment, which for some row types runs
                    // initHandler and hides a still-inactive row. Only rows visible at this point
                    // are counted, and only these lose clickability when clickable is false.
                    if (view.getVisibility() == View.VISIBLE) {
                        ++visible;
                        if (!clickable) {
                            view.setOnClickListener(null);
                            view.setClickable(false);
                        }
                    }

                    view.setPadding(0, 0, 0, 10);
                    view.setLayoutParams(parms);
                    sortedAttachments.add(view);
                }
            }

            // Runs outside the isHidden check, so hidden attachments are kept in the list even
            // though they get no row.
            attachments.add(attachment);
        }

        // add views in sorted order
        Object[] array = sortedAttachments.toArray();
        for (int i = 0; i < array.length; i++) {
            addView((View) array[i]);
        }

        // Example: three attachments, two hidden, and the third row hidden by setAttachment;
        // visible stays 0 and the whole layout is GONE.
        setVisibility(visible > 0 ? View.VISIBLE : View.GONE);
    }

    public AttachmentsViewerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void createObserver() {
        // Takes messageId from the first attachment; with an empty list the value from
        // setMessageId stays. The Handler on the main looper delivers observer callbacks on the UI
        // thread.
        if (observing) {
            if (attachments.size() > 0) {
                messageId = ((Attachment) attachments.get(0)).messageId;
            }

            observer = new AttachmentsObserver(this, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Replaces the list with what Attachment.loadForMessage returns for messageId, rebinds the
     * affected rows, then lets the listener refresh.
     */
    final void reload() {
        Attachment[] values = Attachment.loadForMessage(context, messageId);
        attachments.clear();
        for (Attachment attach : values) {
            attachments.add(attach);
        }

        rebindViews();
        if (listener != null) {
            listener.refresh();
        }
    }

    /**
     * For each row, finds the loaded attachment with the same id. An equal status leaves the row
     * alone. A different status rebinds it. An id that is no longer present also rebinds it, with
     * null, which hides the row.
     */
    private void rebindViews() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof AttachmentView) {
                AttachmentView attachmentView = (AttachmentView) child;
                Attachment attachment = attachmentView.getAttachment();
                if (attachment != null) {
                    Attachment newAttach = null;
                    boolean needUpdate = true;
                    for (Iterator iterator = attachments.iterator(); iterator
                            .hasNext();) {
                        Attachment att = (Attachment) iterator.next();
                        if (att.id == attachment.id) {
                            if (att.status == attachment.status) {
                                needUpdate = false;
                            } else {
                                needUpdate = true;
                            }
                            newAttach = att;
                            break;
                        }
                    }

                    if (needUpdate) {
                        attachmentView.bindAttachment(newAttach);
                    }
                }
            }
        }
    }

    public void startObserving() {
        if (observing) {
            if (observer == null) {
                createObserver();
            }

            ContentResolver resolver = context.getContentResolver();
            // With notifyForDescendants true, a change to any URI under CONTENT_URI is reported,
            // not just the root.
            resolver.registerContentObserver(AttachmentContract.CONTENT_URI, true,
                    observer);

            int count = getChildCount();
            if (count > 0) {
                boolean hasOneVisible = false;
                for (int i = 0; i < count; i++) {
                    // Every child is cast to AttachmentView; populate adds nothing else to this
                    // layout.
                    AttachmentView view = (AttachmentView) getChildAt(i);
                    view.setActive(true);
                    // Every row is activated, but showIfReady is only asked until one row returns
                    // true; later rows are not started here.
                    if (!hasOneVisible && view != null
                            && view.getVisibility() == View.VISIBLE) {
                        if (view.showIfReady()) {
                            hasOneVisible = true;
                        }
                    }
                }
            }
        }
    }

    public void stopObserving() {
        if (observing) {
            if (observer != null) {
                context
                        .getContentResolver().unregisterContentObserver(observer);
            }

            // Runs after unregistering, giving one final read of the provider before the rows are
            // deactivated. The observer field is kept, so a later startObserving re-registers the
            // same instance.
            reload();
            int count = getChildCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    AttachmentView view = (AttachmentView) getChildAt(i);
                    view.setActive(false);
                }
            }
        }
    }

    public ArrayList getAttachments() {
        return attachments;
    }

    public void clear() {
        removeAllViews();
        attachments.clear();
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            // Nulled so the next startObserving builds a fresh observer through createObserver.
            observer = null;
        }
        listener = null;
    }

    public void setAttachments(boolean useObserver, Attachment[] attaches,
            Refreshable2 listener) {
        populate(useObserver, attaches, listener, true);
    }

    public void setAttachments(Attachment[] attaches) {
        populate(false, attaches, null, false);
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}
