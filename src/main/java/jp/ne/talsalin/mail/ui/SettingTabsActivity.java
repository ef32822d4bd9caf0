/*
 * Builds a three-tab settings screen (common, send/receive and mail address settings), where each
 * tab is an activity started from an Intent. Before the layout is set, onCreate fixes the
 * simple-mode flag: on a fresh start from WcmMailApp's per-task flag, on re-creation from the
 * saved Bundle. That flag then picks skin colours and drawables, and the common tab's activity and
 * extras. onSaveInstanceState stores the flag under the key restoreSimpleMode reads, and onResume
 * passes it to MessageUtil, which may restart the screen when the mode has changed.
 */
package jp.ne.talsalin.mail.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.simpleui.SimplePreferenceCommonActivity;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * アカウント設定を行うためのアクティビティ。
 */
public class SettingTabsActivity extends TabActivity {

	/**
	 * Set once per creation by initSimpleMode or restoreSimpleMode and read by every tab setup
	 * step.
	 */
	private boolean simpleMode;

	/**
	 * Takes the flag from the saved state and writes it back to the per-task flag, so the task's
	 * shared value matches what this instance shows.
	 */
	private void restoreSimpleMode(Bundle bundle){
		Integer taskId = getTaskId();
		simpleMode = bundle.getBoolean("pref_key_simple_mode");
		WcmMailApp.setFlag(taskId, Boolean.valueOf(simpleMode));
	}

	/**
	 * Stores the preference value, falling back to MessageUtil.isKantanpkDefault only when the
	 * preference is false; a true preference is stored as is.
	 */
	private void saveSimpleMode(Integer taskId){
		Boolean simpleMode = readSimpleModePref();
		if (!simpleMode) {
			simpleMode = MessageUtil.isKantanpkDefault(this);
		}
		WcmMailApp.setFlag(taskId, simpleMode);
	}

	private void initSimpleMode(){
		Integer taskId = getTaskId();
		// The root activity of a task always recomputes the flag; any other activity recomputes
		// only when the task has no flag yet, and otherwise inherits the stored one. Example: a
		// screen opened on top of a task whose flag is true stays in simple mode even when the
		// preference is now false.
		if(this.isTaskRoot()){ this.saveSimpleMode(taskId); }
		if(WcmMailApp.getFlag(taskId) == null){ this.saveSimpleMode(taskId); }
		this.simpleMode = WcmMailApp.getFlag(taskId);
	}
	/**
	 * Protected, like hideSimpleMode, so subclasses can change where the preference comes from and
	 * the value sent as the hide_simple_mode extra.
	 */
	protected Boolean readSimpleModePref() {
		return new MailSettings(this).isSimpleMode();
	}
	protected boolean hideSimpleMode(){ return false; }
	protected boolean isSimpleMode(){ return this.simpleMode;}

	/**
	 * アクティビティ作成時にコールされる。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Refreshes the skin before any skin colour or drawable is looked up below.
	    SkinResourceManager.refreshIfSkinChanged();
		super.onCreate(savedInstanceState);
		// A null Bundle means a fresh start; otherwise the mode saved by onSaveInstanceState wins
		// over the preference.
		if(savedInstanceState == null){
		    this.initSimpleMode();
		}else{
		    this.restoreSimpleMode(savedInstanceState);
		}

		setContentView(R.layout.setting_tabs_layout);

		// タブ間セパレータ色設定
		findViewById(R.id.tab_grid_separator).setBackgroundColor(
				SkinResourceManager.getColor(
	                "setting_tabs_separator_background_color", 
	                this.isSimpleMode() ) );

		LayoutInflater inflater = LayoutInflater.from(this);
		TabHost tabHost = getTabHost();

		/*
		 * 共通設定タブ。
		 */
		View commonContent = inflater.inflate(R.layout.sbm_preference_common_tab_indicator, null);
		TextView commonIndicator = (TextView) commonContent.findViewById(R.id.common_indicator);
		commonIndicator.setTextColor(SkinResourceManager.getColorStateList("preference_tab_indicator_text", this.isSimpleMode()));
		commonContent.setBackgroundDrawable(SkinResourceManager.getDrawable("tab_indicator", this.simpleMode ));
		final Intent commonIntent;
		// Simple mode swaps the common tab to SimplePreferenceCommonActivity, built with the
		// application context, and only that intent gets the hide_simple_mode extra.
		if (this.isSimpleMode()) {
		    commonIntent = new Intent();
		    commonIntent.setClass(getApplicationContext(), SimplePreferenceCommonActivity.class);
		    commonIntent.putExtra("hide_simple_mode", this.hideSimpleMode());
		} else {
		    commonIntent = new Intent(this, PreferenceCommonActivity.class);
		}
		// The restore-launch flag from this activity's own intent is passed on to the common tab,
		// defaulting to false.
		commonIntent.putExtra("jp.ne.talsalin.mail.launch_to_restore", this.getIntent().getBooleanExtra("jp.ne.talsalin.mail.launch_to_restore", false));
		tabHost.addTab(tabHost.newTabSpec("tag_common_tab").setIndicator(commonContent).setContent(commonIntent));

		/*
		 * 送受信設定タブ。
		 */
		View sendRecvContent = inflater.inflate(R.layout.sbm_preference_send_receive_tab_indicator, null);
		TextView sendRecvIndicator = (TextView) sendRecvContent.findViewById(R.id.send_receive_indicator);
		sendRecvIndicator.setTextColor(SkinResourceManager.getColorStateList("preference_tab_indicator_text", this.isSimpleMode()));
		sendRecvContent.setBackgroundDrawable(SkinResourceManager.getDrawable("tab_indicator", this.simpleMode ));
		final Intent sendRecvIntent = new Intent(this, PreferenceSendRecvActivity.class);
		// The other two tabs get the mode as an extra under different keys: simple_ui here and
		// extra_key_is_simple_mode for the address tab.
		sendRecvIntent.putExtra("simple_ui", this.isSimpleMode());
		tabHost.addTab(tabHost.newTabSpec("tag_send_recv_tab").setIndicator(sendRecvContent).setContent(sendRecvIntent));

		/*
		 * メールアドレス設定タブ。
		 */
		View mailAddrContent = inflater.inflate(R.layout.sbm_preference_mail_addr_tab_indicator, null);
		TextView mailAddrIndicator = (TextView)mailAddrContent.findViewById(R.id.mail_addr_indicator);
		mailAddrIndicator.setTextColor(SkinResourceManager.getColorStateList("preference_tab_indicator_text", this.isSimpleMode()));
		mailAddrContent.setBackgroundDrawable(SkinResourceManager.getDrawable("tab_indicator", this.simpleMode ));
		final Intent mailAddrAddrIntent = new Intent(this, PreferenceMailAddrActivity.class);
		mailAddrAddrIntent.putExtra("extra_key_is_simple_mode", this.isSimpleMode());
		tabHost.addTab(tabHost.newTabSpec("tag_mail_addr_tab").setIndicator(mailAddrContent).setContent(mailAddrAddrIntent));

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Compares against the mode fixed at creation, so a mode change made while this screen was
		// away can lead to a restart.
		MessageUtil.restartActivityIfModeChanged(this, this.simpleMode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("pref_key_simple_mode", this.simpleMode);
	}

}
