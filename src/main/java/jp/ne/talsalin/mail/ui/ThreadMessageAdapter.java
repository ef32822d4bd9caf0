/*
 * Binds the rows of a message thread, choosing per row between an SMS layout and a mail layout and
 * between an incoming and an outgoing bubble, then fills sender, date, subject, preview text,
 * icons and skin colors. Attachment lists and delivery status are fetched off the UI thread
 * through AttachmentQueryHandler, which calls showAttachments or onDeliveryReport back with the
 * result. Because list views are recycled, viewIds remembers which message each bubble was last
 * bound to, and showAttachments drops results that arrive for a bubble now showing another
 * message. The cursor must use PROJECTION, whose three extra columns are read by fixed index.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.AddressUris;
import jp.ne.talsalin.mail.provider.AddressUtils;
import jp.ne.talsalin.mail.provider.AttachmentContract;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.util.PhoneUtils;

public class ThreadMessageAdapter extends MessageListAdapter {
	/**
	 * Context given to the constructor; DeliveryReportClickListener reads it to start the report.
	 */
	Context context2;
	public static final String[] PROJECTION;
	private static final int textContentIndex;
	private static final int htmlContentIndex;
	private static final int addressIndex;
	/**
	 * Runs the attachment (token 2) and delivery status (token 1) queries; its callbacks come back
	 * to this adapter.
	 */
	private AsyncQueryHandler queryHandler2;
	/**
	 * Maps each bound bubble view to the _id of the message last bound into it, used to discard
	 * stale attachment results.
	 */
	private Map viewIds;

	static {
		// Builds PROJECTION as every message column followed by textContent, htmlContent and
		// address, in that order.
		ArrayList arraylist = new ArrayList();
		String as[] = MessageContract.messageColumns;
		int i = as.length;
		for (int j = 0; j < i; j++) {
			String s = as[j];
			arraylist.add(s);
		}

		arraylist.add("textContent");
		arraylist.add("htmlContent");
		arraylist.add("address");
		PROJECTION = (String[]) arraylist
				.toArray(new String[arraylist.size()]);
		// The extra columns sit right after the base ones: with 10 base columns, textContent is
		// index 10, htmlContent 11 and address 12.
		textContentIndex = MessageContract.messageColumns.length;
		htmlContentIndex = 1 + MessageContract.messageColumns.length;
		addressIndex = 2 + MessageContract.messageColumns.length;
	}

	public ThreadMessageAdapter(Context context) {
        super(context);
        context2 = context;
        queryHandler2 = new AttachmentQueryHandler(this, context.getContentResolver());
        viewIds = new HashMap();
	}

	/**
	 * Only for rows where threadItem is false: clears and hides the attachment area, then starts
	 * an async query when the row has attachments; showAttachments fills the area later.
	 */
	private void loadAttachments(View v, boolean threadItem, long itemId) {
		if (!threadItem) {
			AttachmentsViewerLayout atachmentsviewerlayout = null;
			atachmentsviewerlayout = (AttachmentsViewerLayout) v.findViewById(R.id.attachment_viewer_layout);
			atachmentsviewerlayout.clear();
			atachmentsviewerlayout.setVisibility(View.GONE);
			// Column 7 of the adapter's current cursor is read as a flag; any value other than 1
			// skips the query.
			boolean hasAttachment = getCursor().getInt(7) == 1;
			if (hasAttachment) {
				queryAttachments(new ViewTag(v, itemId), itemId);
			}
		}
	}

	private void startDeliveryQuery(DeliveryReportTarget target, long itemId) {
        queryDeliveryStatus(target, itemId);
    }

	/**
	 * Receives the attachment cursor for a ViewTag; it does nothing when the view has no recorded
	 * id or has since been rebound to a different message.
	 */
	void showAttachments(ViewTag viewtag, Cursor cursor) {
        Long long1 = (Long)viewIds.get(viewtag.view);
        long l = viewtag.itemId;
        label0:
        {
            if(long1 != null)
            {
                if(long1.longValue() != l)
                    break label0;
                AttachmentsViewerLayout attachmentsviewerlayout = (AttachmentsViewerLayout)viewtag.view.findViewById(R.id.attachment_viewer_layout);
                Attachment aattachment[] = readAttachments(cursor);
                attachmentsviewerlayout.clear();
                if(aattachment.length > 0)
                {
                    attachmentsviewerlayout.setAttachments(aattachment);
                    return;
                } else
                {
                    attachmentsviewerlayout.setVisibility(View.GONE);
                    return;
                }
            }
        }
    }

	/**
	 * Queries the attachments of one message, ordered by location, with token 2 and the ViewTag as
	 * cookie.
	 */
	private void queryAttachments(ViewTag viewtag, long itemId) {
		Uri uri;
        uri = ContentUris.withAppendedId(AttachmentContract.attachmentsUri, itemId);
        queryHandler2.startQuery(2, viewtag, uri, AttachmentContract.projection, null, null, "location");
    }

	/**
	 * Queries the _id and deliveryReportStatus of one message with token 1; the target comes back
	 * as the cookie to onDeliveryReport.
	 */
	private void queryDeliveryStatus(DeliveryReportTarget target, long itemId) {
		Uri uri = ContentUris.withAppendedId(AddressUris.deliveryStatusUri,
				itemId);
		AsyncQueryHandler asyncqueryhandler = queryHandler2;
		Object obj = target;
		Uri uri1 = uri;
		String as[] = new String[2];
		as[0] = "_id";
		as[1] = "deliveryReportStatus";
		asyncqueryhandler.startQuery(1, obj, uri1, as, null, null, null);
	}

	/**
	 * Reads rows until the cursor ends or 40 attachments are kept; placeholders and attachments
	 * AddressUtils does not find displayable are skipped and do not count toward the 40.
	 */
	private Attachment[] readAttachments(Cursor cursor) {
		ArrayList arraylist = new ArrayList();
		int i = 0;
		do {
			if (!cursor.moveToNext() || i >= 40)
				break;
			Attachment attachment = (new Attachment()).loadFromCursor(cursor);
			if (!attachment.isPlaceholder()
					&& AddressUtils.isDisplayable(attachment.mimeType,
							attachment.name)) {
				arraylist.add(attachment);
				i++;
			}
		} while (true);
		return (Attachment[]) arraylist.toArray(new
				Attachment[arraylist.size()]);
	}

	@Override
	protected String getTextContent(Cursor cursor) {
		return cursor.getString(textContentIndex);
	}

	@Override
	protected void bindHtmlIcon(View v, boolean threadItem) {
		// The icon is bound only for rows where threadItem is false; the attachment and priority
		// icon overrides follow the same rule.
		if (!threadItem)
			super.bindHtmlIcon(v, threadItem);
	}

	@Override
	protected String getHtmlContent(Cursor cursor) {
		return cursor.getString(htmlContentIndex);
	}

	@Override
	protected void bindAttachmentIcon(View v, boolean threadItem) {
		if (!threadItem)
			super.bindAttachmentIcon(v, threadItem);
	}

	/**
	 * Fills one row. The row's layout holds both an incoming and an outgoing bubble; the folder id
	 * picks which one is shown, and every later lookup goes through that bubble (v2).
	 */
	public void bindView(View v, Context context, Cursor cursor) {
		int folderId;
		View v2;
		TextView senderView;
		TextView draftPrefix;
		ImageView lightbarKnob;
		ImageView barKnob;

		LinearLayout messageView = (LinearLayout) v
				.findViewById(R.id.received_message);
		LinearLayout outMessageView = (LinearLayout) v
				.findViewById(R.id.out_message);

		ImageView deliveryReportIcon;

		int position = cursor.getPosition();
		// True when isSmsItem holds for this position, the same test that makes newView inflate
		// the SMS layout; subject, knob2 and several icons are touched only when it is false.
		boolean type = isSmsItem(position);
		messageView.setBackgroundDrawable(SkinResourceManager
				.getDrawable("received_message_frame"));
		outMessageView.setBackgroundDrawable(SkinResourceManager
				.getDrawable("out_message_frame"));

		lightbarKnob = (ImageView) outMessageView.findViewById(R.id.knob1);
		lightbarKnob.setImageDrawable(SkinResourceManager
				.getDrawable("light_bar_knob"));
		barKnob = (ImageView) messageView.findViewById(R.id.knob1);
		barKnob.setImageDrawable(SkinResourceManager.getDrawable("bar_knob"));
		if (!type) {
			lightbarKnob = (ImageView) messageView.findViewById(R.id.knob2);
			lightbarKnob.setImageDrawable(SkinResourceManager
					.getDrawable("bar_knob"));
			barKnob = (ImageView) outMessageView.findViewById(R.id.knob2);
			barKnob.setImageDrawable(SkinResourceManager
					.getDrawable("light_bar_knob"));
		}
		
		TextView mTextView1 = (TextView)messageView.findViewById(R.id.date_time);
		mTextView1.setTextColor(SkinResourceManager.getColor("thread_message_item_receive_date_text_color"));

		TextView mTextView2 = (TextView)outMessageView.findViewById(R.id.date_time);
		mTextView2.setTextColor(SkinResourceManager.getColor("thread_message_item_send_date_text_color"));
		
		folderId = cursor.getInt(cursor.getColumnIndexOrThrow("folderId"));
		// Folder ids -2 and -3 use the outgoing bubble and show the sender as the string me; every
		// other folder uses the incoming bubble.
		if (-3 != folderId && -2 != folderId) {
			messageView.setVisibility(View.VISIBLE);
			outMessageView.setVisibility(View.GONE);
			v2 = messageView;
		} else {
			messageView.setVisibility(View.GONE);
			outMessageView.setVisibility(View.VISIBLE);
			v2 = outMessageView;
		}
		draftPrefix = (TextView) v2.findViewById(R.id.draft_prefix);
		senderView = (TextView) v2.findViewById(R.id.sender);
		TextView dateTimeView = (TextView) v2.findViewById(R.id.date_time);
		TextView contentSnippetView = (TextView) v2
				.findViewById(R.id.content_snippet);

		senderView.setTextColor(SkinResourceManager.getColor("thread_message_item_address_color"));
		contentSnippetView.setTextColor(SkinResourceManager.getColor("thread_message_item_body_color"));
		
		TextView subjectView = null;
		if (!type) {
			subjectView = (TextView) v2.findViewById(R.id.subject);
			subjectView.setTextColor(SkinResourceManager
					.getColor("thread_message_item_subject_color"));

		}
		final long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		// Recorded before any async query starts so showAttachments can compare against it.
		viewIds.put(v2, itemId);
		// For folder -2 the delivery icon is hidden until the delivery status query answers, and
		// clicking it opens the report for this message and msg_type.
		if (-2 == folderId) {
			deliveryReportIcon = (ImageView) v2
					.findViewById(R.id.delivery_report_icon);
			final int msgType = cursor.getInt(cursor
					.getColumnIndexOrThrow("msg_type"));
			deliveryReportIcon
					.setOnClickListener(new DeliveryReportClickListener(this,
							itemId, msgType));
			deliveryReportIcon.setVisibility(View.GONE);
			DeliveryReportTarget deliveryreporttarget = new DeliveryReportTarget(
					this, deliveryReportIcon, itemId);
			// The icon is entered in the inherited pendingLoads map against this message id.
			pendingLoads.put(deliveryReportIcon, Long.valueOf(itemId));
			startDeliveryQuery(deliveryreporttarget, itemId);

		} else if (-3 == folderId) {
			// For folder -3 the icon is only hidden and entered in pendingLoads; no query is
			// started.
			deliveryReportIcon = (ImageView) v2
					.findViewById(R.id.delivery_report_icon);
			deliveryReportIcon.setVisibility(View.GONE);
			pendingLoads.put(deliveryReportIcon, Long.valueOf(itemId));
		}
		long timestamp = cursor.getLong(2);
		dateTimeView.setText(PhoneUtils
				.formatTimestamp(context, timestamp, true));
		bindPriorityIcon(v2, type);
		bindAttachmentIcon(v2, type);
		loadAttachments(v2, type, itemId);
		bindHtmlIcon(v2, type);
		bindLockIcon(v2);

		ImageView imageView = (ImageView) v2
				.findViewById(R.id.header_body_divider);
		imageView.setImageDrawable(SkinResourceManager
				.getDrawable("thread_header_body_divider"));
		if (-3 == folderId || -2 == folderId) {
			senderView.setText(R.string.me);
		} else {
			// Incoming rows show the formatted address read from the extra address column.
			String address = cursor.getString(addressIndex);
			senderView.setText(formatAddress(address));
		}
		EmoticonReplacer emoticonreplacer = EmoticonReplacer
				.getInstance(context);

		// ./Subject
		if (!type) {
			// Inside this block type is false, so an empty or null subject shows
			// thread_list_no_subject and any other subject has its emoticons replaced.
			String s1 = type ? "" : cursor.getString(3);
			CharSequence s2;
			if (type) {
				s2 = "";
			} else if (TextUtils.isEmpty(s1)) {
				s2 = context.getString(R.string.thread_list_no_subject);
			} else {
				s2 = emoticonreplacer.replaceEmoticons(s1);
			}
			subjectView.setText(s2);
		}
		// ./Body
		String previewText = getPreviewText(cursor);
		// An empty preview from getPreviewText leaves the snippet blank.
		CharSequence decodedText = TextUtils.isEmpty(previewText) ? ""
				: emoticonreplacer.replaceEmoticons(previewText);
		contentSnippetView.setText(decodedText);
		Typeface typeface;
		// Only folders other than -2 and -3 get bold text for unread rows; -3 shows the draft
		// prefix and draft body color, -2 hides the prefix.
		switch (folderId) {
		default:
			if (isRead(position)) {
				typeface = Typeface.DEFAULT;
			} else {
				typeface = Typeface.DEFAULT_BOLD;
			}
			senderView.setTypeface(typeface);
			dateTimeView.setTypeface(typeface);
			if (!type) {
				subjectView.setTypeface(typeface);
			}
			contentSnippetView.setTypeface(typeface);
			break;

		case -3:
			draftPrefix.setVisibility(View.VISIBLE);
			contentSnippetView
					.setTextColor(SkinResourceManager
							.getColor("thread_message_item_draft_body_color"));
			break;

		case -2:
			draftPrefix.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void bindPriorityIcon(View v, boolean threadItem) {
		if (!threadItem)
			super.bindPriorityIcon(v, threadItem);
	}

	@Override
	protected Drawable getHighPriorityIcon() {
		return SkinResourceManager.getDrawable("ic_high_priority_thread");
	}

	@Override
	protected Drawable getLowPriorityIcon() {
		return SkinResourceManager.getDrawable("ic_low_priority_thread");
	}

	/**
	 * Type 0 for SMS rows and 1 for mail rows, matching the two layouts in newView;
	 * getViewTypeCount must stay at 2 so recycled views keep their layout.
	 */
	public int getItemViewType(int i) {
		return !isSmsItem(i) ? 1 : 0;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
		int idx = cursor.getPosition();
		View view = null;
		if (getItemViewType(idx) == 0) { // 0 : sms
			view = inflater.inflate(R.layout.thread_sms_message_list_item,
					null);
		} else { // 1 : mail
			view = inflater.inflate(R.layout.thread_mail_message_list_item,
					null);
		}
		return view;
	}

}
