package com.valretix.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valretix.common.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows the lifecycle of the activities ads are shown in, and tells the listeners registered
 * for an activity when it resumes or is destroyed.
 */
public final class LifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ValretixAds_LifecycleManager";

    private static volatile LifecycleManager instance;

    /**
     * Applications whose activity lifecycle is already followed.
     */
    private final Set<Application> applications = new HashSet<>();

    /**
     * Registrations per tracked activity; activities are held weakly.
     */
    private final Map<Activity, List<Registration>> registrations = new WeakHashMap<>();

    private LifecycleManager() {
    }

    public static LifecycleManager getInstance() {
        if (instance == null) {
            synchronized (LifecycleManager.class) {
                if (instance == null) {
                    instance = new LifecycleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts following the lifecycle of the activity (and of its application).
     */
    public synchronized void trackActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Application application = activity.getApplication();
        if (application != null && applications.add(application)) {
            application.registerActivityLifecycleCallbacks(this);
        }
        if (!registrations.containsKey(activity)) {
            registrations.put(activity, new ArrayList<Registration>());
        }
    }

    /**
     * Calls the listener whenever the activity reaches one of the statuses. Registering the same
     * listener again for the activity only replaces its statuses.
     */
    public synchronized void register(Activity activity, Set<Status> statuses, LifecycleListener listener) {
        if (activity == null || statuses == null || listener == null) {
            return;
        }
        trackActivity(activity);
        List<Registration> list = registrations.get(activity);
        for (Registration registration : list) {
            if (registration.listener == listener) {
                registration.statuses = new HashSet<>(statuses);
                return;
            }
        }
        list.add(new Registration(new HashSet<>(statuses), listener));
    }

    private void dispatch(Activity activity, Status status) {
        List<Registration> targets = new ArrayList<>();
        synchronized (this) {
            List<Registration> list = registrations.get(activity);
            if (list == null) {
                return;
            }
            for (Registration registration : list) {
                if (registration.statuses.contains(status)) {
                    targets.add(registration);
                }
            }
            if (status == Status.ON_DESTROY) {
                registrations.remove(activity);
            }
        }
        for (Registration registration : targets) {
            try {
                registration.listener.onStatusChanged(status);
            } catch (Exception e) {
                Logger.error(TAG, "Lifecycle listener failed: " + Logger.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatch(activity, Status.ON_RESUME);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatch(activity, Status.ON_DESTROY);
    }

    /**
     * Lifecycle statuses a listener can be told about.
     */
    public enum Status {
        ON_RESUME, ON_DESTROY
    }

    /**
     * Told when a registered activity reaches a status it was registered for.
     */
    public interface LifecycleListener {
        void onStatusChanged(Status status);
    }

    private static final class Registration {
        private Set<Status> statuses;
        private final LifecycleListener listener;

        private Registration(Set<Status> statuses, LifecycleListener listener) {
            this.statuses = statuses;
            this.listener = listener;
        }
    }
}
