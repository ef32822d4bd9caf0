/*
 * Keeps the adapter's selectedItems in step with one row's check box. A click adds that row's item
 * when the box ends up checked and removes it otherwise.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxClickListener2 implements View.OnClickListener {

	final AttachmentSaveAdapter outer;
	final CheckBox box;
	final int position;

	CheckBoxClickListener2(AttachmentSaveAdapter o, CheckBox b, int i) {
		outer = o;
		box = b;
		position = i;
	}

	@Override
	public void onClick(View v) {
		if (box.isChecked()) {
			outer.selectedItems.add(outer.getItemAt(position));
		} else {
			outer.selectedItems.remove(outer.getItemAt(position));
		}
	}

}
