/*
 * Manages send and receive settings, rebuilding the screen from XML on every resume and keeping
 * the list summaries in step through a shared-preference listener and click handling. The listener
 * is registered in onResume and unregistered in onPause. It also drives the Wi-Fi user set-up. A
 * click shows a progress dialog, registers mWifiObserver on MailUris.contentUri and starts
 * subscriber auth, and checkWifiSetupStatus ends the flow once the auth status reaches 2, 3 or 5.
 * In simple mode, which comes from the "simple_ui" extra or MessageUtil.shouldShowSimpleUi, the
 * auto retrieval and receive scope entries are removed.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.util.MailPrefs;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Reads/writes receiving and sending settings
 */
public class PreferenceSendRecvActivity extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int DIALOG_WIFI_FAILURE = 1;

    private static final int DIALOG_WIFI_WAIT = 2;

    /**
     * This observer is registered only while a Wi-Fi set-up is being monitored. It is unregistered
     * in onPause and when checkWifiSetupStatus ends the flow.
     */
    private final ContentObserver mWifiObserver =
        new SendRecvObserver(this, new Handler());

    // Local variables
    private ListPreference mImgRestrict; // for image restriction

    private ListPreference mReceiveScope; // for receive scope

    private ListPreference mCharset; // for compose charset

    private CheckBoxPreference mAutoRequest; // for auto request alarm preference

    private CheckBoxPreference mAutoRetrieval; // for auto retrieval alarm preference

    private CheckBoxPreference mMailRetrievalRoaming; // for allow/disallow retrieving mail in
                                                     // roaming

    Preference mWifiSetup;

    // true in simple UI mode
    private boolean mSimpleUi;

    // true during wifi set up
    private boolean mWifiSetupProgress;

    /**
     * Does nothing unless MailPrefs says a set-up is ongoing. Status values other than 2, 3 and 5
     * leave the flow running and the progress dialog showing.
     */
    final void checkWifiSetupStatus() {

        if (MailPrefs.isWifiUserSetUpOngoing(this)) {
            final int status = MailPrefs.getSubscriberAuthStatus(this);

            final boolean isSuccess = (status == 2);
            final boolean isNetworkError = (status == 5);
            // isError is true for all three ending statuses, including 2, which shows the success
            // toast. For example, status 3 removes the wait dialog and shows the failure dialog
            // without the network flag.
            boolean isError = (status == 2
                    || status == 3
                    || status == 5);

            if (isError) {
                // The wait dialog is removed only if createProgressDialog built it, because only
                // that method sets the flag.
                if (mWifiSetupProgress) {
                    mWifiSetupProgress = false;
                    removeDialog(DIALOG_WIFI_WAIT);
                }

                if (isSuccess) {
                    Toast.makeText(this, R.string.wifi_setup_complete, Toast.LENGTH_LONG).show();
                } else {
                    showWifiFailureDialog(isNetworkError);
                }

                // Clearing the ongoing flag, unregistering the observer and ending auth together
                // make this block run once per set-up attempt.
                MailPrefs.setWifiUserSetUpOngoing(this, false);
                getContentResolver().unregisterContentObserver(mWifiObserver);
                MailPrefs.endSubscriberAuth(this);
            }
        }
    }

    /**
     * Enables/disables autoRequest preference, depending on autoRetrieval
     * and the receive scope
     *
     * @param appendIndex
     *            Selected option in receive scope
     */
    final void updateAutoRequestEnabled(final int appendIndex) {
        // For example, with auto retrieval unchecked, receive scope index 0 disables auto request
        // and index 1 enables it. A value missing from the list gives -1, which also enables it.
        mAutoRequest.setEnabled(mAutoRetrieval.isChecked()
                || appendIndex != 0);
    }

    /**
     * Loads the preference XML
     */
    private void loadPreferences() {
        // Clearing the screen first keeps a second onResume from adding a duplicate copy of the
        // XML preferences.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preference_send_recv);
        MessageUtil.applyToPreferences(getPreferenceScreen(), mSimpleUi);

        mImgRestrict = (ListPreference) findPreference("pref_key_image_limitation");
        mAutoRetrieval = (CheckBoxPreference) findPreference("pref_key_mail_auto_retrieval");
        mReceiveScope = (ListPreference) findPreference("receive_scope");
        mMailRetrievalRoaming = (CheckBoxPreference) findPreference("pref_key_mail_retrieval_during_roaming");
        mCharset = (ListPreference) findPreference("pref_key_compose_charset");
        mAutoRequest = (CheckBoxPreference) findPreference("pref_key_auto_request_new_mail");
        mWifiSetup = findPreference("pref_key_wifi_user_set_up");
        // The references above point to fresh objects after each rebuild, so the listener is
        // attached again every time.
        mReceiveScope.setOnPreferenceChangeListener(new SendRecvPrefChangeListener(this));

        if (!MessageUtil.shouldShowSimpleUi(this) && !mSimpleUi) {
            updateReceiveScopeState();

        } else {
            // Remove the auto retrieval settings in simple mode
            final PreferenceGroup advancedCategory = (PreferenceGroup)
                    findPreference("category_key_advanced");

            // Once these entries are removed, mAutoRetrieval and mReceiveScope still hold detached
            // preferences. The click branches for them are then never reached.
            advancedCategory.removePreference(mAutoRetrieval);
            advancedCategory.removePreference(mReceiveScope);

            // Clears the roaming preference's dependency so that its enabled state no longer
            // follows another preference in simple mode.
            mMailRetrievalRoaming.setDependency(null);
        }
        // The Wi-Fi status refresh runs after every rebuild of the screen.
        postRefresh();
    }

    /**
     * Updates the preference summaries
     */
    private void updateSummaries() {
        mImgRestrict.setSummary(mImgRestrict.getEntry());
        mCharset.setSummary(mCharset.getEntry());
    }

    private void updateReceiveScopeState() {
        // If auto retrieval is on, receive scope should be on too
        if (mAutoRetrieval.isChecked()) {
            mReceiveScope.setSummary(R.string.auto_receive_default_receive_scope);
            mReceiveScope.setEnabled(false);
        } else {
            mReceiveScope.setEnabled(true);
            mReceiveScope.setSummary(mReceiveScope.getEntry());
        }
    }

    /**
     * Runs the Wi-Fi status update on the UI thread
     */
    private void postRefresh() {
       // WifiStatusUpdater is queued on the UI thread, which lets the shared-preference callback
       // call this as well.
       runOnUiThread(new WifiStatusUpdater(this));
    }

    /**
     * Wi-Fi failure dialog
     *
     * @return the created dialog
     */
    private Dialog createWifiFailureDialog() {
        // The empty message is a placeholder; onPrepareDialog sets the real text each time the
        // dialog is shown.
        return new AlertDialog.Builder(this).setIcon(
                SkinResourceManager.getDrawable("alert_dialog_icon")).setTitle(
                R.string.wifi_setup_failure_dlg_title).setMessage("").setPositiveButton(
                R.string.alert_dialog_ok, null).create();
    }

    /**
     * Wi-Fi progress dialog
     *
     * @return the created dialog
     */
    private Dialog createProgressDialog() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setMessage(getString(R.string.wifi_setup_ongoing));
        progress.setCancelable(false);
        // The flag marks that a wait dialog exists. removeDialog discards the dialog, so the next
        // showDialog calls this method again and sets the flag once more.
        mWifiSetupProgress = true;
        return progress;
    }

    /**
     * Shows Wi-Fi progress, as a dialog
     */
    void showWifiProgressDialog() {
        showDialog(DIALOG_WIFI_WAIT, null);
    }

    /**
     * Shows the Wi-Fi failure dialog
     *
     * @param isNetworkError
     *            whether it was an error on the network. Otherwise retry count
     *            is used to display the error
     */
    void showWifiFailureDialog(boolean isNetworkError) {
        Bundle args = new Bundle();
        // onPrepareDialog reads this key to choose the failure text.
        args.putBoolean("WifiAccountSetUpFailureFragment.network_err", isNetworkError);
        showDialog(DIALOG_WIFI_FAILURE, args);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;

        switch (id) {
        case DIALOG_WIFI_FAILURE:
            dialog = createWifiFailureDialog();
            break;
        case DIALOG_WIFI_WAIT:
            dialog = createProgressDialog();
            break;
        default:
            dialog = super.onCreateDialog(id, args);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
        sp.unregisterOnSharedPreferenceChangeListener(this);
        getContentResolver().unregisterContentObserver(mWifiObserver);
        // The wait dialog is discarded while paused. onResume shows it again if the set-up is
        // still ongoing.
        removeDialog(DIALOG_WIFI_WAIT);
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Every branch except the last reports the click as handled.
        boolean result = true;

        final String key = preference.getKey();
        if ("pref_key_image_limitation".equals(key)) {
            mImgRestrict.setSummary(mImgRestrict.getEntry());
        } else if ("pref_key_manage_sim_messages".equals(key)) {
            startActivity(new Intent(this, ManageSimMessages.class));
        } else if ("pref_key_mail_auto_retrieval".equals(key)) {
            updateReceiveScopeState();
            // Toggling auto retrieval changes both the scope state and whether auto request can be
            // used.
            updateAutoRequestEnabled(mReceiveScope.findIndexOfValue(mReceiveScope.getValue()));
        } else if ("receive_scope".equals(key)) {
            mReceiveScope.setSummary(mReceiveScope.getEntry());
        } else if ("pref_key_compose_charset".equals(key)) {
            mCharset.setSummary(mCharset.getEntry());
        } else if ("pref_key_wifi_user_set_up".equals(key)) {
            Context context = getApplicationContext();
            MailPrefs.setWifiUserSetUp(this, false);

            // Without a mobile network the failure dialog appears at once with the network flag
            // set, and no auth is started.
            if (MessageUtil.isMobileNetworkAvailable(context)) {
                showWifiProgressDialog();

                // monitor auth status
                getContentResolver().registerContentObserver(MailUris.contentUri, true, mWifiObserver);
                MailPrefs.startSubscriberAuth(context);
            } else {
                showWifiFailureDialog(true);
            }

        } else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return result;
    }

    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {

        switch (id) {
        case DIALOG_WIFI_FAILURE: {
            boolean isNetError = args.getBoolean(
                    "WifiAccountSetUpFailureFragment.network_err", false);

            final int ackError = MailPrefs.getAuthAckError(getApplicationContext());
            // The network flag takes priority, then a positive ack error. For example, ackError 7
            // formats the error-ack text with 7, and 0 gives the generic failure text.
            String msg = isNetError ? getString(R.string.wifi_setup_failed_for_network_err)
                    : ackError > 0 ? getString(R.string.wifi_setup_failed_for_error_ack, new Integer(
                            ackError)) : getString(R.string.wifi_setup_failed);

            final AlertDialog alertDlg = (AlertDialog) dialog;
            alertDlg.setMessage(msg);
            break;
        }
        default:
            super.onPrepareDialog(id, dialog, args);
            break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        // The mode is read again on every resume, before loadPreferences uses it.
        mSimpleUi = intent.getBooleanExtra("simple_ui", false);
        loadPreferences();
        final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);
        updateSummaries();
        // Sets the starting enabled state of auto request from the current scope value, because
        // the rebuilt screen has no state from before.
        updateAutoRequestEnabled(mReceiveScope.findIndexOfValue(mReceiveScope.getValue()));
        this.getListView().setBackgroundColor(
                SkinResourceManager.getColor("preference_activity_background_color", mSimpleUi));
        // When resuming during a set-up, the dialog and observer are restored. The status is then
        // checked at once, in case auth finished while the screen was paused.
        if (MailPrefs.isWifiUserSetUpOngoing(this)) {
            showWifiProgressDialog();
            // monitor auth status
            getContentResolver().registerContentObserver(MailUris.contentUri, true, mWifiObserver);
            checkWifiSetupStatus();
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (key.equals("pref_key_image_limitation")) {
            mImgRestrict.setSummary(mImgRestrict.getEntry());
        } else if (key.equals("receive_scope")) {
            mReceiveScope.setSummary(mReceiveScope.getEntry());
        } else if ("pref_key_compose_charset".equals(key)) {
            mCharset.setSummary(mCharset.getEntry());
        } else if ("pref_key_wifi_user_set_up".equals(key)) {
            // A change to the set-up preference refreshes the Wi-Fi status.
            postRefresh();
        }
    }
}
