/*
 * Routes the Activity's showDialog(int, Bundle), dismissDialog and removeDialog through a
 * reflector to Activity's own method bodies, so the platform's managed-dialog bookkeeping runs
 * rather than ShadowActivity's.
 */
package jp.ne.talsalin.mail;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog calls only onCreateDialog(int), while Android calls
 * onCreateDialog(int, Bundle), which the app's screens override: run Android's own managed dialogs.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    /**
     * Robolectric injects the Activity this shadow stands behind.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // All three methods take this route, so they all work on the same dialogs that Activity
        // itself keeps.
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
