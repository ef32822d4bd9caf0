/*
 * Shows the mail templates in a horizontal gallery and lets the user apply a template, or rename,
 * inspect or delete it through cached dialogs. initGallery locks the screen to its starting
 * orientation and binds the views. It builds the adapter from a retained cursor when one survives
 * recreation, then starts an asynchronous query sorted by last use and then title. The shared
 * position field marks the current template; the dialogs, deletion and applyTemplate all read it,
 * and it is saved and restored with instance state. applyTemplate either opens the compose screen
 * or returns the template key to the caller, then stamps last_used_time so the template sorts
 * first next time. Two broadcast receivers are registered in matching lifecycle pairs: one from
 * onCreate to onDestroy, the other from onResume to onPause.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.TemplateContract;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.SdCardUtils;

/**
 * Lets the user browse, rename, inspect, delete and apply mail templates.
 */
public class TemplateActivity extends CustomDialogActivity {
    /**
     * Dialog ids for showDialog; each dialog is built once in onCreateDialog and refreshed in
     * onPrepareDialog every time it is shown.
     */
    private static final int DIALOG_MENU_ID = 1;
    private static final int DIALOG_RENAME_ID = 2;
    private static final int DIALOG_INFO_ID = 3;
    private static final int DIALOG_DELETE_ID = 4;
    private static final int MENU_SETTINGS = 1;
    /**
     * View id given to the rename EditText so onPrepareDialog can find it inside the cached
     * dialog.
     */
    private static final int TEXT_VIEW_ID = 1;
    private static final int OPTION_MENU_EDIT_TEMPLATE = 1;
    private static final int OPTION_MENU_INFO_TEMPLATE = 2;
    private static final int OPTION_MENU_DELETE_TEMPLATE = 3;
    /**
     * Values of the caller's action_type extra; ACTION_NEW is also the default when the extra is
     * absent, and ACTION_TEMPLATE is what applyTemplate passes on to the compose screen.
     */
    private static final int ACTION_NEW = 1;
    private static final int ACTION_INSERT = 2;
    private static final int ACTION_TEMPLATE = 6;
    private TemplateGallery gallery;
    private TemplateQueryHandler queryHandler;
    TextView infoView;
    ProgressBar loadProgressBar;
    Button selectButton;
    TextView templateView;
    TemplateGalleryAdapter adapter;
    /**
     * Index of the current template in the adapter, shared by the dialogs, deleteTemplate,
     * showNextTemplate and applyTemplate, and kept in instance state under current_position.
     */
    int position;
    /**
     * Orientation captured in initGallery; templateView is bound only in portrait, so code checks
     * this before touching it.
     */
    int orientation;
    private BroadcastReceiver detectorReceiver = new TemplateDetectorReceiver(this);
    private PreviewListener loadListener = new TemplateSelectionListener(this);
    private BroadcastReceiver mediaReceiver = new MediaStateReceiver(this);

