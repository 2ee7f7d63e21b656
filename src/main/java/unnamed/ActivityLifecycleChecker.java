/*
 * Shows or hides floating windows as activities come to the foreground. One instance, created
 * lazily under a class lock, registers for the application's activity lifecycle callbacks.
 * addChecker wraps each window builder in an entry that holds the window and its excluded activity
 * classes. On each resume, every non-global window is shown unless the resumed activity belongs to
 * an excluded class. On each pause, every window, global or not, gets onPause.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.valretix.ads.checker.window.BaseFloatWindow;
import com.valretix.ads.checker.window.FloatWindow;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleChecker implements Application.ActivityLifecycleCallbacks {

    private static ActivityLifecycleChecker instance;
    private List<CheckerEntry> checkers = new ArrayList<>();

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static ActivityLifecycleChecker getInstance(Context context) {
        if (instance == null) {
            synchronized (ActivityLifecycleChecker.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleChecker(context);
                }
            }
        }
        return instance;
    }

    private ActivityLifecycleChecker(Context context) {
        // Callbacks arrive only when the Application itself is passed; an Activity or other
        // context leaves the checker unregistered, so it never shows or hides any window.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        } else {
            Log.e("", "Can't register ActivityLifecycleCallbacks for checker.");
        }
    }

    public void addChecker(FloatWindow.Builder builder) {
        checkers.add(new CheckerEntry(builder));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // One try wraps the whole loop, so an exception from one window skips the windows after it
        // for this resume.
        try {
            for (CheckerEntry entry : checkers) {
                if (!entry.checker.isGlobal()) {
                    if (entry.matches(activity)) {
                        entry.checker.show();
                    } else {
                        entry.checker.hide();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            for (CheckerEntry entry : checkers) {
                entry.checker.onPause();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    class CheckerEntry {

        boolean inclusive;
        BaseFloatWindow checker;
        Class[] activityClasses;

        CheckerEntry(FloatWindow.Builder builder) {
            inclusive = false;
            checker = builder.view;
            activityClasses = builder.excludedActivities;
        }

        /**
         * With inclusive always false, this returns false when the activity is an instance of any
         * listed class and true otherwise, including when no classes were set. Example: an
         * excluded list of [SplashActivity] hides the window on SplashActivity or its subclasses
         * and shows it everywhere else.
         */
        private boolean matches(@NonNull Activity activity) {
            if (activityClasses == null) {
                return !inclusive;
            }
            for (Class clazz : activityClasses) {
                if (clazz.isInstance(activity)) {
                    return inclusive;
                }
            }
            return !inclusive;
        }
    }
}
