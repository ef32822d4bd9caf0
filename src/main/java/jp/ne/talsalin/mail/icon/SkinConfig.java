/*
 * Builds the storage paths and preference keys for a skin's pictures and templates, from a fixed
 * external-storage base and the package name of the context it was given. Each installed path gets
 * its own per-package subdirectory, so two packages never share a directory or a finish flag.
 */
package jp.ne.talsalin.mail.icon;

import android.content.Context;
import android.os.Environment;

public class SkinConfig {
    /**
     * Computed once, when the class is loaded, from the external storage directory at that moment.
     */
    private static final String APP_DIRECTORY = Environment.getExternalStorageDirectory().getPath()
            + "/private/decoremail/";

    private final Context context;

    /**
     * Package-private, so only classes in this package can create a config.
     */
    SkinConfig(Context skinContext) {
        context = skinContext;
    }

    public Context getContext() {
        return context;
    }

    public String getMyPictPath() {
        return "mypict";
    }

    public String getDecorePicturePath() {
        return "decore_picture";
    }

    public String getTemplatePath() {
        return "template";
    }

    /**
     * Adds a slash only when one is missing, so "a/b" and "a/b/" both give "a/b/<package>/".
     */
    public String getPackageDirPath(String dir) {
        return (dir.endsWith("/") ? dir : dir + "/") + context.getPackageName() + "/";
    }

    public String getPictureInstallPath() {
        return getPackageDirPath(APP_DIRECTORY + "picture/");
    }

    public String getTemplateInstallPath() {
        return getPackageDirPath(APP_DIRECTORY + "template/");
    }

    /**
     * Suffixed with the package name so each package keeps its own finish flag.
     */
    public String getPreinstallFinishKey() {
        return "finish_preinstall_" + context.getPackageName();
    }

    public String getResetPreinstallFinishKey() {
        return "finish_reset_preinstall_" + context.getPackageName();
    }
}
