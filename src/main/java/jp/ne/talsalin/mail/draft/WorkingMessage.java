/*
 * Keeps the state of a message being composed (recipients, subject, styled body, attachments,
 * priority and delivery-report flag) and turns it into a MailMessage to save as a draft, export as
 * EML, size-check or send. Sending takes one of two routes: sendAsSms hands the body to SmsSender,
 * while startSendMail saves the message, starts MailService and registers sendStatusObserver,
 * whose callbacks lead to checkSendStatus reporting the outcome through the MessageListener. The
 * editable flag gates loadDraft, saveDraft and sendMessage; saving, sending and discarding clear
 * it, and cancelSend sets it again. editFlags chooses how sendMessage proceeds and which save type
 * saveDraft writes. New attachments are checked against part and total size limits, and images are
 * shrunk when that can make them fit.
 */
package jp.ne.talsalin.mail.draft;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.gif.GifDecoder;
import jp.ne.talsalin.mail.html.HtmlTextUtils;
import jp.ne.talsalin.mail.html.RichTextEditor;
import jp.ne.talsalin.mail.html.StyledTextConverter;
import jp.ne.talsalin.mail.html.spans.AnimatedImageSpan;
import jp.ne.talsalin.mail.html.spans.RefreshableImageSpan;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.model.MessageBody;
import jp.ne.talsalin.mail.provider.AddressUtils;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.RecentRecipientContract;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.transaction.MailService;
import jp.ne.talsalin.mail.transaction.SmsSender;
import jp.ne.talsalin.mail.ui.EmoticonReplacer;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.MimeMessageWriter;
import jp.ne.talsalin.mail.util.PhoneUtils;
import org.apache.commons.io.IOUtils;
import lib.mail.mime.internal.util.MessageSizeCalculator;

public class WorkingMessage {
    private static final String TAG = "WorkingMessage";

    /**
     * Used as the segment limit when SmsMessage.calculateLength reports encoding 1 (7-bit) at
     * index 3, or when the text is empty.
     */
    private static final int SMS_SEGMENT_LIMIT_SINGLE = 160;
    /**
     * Texts this long or shorter skip the length calculation in truncateForSms and exceedsSmsLimit
     * and are treated as fitting.
     */
    private static final int MMS_SMS_LENGTH_THRESHOLD = 35;

    /**
     * Used as the segment limit when calculateLength reports any encoding other than 7-bit.
     */
    private static final int SMS_SEGMENT_LIMIT_MULTI = 70;

    /**
     * checkSendStatus reads this single column at index 0.
     */
    private static final String[] PROJECTION = {
            "status"
    };
    private final Context context;
    private final ContentResolver resolver;
    private final MessageListener listener;
    /**
     * Set by saveDraft and startSendMail to the URI of the saved message, and by loadDraft when
     * sentToSendMail is true. commitAttachments, sendAsSms and discardDraft delete the row it
     * points to.
     */
    private Uri draftUri;

    private RichTextEditor editor;
    /**
     * Attachments in display order. tryAddAttachment appends to the end, and buildMessage with
     * addUnreferencedAttachments false depends on that order.
     */
    private ArrayList attachments;
    /**
     * While true, markEdited and reset reload deliveryReport from preferences. loadDraft turns it
     * off when it takes the flag from a draft that was handed to sending.
     */
    private boolean useDeliveryReportPref;
    private ArrayList toRecipients;
    private ArrayList ccRecipients;
    private ArrayList bccRecipients;
    private CharSequence subject;
    private CharSequence body;
    private boolean deliveryReport;
    private int priority;
    /**
     * Passed back unchanged to listener.onSendResult as its second argument.
     */
    private boolean sendRequested;
    /**
     * Zero until markEdited adds 4 or setBody ORs in 2. Zero makes sendMessage save through
     * DraftSaveTask and makes saveDraft write type 2; any other value sends directly and writes
     * type 1. reset sets it back to zero.
     */
    private int editFlags;
    /**
     * While false, loadDraft, saveDraft and sendMessage do nothing, and checkSendStatus reports a
     * finished send to the listener.
     */
    private boolean editable;
    private boolean richMode;
    /**
     * Id of the message handed to MailService, or -1 when no send is tracked.
     */
    private long sendingMessageId;
    /**
     * stageAttachmentFile appends each staged file here and the matching attachment to
     * tempAttachments.
     */
    private ArrayList tempFiles;
    private ArrayList tempAttachments;
    /**
     * Registered on MailUris.CONTENT_URI by startSendMail and unregistered by checkSendStatus once
     * the send status is final.
     */
    private final ContentObserver sendStatusObserver;

    /**
     * new Handler() binds to the current thread's Looper, so the constructor must run on a thread
     * that has one, such as the UI thread. Recipient lists stay null until a setter or getter
     * fills them. Priority starts at 3. deliveryReport starts false, but with
     * useDeliveryReportPref true the first markEdited or reset replaces it with the preference
     * value.
     */
    public WorkingMessage(Context context1, MessageListener messageListener,
                          RichTextEditor richTextEditor, boolean isHtmlMode) {
        editable = true;
        sendingMessageId = -1L;
        priority = 3;
        tempFiles = new ArrayList();
        tempAttachments = new ArrayList();
        sendStatusObserver = new SendStatusObserver(this, new Handler());
        richMode = isHtmlMode;
        context = context1;
        resolver = context1.getContentResolver();
        listener = messageListener;
        body = "";
        editor = richTextEditor;
        attachments = new ArrayList();
        deliveryReport = false;
        useDeliveryReportPref = true;
    }

    /**
     * Only reset calls this. The body is written directly rather than through setBody, so no
     * conversion callback fires. Empty editor content is stored unchanged. Non-empty content is
     * first cut to one SMS segment and has its emoticons replaced. The editor's style is cleared
     * after the body is read.
     */
    private void loadBodyFromEditor() {
        CharSequence editorContent = editor.getHtmlContent();
        if (!TextUtils.isEmpty(editorContent)) {
            editorContent = truncateForSms(editorContent);
            editorContent = EmoticonReplacer.getInstance(context)
                    .replaceEmoticons(editorContent, true);
        }
        body = editorContent;
        editor.clearStyle();
    }

