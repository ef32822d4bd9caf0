/*
 * Looks up drawables, colors and color state lists by resource name, first in the current skin's
 * context and then in the application context. A lookup whose name resolves in neither context
 * returns null rather than throwing. init must run first: until it does, appContext is null and
 * every getter returns null.
 */
package jp.ne.talsalin.mail.icon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class SkinResourceManager {
    private static Context appContext;

    private SkinResourceManager() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // Keeps the application context when there is one, so no Activity is held in the static
        // field.
        appContext = app != null ? app : context;
    }

    // Nothing in the app selects a skin package: only the app's own resources are used.
    public static SkinConfig getCurrentSkin() {
        return null;
    }

    public static void refreshIfSkinChanged() {
    }

    public static Drawable getDrawable(String name) {
        return getDrawable(name, false);
    }

    /**
     * The simple flag skips the skin and resolves the name in the application's own resources
     * only.
     */
    public static Drawable getDrawable(String name, boolean simple) {
        Context c = findContext(name, "drawable", simple);
        return c == null ? null : c.getResources().getDrawable(getId(c, name, "drawable"));
    }

    public static Integer getColor(String name) {
        return getColor(name, false);
    }

    /**
     * Returns a boxed Integer so that null can mean "no such color", because any int is a valid
     * color.
     */
    public static Integer getColor(String name, boolean simple) {
        Context c = findContext(name, "color", simple);
        return c == null ? null : Integer.valueOf(c.getResources().getColor(getId(c, name, "color")));
    }

    public static ColorStateList getColorStateList(String name) {
        return getColorStateList(name, false);
    }

    public static ColorStateList getColorStateList(String name, boolean simple) {
        Context c = findContext(name, "color", simple);
        return c == null ? null : c.getResources().getColorStateList(getId(c, name, "color"));
    }

    /**
     * getIdentifier gives 0 for an unknown name, so a nonzero id is the test that the context
     * really has the resource.
     */
    private static Context findContext(String name, String type, boolean simple) {
        SkinConfig skin = getCurrentSkin();
        if (skin != null && !simple && getId(skin.getContext(), name, type) != 0) {
            return skin.getContext();
        }
        if (appContext != null && getId(appContext, name, type) != 0) {
            return appContext;
        }
        return null;
    }

    /**
     * Resolves against the given context's own package, so a skin context finds only the resources
     * its own package defines.
     */
    private static int getId(Context c, String name, String type) {
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }
}
