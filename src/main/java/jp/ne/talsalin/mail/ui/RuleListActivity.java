/*
 * Shows the mail-sorting rules of one folder, whose id comes from the launching Intent, loads them
 * through an async query filtered by that id, and lets the user add sender, domain or subject
 * rules through dialogs. Dialog id 1 is a menu of rule types and ids 2 to 4 are the three input
 * dialogs. Two contact pickers return through onActivityResult with request codes 0 (sender) and 1
 * (domain). sortRule saves the adapter and returns RESULT_OK with the folder id, while
 * cancelChanged returns RESULT_CANCELED.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.RuleContract;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.util.PhoneUtils;

public class RuleListActivity extends CustomTitleListActivity {
	
	/**
	 * Set from the "folder_id" extra; -1 when that extra is missing.
	 */
	long folderId;
	/**
	 * Optional "sender" extra used to prefill the sender dialog.
	 */
	String sender;
	/**
	 * Set to true once a contact is picked for the sender rule.
	 */
	boolean senderSelected;
	RuleListAdapter adapter;
	private TextView counterView;
	private Button addRuleButton;
	RecipientsEditor senderEditor;
	RecipientsEditor domainEditor;
	RecipientsEditor subjectEditor;
	private RuleQueryHandler queryHandler;
	private boolean simpleMode2;
	
	String extractAddress(String s) {
		if(TextUtils.isEmpty(s))
			s = null;
		else {
			int i = s.indexOf('<');
			int j = s.indexOf('>');
			if(i != -1 && j != -1)
				s = s.substring(i + 1, j);
		}
		return s;
	}
	
	final boolean isDomainRule(String s) {
		boolean flag;
		if(!TextUtils.isEmpty(s) && s.startsWith("@") && s.length() > 1 && s.lastIndexOf("@") == 0)
			flag = true;
		else
			flag = false;
		return flag;
	}
	
	private void loadTaskSettings() {
		// Query token 0, with the selection built by string concatenation from the folder id, e.g.
		// "ruler_folderId = 7".
		queryHandler.startQuery(0, null, RuleContract.rulesUri, RuleManager.columns, (new StringBuilder("ruler_folderId = ")).append(folderId).toString(), null, null);
	}
	
	private void setupLayout() {
		Drawable drawable = SkinResourceManager.getDrawable("list_background", simpleMode2);
		if(drawable != null) {
			getListView().setBackgroundDrawable(drawable);
			// The scrolling cache is turned off only when a skin background is applied.
			getListView().setScrollingCacheEnabled(false);
		}
	}
	
	private AlertDialog createRuleMenuDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.edit_folder_rules_title);
		builder.setItems(R.array.add_rule_items, new RuleTypeDialogListener(this));
		return builder.create();
	}
	
	private AlertDialog createSenderRuleDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.add_sender_rule_title);
		View view = LayoutInflater.from(this).inflate(R.layout.add_rule_dialog_layout, null);
		builder.setView(view);
		senderEditor = (RecipientsEditor)view.findViewById(R.id.sender_editor);
		// Sender input is limited to 60 characters.
		senderEditor.setFilters(new InputFilter[] {
			new android.text.InputFilter.LengthFilter(60)
		});
		senderEditor.addTextChangedListener(new SenderTextWatcher(this));
		if(!TextUtils.isEmpty(sender))
			senderEditor.setText(sender);
		ImageButton imagebutton = (ImageButton)view.findViewById(R.id.select_contacts_button);
		imagebutton.setImageDrawable(SkinResourceManager.getDrawable("btn_sendmail_address"));
		imagebutton.setOnClickListener(new SelectRecipientClickListener(this));
		builder.setPositiveButton(R.string.alert_dialog_ok, new AddRuleConfirmListener(this));
		builder.setNegativeButton(R.string.alert_dialog_Cancel, new ResetRuleInputListener(this));
		builder.setOnCancelListener(new RuleInputCancelListener(this));
		return builder.create();
	}
	
	private AlertDialog createDomainRuleDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.add_domain_rule_title);
		View view = LayoutInflater.from(this).inflate(R.layout.add_rule_dialog_layout, null);
		builder.setView(view);
		domainEditor = (RecipientsEditor)view.findViewById(R.id.sender_editor);
		domainEditor.setHint(getString(R.string.domain_rule_hint_text));
		// Domain input is limited to 70 characters and also passes through EmailCharFilter.
		domainEditor.setFilters(new InputFilter[] {
			new android.text.InputFilter.LengthFilter(70), new EmailCharFilter(this)
		});
		// Starts the field as "@" with the cursor after it, since domain rules begin with '@'.
		presetDomainPrefix();
		ImageButton imagebutton = (ImageButton)view.findViewById(R.id.select_contacts_button);
		imagebutton.setImageDrawable(SkinResourceManager.getDrawable("btn_sendmail_address"));
		imagebutton.setOnClickListener(new SelectEmailRecipientClickListener(this));
		builder.setPositiveButton(R.string.alert_dialog_ok, new AddRuleClickListener(this));
		builder.setNegativeButton(R.string.alert_dialog_Cancel, new ClickDismissListener(this));
		builder.setOnCancelListener(new CancelDismissListener(this));
		return builder.create();
	}
	
	private AlertDialog createSubjectRuleDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.add_subject_rule_title);
		View view = LayoutInflater.from(this).inflate(R.layout.add_rule_dialog_layout, null);
		builder.setView(view);
		subjectEditor = (RecipientsEditor)view.findViewById(R.id.sender_editor);
		// Subject input is limited to 20 characters; this dialog hides the contact picker and has
		// no cancel listener.
		subjectEditor.setFilters(new InputFilter[] {
			new android.text.InputFilter.LengthFilter(20)
		});
		view.findViewById(R.id.select_contacts_button).setVisibility(View.GONE);
		builder.setPositiveButton(R.string.alert_dialog_ok, new AddRuleDialogListener(this));
		builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
		return builder.create();
	}
	
	final void presetDomainPrefix() {
		domainEditor.setText("@");
		domainEditor.setSelection(1);
	}
	
	final void updateCounter() {
		// Shows the rule count against a limit of 20, for example "(3/20)".
		counterView.setText((new StringBuilder("(")).append(adapter.getCount()).append("/").append(20).append(")").toString());
	}
	
	final void updateAddButton() {
		boolean flag = adapter.canAddRule();
		addRuleButton.setEnabled(flag);
	}
	
	@Override
	protected View createContentView() {
		return LayoutInflater.from(this).inflate(R.layout.edit_rule_activity_layout, null);
	}
	
	/**
	 * Opens the rule type menu (dialog id 1).
	 */
	public void addRule(View view) {
		showDialog(1);
	}
	
	public void cancelChanged(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void initColors() {
	}
	
	@Override
	protected void initDrawables() {
		setupLayout();
	}
	
	@Override
	protected View createTitleBar() {
		return LayoutInflater.from(this).inflate(R.layout.rule_list_titlebar, null);
	}
	
	@Override
	protected void applyTitleStyle() {
		super.applyTitleStyle();
		counterView = (TextView)findViewById(R.id.counter);
		counterView.setShadowLayer(2.75F, 0.0F, 0.0F, SkinResourceManager.getColor("titlebar_text_shadow_color", isSimpleMode()).intValue());
		counterView.setTextColor(SkinResourceManager.getColorStateList("titlebar_text_color"));
	}
	
	protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
		// -1 is RESULT_OK. Results without data or with any other result code are ignored and do
		// not reach super.
		if(intent != null && -1 == resultcode)
			switch(requestcode) {
			case 0:
				ArrayList list = intent.getStringArrayListExtra("recipient_info");
				if(list != null && 1 == list.size()) {
					// Cleared first so the sender TextWatcher also sees an empty field before the
					// new value.
					senderEditor.setText("");
					String s = RecipientAddress.parse((String)list.get(0), true).getDisplayText();
					senderEditor.setText(s);
					senderSelected = true;
				}
				break;
			case 1:
				ArrayList list1 = intent.getStringArrayListExtra("recipient_info");
				if(list1 != null && 1 == list1.size()) {
					String s1 = (String)list1.get(0);
					if(PhoneUtils.isValidEmailAddress(s1)) {
						domainEditor.setText("");
						s1 = s1.substring(s1.indexOf("@"));
						domainEditor.setText(s1);
					}else {
						Toast.makeText(this, R.string.add_domain_rule_invalid, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				super.onActivityResult(requestcode, resultcode, intent);
				break;
			}
	}
	
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		folderId = getIntent().getLongExtra("folder_id", -1L);
		sender = getIntent().getStringExtra("sender");
		// Captured once here; setupLayout uses this stored value when fetching the list
		// background.
		simpleMode2 = isSimpleMode();
		setTitleText((CharSequence) getResources().getString(R.string.edit_folder_rules_title));
		adapter = new RuleListAdapter(this);
		adapter.setChangeListener(new RuleChangeCallback(this));
		setListAdapter(adapter);
		addRuleButton = (Button)findViewById(R.id.add_rule);
		// Must exist before loadTaskSettings, which starts the query through it.
		queryHandler = new RuleQueryHandler(this, getContentResolver());
		loadTaskSettings();
	}
	
	/**
	 * Android calls this only the first time each id is shown, so each editor field is assigned
	 * once and the same dialog is reused later.
	 */
	protected Dialog onCreateDialog(int id) {
		Object obj;
		switch(id) {
		case 1:
			obj = createRuleMenuDialog();
			break;
		case 2:
			obj = createSenderRuleDialog();
			break;
		case 3:
			obj = createDomainRuleDialog();
			break;
		case 4:
			obj = createSubjectRuleDialog();
			break;
		default:
			obj = super.onCreateDialog(id);
		}
		return ((Dialog) (obj));
	}
	
	/**
	 * Saves the adapter's rules before returning RESULT_OK with the folder id.
	 */
	public void sortRule(View view) {
		adapter.save();
		Intent intent = new Intent();
		intent.putExtra("folder_id", folderId);
		setResult(RESULT_OK, intent);
		finish();
	}
}