    /**
     * Reads the title and evicts the preview for the row before deleting it, so the toast can
     * still name the template. Only portrait moves on to another template, because templateView
     * exists only there.
     */
    final void deleteTemplate(int position) {
        String title = adapter.getTitleAt(position);
        adapter.evictPreviewAt(position);
        Uri uri = adapter.getUriAt(position);
        ContentQueryHelper.delete(this, getContentResolver(), uri, null, null);
        Toast.makeText(this, getString(R.string.template_delete_toast, title), Toast.LENGTH_SHORT).show();

        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            showNextTemplate();
        }
    }

    private void initGallery() {
        // Requesting the orientation already in effect keeps later device rotations from changing
        // it, so the portrait-only view binding stays valid for the activity's life.
        orientation = getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        gallery = (TemplateGallery) findViewById(R.id.thumbnails);
        infoView = (TextView) findViewById(R.id.template_info);
        loadProgressBar = (ProgressBar) findViewById(R.id.load_progress_bar);
        selectButton = (Button) findViewById(R.id.btn_select);
        // R.id.template is looked up only in portrait; in landscape templateView stays null.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            templateView = (TextView) findViewById(R.id.template);
        }
        // A cursor handed back through onRetainNonConfigurationInstance lets the adapter show data
        // at once after recreation; anything else, including null, starts the adapter empty until
        // the query returns.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof Cursor) {
            adapter = new TemplateGalleryAdapter(this, (Cursor) retained);
        } else {
            adapter = new TemplateGalleryAdapter(this, null);
        }
        adapter.setListener(loadListener);
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(new TemplateSpinnerSelectionListener(this));
        gallery.setOnFlingListener(new TemplateChangeListener(this));
        // Selection callbacks are held back until a fling settles, so the spinner listener is not
        // fired for every item passed over; the fling itself is reported separately through
        // TemplateGallery.
        gallery.setCallbackDuringFling(false);
        queryHandler = new TemplateQueryHandler(this, getContentResolver());
        // Must come last, after queryHandler is created and loadProgressBar is bound, since
        // startTemplateQuery uses both.
        startTemplateQuery();
    }

    private void startTemplateQuery() {
        // Token 1 with no cookie; recently used templates come first and ties are ordered by
        // title, which is why applyTemplate updates last_used_time.
        loadProgressBar.setVisibility(View.VISIBLE);
        queryHandler.startQuery(1, null,
                TemplateContract.templateUri, TemplateContract.templateColumns, null, null,
                "last_used_time DESC, title");
    }

    private AlertDialog createDeleteDialog() {
        Builder dialogBuilder = new Builder(this);
        dialogBuilder
            .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon",
                isSimpleMode()));
        dialogBuilder.setTitle(R.string.alert_dialog_delete_title);
        dialogBuilder.setMessage(R.string.delete_template_message);
        // Confirming runs the listener built with this activity; cancel passes null, so that
        // button only dismisses the dialog.
        dialogBuilder.setPositiveButton(R.string.alert_dialog_delete,
            new SelectCurrentTemplateListener(this));
        dialogBuilder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        return dialogBuilder.create();
    }

    private AlertDialog createMenuDialog() {
        OptionMenuAdapter adapter = new OptionMenuAdapter(this);
        adapter.addOption(OPTION_MENU_EDIT_TEMPLATE, SkinResourceManager.getDrawable("ic_menu_template_edit_title"),
            R.string.template_edit_title);
        adapter.addOption(OPTION_MENU_INFO_TEMPLATE, SkinResourceManager.getDrawable("ic_menu_info_details"), R.string.template_property);
        adapter.addOption(OPTION_MENU_DELETE_TEMPLATE, SkinResourceManager.getDrawable("ic_menu_delete"), R.string.template_delete);
        Builder builder = new Builder(this);
        // A placeholder title gives the dialog a title area; onPrepareDialog replaces it with the
        // current template's title on each show.
        builder.setTitle(" ");
        builder.setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic"));
        // The click listener receives the same adapter that holds the option ids added above.
        builder.setAdapter(adapter, new TemplateMenuClickListener(this, adapter));
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    private AlertDialog createRenameDialog() {
        Builder dialogBuilder = new Builder(this);
        dialogBuilder.setTitle(R.string.template_edit_title);
        dialogBuilder.setIcon(SkinResourceManager.getDrawable("ic_menu_template_edit_title", isSimpleMode()));
        // The EditText is built in code and gets a fixed id below so onPrepareDialog can find it.
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the dialog with its full-screen
        // editor.
        EditText text = new EditText(this);
        text.setWidth(120);
        text.setHeight(40);
        text.setSingleLine();
        text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        dialogBuilder.setView(text);
        // This title only covers the first creation; onPrepareDialog overwrites the text from its
        // args bundle each time the dialog is shown.
        text.setText(adapter.getTitleAt(position));
        text.setId(TEXT_VIEW_ID);
        dialogBuilder.setPositiveButton(android.R.string.ok,
            new RenameTemplateClickListener(this, text));
        dialogBuilder.setNegativeButton(android.R.string.cancel, new ClearTextClickListener(this, text));
        return dialogBuilder.create();
    }

    private AlertDialog createInfoDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.template_title);
        // A placeholder message makes the dialog include a message area, which onPrepareDialog
        // later fills with the template's name, size and date.
        builder.setMessage(" ");
        builder.setNegativeButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Picks the template to show after a deletion: the next one if there is one, otherwise the
     * previous one, in which case position also moves back. With 5 items and position 4, both
     * position and newPosition become 3; with position 1, newPosition is 2 and position stays 1.
     * With one item or none, the info line is hidden and an error text replaces the preview.
     */
    private void showNextTemplate() {
        int total = adapter.getCount();
        int newPosition = 0;
        if (position < total - 1) {
            newPosition = position + 1;
        } else if (position > 0) {
        	position--;
            newPosition = position;
        }
        if (total > 1) {
            adapter.bindPreviewAt(newPosition, templateView);
            String title = adapter.getTitleAt(newPosition);
            String size = adapter.getSizeTextAt(newPosition);
            infoView.setText(title + "  " + size);
        } else {
            infoView.setVisibility(View.GONE);
            templateView.setText(R.string.template_error_msg);
        }
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.template_activity_layout, null);
    }

    /**
     * Applies the selected template, either by composing a new mail with it or by
     * returning its path to the caller.
     */
    public void applyTemplate(View view) {
        // Without an SD card the activity finishes with result code 1 and nothing is applied or
        // stamped.
        if (!SdCardUtils.isSdCardAvailable()) {
            setResult(1);
            finish();
            return;
        }
        int total = adapter.getCount();
        // With no templates the call does nothing and the activity stays open.
        if (total <= 0) {
            return;
        }
        Intent intent = getIntent();
        // A missing action_type counts as ACTION_NEW. Any value other than ACTION_NEW or
        // ACTION_INSERT skips both branches but still stamps the template and finishes.
        int actionType = intent.getIntExtra("action_type", ACTION_NEW);
        if (ACTION_NEW == actionType) {
            intent = new Intent(this, ComposeActivity.class);
            intent.putExtra("message_type", 1);
            intent.putExtra("action_type", ACTION_TEMPLATE);
            intent.putExtra("templatePath", adapter.getTemplateKeyAt(position));
            // This branch opens a new compose screen with the template key under templatePath and
            // sets no result for the caller.
            startActivity(intent);
        } else if (ACTION_INSERT == actionType) {
            intent = new Intent();
            intent.putExtra("templatePath", adapter.getTemplateKeyAt(position));            
            // The caller receives the same templatePath key through the activity result instead of
            // a new screen.
            setResult(RESULT_OK, intent);
        }
        // Stamping the use time moves this template to the front of the next query, which sorts by
        // last_used_time descending.
        ContentValues values = new ContentValues(1);
        values.put("last_used_time", System.currentTimeMillis());
        Uri uri = adapter.getUriAt(position);
        ContentQueryHelper.update(this, getContentResolver(), uri, values, null, null);
        finish();
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
        // template_info and thumbnails are used without checks, while titlebar_background and
        // title_text are checked for null because the layout may not contain them.
        TextView titlebarTextView = (TextView) findViewById(R.id.template_info);
        titlebarTextView.setTextColor(SkinResourceManager
                .getColor("template_info_text_color"));
        titlebarTextView.setBackgroundColor(SkinResourceManager
                .getColor("template_titlebar_background_color"));
        View temp = findViewById(R.id.thumbnails);
        temp.setBackgroundColor(SkinResourceManager
                .getColor("template_gallery_background_color"));
        temp = findViewById(R.id.titlebar_background);
        if (temp != null) {
            temp.setBackgroundColor(SkinResourceManager
                    .getColor("template_titlebar_background_color"));
        }
        temp = findViewById(R.id.title_text);
        if (temp == null) {
        	return;
        }
        ((TextView)temp).setTextColor(SkinResourceManager
                .getColor("template_title_text_color"));

    }

    @Override
    protected void requestTitleWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGallery();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.ne.talsalin.mail.preinstall.TEMPLATE_DETECTOR_FINISHED");
        // Registered for the activity's whole life and removed in onDestroy, unlike mediaReceiver,
        // which only listens while the activity is resumed.
        registerReceiver(detectorReceiver, filter, null, null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // showDialog builds each id only once per activity; content that changes between shows is
        // set in onPrepareDialog.
        switch (id) {
        case DIALOG_MENU_ID:
            dialog = createMenuDialog();
            break;
        case DIALOG_RENAME_ID:
            dialog = createRenameDialog();
            break;
        case DIALOG_INFO_ID:
            dialog = createInfoDialog();
            break;
        case DIALOG_DELETE_ID:
            dialog = createDeleteDialog();
            break;
        default:
            dialog = null;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
	    // Simple mode adds the item with an icon and no label.
	    if (isSimpleMode()) {
	        menu.add(0, MENU_SETTINGS, 1, null).setIcon(
	            SkinResourceManager.getDrawable("ic_menu_setting_simple", true));
	    } else {
	        menu.add(0, MENU_SETTINGS, 1, R.string.setting).setIcon(
	            SkinResourceManager.getDrawable("ic_menu_preferences"));
	    }
	    return true;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(detectorReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isShowSuper = false;
        switch (item.getItemId()) {
        case MENU_SETTINGS:
            // The settings item opens the template option dialog with edit, info and delete
            // entries.
            showDialog(DIALOG_MENU_ID);
            break;
        default:
            isShowSuper = true;
            break;
        }
        return isShowSuper ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        unregisterReceiver(mediaReceiver);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DIALOG_MENU_ID:
            dialog.setTitle(adapter.getTitleAt(position));
            break;
        case DIALOG_RENAME_ID:
            EditText text = (EditText) dialog.findViewById(TEXT_VIEW_ID);
            if (text != null) {
                // The title comes from the args bundle passed to showDialog, not from the adapter.
                text.setText(args.getString("title"));
                // Puts the cursor after the last character so typing appends to the title.
                text.setSelection(text.getText().length());
            }
            break;
        case DIALOG_INFO_ID:
            // Read at show time, so the cached info dialog describes whatever template is current
            // when it opens.
            String name = adapter.getTitleAt(position);
            String size = adapter.getSizeTextAt(position);
            CharSequence date = adapter.getDateTextAt(position);
            String info = getString(R.string.template_property_name) + name
                    + getString(R.string.template_property_size) + size
                    + getString(R.string.template_property_date) + date;
            ((AlertDialog) dialog).setMessage(info);
        default:
            break;

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	Cursor cursor = adapter.getCursor();
    	int count = adapter.getCount();
    	// Returning false keeps the menu from opening until the query has delivered at least one
    	// template.
    	if (cursor == null || count == 0) {
    		return false;
        } else {
        	return super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Falls back to 0 when no position was saved.
        position = inState.getInt("current_position", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry file: URIs, so without this data scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter, null, null);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Whatever the adapter returns for the current position is handed to the next instance;
        // initGallery reuses it only if it is a Cursor.
        return adapter.getItem(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_position", position);
        super.onSaveInstanceState(outState);
    }

}