    private void clearAttachments() {
        // Locks the list itself, as getTotalLength does, while each attachment's backing row or
        // file is deleted and the list is emptied.
        synchronized (attachments) {
            Iterator attachmentIterator = attachments.iterator();
            do {
                if (!attachmentIterator.hasNext()) {
                    break;
                }
                Attachment attachmentItem = (Attachment) attachmentIterator.next();
                removeAttachmentFile(attachmentItem);
            } while (true);
            attachments.clear();
        }
    }

    private boolean hasRichFormatting() {
        return !HtmlTextUtils.isPlainText(body, editor
                .getBackgroundColor());
    }

    /**
     * Only a Spannable body is touched. Every URLSpan over the whole text is removed, and the text
     * itself is kept.
     */
    private void removeUrlSpans() {
        if (body instanceof Spannable) {
            Spannable spannable = (Spannable) body;
            for (URLSpan urlSpan : spannable.getSpans(0, body.length(), URLSpan.class))
                spannable.removeSpan(urlSpan);

        }
    }

    /**
     * Returns true at the first non-null attachment that is either not inline or inline and
     * referenced as "cid:" plus its contentId in the rendered body. A plain body renders as its
     * own text, so inline attachments usually do not count for it.
     */
    private boolean hasSendableAttachment() {
        if (attachments != null) {
            String plainText = renderBody();
            Iterator iterator = attachments.iterator();
            do {
                if (!iterator.hasNext())
                    return false;
                Attachment attachment = (Attachment) iterator.next();
                if (attachment == null || isUnreferencedInline(attachment, plainText))
                    continue;
                return true;
            } while (true);
        }
        return false;
    }

