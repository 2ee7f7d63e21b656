/*
 * Reads this app's own manifest through PackageManager: the application meta-data bundle, and the
 * class names of its declared activities, services, receivers and providers merged into one set.
 * Each component type is fetched by a separate getPackageInfo call with a single GET_ flag. A
 * failed lookup is logged rather than thrown to the caller.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManifestComponents {

    /**
     * Package-private and empty; the class has only static methods.
     */
    ManifestComponents() {

    }

    public static Bundle getMetaData(@NonNull Context context) {
        Bundle bundle = new Bundle();
        try {
            // GET_META_DATA is required; without it metaData is left null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Never returns null: an empty Bundle is returned when the app declares no meta-data
            // or its package cannot be found.
            if (info.metaData != null) {
                bundle = info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    public static Set<String> getAllComponents(@NonNull Context context) {
        // A HashSet drops duplicate names and keeps no particular order.
        Set<String> classes = new HashSet<>();
        // If one lookup throws, names from earlier lookups are kept, so the result can be partial,
        // for example activities and services but no receivers or providers.
        try {
            classes.addAll(getActivities(context));
            classes.addAll(getServices(context));
            classes.addAll(getReceivers(context));
            classes.addAll(getProviders(context));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return classes;
    }

    private static List<String> getActivities(@NonNull Context context) throws PackageManager.NameNotFoundException {
        List<String> activities = new ArrayList<>();
        // The array is null when no activities are declared, and the check below turns that into
        // an empty list; the other three helpers handle their arrays the same way.
        ActivityInfo[] activityInfos = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        if (null != activityInfos && activityInfos.length >= 1) {
            for (ActivityInfo info : activityInfos) {
                // For a component, name holds its fully qualified class name.
                activities.add(info.name);
            }
        }
        return activities;
    }

    private static List<String> getServices(@NonNull Context context) throws PackageManager.NameNotFoundException {
        List<String> services = new ArrayList<>();
        ServiceInfo[] serviceInfos = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        if (null != serviceInfos && serviceInfos.length >= 1) {
            for (ServiceInfo serviceInfo : serviceInfos) {
                services.add(serviceInfo.name);
            }
        }
        return services;
    }

    private static List<String> getReceivers(@NonNull Context context) throws PackageManager.NameNotFoundException {
        List<String> receivers = new ArrayList<>();
        ActivityInfo[] receiverInfos = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
        if (null != receiverInfos && receiverInfos.length >= 1) {
            for (ActivityInfo info : receiverInfos) {
                receivers.add(info.name);
            }
        }
        return receivers;
    }

    private static List<String> getProviders(@NonNull Context context) throws PackageManager.NameNotFoundException {
        List<String> providers = new ArrayList<>();
        ProviderInfo[] providerInfos = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (null != providerInfos && providerInfos.length >= 1) {
            for (ProviderInfo info : providerInfos) {
                providers.add(info.name);
            }
        }
        return providers;
    }
}
