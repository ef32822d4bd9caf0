/*
 * Holds the views of one recipient row, its edit, delete and type buttons, and the editor bound to
 * it.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

class EditRecipientViews {
  TextView textView;
  View container;
  ImageButton editButton;
  ImageButton deleteButton;
  ImageButton typeButton;
  EditRecipientsEditor editor;
}