    /**
     * saveDraft and startSendMail call this before buildMessage, so the message they save points
     * at staged files. With an existing draft, saved and new attachments are staged and the old
     * draft row is deleted, since the coming save creates a new one. Without a draft, only new
     * attachments are staged, and each then has its provider entry removed through
     * removeAttachmentFile.
     */
    private void commitAttachments() {
        Iterator iterator;
        if (draftUri != null) {
            iterator = attachments.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                Attachment attachment1 = (Attachment) iterator.next();
                if (attachment1.isSaved() || attachment1.isNew()) {
                    stageAttachmentFile(attachment1);
                }
            } while (true);

            ContentQueryHelper.delete(context, resolver, draftUri, null, null);
        } else {
            iterator = attachments.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                Attachment attachment = (Attachment) iterator.next();
                if (attachment.isNew()) {
                    stageAttachmentFile(attachment);
                    removeAttachmentFile(attachment);
                }
            } while (true);
        }
    }

    /**
     * All updates share one timestamp. Each address is passed as the selection argument of
     * ContentQueryHelper.update with type 0. Duplicate addresses across to, cc and bcc produce
     * repeated updates.
     */
    private void updateRecentContacts() {
        long currentTimeMillis = System.currentTimeMillis();
        Iterator iterator = getAllRecipients().iterator();
        do {
            if (!iterator.hasNext())
                break;
            String address = (String) iterator.next();
            ContentValues values = new ContentValues(3);
            values.put("phone_number", address);
            values.put("last_used_time", Long.valueOf(currentTimeMillis));
            int type = 0;
            values.put("type", Integer.valueOf(type));
            ContentQueryHelper.update(context,
                    resolver,
                    RecentRecipientContract.CONTENT_URI,
                    values,
                    address, null);
        } while (true);
    }

    /**
     * body must be non-null because it is converted with toString. The draft row is deleted only
     * after send returns without throwing. Any exception is logged and reported as failure. Recent
     * contacts are updated whether or not the send succeeded. The listener gets true as its third
     * argument to mark the SMS route.
     */
    final void sendAsSms() {
        boolean success = false;
        ArrayList recipientsAddrs = getAllRecipients();
        String[] dests = new String[recipientsAddrs.size()];

        long threadId = getThreadId();

        SmsSender smsSender = new SmsSender(context,
                (String[]) recipientsAddrs.toArray(dests),
                body.toString(),
                threadId, deliveryReport, 0);
        try {
            smsSender.send(-1L);
            if (draftUri != null) {
                ContentQueryHelper.delete(context, resolver, draftUri, null, null);
            }
            success = true;
        } catch (Exception e) {
            Log.e("WorkingMessage", "Failed to send SMS message", e);
        }

        updateRecentContacts();

        listener.onSendResult(success, sendRequested, true);
    }

    /**
     * The order matters. Attachments are staged first so the saved message references the staged
     * files. buildMessage with saveToDB true also fills threadId. The message's id is known only
     * after save, and both the service intent and checkSendStatus's query key on it.
     */
    private void startSendMail() {
        commitAttachments();

        MailMessage smailMessage = buildMessage(true, true, true);
        smailMessage.saveType = 1;
        smailMessage.sendType = 6;
        smailMessage.save(context);

        draftUri = smailMessage.getUri();

        Intent intent = new Intent("jp.ne.talsalin.decoremail.SEND_MAIL");
        intent.setClass(context, MailService.class);
        intent.putExtra("mail_id", smailMessage.id);
        context.startService(intent);
        sendingMessageId = smailMessage.id;

        // The observer is registered for descendant URIs too (second argument true), so changes
        // under any child of MailUris.CONTENT_URI trigger it.
        context.getContentResolver().registerContentObserver(MailUris.CONTENT_URI, true,
                sendStatusObserver);
    }

    /**
     * The thread is keyed on the union of to and cc only; bcc is left out. The Set drops an
     * address that appears in both lists. The getters create empty lists when the fields are null.
     */
    private long getThreadId() {
        ArrayList toRecipients = getToRecipients();
        ArrayList ccRecipients = getCcRecipients();

        Set recipients = new HashSet();
        recipients.addAll(toRecipients);
        recipients.addAll(ccRecipients);

        return EmailProvider.getThreadId(context, recipients);
    }

    /**
     * Sums the length of the rendered body (plain text or HTML) and the sizes of inline
     * attachments whose cid appears in it. Non-inline attachments are counted separately by
     * sizeExcluding. Example: a 500-character rendering plus one referenced 20000-byte inline
     * image gives 20500.
     */
    private int getTotalLength() {
        int totalLength = 0;
        String plainTextBody = renderBody();
        totalLength += plainTextBody.length();

        synchronized (attachments) {
            for (int i = 0; i < attachments.size(); i++) {
                Attachment attachment = (Attachment) attachments.get(i);
                if (attachment.isInline() && !isUnreferencedInline(attachment, plainTextBody)) {
                    totalLength += (int) attachment.size;
                }
            }

        }
        return totalLength;
    }

    /**
     * A null body renders as "". A body with no formatting beyond the editor background renders as
     * its own text. Anything else is converted to HTML in the compose charset, with generateHtml
     * true.
     */
    private String renderBody() {
        String plainTextBody = body == null ? "" :
                (HtmlTextUtils.isPlainText(
                        body, editor.getBackgroundColor())) ?
                        body.toString() :
                        HtmlTextUtils.toHtml(body,
                                editor.getBackgroundColor(),
                                editor.getTextColors().getDefaultColor(), true,
                                new MailSettings(context).getComposeCharset());
        return plainTextBody;
    }

    /**
     * When an attachment is given, it is taken out of the list, the message is built and measured,
     * and the attachment is put back at the same index, so the result excludes it. An attachment
     * that is not in the list leaves the list unchanged. The first argument reaches buildMessage
     * as addUnreferencedAttachments; false keeps the last attachment in every case.
     */
    private int calculateMessageSize(boolean generateInline, Attachment attachment) {
        int messageSize;
        if (attachment == null) {
            MailMessage smailMessage = buildMessage(false, generateInline, true);
            messageSize = MessageSizeCalculator.calculateSize(context, smailMessage, false);
        } else {
            int attachmentIndex = attachments.indexOf(attachment);
            if (attachmentIndex != -1) {
                attachments.remove(attachment);
            }
            MailMessage smailMessage = buildMessage(false, generateInline, true);
            messageSize = MessageSizeCalculator.calculateSize(context, smailMessage, false);
            if (attachmentIndex != -1) {
                attachments.add(attachmentIndex, attachment);
            }
        }
        return messageSize;
    }

    /**
     * Example with every character counting as two 7-bit code units: a 200-character body with
     * limit 160 is first cut to 160 characters, which measure 320 units. The search tries pivot
     * 80, which measures exactly 160, breaks, and returns 80 characters. The segment limit is
     * chosen from the whole input, not from the cut text.
     */
    public static CharSequence truncateForSms(CharSequence setContent) {
        CharSequence body = "";
        if (TextUtils.isEmpty(setContent)) {
            return body;
        }
        body = setContent;
        if (body.length() <= MMS_SMS_LENGTH_THRESHOLD) {
            return body;
        }

        int segmentLimit = getSmsSegmentLimit(setContent);

        // Only the first segmentLimit chars of the body are considered
        body = setContent
                .subSequence(0, Math.min(segmentLimit, setContent.length()));
        // Index 1 of the result is the number of code units the text needs in its chosen encoding.
        int[] params = SmsMessage.calculateLength(body, false);

        if (params[1] > segmentLimit) {
            int start = 0;
            int end = body.length();
            int pivot = end / 2;

            // binary search for the best truncated point
            do {
                CharSequence truncatedBody = body.subSequence(0, pivot);
                params = SmsMessage.calculateLength(truncatedBody, false);
                if (params[1] > segmentLimit) {
                    end = pivot - 1;
                } else if (params[1] < segmentLimit) {
                    start = pivot + 1;
                } else if (params[1] == segmentLimit) {
                    break;
                }

                pivot = (end + start) / 2;
            } while (pivot != 0 && start < end);

            return body.subSequence(0, pivot);
        } else {
            return body;
        }
    }

    /**
     * saveToDB only controls whether threadId is computed. generateHtml is passed to
     * HtmlTextUtils.toHtml. addUnreferencedAttachments false keeps the last attachment even if it
     * is an unreferenced inline one, which lets tryAddAttachment measure a newly appended
     * attachment before the body references it.
     */
    private MailMessage buildMessage(boolean saveToDB,
                                     boolean addUnreferencedAttachments,
                                     boolean generateHtml) {

        MailMessage smailMessage = new MailMessage();

        smailMessage.deliveryReport = deliveryReport;
        smailMessage.recipientNames = null;
        // The type codes 1, 2 and 3 match the to, cc and bcc cases that loadDraft reads back from
        // ContactInfo.
        smailMessage.toAddresses = ContactInfo.encodeAddresses(toRecipients,
                1);
        smailMessage.ccAddresses = ContactInfo.encodeAddresses(ccRecipients,
                2);
        smailMessage.bccAddresses = ContactInfo.encodeAddresses(
                bccRecipients, 3);
        smailMessage.subject = (subject != null ? subject.toString() : null);
        smailMessage.snippet = smailMessage.subject;
        smailMessage.priority = priority;

        // A plain body sets textContent alone and leaves htmlContent null. body must be non-null
        // on both paths.
        if (HtmlTextUtils.isPlainText(body, editor
                .getBackgroundColor())) {
            smailMessage.textContent = body.toString();
        } else {
            smailMessage.htmlContent = HtmlTextUtils.toHtml(body,
                    editor.getBackgroundColor(), editor
                            .getTextColors().getDefaultColor(), generateHtml,
                    new MailSettings(context).getComposeCharset());
            smailMessage.textContent = HtmlTextUtils.toPlainText(body);
        }

        smailMessage.isDraft = true;
        smailMessage.folderId = -3L;
        smailMessage.date = System.currentTimeMillis();

        if (saveToDB) {
            smailMessage.threadId = getThreadId();
        }
        smailMessage.attachments = new ArrayList();

        int count = attachments.size();
        for (int i = 0; i < count; i++) {
            Attachment attachment = (Attachment) attachments.get(i);

            // Example: with [A inline and referenced, B inline and unreferenced, C inline and
            // unreferenced], true keeps only A and false keeps A and C. When htmlContent is null,
            // every inline attachment counts as unreferenced.
            boolean unreferencedInline = true;
            if (addUnreferencedAttachments) {
                unreferencedInline = isUnreferencedInline(attachment, smailMessage.htmlContent);
            } else {
                unreferencedInline = i == count - 1 ?
                        false : isUnreferencedInline(attachment, smailMessage.htmlContent);
            }

            if (!unreferencedInline) {
                smailMessage.attachments.add(attachment);
            }
        }
        smailMessage.hasAttachments = smailMessage.attachments.size() > 0;
        return smailMessage;
    }

    /**
     * afterAttachment is left out of both the part-size sum and the message size, so its size does
     * not count against the new attachment. The new attachment is always appended at the end.
     * Whenever the result is false, the list no longer holds it. The listener is notified only on
     * success.
     */
    private boolean tryAddAttachment(Attachment attachment, Attachment afterAttachment) {
        boolean isSuccess = true;
        // Inline attachments skip this part check. For a non-inline one, reaching the limit
        // exactly already rejects it.
        if (!attachment.isInline() && sizeExcluding(afterAttachment) + attachment.size
                >= MailConfig.getMaxPartSize()) {
            isSuccess = false;
        } else {

            attachments.add(attachment);
            int messageSize = calculateMessageSize(false, afterAttachment);

            if (messageSize > MailConfig.getMaxMessageSize()) {

                attachments.remove(attachment);
                // Capacity is the attachment's size minus the overshoot. Example: limit 300000,
                // measured 350000, attachment 100000 gives 50000 bytes to shrink into. An
                // overshoot at least as large as the attachment leaves no room, and the add fails.
                int capacity = (int) attachment.size
                        - (messageSize - MailConfig.getMaxMessageSize());

                if (capacity > 0 && shrinkImageToFit(attachment, capacity)) {
                    attachments.add(attachment);

                    // The message is measured again after shrinking because the target capacity
                    // does not guarantee the rebuilt message fits.
                    if (calculateMessageSize(false, afterAttachment) > MailConfig
                            .getMaxMessageSize()) {
                        isSuccess = false;
                        attachments.remove(attachment);
                    }
                } else {
                    isSuccess = false;
                }
            }
            if (isSuccess) {
                listener.onAttachmentsChanged();
            }

        }
        return isSuccess;
    }

    /**
     * Only media attachments with a uri are tried. GIF data and any attachment whose stream cannot
     * be opened return false before any resizing. The stream is opened only to test for GIF and is
     * closed in finally. On success the previous file at filePath is deleted and filePath points
     * to the resized file.
     */
    private boolean shrinkImageToFit(Attachment attachment, int capacity) {
        if (AddressUtils.isMediaAttachment(attachment.mimeType,
                attachment.name)) {

            if (attachment.uri == null) {
                return false;
            }
            InputStream inputStream = null;
            boolean success = false;
            try {
                inputStream = context.getContentResolver().openInputStream(attachment.uri);
                if (GifDecoder.isGif(inputStream)) {
                    return false;
                }

            } catch (FileNotFoundException exception) {
                return false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException localIOException) {
                    }
                }
            }

            File file = MessageUtil.resizeImageForAttachment(context,
                    MailConfig.getMaxImageHeight(),
                    MailConfig.getMaxImageWidth(), capacity,
                    attachment, 10);

            if (file != null) {
                if (attachment.filePath != null) {
                    File currentFile = new File(attachment.filePath);
                    if (currentFile.exists()) {
                        currentFile.delete();
                    }
                }
                attachment.filePath = file.getAbsolutePath();
                success = true;
            }

            return success;
        } else {
            return false;
        }
    }

    /**
     * Non-inline attachments always return false. An inline attachment returns true when the HTML
     * is null or empty or does not contain "cid:" followed by its contentId.
     */
    private boolean isUnreferencedInline(Attachment attachment,
                                       String htmlBody) {
        if (attachment.isInline() && (TextUtils.isEmpty(htmlBody)
                || !htmlBody.contains("cid:" + attachment.contentId))) {
            return true;
        }
        return false;
    }

    /**
     * Example: 200 plain ASCII characters use encoding 1, so the limit is 160 and 200 units exceed
     * it. 100 characters that force the non-7-bit encoding get limit 70 and also exceed it. Texts
     * of 35 characters or fewer never exceed.
     */
    public static boolean exceedsSmsLimit(CharSequence bodyText) {
        if (TextUtils.isEmpty(bodyText)) {
            return false;
        }

        if (bodyText.length() <= MMS_SMS_LENGTH_THRESHOLD) {
            return false;
        }

        int[] params = SmsMessage.calculateLength(bodyText, false);
        if (params[1] > getSmsSegmentLimit(bodyText)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exactly one of the two paths runs. A saved or new attachment has its provider entry deleted
     * through its Uri. Any other attachment with a filePath has that file deleted if it exists.
     */
    private void removeAttachmentFile(Attachment attachment) {
        if (attachment.isSaved() || attachment.isNew()) {
            ContentQueryHelper.delete(context,
                    resolver,
                    attachment.getUri(),
                    null, null);
        } else if (attachment.filePath != null) {
            File file = EmailProvider.fileFromPath(context,
                    attachment.filePath);

            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Index 3 of calculateLength's result is the encoding, and only 1 (7-bit) keeps the 160 limit.
     */
    private static int getSmsSegmentLimit(CharSequence bodyText) {
        if (!TextUtils.isEmpty(bodyText)) {
            int[] params = SmsMessage.calculateLength(bodyText, false);
            if (params[3] != 1) {
                return SMS_SEGMENT_LIMIT_MULTI;
            }
        }
        return SMS_SEGMENT_LIMIT_SINGLE;
    }

    /**
     * The copy is named from the current time plus the attachment's name. Only after the copy
     * completes does the attachment take the copied byte count as its size, -1 as dataId and
     * partId, and the new file. On an IOException those fields keep their old values. closeQuietly
     * accepts streams that were never opened.
     */
    private void copyAttachmentFile(Attachment attachment) {

        // Copy the attachment's file to a new attachment file
        InputStream in = null;
        OutputStream out = null;

        if (attachment.filePath != null) {
            File sourceFile = EmailProvider.fileFromPath(context, attachment.filePath);
            File attachmentFile = EmailProvider.getAttachmentFile(context,
                    System.currentTimeMillis()
                            + attachment.name);
            try {
                attachmentFile.createNewFile();
                in = new FileInputStream(sourceFile);
                out = new FileOutputStream(attachmentFile);
                attachment.size = IOUtils.copy(in, out);

                attachment.dataId = -1L;
                attachment.partId = -1L;

                attachment.setFile(attachmentFile);
            } catch (IOException e) {
                Log.e(TAG, "IOException caught while create new file", e);
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }

    /**
     * The file is moved with renameTo rather than copied, so the old path no longer holds it once
     * the rename succeeds. A createNewFile failure is only logged and the move is still attempted.
     * Attachments without a filePath are skipped.
     */
    private void stageAttachmentFile(Attachment attachment) {
        if (attachment.filePath != null) {
            File sourceFile = EmailProvider.fileFromPath(context,
                    attachment.filePath);
            File attachmentFile = EmailProvider.getAttachmentFile(context,
                    System.currentTimeMillis()
                            + attachment.name);
            try {
                attachmentFile.createNewFile();
            } catch (IOException e) {
                Log.e("create file", e.getMessage(), e);
            }
            sourceFile.renameTo(attachmentFile);
            attachment.setFile(attachmentFile);
            tempFiles.add(attachmentFile);
            tempAttachments.add(attachment);
        }
    }

    /**
     * Attachments are compared by identity, so only that exact object is skipped, and null skips
     * none. Inline attachments are never counted. Example: non-inline sizes 100, 200 and 300 with
     * the 200 one excluded give 400.
     */
    private int sizeExcluding(Attachment attachment) {
        int size = 0;
        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachmentItem = (Attachment) attachments.get(i);
            if (attachmentItem != attachment && !attachmentItem.isInline()) {
                size += attachmentItem.size;
            }
        }
        return size;
    }

    private void clearSubjectInternal() {
        setSubject("");
    }

    /**
     * Example: to = [an email address, number A, number B] becomes [number A]. The invalid entry
     * is dropped first, then everything after the first remaining entry. cc and bcc are emptied,
     * not nulled. Because the lists are shared by reference, callers that set them see the change.
     */
    private void keepSingleSmsRecipient() {
        if (toRecipients != null) {
            Iterator iterator = toRecipients.iterator();
            while (iterator.hasNext()) {
                String number = (String) iterator.next();
                if (!PhoneUtils.isValidPhoneNumber(number)) {
                    iterator.remove();
                }
            }

            while (toRecipients.size() > 1) {
                toRecipients.remove(1);
            }
        }

        if (ccRecipients != null) {
            ccRecipients.clear();
        }

        if (bccRecipients != null) {
            bccRecipients.clear();
        }
    }

    /**
     * Each call adds 4, so editFlags becomes nonzero, which sends the next sendMessage straight to
     * startSendMail and makes saveDraft write type 1.
     */
    public void markEdited() {
        editFlags = editFlags + 4;

        if (useDeliveryReportPref) {
            loadPreferences();
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Comparison ignores case and covers only the first prefix.length() characters. Example with
     * prefix "Re: ": "RE: hi" stays as is, "hi" becomes "Re: hi", and null becomes "Re: ". prefix
     * must be non-null.
     */
    public void prependSubject(String prefix) {
        if (TextUtils.isEmpty(subject) ||
                (subject.length() < prefix.length()) ||
                !subject.toString().substring(0, prefix.length()).equalsIgnoreCase(prefix)) {

            subject = prefix + (subject == null ? "" : subject);
        }
    }

    public void setDeliveryReport(boolean deliveryReport) {
        this.deliveryReport = deliveryReport;
    }

    /**
     * Unlike the cc and bcc setters, a null argument is ignored and the current list is kept. The
     * list is stored by reference, not copied.
     */
    public void setToRecipients(ArrayList toRecipients) {
        if (toRecipients != null) {
            this.toRecipients = toRecipients;
        }
    }

    /**
     * The backing row or file is deleted before the attachment leaves the list, and the listener
     * is told afterwards.
     */
    public void removeAttachment(Attachment attachment) {
        removeAttachmentFile(attachment);
        attachments.remove(attachment);
        listener.onAttachmentsChanged();
    }

    public void setCcRecipients(ArrayList ccRecipients) {
        this.ccRecipients = ccRecipients;
    }

    /**
     * Returns false when not editable, or when neither the message row nor its body row exists. A
     * null URI returns true without loading anything. The id is read from path segment 1, so a URI
     * without a numeric second segment throws. Recipients are merged without duplicates only when
     * contacsChanged; contact types other than 1, 2 and 3 are skipped. Subject and priority are
     * always overwritten when the message row exists.
     */
    public boolean loadDraft(Uri draftUri, boolean sentToSendMail, boolean contacsChanged,
                             boolean bodyChanged) {
        if (!editable) {
            return false;
        }
        if (sentToSendMail) {
            this.draftUri = draftUri;
        }
        if (draftUri != null) {
            String draftUriString = draftUri.getPathSegments().get(1);
            long draftId = Long.valueOf(draftUriString).longValue();

            // load data
            if (contacsChanged) {
                ContactInfo[] contacsArray = ContactInfo.loadForMessage(
                        context, draftId);
                if (contacsArray != null) {
                    int length = contacsArray.length;

                    for (int j = 0; j < length; j++) {
                        ContactInfo contact = contacsArray[j];

                        switch (contact.type) {
                            case 1:
                                if (toRecipients == null) {
                                    toRecipients = new ArrayList();
                                }
                                MessageUtil.addAddressIfNew(toRecipients, contact.address);
                                break;
                            case 2:
                                if (ccRecipients == null) {
                                    ccRecipients = new ArrayList();
                                }
                                MessageUtil.addAddressIfNew(ccRecipients, contact.address);
                                break;
                            case 3:
                                if (bccRecipients == null) {
                                    bccRecipients = new ArrayList();
                                }
                                MessageUtil.addAddressIfNew(bccRecipients, contact.address);
                                break;
                        }
                    }
                }
            }

            MailMessage lastLoadNeededDraft = MailMessage.load(context,
                    draftId);
            if (lastLoadNeededDraft != null) {
                subject = lastLoadNeededDraft.subject;
                priority = lastLoadNeededDraft.priority;

                if (sentToSendMail) {
                    useDeliveryReportPref = false;
                    deliveryReport = lastLoadNeededDraft.deliveryReport;
                }
            }

            // Assembly example: html "<p>a</p>", middle "M", main "X" gives "<p>a</p>MX". Without
            // main, middle and tail are appended instead. Without either, html or text is used
            // alone.
            MessageBody textBody = MessageBody.load(context, draftId);
            if (textBody != null) {
                String fullMessageText = "";
                if (textBody.html != null) {
                    fullMessageText = textBody.html;
                } else {

                    if (textBody.text != null) {
                        fullMessageText = textBody.text;
                    }
                }

                if (textBody.main != null) {
                    fullMessageText += (textBody.middle == null ?
                            "" : textBody.middle);
                    fullMessageText += textBody.main;
                } else {

                    if (textBody.tail != null) {
                        fullMessageText += (textBody.middle == null ?
                                "" : textBody.middle);
                        fullMessageText += textBody.tail;
                    }
                }

                // Styled conversion runs only when html or main is non-empty. Any other body is
                // used as the assembled string.
                if (!TextUtils.isEmpty(textBody.html)
                        || !TextUtils.isEmpty(textBody.main)) {
                    StyledTextConverter styledTextConverter = new StyledTextConverter(
                            editor,
                            draftId,
                            null, 0, true,
                            richMode);
                    try {
                        body = styledTextConverter.convert(fullMessageText);
                        removeUrlSpans();
                        // The converter's attachments are appended with no duplicate check; the
                        // check below covers only provider attachments.
                        attachments.addAll(styledTextConverter.getAttachments());
                    } catch (RuntimeException localRuntimeException) {
                        if ((TextUtils.isEmpty(body))) {
                            String tempBody = ((textBody.text == null) ? "" : textBody.text) +
                                    ((textBody.middle == null) ? "" : textBody.middle) +
                                    ((textBody.tail == null) ? "" : textBody.tail);
                            if (!TextUtils.isEmpty(tempBody)) {
                                body = tempBody;
                            } else {
                                if (fullMessageText.length() > 10240) {
                                    body = fullMessageText;
                                }
                            }
                        }
                    } finally {
                        // The finally repeats the fallback so that it also covers a converter that
                        // returns an empty body without throwing. The fallback is text, middle and
                        // tail joined together. If those are all empty, the assembled text is used
                        // only when it is longer than 10240 characters; otherwise body stays
                        // empty.
                        if ((TextUtils.isEmpty(body))) {
                            String tempBody = ((textBody.text == null) ? "" : textBody.text) +
                                    ((textBody.middle == null) ? "" : textBody.middle) +
                                    ((textBody.tail == null) ? "" : textBody.tail);
                            if (!TextUtils.isEmpty(tempBody)) {
                                body = tempBody;
                            } else {
                                if (fullMessageText.length() > 10240) {
                                    body = fullMessageText;
                                }
                            }
                        }
                    }
                } else {
                    body = fullMessageText;
                }
            }

            // Provider attachments are added only when bodyChanged, and only those not already in
            // the list by equals.
            if (bodyChanged) {
                Attachment[] attachmentsArray = Attachment.loadForMessage(context, draftId);
                if ((attachmentsArray != null) && (attachmentsArray.length > 0)) {

                    for (Attachment attachment : attachmentsArray) {
                        if (!containsAttachment(attachment)) {
                            attachments.add(attachment);
                        }
                    }
                }
            }

            if ((lastLoadNeededDraft == null) && (textBody == null)) {
                return false;
            }

        }

        return true;
    }

    public void setSubject(CharSequence subject) {
        this.subject = subject;
    }

    public void setBccRecipients(ArrayList bccRecipients) {
        this.bccRecipients = bccRecipients;
    }

    /**
     * True when any listed attachment equals the given one. Both the contains call and the loop
     * compare with equals.
     */
    public boolean containsAttachment(Attachment attachment) {
        if (!attachments.contains(attachment)) {
            Iterator iterator = attachments.iterator();
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                Attachment attach = (Attachment) iterator.next();
                if (!attach.equals(attachment)) {
                    continue;
                }

                return true;
            } while (true);
        }

        return true;
    }

    /**
     * The new attachment is still appended at the end of the list. afterAttachment only affects
     * the size sums in tryAddAttachment.
     */
    public boolean addAttachmentAfter(Attachment attachmentItem, Attachment afterAttachment) {
        return tryAddAttachment(attachmentItem, afterAttachment);
    }

    public boolean addAttachment(Attachment attachmentItem) {
        return tryAddAttachment(attachmentItem, null);
    }

    public void setUseDeliveryReportPref(boolean useDeliveryReportPref) {
        this.useDeliveryReportPref = useDeliveryReportPref;
    }

    /**
     * Defaults to false when the preference is unset.
     */
    public void loadPreferences() {
        deliveryReport = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_smail_delivery_report", false);
    }

    public CharSequence getBody() {
        return body;
    }

    /**
     * The message is built without a threadId and with inline references filtered. hasAttachments
     * is forced true. Any Throwable from opening or writing is logged, not rethrown.
     * openFileOutput writes inside the app's private files directory, so filePath must be a bare
     * file name; a path separator makes it throw.
     */
    public void saveAsEml(String filePath) {
        MailMessage smailMessage = buildMessage(false, true, false);

        smailMessage.saveType = 1;
        smailMessage.sendType = 0;

        Log.v(TAG, "saveAsEml mMessage.mHtml : " + smailMessage.htmlContent);
        if (smailMessage.htmlContent != null) {
            Log.v(TAG, "saveAsEml fromHtml : " + Html.fromHtml(smailMessage.htmlContent));
        }

        smailMessage.hasAttachments = true;

        // buildMessage already sets textContent on both of its branches, so this fallback only
        // matters if that leaves it null.
        if (smailMessage.textContent == null && hasRichFormatting()) {
            smailMessage.textContent = HtmlTextUtils.toPlainText(body);
        }
        Log.v(TAG, "saveAsEml mMessage.mText : " + smailMessage.textContent + " len "
                + smailMessage.textContent.length());
        try {
            FileOutputStream fileOut = context.openFileOutput(filePath,
                    Context.MODE_PRIVATE);
            MimeMessageWriter.writeMessage(context, smailMessage, fileOut);
        } catch (Throwable localThrowable) {
            Log.e(TAG, "saveAsEml exception : ", localThrowable);

        }
    }

    /**
     * The conversion check runs only while editFlags is zero. The first over-limit body sets bit
     * 2, which blocks later checks, so the listener hears onConversionNeeded at most once until
     * reset. Example: a 200-character ASCII body set on a fresh message triggers it; a
     * 30-character one does not.
     */
    public void setBody(CharSequence text) {
        body = text;

        if ((editFlags == 0) &&
                (exceedsSmsLimit(body))) {
            editFlags |= 2;
            if (listener != null) {
                listener.onConversionNeeded(true);
            }
        }

    }

    /**
     * The getters create empty lists on demand. getAllRecipients checks the fields first, so it
     * never creates them.
     */
    public ArrayList getToRecipients() {
        if (toRecipients == null) {
            toRecipients = new ArrayList();
        }
        return toRecipients;
    }

    /**
     * For a plain body the HTML is null, so every inline attachment counts as unreferenced and is
     * removed. With generateInline true, inline attachments that are not saved are removed even
     * when referenced. Matches are collected first and removed afterwards, because removing during
     * the for-each would throw ConcurrentModificationException.
     */
    public void removeStaleAttachments(boolean generateInline) {
        String plainText = HtmlTextUtils.isPlainText(body,
                editor.getBackgroundColor()) ?
                null : HtmlTextUtils.toHtml(body, editor.getBackgroundColor(), editor
                .getTextColors().getDefaultColor(), false,
                new MailSettings(context)
                        .getComposeCharset());

        List discardedAttachments = new ArrayList();
        for (Attachment attachmentItem : (ArrayList<Attachment>) attachments) {
            boolean referenced = (attachmentItem.isInline()) && !attachmentItem.isSaved();

            if ((generateInline && referenced) ||
                    isUnreferencedInline(attachmentItem, plainText)) {
                removeAttachmentFile(attachmentItem);
                discardedAttachments.add(attachmentItem);
            }
        }

        attachments.removeAll(discardedAttachments);
    }

    /**
     * editFlags is copied once and drives both messageType and saveType: 2 when zero or below, 1
     * otherwise. draftUri is replaced by the new row's URI after commitAttachments has deleted the
     * old one. editable becomes false, so a second save or a send is ignored. onDraftSaved fires
     * only when showSavedToast is true.
     */
    public void saveDraft(boolean showSavedToast) {
        if (editable) {
            commitAttachments();

            int editFlags = this.editFlags;
            MailMessage smailMessage = buildMessage(true, true, false);
            smailMessage.messageType = smailMessage.saveType =
                    editFlags <= 0 ? 2 : 1;

            draftUri = smailMessage.save(context);

            updateRecentContacts();

            editable = false;

            if (showSavedToast) {
                listener.onDraftSaved();
            }
        }
    }

    /**
     * editable is cleared before anything else, so repeated calls do nothing. With editFlags zero,
     * this object is handed to a DraftSaveTask run on a new thread. Otherwise startSendMail runs
     * on the calling thread.
     */
    public void sendMessage(boolean canSendToMmsDirectly) {
        if (editable) {
            editable = false;
            sendRequested = canSendToMmsDirectly;
            if (editFlags == 0) {
                DraftSaveTask saveDraftTask = new DraftSaveTask(this);
                (new Thread(saveDraftTask)).start();
            } else {
                startSendMail();
            }
        }
    }

    public boolean hasSubject() {
        return !TextUtils.isEmpty(subject);
    }

    public boolean hasBody() {
        return !TextUtils.isEmpty(body);
    }

    /**
     * Short-circuits in order, so the attachment scan, which renders the body, runs only when
     * subject and body are both empty.
     */
    public boolean hasContent() {
        return hasSubject() || hasBody() || hasSendableAttachment();
    }

    public int getPriority() {
        return priority;
    }

    public CharSequence getSubject() {
        return subject;
    }

    /**
     * A SpannableStringBuilder body is changed in place by insert. Three outcomes follow. The
     * styled text is kept if it fits with its attachments. Image placeholders are deleted from the
     * end until the total fits. Otherwise the whole text falls back to plain. Any other body type
     * is concatenated as a string. Either way the result is cut to MailConfig.getMaxTextLength()
     * characters, with a toast when something was dropped.
     */
    public void prependBody(String replyPriorContent, String repliedMessage) {
        // CharSequence body will be changed in this method
        boolean needTips = false;
        if (body instanceof SpannableStringBuilder) {
            SpannableStringBuilder newSpannableBuilder =
                    ((SpannableStringBuilder) body).insert(0, replyPriorContent);

            boolean needRemoveSpansAndAttachments = false;
            // The first check is without attachments. If the text alone is over the limit,
            // removing images cannot help, so the code goes straight to the plain-text fallback.
            if (MessageUtil.isOverLimit(context, newSpannableBuilder,
                    editor.getBackgroundColor(),
                    editor.getTextColors().getDefaultColor(), repliedMessage)) {

                needRemoveSpansAndAttachments = true;
            } else {
                if (MessageUtil.isOverLimit(context, newSpannableBuilder,
                        attachments, editor.getBackgroundColor(),
                        editor.getTextColors().getDefaultColor(), repliedMessage)) {

                    boolean attachmentRemoved = false;
                    CharacterStyle[] imageSpans = newSpannableBuilder
                            .getSpans(0,
                                    newSpannableBuilder.length(),
                                    CharacterStyle.class);

                    // Spans are visited from the last element of getSpans backwards. Only image
                    // spans sitting on the single placeholder character are deleted. The loop
                    // stops as soon as the total is back under the limit.
                    for (int i = imageSpans.length - 1; i >= 0; i--) {
                        CharacterStyle span = imageSpans[i];
                        if (span instanceof AnimatedImageSpan
                                || span instanceof RefreshableImageSpan) {
                            int start = newSpannableBuilder.getSpanStart(span);
                            CharSequence ch = newSpannableBuilder
                                    .subSequence(
                                            start,
                                            start
                                                    + "\u007f"
                                                    .length());
                            if ("\u007f".equals(ch.toString())) {
                                newSpannableBuilder
                                        .delete(start,
                                                start
                                                        + "\u007f".length());
                                attachmentRemoved = true;
                                if (!MessageUtil.isOverTotalLimit(context, newSpannableBuilder,
                                        attachments, editor.getBackgroundColor(),
                                        editor.getTextColors().getDefaultColor(), repliedMessage)) {
                                    break;
                                }
                            }

                        }

                    }

                    if (MessageUtil.isOverTotalLimit(context, newSpannableBuilder,
                            attachments, editor.getBackgroundColor(),
                            editor.getTextColors().getDefaultColor(), repliedMessage)) {
                        needRemoveSpansAndAttachments = true;
                    } else {
                        body = newSpannableBuilder;
                        if (attachmentRemoved) {
                            // toast
                            Toast.makeText(context, R.string.exceed_mail_size_limitation,
                                    Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                } else {
                    body = newSpannableBuilder;
                    return;
                }

            }

            // The fallback converts the full text, with the reply content already inserted, to
            // plain text. It then drops inline attachments that no longer match and restores the
            // editor background before the length cut below.
            if (needRemoveSpansAndAttachments) {
                // below replaced with plain text
                replyPriorContent = HtmlTextUtils.toPlainText(newSpannableBuilder);

                removeStaleAttachments(false);

                editor.restoreBackground();
                needTips = true;
            }
        } else {
            replyPriorContent += (body == null ? "" : body);
        }
        if (replyPriorContent.length() > MailConfig.getMaxTextLength()) {
            body = replyPriorContent.subSequence(0, MailConfig.getMaxTextLength());
            needTips = true;
        } else {
            body = replyPriorContent;
        }

        // if needRemoveSpans toast
        if (needTips) {
            Toast.makeText(context, R.string.exceed_mail_size_limitation,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each saved attachment gets its own copied file, with its dataId and partId cleared by
     * copyAttachmentFile. Unsaved attachments are left alone.
     */
    public void copyPendingAttachments() {
        Iterator iterator = attachments.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            Attachment attachment = (Attachment) iterator.next();
            if (attachment.isSaved()) {
                copyAttachmentFile(attachment);
            }
        } while (true);
    }

    /**
     * The draft row is deleted first. Pending attachment data is removed after it, and editing is
     * disabled.
     */
    public void discardDraft() {
        if (draftUri != null) {
            ContentQueryHelper.delete(context, resolver, draftUri, null, null);
        }
        discardPendingAttachments();
    }

    /**
     * Backing data of attachments that are not saved is deleted, but they stay in the list.
     * editable becomes false, so later loadDraft, saveDraft and sendMessage calls do nothing.
     */
    public void discardPendingAttachments() {
        Object iterator = attachments.iterator();
        while (((Iterator) (iterator)).hasNext()) {
            Attachment attachmentItem = (Attachment) ((Iterator) (iterator)).next();
            if (!attachmentItem.isSaved()) {
                removeAttachmentFile(attachmentItem);
            }
        }

        editable = false;
    }

    public void clearUnsentAttachments() {
        removeStaleAttachments(true);
    }

    /**
     * Returns a new list on each call, in to, cc, bcc order, with duplicates kept.
     */
    public ArrayList getAllRecipients() {
        ArrayList recipients = new ArrayList();
        if (toRecipients != null) {
            recipients.addAll(getToRecipients());
        }
        if (ccRecipients != null) {
            recipients.addAll(getCcRecipients());
        }
        if (bccRecipients != null) {
            recipients.addAll(getBccRecipients());
        }
        return recipients;
    }

    /**
     * The cancel intent carries the current sendingMessageId, which is -1 if nothing is tracked.
     * The observer stays registered. Because editable becomes true, checkSendStatus will not
     * report a later completion to the listener.
     */
    public void cancelSend() {
        Intent intent = new Intent(context.getApplicationContext(), MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.CANCEL_SEND_MAIL");
        intent.putExtra("mail_id", sendingMessageId);
        context.startService(intent);

        editable = true;
    }

    /**
     * Reads the first provider row of type 3 whose content_id is the tracked message id. Status 2
     * means success, and MessageUtil.isFinishedStatus decides completion. With no row, nothing
     * changes. Once complete, the observer is unregistered, MailService is told the send ended,
     * and the id is reset to -1. The listener is told only if editing was not re-enabled by
     * cancelSend.
     */
    public void checkSendStatus() {
        boolean success = false;
        boolean complete = false;
        Cursor c = context.getContentResolver().query(MailUris.CONTENT_URI, PROJECTION,
                "type=3 AND content_id=?",
                new String[] {
                    String.valueOf(sendingMessageId)
                }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int status = c.getInt(0);
                    success = (status == 2);
                    complete = MessageUtil.isFinishedStatus(status);
                }
            } finally {
                c.close();
            }
        }
        if (complete) {
            context.getContentResolver().unregisterContentObserver(sendStatusObserver);

            Intent intent = new Intent(context.getApplicationContext(), MailService.class);
            intent.setAction("jp.ne.talsalin.decoremail.END_SEND_MAIL");
            intent.putExtra("mail_id", sendingMessageId);
            context.startService(intent);

            sendingMessageId = -1L;
        }

        if (!editable && complete) {
            updateRecentContacts();

            if (listener != null) {
                listener.onSendResult(success, sendRequested, false);
            }
        }
    }

    public ArrayList getCcRecipients() {
        if (ccRecipients == null) {
            ccRecipients = new ArrayList();
        }
        return ccRecipients;
    }

    /**
     * Only the first row is used. Its "body" column goes through setBody, so the SMS-length
     * conversion check applies. getColumnIndexOrThrow throws IllegalArgumentException when the
     * column is missing. The cursor is closed on every path once obtained.
     */
    public boolean loadBodyFromUri(Uri uri) {
        boolean isSuccess = false;
        if (uri == null) {
            return isSuccess;
        }
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String bodyText;
                bodyText = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                setBody(bodyText);
                isSuccess = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSuccess;
    }

    public boolean getDeliveryReport() {
        return deliveryReport;
    }

    /**
     * Example: with a part limit of 1000, other non-inline attachments totalling 700 and an image
     * limitation of 500, the result is min(500, 300) = 300. The result goes negative once the
     * other attachments pass the part limit.
     */
    public int getAvailableSize(Attachment afterAttachment) {
        return Math.min(new MailSettings(context).getImageLimitation(),
                MailConfig.getMaxPartSize() - sizeExcluding(afterAttachment));
    }

    public ArrayList getBccRecipients() {
        if (bccRecipients == null) {
            bccRecipients = new ArrayList();
        }
        return bccRecipients;
    }

    /**
     * Same pattern as getAvailableSize, but measured against the HTML size limit using the
     * rendered body plus referenced inline attachments.
     */
    public int getRemainingLength() {
        return Math.min(new MailSettings(context).getImageLimitation(),
                MailConfig.getMaxHtmlSize() - getTotalLength());
    }

    public ArrayList getAttachments() {
        return attachments;
    }

    /**
     * Passing true means every unreferenced inline attachment is left out, including the last one.
     */
    public boolean exceedsSizeLimit() {
        return calculateMessageSize(true, null) > MailConfig.getMaxMessageSize();
    }

    public Uri getDraftUri() {
        return draftUri;
    }

    /**
     * editFlags is zeroed first, so the next send goes through DraftSaveTask and the next
     * over-limit setBody can signal conversion again. Recipients are cut to one valid number, the
     * subject becomes empty, the body is reloaded from the editor and cut to one SMS segment, and
     * every attachment's backing data is deleted before the list is emptied.
     */
    public void reset() {
        editFlags = 0;
        keepSingleSmsRecipient();
        clearSubjectInternal();
        loadBodyFromEditor();
        clearAttachments();
        if (useDeliveryReportPref) {
            loadPreferences();
        }
    }

}
