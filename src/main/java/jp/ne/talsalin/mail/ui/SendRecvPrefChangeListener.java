/*
 * Parses the new preference value as an integer and passes it to updateAutoRequestEnabled; text
 * that does not parse, such as "abc", counts as 0. Returning true lets the preference store the
 * new value either way.
 */
package jp.ne.talsalin.mail.ui;

import android.preference.Preference;

class SendRecvPrefChangeListener implements Preference.OnPreferenceChangeListener {
  final PreferenceSendRecvActivity activity;
  SendRecvPrefChangeListener(PreferenceSendRecvActivity activity) {
    this.activity = activity;
  }
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    try {
      int value = Integer.parseInt(newValue.toString());
      activity.updateAutoRequestEnabled(value);
    } catch (NumberFormatException e) {
      activity.updateAutoRequestEnabled(0);
    }
    return true;
  }
}
