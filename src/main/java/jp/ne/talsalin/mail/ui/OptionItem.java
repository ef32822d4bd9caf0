package jp.ne.talsalin.mail.ui;

import android.graphics.drawable.Drawable;

/**
 * Option menu entry; visible starts true, so a newly added entry shows at once.
 */
class OptionItem {

	int id;
	Drawable icon;
	int title;
	boolean visible;

	OptionItem(int i, Drawable d, int t) {
		this.id = i;
		this.icon = d;
		this.title = t;
		this.visible = true;
	}
}
