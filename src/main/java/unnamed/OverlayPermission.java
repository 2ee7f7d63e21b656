/*
 * Reports whether the app may draw overlay windows, choosing a check by API level. From 26 it
 * tries adding and removing a tiny overlay view; from 23 to 25 it asks Settings.canDrawOverlays;
 * from 19 to 22 it calls the hidden AppOpsManager.checkOp through reflection. Below 19 it answers
 * true without checking.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class OverlayPermission {
    OverlayPermission() {

    }

    public static boolean canShowOverlay(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            return checkByWindow(context);
        } else if (Build.VERSION.SDK_INT >= 23) {
            return checkByOverlaySetting(context);
        } else if (Build.VERSION.SDK_INT >= 19) {
            return checkByAppOps(context);
        } else {
            return true;
        }
    }

    // 尝试添加一个悬浮窗视图，添加成功即视为有权限
    private static boolean checkByWindow(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return false;
            }
            View viewToAdd = new View(context);
            // A 0×0 transparent view that takes neither focus nor touches, so the probe is
            // invisible and does not block input while attached.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0
                    , Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    , PixelFormat.TRANSPARENT);

            viewToAdd.setLayoutParams(params);

            wm.addView(viewToAdd, params);
            // Removed right away; reaching this line means addView succeeded. Any exception from
            // adding, such as a denied window type, yields false.
            wm.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static boolean checkByOverlaySetting(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean checkByAppOps(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                // checkOp is looked up by its (int, int, String) signature; any failure to find or
                // call it, including a null manager, is logged and yields false.
                Method method = AppOpsManager.class.getDeclaredMethod("checkOp",
                        int.class, int.class, String.class);
                int result = (int) method.invoke(manager, 24, Binder.getCallingUid(),
                        context.getPackageName());
                // Only MODE_ALLOWED counts; MODE_IGNORED, MODE_ERRORED and MODE_DEFAULT all give
                // false.
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
