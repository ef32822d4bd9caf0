package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.provider.RecentPictogramContract;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PreinstallUtil;

/**
 * Registry of the pictograms: the built-in ones (drawables named emoji_u&lt;code point&gt;),
 * the picture files of the pictogram folders and the recently used ones.
 */
public class AssetFileChecker {
    /** Filler of the list positions already loaded. */
    public static final HashMap placeholder = new HashMap();
    /** Folder key to the paths still to be listed. */
    public static final HashMap pendingItems = new HashMap();
    /** Folder key to the items already listed. */
    public static final HashMap cachedItems = new HashMap();

    private static HashMap pictogramIds;

    /**
     * Whether the asset is a picture that can be opened.
     */
    public static boolean exists(AssetManager asset, String path) {
        // The extension is checked first, so non-picture assets are never opened.
        if (!MessageUtil.isImageFile(path)) {
            return false;
        }
        try {
            // Opened only to prove it exists, and closed at once.
            InputStream in = asset.open(path);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the path is a picture file that can be used as a pictogram.
     */
    public static boolean isAssetFile(String path) {
        return MessageUtil.isImageFile(path) && new File(path).isFile();
    }

    /**
     * The recently used pictograms of the group, newest first (columns _id, icon_id, icon_text).
     */
    public static Cursor queryMessages(Context context, int group) {
        // group is an int, so concatenating it into the selection needs no quoting.
        return context.getContentResolver().query(RecentPictogramContract.recentPictogramsUri,
                new String[] { "_id", "icon_id", "icon_text" }, "group_id=" + group, null,
                "last_used_time DESC");
    }

    /**
     * Removes the recently used pictograms that match the where clause.
     */
    public static void runWhereQuery(Context context, String where) {
        context.getContentResolver().delete(RecentPictogramContract.recentPictogramsUri, where, null);
    }

    /**
     * The folders of the pictogram tabs: 0 the recently used ones, then the pictogram
     * categories on the SD card, 9 the downloaded pictures.
     */
    public static String[] getFolderKeys(Context context) {
        String[] dirs = context.getResources().getStringArray(
                R.array.my_preinstall_pictogram_category_names_in_sdcard);
        // Always 10 keys; category slots without a name are "", e.g. 5 names leave keys 6 to 8
        // empty, and names past the eighth are ignored.
        String[] keys = new String[10];
        String root = PreinstallUtil.appDirectory + "mypict/";
        keys[0] = root;
        for (int i = 1; i < 9; i++) {
            keys[i] = i <= dirs.length ? root + dirs[i - 1] : "";
        }
        keys[9] = PreinstallUtil.downloadDirectory;
        return keys;
    }

    /**
     * Text of each built-in pictogram to its drawable id.
     */
    public static synchronized HashMap getPictogramIds() {
        // Built once by reflection over R.drawable and then shared.
        if (pictogramIds == null) {
            pictogramIds = new HashMap();
            for (Field field : R.drawable.class.getFields()) {
                String name = field.getName();
                if (name.startsWith("emoji_u")) {
                    try {
                        // The suffix after "emoji_u" is hex, e.g. emoji_u1f600 gives 0x1F600, a
                        // two-char string. Names like emoji_u1f1ef_1f1f5 fail to parse and are
                        // skipped.
                        int codePoint = Integer.parseInt(name.substring(7), 16);
                        pictogramIds.put(new String(Character.toChars(codePoint)),
                                Integer.valueOf(field.getInt(null)));
                    } catch (NumberFormatException e) {
                        // not a pictogram drawable
                    } catch (IllegalAccessException e) {
                        // not a pictogram drawable
                    }
                }
            }
        }
        return pictogramIds;
    }

    /**
     * Drops the control characters (other than line feeds and tabs) of a received text.
     */
    public static String sanitize(CharSequence text) {
        // Null stays null.
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Carriage returns are dropped too, so CRLF becomes LF.
            if (!Character.isISOControl(c) || c == '\n' || c == '\t') {
                result.append(c);
            }
        }
        return result.toString();
    }
}
