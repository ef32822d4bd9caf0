/*
 * Shows the user's local mail address and phone number as preference summaries, and offers a
 * dialog for entering the phone number when the device does not provide one. The phone number
 * comes from PhoneUtils when it is available, and is then also saved through MessageUtil.
 * Otherwise the value stored under "pref_key_local_phone_number" is used. Both summaries are
 * refreshed on every resume, and the test server entries are removed at the same point. The dialog
 * is prefilled with the current phone summary, and its positive button is handled by
 * MailAddrSaveListener.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.preference.MailAddressPreference;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PhoneUtils;

/**
 * Read/write the email address of a user.
 */
public class PreferenceMailAddrActivity extends PreferenceActivity {

	// constant
	private static final int DIALOG_MAIL_ADDRESS = 0;
	/**
	 * Read from the "extra_key_is_simple_mode" intent extra. Passed to the skin lookups and used
	 * to highlight the address preference.
	 */
	private boolean mSimpleUi;

	// local variables for the duration of the dialog
	EditText mAddressEdit;

	Preference mPhoneNumberPref;

	/**
	 * Set by updatePhoneNumberSummary. When true, clicking the phone entry opens no dialog.
	 */
	private boolean mPhoneFromDevice;

	private void updateMailAddressSummary() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String localMailAddress = prefs.getString(
				"pref_key_local_mail_address", null);
		Preference p = findPreference("pref_key_local_mail_address");

		// A missing address shows the help message in place of a summary.
		if (localMailAddress != null) {
			p.setSummary(localMailAddress);
		} else {
			p.setSummary(getString(R.string.pref_mail_address_help_message));
		}

		// Calling this here means each resume refreshes the phone summary along with the address.
		updatePhoneNumberSummary();
	}

	/**
	 * Removes the test preferences, if still there
	 */
	private void removeTestPreferences() {
		Preference testScreen = findPreference("pref_key_test_server_setting");
		Preference testScreen2 = findPreference("pref_key_test_wifi_auth_server_setting");

		PreferenceScreen root = getPreferenceScreen();
		// The null checks matter because this runs on every resume, and after the first removal
		// findPreference no longer finds these entries.
		if (testScreen != null) {
			root.removePreference(testScreen);
		}

		if (testScreen2 != null) {
			root.removePreference(testScreen2);
		}
	}

	private AlertDialog createAddressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic", mSimpleUi));
		builder.setTitle(R.string.pref_mail_address_phone_number_dialog_title);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.mail_address_setting_edit_text,
				null);
		mAddressEdit = (EditText) view.findViewById(R.id.mail_address_edit_text);

		builder.setView(mAddressEdit);
		builder.setPositiveButton(android.R.string.yes, new MailAddrSaveListener(this));
		builder.setNegativeButton(android.R.string.no, null);

		return builder.create();

	}

	private void updatePhoneNumberSummary() {

		// onPrepareDialog reads this field, and onCreate fills it before any dialog can be shown.
		mPhoneNumberPref = findPreference("pref_key_local_phone_number");

		String phone = PhoneUtils.getPhoneNumber(this);

		// A null or empty number from the device falls back to the cached preference value.
		if (TextUtils.isEmpty(phone)) {
			// Not available from the device, revert to cache
			mPhoneFromDevice = false;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			phone = prefs.getString(
					"pref_key_local_phone_number", null);
		} else {
			mPhoneFromDevice = true;
			//update cache
			MessageUtil.saveLocalPhoneNumber(this, phone);
		}

		// The cached value is still null if no number was ever saved, and then the default text is
		// shown.
		if (phone != null) {
			mPhoneNumberPref.setSummary(phone);
		} else {
			mPhoneNumberPref
					.setSummary(getResources()
							.getString(
									R.string.pref_mail_address_phone_number_default_value));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mSimpleUi = intent.getBooleanExtra("extra_key_is_simple_mode",
				false);

		addPreferencesFromResource(R.xml.preference_mail_addr);

		MessageUtil.applyToPreferences(getPreferenceScreen(), mSimpleUi);

		((MailAddressPreference) findPreference("pref_key_local_mail_address"))
				.setHighlighted(mSimpleUi);

		updatePhoneNumberSummary();

		// Change the background color of the list view
		this.getListView().setBackgroundColor(
				SkinResourceManager.getColor("preference_activity_background_color",
						mSimpleUi));
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_MAIL_ADDRESS:
			dialog = createAddressDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		boolean result = false;

		String key = preference.getKey();

		if ("pref_key_local_phone_number".equals(key)) {
			// The click is consumed in both cases, so the base class never handles the phone
			// entry.
			if (!mPhoneFromDevice) {
				showDialog(DIALOG_MAIL_ADDRESS);
			}
			result = true;
		} else {

			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		// The field is refilled each time the dialog opens. When no number is known, it receives
		// the default summary text.
		mAddressEdit.setText(mPhoneNumberPref.getSummary());

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateMailAddressSummary();
		// This runs after the summaries are refreshed, on every resume.
		removeTestPreferences();;
	}

}
