/*
 * Hosts a vertical list of editable mail recipients, each shown as one inflated row with an
 * address label, an inline editor, a type button (To, Cc or Bcc) and delete and edit buttons.
 * Items and their row views sit in two parallel lists, so index i in one always matches index i in
 * the other; appendRecipient, removeRecipient and removeRecipientView change both together. Row
 * listeners call back into finishEditing, changeRecipientType and removeRecipient, which rebind
 * the row and report the old and new item to the registered listener. Scrolling to the last row is
 * deferred until a later layout pass, which also measures the row height.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.draft.WorkingMessage;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.PhoneUtils;

public class RecipientsListEditor extends LinearLayout {
	
	/**
	 * Kept for string lookups, the limit Toast and the type dialog labels.
	 */
	Context context;
	
	/**
	 * Holds RecipientItem objects in display order, never more than 20 because appendRecipient
	 * checks canAddRecipient first.
	 */
	private ArrayList recipients;
	/**
	 * Row views in the same order as recipients; each row's tag is the EditRecipientViews holder
	 * set in setupItemView.
	 */
	private ArrayList recipientViews;
	private LayoutInflater inflater;
	
	RecipientListEditorListener recipientEventListener;
	private OnFocusChangeListener editorFocusListener;
	private ScrollView scrollViewContainer;
	
	/**
	 * Row whose inline editor is open; set to null by finishEditing and stopEditing, and while it
	 * is non-null scrollToBottom does nothing.
	 */
	RecipientItem editingRecipient;
	
	/**
	 * Height of the first child, taken on layout passes where the size changed; scrollToBottom
	 * multiplies it.
	 */
	private int lineHeight;
	private boolean scrollToBottomPending;
	/**
	 * When this is 2, refreshForMessageType makes type buttons unclickable and hides each row's
	 * divider.
	 */
	private int messageType;
	private float textSize = 12.0f;
	/**
	 * Read when drawables and colors are fetched in setupItemView and appendRecipient, so a change
	 * only affects rows created afterwards.
	 */
	private boolean simpleMode;
	
	public RecipientsListEditor(Context context) {
		super(context);
		init(context);
	}
	
	public RecipientsListEditor(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
        this.recipients = new ArrayList<>(20);
        this.recipientViews = new ArrayList<>(20);
	}
	
	/**
	 * The holder must be set as the tag before bindView, since bindView, updateTypeIcon and
	 * refreshForMessageType all read it back from the tag. Each listener is bound to this one
	 * item, not to a position, so rows stay correct after earlier rows are removed.
	 */
	private void setupItemView(View view, RecipientItem recipientitem, int position) {
		EditRecipientViews editrecipientviews = new EditRecipientViews();
		editrecipientviews.textView = (TextView)view.findViewById(R.id.edit_recipient_info);
		editrecipientviews.editor = (EditRecipientsEditor)view.findViewById(R.id.recipients_editor);
		editrecipientviews.typeButton = (ImageButton)view.findViewById(R.id.recipient_type);
		editrecipientviews.deleteButton = (ImageButton)view.findViewById(R.id.delete_image_button);
		editrecipientviews.editButton = (ImageButton)view.findViewById(R.id.change_recipient_button);
		editrecipientviews.container = view.findViewById(R.id.divide_view);
		view.setTag(editrecipientviews);
		editrecipientviews.textView.setOnClickListener(new RecipientEditClickListener(this, recipientitem, view));
		editrecipientviews.editor.setBackgroundDrawable(SkinResourceManager.getDrawable("editbox_background", simpleMode));
		editrecipientviews.editor.setOnFocusChangeListener(this.editorFocusListener);
		editrecipientviews.editor.setOnCommitListener(new RecipientListCallback(this, recipientitem));
		RecipientTextWatcher2 recipientTextWatcher = new RecipientTextWatcher2(this, recipientitem);
		editrecipientviews.editor.addTextChangedListener(recipientTextWatcher);
		editrecipientviews.typeButton.setOnClickListener(new RecipientDialogClickListener(this, recipientitem));
		editrecipientviews.deleteButton.setBackgroundDrawable(SkinResourceManager.getDrawable("btn_sendmail_delete", simpleMode));
		editrecipientviews.deleteButton.setOnClickListener(new RecipientDeleteClickListener(this, recipientitem));
		editrecipientviews.editButton.setBackgroundDrawable(SkinResourceManager.getDrawable("btn_sendmail_address", simpleMode));
		editrecipientviews.editButton.setOnClickListener(new RecipientRemoveClickListener(this, recipientitem));
		bindView(view, recipientitem);
	}
	
	/**
	 * Only acts on an item that is busy. Empty text deletes the row. Otherwise a copy of the old
	 * type and address is taken before the address is replaced, so the listener gets both the
	 * before and after values.
	 */
	void finishEditing(CharSequence charsequence, RecipientItem recipientitem) {
		if(recipientitem.isBusy()) {
			recipientitem.clearBusy();
			recipientitem.setSelected(false);
			recipientitem.setText(null);
			editingRecipient = null;
			if(TextUtils.isEmpty(charsequence))
				removeRecipient(recipientitem);
			else {
				// Snapshot made before setAddress; without it the listener would get the already
				// changed item twice.
				RecipientItem recipientitem1 = new RecipientItem(this, recipientitem.getType(), recipientitem.getAddress());
				recipientitem.setAddress(charsequence.toString());
				bindView((View)recipientViews.get(indexOfRecipient(recipientitem)), recipientitem);
				if(recipientEventListener != null) {
					recipientEventListener.onRecipientReplaced(recipientitem1, recipientitem);
					return;
				}
			}
		}
	}
	
	/**
	 * type is the index picked from the dialog built by typeLabels, and it is read against the
	 * item's current type. For example, a Cc item (1) gets labels [To, Bcc], so index 0 becomes 0
	 * (To) and index 1 becomes 2 (Bcc).
	 */
	void changeRecipientType(RecipientItem recipientitem, int type) {
		RecipientItem recipientitem1 = new RecipientItem(this, recipientitem.getType(), recipientitem.getAddress());
		if(recipientitem.getType() == 0)
			recipientitem.setType(type != 0 ? 2 : 1);
		else
		if(recipientitem.getType() == 1)
			recipientitem.setType(type == 0 ? 0 : 2);
		else
		if(recipientitem.getType() == 2)
			recipientitem.setType(type != 0 ? 1 : 0);
		updateTypeIcon((View)recipientViews.get(indexOfRecipient(recipientitem)), recipientitem);
		if(recipientEventListener != null)
			recipientEventListener.onRecipientReplaced(recipientitem1, recipientitem);
	}
	
	/**
	 * recipientitem is not read; the row is restyled only from the current messageType.
	 */
	private void refreshForMessageType(View view, RecipientItem recipientitem) {
		EditRecipientViews editrecipientviews = (EditRecipientViews)view.getTag();
		editrecipientviews.editor.setMessageType(messageType);
		editrecipientviews.typeButton.setClickable(messageType != 2);
		editrecipientviews.container.setVisibility(messageType != 2 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns the two types the item can switch to, leaving out its current one: 0 gives Cc and
	 * Bcc, 1 gives To and Bcc, 2 gives To and Cc. Any other type leaves both entries null.
	 */
	private String[] typeLabels(int type) {
		String as[] = new String[2];
		if(type == 0) {
			as[0] = context.getString(R.string.change_type_Cc);
			as[1] = context.getString(R.string.change_type_Bcc);
		} else
		if(type == 1) {
			as[0] = context.getString(R.string.change_type_To);
			as[1] = context.getString(R.string.change_type_Bcc);
		} else
		if(type == 2) {
			as[0] = context.getString(R.string.change_type_To);
			as[1] = context.getString(R.string.change_type_Cc);
		}
		return as;
	}
	
	/**
	 * Types 1 and 2 get the Cc and Bcc icons; every other value, 0 included, falls back to the To
	 * icon.
	 */
	private void updateTypeIcon(View view, RecipientItem recipientitem) {
		EditRecipientViews editrecipientviews = (EditRecipientViews)view.getTag();
		if(recipientitem.getType() == 1)
			editrecipientviews.typeButton.setBackgroundDrawable(SkinResourceManager.getDrawable("btn_sendmail_status_cc", simpleMode));
		else
		if(recipientitem.getType() == 2)
			editrecipientviews.typeButton.setBackgroundDrawable(SkinResourceManager.getDrawable("btn_sendmail_status_bcc", simpleMode));
		else
			editrecipientviews.typeButton.setBackgroundDrawable(SkinResourceManager.getDrawable("btn_sendmail_status_to", simpleMode));
	}
	
	private View createItemView() {
		return inflater.inflate(R.layout.edit_recipient_item, null);
	}
	
	/**
	 * The limit is 20 items. A refusal shows a Toast with duration 1, which is Toast.LENGTH_LONG.
	 */
	private boolean canAddRecipient() {
		boolean flag;
		if(recipients.size() < 20)
			flag = true;
		else
			flag = false;
		if(!flag)
			Toast.makeText(context, context.getString(R.string.recipient_upto_limit, new Object[] {
				Integer.valueOf(20)
			}), 1).show();
		return flag;
	}
	
	private void scrollToBottom() {
		if(scrollViewContainer != null && getChildCount() > 1 && editingRecipient == null) {
			// Scrolls to about one and a half rows above the end of the list. For example,
			// lineHeight 40 and 5 children gives 40 * (5 - 1.5) = 140.
			int i = (int)((double)lineHeight * ((double)getChildCount() - 1.5D));
			scrollViewContainer.scrollTo(0, i);
		}
	}
	
	/**
	 * Returns null for an out-of-range position instead of throwing, which commitTextAt relies on.
	 */
	public RecipientItem getRecipient(int position) {
		if(position >= 0 && position < recipients.size())
			return (RecipientItem)recipients.get(position);
		else
		return null;
	}
	
	/**
	 * Returns null without adding anything when address is empty. It also returns the new item
	 * when canAddRecipient refuses it, even though no row was added.
	 */
	public RecipientItem addRecipient(int type, String address) {
		RecipientItem recipientitem;
		if(TextUtils.isEmpty(address))
			recipientitem = null;
		else {
			RecipientAddress recipientaddress = RecipientAddress.parse(address, true);
			recipientitem = new RecipientItem(this, type, recipientaddress);
			appendRecipient(recipientitem);
		}
		return recipientitem;
	}
	
	/**
	 * Asks the open row's editor to commit its text, then clears editingRecipient in every case,
	 * even if the item is no longer in the list.
	 */
	public void stopEditing() {
		if(editingRecipient != null) {
			int i = indexOfRecipient(editingRecipient);
			if(i >= 0) {
				View view = (View)recipientViews.get(i);
				if(view != null)
					((EditRecipientViews)view.getTag()).editor.commitText();
			}
			editingRecipient = null;
		}
	}
	
	public void showTypeDialog(Context context, int type, android.content.DialogInterface.OnClickListener clicklistener) {
		(new android.app.AlertDialog.Builder(context)).setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic", simpleMode)).setTitle(R.string.select_link_title).setItems(typeLabels(type), clicklistener).setNegativeButton(R.string.no, null).show();
	}
	
	/**
	 * Busy items show the editor and hide the label and delete button; idle items do the reverse
	 * and clear their pending text. Focus is requested only while the item is not yet selected, so
	 * rebinding a busy row does not pull focus back again.
	 */
	public void bindView(View view, RecipientItem recipientitem) {
		EditRecipientViews editrecipientviews = (EditRecipientViews)view.getTag();
		editrecipientviews.textView.setTextSize(textSize);
		editrecipientviews.textView.setText(recipientitem.getAddress().getDisplayText());
		editrecipientviews.editor.setTextSize(textSize);
		updateTypeIcon(view, recipientitem);
		refreshForMessageType(view, recipientitem);
		if(recipientitem.isBusy()) {
			editrecipientviews.textView.setVisibility(View.GONE);
			editrecipientviews.deleteButton.setVisibility(View.GONE);
			editrecipientviews.editButton.setVisibility(View.VISIBLE);
			editrecipientviews.editor.setVisibility(View.VISIBLE);
			editrecipientviews.editor.setText(recipientitem.getText());
			if(!recipientitem.isSelected()) {
				editrecipientviews.editor.requestFocus();
				recipientitem.setSelected(true);
			}
		} else {
			editrecipientviews.textView.setVisibility(View.VISIBLE);
			editrecipientviews.deleteButton.setVisibility(View.VISIBLE);
			editrecipientviews.editButton.setVisibility(View.GONE);
			editrecipientviews.editor.setVisibility(View.GONE);
			editrecipientviews.editor.setText(null);
			recipientitem.setSelected(false);
			recipientitem.setText(null);
		}
	}
	
	public void commitTextAt(CharSequence charsequence, int position) {
		RecipientItem recipientitem = getRecipient(position);
		if(recipientitem != null)
			finishEditing(charsequence, recipientitem);
	}
	
	/**
	 * Adds To addresses first, then Cc, then Bcc, using types 0, 1 and 2. Null lists are skipped,
	 * and once 20 items exist, further addresses are refused with a Toast each.
	 */
	public void setRecipients(WorkingMessage workingmessage) {
		if(workingmessage != null) {
			String s;
			if(workingmessage.getToRecipients() != null) {
				for(Iterator iterator2 = workingmessage.getToRecipients().iterator(); iterator2.hasNext(); addRecipient(0, s))
					s = (String)iterator2.next();
			}
			if(workingmessage.getCcRecipients() != null) {
				for(Iterator iterator1 = workingmessage.getCcRecipients().iterator(); iterator1.hasNext(); addRecipient(1, s))
					s = (String)iterator1.next();
			}
			if(workingmessage.getBccRecipients() != null) {
				for(Iterator iterator = workingmessage.getBccRecipients().iterator(); iterator.hasNext(); addRecipient(2, s))
					s = (String)iterator.next();
			}
		}
	}
	
	/**
	 * The item and its view are added to the parallel lists before setupItemView runs, then the
	 * row is attached to the layout. The listener's onRecipientSelected fires only when the item
	 * was really added.
	 */
	public void appendRecipient(RecipientItem recipientitem) {
		if(canAddRecipient()) {
			recipients.add(recipientitem);
			View view = createItemView();
			((EditText)view.findViewById(R.id.recipients_editor)).setTextColor(SkinResourceManager.getColor("recipients_editor_text_color", simpleMode).intValue());
			// The divider is the same view that refreshForMessageType later hides.
			View view2 = view.findViewById(R.id.divide_view);
			view2.setBackgroundColor(SkinResourceManager.getColor("compose_recipients_divide_color", simpleMode));
			recipientViews.add(view);
			setupItemView(view, recipientitem, recipientViews.size() - 1);
			addView(view);
			if(recipientEventListener != null)
				recipientEventListener.onRecipientSelected(recipientitem);
		}
	}
	
	/**
	 * Walks backwards so removals do not shift indices that are still to be visited. Items with
	 * any type other than 0 are dropped. A type 0 item is dropped when its address is not a valid
	 * phone number; a busy item is checked against its typed text instead, and empty text counts
	 * as invalid.
	 */
	public void removeInvalidRecipients() {
		for(int i = recipients.size() - 1; i >= 0; i--) {
			RecipientItem recipientitem = (RecipientItem)recipients.get(i);
			if(recipientitem.getType() != 0)
				removeRecipient(recipientitem);
			else {
				RecipientAddress recipientaddress = recipientitem.getAddress();
				if(recipientitem.isBusy()) {
					if(TextUtils.isEmpty(recipientitem.getText()))
						recipientaddress = null;
					else
						recipientaddress = RecipientAddress.parse(recipientitem.getText().toString(), true);
				}
				if(recipientaddress == null || !PhoneUtils.isValidPhoneNumber(recipientaddress.getAddress()))
					removeRecipient(recipientitem);
			}
		}
		
		// Only the first survivor is kept. For example, three valid To numbers leave just the
		// first one.
		while(recipients.size() > 1)
			removeRecipient((RecipientItem)recipients.get(1));
	}
	
	/**
	 * Removes the item and its view at the same index, then notifies the listener.
	 * removeRecipientView does the same without notifying.
	 */
	public void removeRecipient(RecipientItem recipientitem) {
		int i = recipients.indexOf(recipientitem);
		recipients.remove(i);
		removeView((View)recipientViews.remove(i));
		if(recipientEventListener != null)
			recipientEventListener.onRecipientDeleted(recipientitem);
	}
	
	public void removeRecipientView(RecipientItem recipientitem) {
		int i = recipients.indexOf(recipientitem);
		recipients.remove(i);
		removeView((View)recipientViews.remove(i));
	}
	
	public int getRecipientCount() {
		return recipients.size();
	}
	
	public int indexOfRecipient(RecipientItem recipientitem) {
		return recipients.indexOf(recipientitem);
	}
	
	/**
	 * Layouts where the size changed only record lineHeight. A pending scroll waits for a pass
	 * where the size did not change, so it uses a height measured earlier.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(!changed) {
			if(scrollToBottomPending) {
				scrollToBottom();
				scrollToBottomPending = false;
			}
		} else if(getChildCount() > 0)
			lineHeight = getChildAt(0).getHeight();
	}
	
	public void setEditorFocusListener(OnFocusChangeListener onfocuschangelistener) {
		editorFocusListener = onfocuschangelistener;
	}
	
	/**
	 * Rows are refreshed only when the value really changes.
	 */
	public void setMessageType(int messagetype) {
		if(messageType != messagetype) {
			messageType = messagetype;
			for(int i = 0; i < recipients.size(); i++){
				refreshForMessageType((View)recipientViews.get(i), (RecipientItem)recipients.get(i));
			}
		}
	}
	
	public void setRecipientEventListener(RecipientListEditorListener recipientlistenereditor) {
		recipientEventListener = recipientlistenereditor;
	}
	
	/**
	 * Sets a flag only; the scroll runs in onLayout on the next pass where the size did not
	 * change.
	 */
	public void requestScrollToBottom() {
		scrollToBottomPending = true;
	}
	
	public void setScrollViewContainer(ScrollView scrollview) {
		scrollViewContainer = scrollview;
	}
	
	public void setSimpleMode(boolean simpleMode) {
		this.simpleMode = simpleMode;
	}

	/**
	 * The stored size is used by later bindView calls; rows that already exist are updated here
	 * directly.
	 */
	public void setTextSize(float size) {
		textSize = size;
		int count = recipientViews.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				EditRecipientViews views = (EditRecipientViews)((View)recipientViews.get(i)).getTag();
				if (views.textView != null) {
					views.textView.setTextSize(textSize);
				}
				if (views.editor != null) {
					views.editor.setTextSize(textSize);
				}
			}
		}
	}
}
