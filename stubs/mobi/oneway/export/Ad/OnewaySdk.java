// Stand-in for the full-screen ad SDK's OnewaySdk: configured once with the app id before ads are loaded.
package mobi.oneway.export.Ad;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

public final class OnewaySdk {

    private static final String TAG = "OnewaySdk";

    private static volatile boolean debugMode;

    private static volatile String appId;

    private OnewaySdk() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Configures the SDK with the app id.
     *
     * @throws IllegalArgumentException without an activity or an app id
     */
    public static void configure(Activity activity, String id) {
        if (activity == null || TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("Activity and app id are required.");
        }
        appId = id;
        if (debugMode) {
            Log.d(TAG, "configured with app id " + id);
        }
    }

    /**
     * @return true once configure has succeeded
     */
    static boolean isConfigured() {
        return appId != null;
    }
}
