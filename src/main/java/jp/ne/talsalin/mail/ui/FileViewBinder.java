/*
 * SimpleAdapter view binder for the file list. A text view gets the value's string form, or an
 * empty string for null, coloured from the skin according to the activity's simple mode. An image
 * view gets the value cast to a Drawable.
 */
package jp.ne.talsalin.mail.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import jp.ne.talsalin.mail.icon.SkinResourceManager;

class FileViewBinder implements SimpleAdapter.ViewBinder {
    final SelectFileActivity activity;

    FileViewBinder(SelectFileActivity activity) {
        this.activity = activity;
    }

    public boolean setViewValue(View view, Object data,
            String textRepresentation) {
        if (view instanceof TextView) {
            ((TextView) view).setText(data == null ? "" : data
                    .toString());

            ((TextView) view).setTextColor(SkinResourceManager
                    .getColor("file_item_text_color",
                            activity.isSimpleMode())
                    .intValue());
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable((Drawable) data);
        }

        // Returning true tells SimpleAdapter the view is already bound, so its default binding is
        // skipped for every view, including ones of other types.
        return true;
    }
}
