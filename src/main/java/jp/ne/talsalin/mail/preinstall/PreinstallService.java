/*
 * Runs two kinds of background work, chosen by intent action: installing bundled content, and
 * syncing the Template table with template files on external storage. For the detector action it
 * scans the template directory and then the rest of external storage two levels deep, and keys the
 * found files by path. It then walks every Template row: a row whose file is gone is deleted, a
 * row whose file changed size or modification time is re-read and updated, and each file left
 * without a row is inserted. A finished broadcast follows every detector request, whether or not
 * storage was mounted.
 */
package jp.ne.talsalin.mail.preinstall;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.TemplateContract;
import jp.ne.talsalin.mail.template.TemplateFile;
import jp.ne.talsalin.mail.util.PreinstallUtil;
import jp.ne.talsalin.mail.util.SdCardUtils;
import jp.ne.talsalin.mail.util.TemplateUtil;

/**
 * Installs the pre-installed pictograms, pictures and templates, and keeps the
 * Template table in step with the template files on the SD card.
 */
public class PreinstallService extends IntentService {
    private static final String TAG = "PreinstallService";
    private static final String ACTION_PREINSTALL = "jp.ne.talsalin.mail.preinstall.PREINSTALL";
    private static final String ACTION_TEMPLATE_DETECTOR = "jp.ne.talsalin.mail.preinstall.TEMPLATE_DETECTOR";
    /**
     * Sent after each detector request even when the card is unmounted, so a listener waiting for
     * it always gets an answer.
     */
    private static final String ACTION_TEMPLATE_DETECTOR_FINISHED = "jp.ne.talsalin.mail.preinstall.TEMPLATE_DETECTOR_FINISHED";
    /** How many folder levels below a scanned folder are searched. */
    private static final int SCAN_DEPTH = 2;
    /**
     * Order matters: detectTemplates reads path, size and time by the indexes 1, 2 and 3.
     */
    private static final String[] PROJECTION = {
        TemplateContract._ID,
        TemplateContract.FILE_PATH,
        TemplateContract.SIZE,
        TemplateContract.CREATE_TIME
    };

    public PreinstallService() {
        // IntentService handles queued intents one at a time on a worker thread named by TAG.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_PREINSTALL.equals(action)) {
            // The extra defaults to false when the intent does not carry it.
            PreinstallUtil.installPreinstall(this, intent.getBooleanExtra("preinstall_anyaway", false));
        } else if (ACTION_TEMPLATE_DETECTOR.equals(action)) {
            if (SdCardUtils.isSdCardMounted()) {
                detectTemplates();
            }
            sendBroadcast(new Intent(ACTION_TEMPLATE_DETECTOR_FINISHED));
        }
    }

    private void detectTemplates() {
        File templateDir = new File(PreinstallUtil.templateDirectory);
        ArrayList files = new ArrayList();
        TemplateUtil.collectTemplateFiles(templateDir, SCAN_DEPTH, files);
        TemplateUtil.collectTemplateFilesExcluding(Environment.getExternalStorageDirectory(),
                templateDir, SCAN_DEPTH, files);
        // Keyed by path so each Template row can claim its file; a path collected twice collapses
        // into one entry.
        HashMap found = new HashMap();
        for (Object file : files) {
            found.put(((File) file).getPath(), file);
        }

        ContentResolver resolver = getContentResolver();
        Cursor cursor = ContentQueryHelper.query(this, resolver, TemplateContract.templateUri,
                PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    // remove rather than get: whatever remains in the map afterwards has no row
                    // and is inserted below.
                    File file = (File) found.remove(path);
                    Uri uri = ContentUris.withAppendedId(TemplateContract.templateUri, cursor.getLong(0));
                    if (file == null) {
                        // A row whose path the scan did not find is deleted only if the file truly
                        // no longer exists, so files deeper than SCAN_DEPTH keep their rows.
                        if (!new File(path).exists()) {
                            ContentQueryHelper.delete(this, resolver, uri, null, null);
                        }
                    } else if (file.length() != cursor.getLong(2)
                            || file.lastModified() != cursor.getLong(3)) {
                        ContentValues values = readTemplate(file);
                        // An unparseable file leaves its old row untouched.
                        if (values != null) {
                            ContentQueryHelper.update(this, resolver, uri, values, null, null);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        for (Object file : found.values()) {
            ContentValues values = readTemplate((File) file);
            if (values != null) {
                // New rows start with last-used time and view flag 0; updates keep those columns
                // since readTemplate never sets them.
                values.put(TemplateContract.LAST_USED_TIME, 0);
                values.put(TemplateContract.FLAG_VIEW, 0);
                ContentQueryHelper.insert(this, resolver, TemplateContract.templateUri, values);
            }
        }
    }

    /**
     * The Template row values read from the file, or null when it cannot be parsed.
     */
    private ContentValues readTemplate(File file) {
        // null here makes both callers skip the file.
        TemplateFile template = TemplateUtil.loadTemplate(this, file.getPath());
        if (template == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(TemplateContract.TITLE, template.getTitle());
        values.put(TemplateContract.FILE_PATH, file.getPath());
        values.put(TemplateContract.SIZE, file.length());
        values.put(TemplateContract.CREATE_TIME, file.lastModified());
        try {
            // A thumbnail failure is only logged; the values are still returned, lacking a
            // thumbnail path.
            values.put(TemplateContract.THUMBNAIL_PATH, TemplateUtil.generateThumbnail(this, template));
        } catch (IOException e) {
            Log.e(TAG, "Failed to generate the thumbnail of " + file.getPath(), e);
        }
        return values;
    }
}
