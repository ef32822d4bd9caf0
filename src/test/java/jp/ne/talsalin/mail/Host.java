package jp.ne.talsalin.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part that Robolectric leaves out: starts the activities and services the app asks
 * for, hands results back to the activity that asked, and draws each screen it reaches.
 */
public class Host {
    /** The SIM's subscriber id, by which the carrier knows the phone on its mobile network. */
    public static final String SUBSCRIBER_ID = "440101234567890";
    public final Application app = RuntimeEnvironment.getApplication();
    /** Live activities, the newest last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One instance per service class, kept across starts; each start calls onStartCommand again.
     */
    public final Map<Class<?>, Service> services = new HashMap<>();
    /** Every activity and service intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /**
     * Both keyed by the started activity, so finish can return its result to the activity that
     * asked.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    /**
     * Static so the next test can end this test's mail job.
     */
    private static Host previous;
    private int shots;
    /**
     * The screen drawn last, so one screen is not drawn twice in a row.
     */
    private Activity shown;
    private boolean draw;

    /**
     * The app's singletons live as long as its process; Robolectric makes a new application for
     * each test in one process, so each test starts from fresh ones, as a new process would.
     */
    public Host() {
        // Done before the singletons are reset, so the old job does not run against the new ones.
        if (previous != null) {
            previous.endMailJobs();
        }
        previous = this;
        // Each class must keep a static field named instance; a renamed class fails the test at
        // once.
        for (String name : new String[] {"util.MessageLimitManager", "util.NetworkStateMonitor",
                "transaction.TransactionManager", "rule.RuleManager", "util.ContactQueryFilter",
                "ui.EmoticonReplacer", "util.ImageCache", "util.RecentItemBuffer"}) {
            try {
                ReflectionHelpers.setStaticField(Class.forName("jp.ne.talsalin.mail." + name), "instance", null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ReflectionHelpers.setStaticField(jp.ne.talsalin.mail.util.MessageLimitManager.class, "queryHandler", null);
        ReflectionHelpers.setStaticField(jp.ne.talsalin.mail.util.MailPrefs.class, "settings", null);
        ReflectionHelpers.setStaticField(jp.ne.talsalin.mail.ui.ViewMessageActivity.class, "displayedMessageId", -1L);
        // a task that an earlier test's screen left waiting must not hold up this test's AsyncTasks
        ReflectionHelpers.callStaticMethod(android.os.AsyncTask.class, "setDefaultExecutor",
                ReflectionHelpers.ClassParameter.from(java.util.concurrent.Executor.class,
                        java.util.concurrent.Executors.newSingleThreadExecutor()));
        SmsServiceShadow.sim.clear();
        // Equal to MailServer.USER, so the mobile network login matches the server's user.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(SUBSCRIBER_ID);
        // Initialized only after their static fields were cleared, so they build fresh state.
        jp.ne.talsalin.mail.util.NetworkStateMonitor.initialize(app);
        jp.ne.talsalin.mail.util.MessageLimitManager.initialize(app);
    }

    /**
     * Android ends a test's process before the next test starts, and the mail job under way with it:
     * here that job runs on, and the next test waits (bounded) for it, as its results would reach that
     * test's provider.
     */
    private void endMailJobs() {
        Service mail = services.get(jp.ne.talsalin.mail.transaction.MailService.class);
        if (mail != null) {
            mail.onDestroy(); // the job under way is the last
            try {
                // Waits at most 60 s; a job still running then is not treated as an error.
                ReflectionHelpers.<Looper>getField(mail, "looper").getThread().join(60000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Draws each new screen to target/screens and prints its text. */
    public Host drawing() {
        draw = true;
        return this;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity as the launcher does, then what the app asks for. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws if the manifest has no MAIN/LAUNCHER activity.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        return start(intent.setClassName(app, info.activityInfo.name));
    }

    public Activity start(Intent intent) {
        // No caller, so the first screen returns its result to nobody.
        startActivity(intent, null);
        settle();
        return top();
    }

    public Activity top() {
        // Finishing activities that settle has not yet removed are skipped. Returns null when none
        // are left.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    /** Runs the main looper and starts what was asked for until nothing is left. */
    public void settle() {
        // Capped at 100 rounds, so screens that keep starting each other cannot hang the test; the
        // cap ends quietly. Each round runs posted work first, then services, then activities,
        // then finished screens.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                busy = true;
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // The activity on top is taken as the caller of what it started.
                startActivity(next, top());
                busy = true;
            }
            // A copy, because finish removes entries from the stack.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    finish(c);
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog on top, as a user would. */
    public void press(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** Waits, settling, until the condition holds (at most the given seconds). */
    public boolean await(BooleanSupplier condition, int seconds) {
        // The multiplication is done in long. One last check is made after the deadline.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Gives background threads (the AsyncTask executor, the mail looper) time to
                // progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    private void startActivity(Intent request, Activity caller) {
        // Recorded even when it is not run.
        started.add(request);
        Intent intent = request;
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return; // another app's screen (settings, a store page): recorded, not run
            }
            // A copy, so the recorded request keeps its implicit form; the result goes back with
            // that request.
            intent = new Intent(request).setClassName(app, info.activityInfo.name);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Single-top to the caller's own class goes to onNewIntent of the last stack entry,
            // which is taken to be the caller.
            if (caller != null && caller.getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.get(stack.size() - 1).newIntent(intent);
                return;
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            // Without NEW_TASK the activity is not a task root.
            if (caller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                shadowOf(c.get()).setIsTaskRoot(false); // it joins its caller's task
            }
            if (caller != null) {
                callers.put(c.get(), caller);
                requests.put(c.get(), request);
                // The caller is paused before the new screen is set up, as Android does.
                ActivityController<? extends Activity> previous = controllerOf(caller);
                if (previous != null) {
                    previous.pause();
                }
            }
            c.setup();
            shot(c.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(ActivityController<? extends Activity> c) {
        Activity activity = c.get();
        stack.remove(c);
        Activity caller = callers.remove(activity);
        Intent request = requests.remove(activity);
        // Only a caller that is still alive receives the result. The code is whatever setResult
        // left.
        if (caller != null && !caller.isFinishing()) {
            shadowOf(caller).receiveResult(request, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        // The result is delivered before the screen below resumes.
        c.pause().stop().destroy();
        // The new top, which need not be the caller.
        ActivityController<? extends Activity> back = controllerOf(top());
        if (back != null) {
            back.resume();
            shot(back.get());
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    private void startService(Intent intent) {
        started.add(intent);
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            // Services are resolved without checking the package.
            intent = new Intent(intent).setClassName(app, info.serviceInfo.name);
        }
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Service created = Robolectric.buildService((Class<Service>) cls, intent).create().get();
                service = created;
                services.put(cls, service);
            }
            // The start id is the count of all intents started, activities included, so it rises
            // with every start.
            service.onStartCommand(intent, 0, started.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the top screen and of its showing dialog, one view a line. */
    public String text() {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog may return a dismissed dialog, hence the isShowing check.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are GONE or INVISIBLE are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void shot(Activity activity) {
        if (!draw || activity == shown) {
            return;
        }
        shown = activity;
        View view = activity.getWindow().getDecorView();
        // Before layout the size is 0, and createBitmap rejects 0, so the bitmap is at least 1x1.
        int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The two-digit number keeps the files in order: 01-SomeActivity.png, 02-...
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")\n" + text());
    }
}
