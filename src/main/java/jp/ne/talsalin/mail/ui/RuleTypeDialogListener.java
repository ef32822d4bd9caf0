/*
 * Opens the activity dialog matching the chosen item: items 0, 1 and 2 open dialogs 2, 3 and 4,
 * and any other index does nothing.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class RuleTypeDialogListener implements DialogInterface.OnClickListener {
  final RuleListActivity activity;
  RuleTypeDialogListener(RuleListActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case 0:
        activity.showDialog(2);
        break;
      case 1:
        activity.showDialog(3);
        break;
      case 2:
        activity.showDialog(4);
        break;
    }
  }
}
