/*
 * Checks whether an app contains what each configured ad network needs, then reports a readable
 * summary to registered listeners. A JSON config lists tasks, and each task names the classes,
 * manifest components, meta-data keys, assets and resources to look for, plus the ad types it
 * covers. startChecks runs all tasks once on a single background thread. It first loads the
 * meta-data Bundle and the component names that checkManifest and checkMetaData read. runTask then
 * files each task's name and missing items under every ad type in passedAds or failedAds.
 * buildReport turns both maps into text, which the Handler delivers to the listeners.
 */
package com.valretix.ads.checker.task;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ManifestComponents;

public class AdChecker {

    private Set<String> manifestNames;
    private Bundle metaData;

    /**
     * Single worker thread, shut down right after its one task is queued, so an AdChecker runs its
     * checks at most once.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by the first startChecks call; later calls only add their listener to the list that the
     * handler walks.
     */
    private boolean started = false;

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this AdChecker, so
     * listeners are called on that thread rather than on the executor thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESULT:
                    // A result message with no obj is delivered as an empty string.
                    String result = (String) (msg.obj == null ? "" : msg.obj);
                    for (CheckListener listener : listeners) {
                        listener.onResult(result);
                    }
                    break;
                case MSG_ERROR:
                    // Falls back to a fixed text when the error Bundle lacks the key.
                    String errorMsg = msg.getData().getString(KEY_MSG_ERROR_NAME, "在JSON解析时遇到未知异常");
                    for (CheckListener listener : listeners) {
                        listener.onError(errorMsg);
                    }
                    break;
            }
            return true;
        }
    });

    private static final int MSG_RESULT = 0;
    private static final int MSG_ERROR = 1;
    private static final String KEY_MSG_ERROR_NAME = "MSG_KEY_ERROR";

    private Set<String> assetPaths = new HashSet<>();
    private Map<String, List<String>> passedAds = new HashMap<>();
    private Map<String, List<String>> failedAds = new HashMap<>();
    private List<CheckListener> listeners = new ArrayList<>();

    /**
     * Passed tasks are joined on one line per ad type, and failed tasks get a header plus one
     * block per task. Example: passedAds {banner: [A, B]} first appends "banner : A , B , " and
     * two newlines, then the delete below removes only the last comma, leaving "banner : A , B  ".
     */
    private String buildReport(Map<String, List<String>> passedAds, Map<String, List<String>> failedAds) {
        StringBuilder report = new StringBuilder();

        // 泛化输出通过的广告商结论
        if (!passedAds.isEmpty()) {
            report.append("——————通过验证的广告商——————\n");
            for (Map.Entry<String, List<String>> entry : passedAds.entrySet()) {
                report.append(entry.getKey()).append(" : ");
                List<String> tasks = entry.getValue();
                for (String taskName : tasks) {
                    report.append(taskName).append(" , ");
                }
                report.append("\n\n");
                // lastIndexOf finds the separator just appended, because only the two newlines
                // follow it; each list holds at least one entry, since runTask creates a list only
                // when adding to it.
                report.delete(report.lastIndexOf(","), report.lastIndexOf(",") + 1);
            }
        }

        // 泛化输出未通过的广告商结论
        if (!failedAds.isEmpty()) {
            report.append("\n——————未通过验证的广告商—————\n");

            for (Map.Entry<String, List<String>> entry : failedAds.entrySet()) {
                report.append("————————").append(entry.getKey()).append("————————\n");
                List<String> tasks = entry.getValue();
                for (String taskName : tasks) {
                    // Failed entries carry their missing-item lines, each prefixed with a newline
                    // by runTask.
                    report.append(taskName).append("\n\n");
                }
                report.append("\n");
            }
        }

        return report.toString();
    }

    /**
     * Walks the asset tree depth first from path, adding each entry's bare name, not its full
     * path, to assetPaths. An entry that lists no children ends its branch, and an IOException is
     * printed and skips only that branch.
     */
    private void collectAssetPaths(Context context, String path) {
        if (assetPaths == null) {
            return;
        }
        // 遍历 assets 目录的文件
        try {
            String[] files = context.getAssets().list(path);
            if (files != null && files.length > 0) {
                assetPaths.addAll(Arrays.asList(files));
                for (String name : files) {
                    // The root is listed with an empty path, so its children are used as they are;
                    // deeper entries are joined with File.separator, e.g. fonts then fonts/a.ttf.
                    if (!path.equals("")) {
                        name = path + File.separator + name;
                    }
                    collectAssetPaths(context, name);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void runTasks(Context context, JSONObject jsonObj) throws JSONException {
        // getJSONArray throws when checkTask is missing; tasks run in array order, and any
        // exception stops the remaining ones.
        JSONArray taskArr = jsonObj.getJSONArray(KEY_CHECK_TASK);
        for (int i = 0; i < taskArr.length(); i++) {
            JSONObject taskObj = taskArr.optJSONObject(i);
            runTask(context, taskObj);
        }
    }

    /**
     * Lists only rootPath, so targetName must be a direct child; an IOException or a null listing
     * counts as absent.
     */
    private boolean assetExists(Context context, String rootPath, String targetName) {
        boolean exist = false;

        try {
            AssetManager assetManager = context.getAssets();
            if (assetManager != null) {
                String[] children = assetManager.list(rootPath);
                if (children != null) {
                    exist = Arrays.asList(children).contains(targetName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return exist;
    }

    private boolean checkResources(Context context, JSONArray resourceArr, List<String> errorMsgs) throws JSONException {
        String packageName = context.getPackageName();
        boolean checkPassed = true;
        for (int i = 0; i < resourceArr.length(); i++) {
            // Each entry must be an object with resourceName and type; getString throws
            // JSONException if either is absent.
            String resourceName = resourceArr.optJSONObject(i).getString(KEY_RESOURCE_NAME);
            String type = resourceArr.optJSONObject(i).getString(KEY_TYPE);

            // getIdentifier returns 0 when no resource of that name and type exists in this
            // package.
            int position = context.getResources().getIdentifier(resourceName, type, packageName);
            if (position <= 0) {
                errorMsgs.add("Resource缺失：" + resourceName);
                checkPassed = false;
            }
        }
        return checkPassed;
    }

    /**
     * Stops at the first missing class (or one that cannot be loaded or set up), so a task reports
     * at most one class error, while the other checks report every missing item.
     */
    private boolean checkClasses(JSONArray classes, List<String> errorMsgs) throws JSONException {
        for (int i = 0; i < classes.length(); i++) {
            String targetClass = classes.getString(i);
            try {
                Class.forName(targetClass);
            } catch (ClassNotFoundException | LinkageError e) {
                // 验证不通过
                errorMsgs.add("Class缺失：" + targetClass);
                return false;
            }
        }
        return true;
    }

    private boolean checkAssets(JSONArray assets, List<String> errorMsgs, Context context) {
        boolean checkPassed = true;
        for (int i = 0; i < assets.length(); i++) {
            // Entries are trimmed and may name a subfolder with a backslash: fonts\a.ttf is
            // checked as a.ttf inside fonts. A backslash at index 0, or none at all, means the
            // root folder.
            String assetsName = assets.optString(i).trim();
            String rootPath = "";
            String name = "";
            if (assetsName.lastIndexOf("\\") > 0) {
                // 存在指定文件夹的asstes
                name = assetsName.substring(assetsName.lastIndexOf("\\") + 1);
                rootPath = assetsName.substring(0, assetsName.lastIndexOf("\\"));
            } else {
                // 根目录文件夹asssets判空
                rootPath = "";
                name = assetsName;
            }
            if (!assetExists(context, rootPath, name)) {
                errorMsgs.add("Assets缺失：" + assetsName);
                checkPassed = false;
            }
        }
        return checkPassed;
    }

    private void runTask(Context context, JSONObject taskObj) throws JSONException {
        // taskName is optional and becomes an empty string; checkConfig, adType and all five check
        // arrays are required and throw JSONException when absent.
        String taskName = taskObj.optString(KEY_TASK_NAME);
        JSONObject checkConfig = taskObj.getJSONObject(KEY_CHECK_CONFIG);
        JSONArray adTypes = taskObj.getJSONArray(KEY_AD_TYPE);
        JSONArray classes = checkConfig.getJSONArray(KEY_CLASS_CHECK);
        JSONArray manifests = checkConfig.getJSONArray(KEY_MANIFEST_CHECK);
        JSONArray metaData = checkConfig.getJSONArray(KEY_META_DATA_CHECK);
        JSONArray assets = checkConfig.getJSONArray(KEY_ASSETS_CHECK);
        JSONArray resources = checkConfig.getJSONArray(KEY_RESOURCE_CHECK);

        List<String> errorMsg = new ArrayList<>();
        // 每项检测都会执行，以收集全部缺失信息
        boolean classesPassed = checkClasses(classes, errorMsg);
        boolean manifestPassed = checkManifest(manifests, errorMsg);
        // Each later check is called before && so it still runs after an earlier failure; writing
        // isPassed && check() would skip it and lose its missing items.
        boolean isPassed = manifestPassed && classesPassed;
        isPassed = checkMetaData(metaData, errorMsg) && isPassed;
        isPassed = checkAssets(assets, errorMsg, context) && isPassed;
        isPassed = checkResources(context, resources, errorMsg) && isPassed;

        StringBuilder errMsgItem = new StringBuilder();
        for (String msg : errorMsg) {
            // Each missing item becomes its own line after the task name.
            errMsgItem.append("\n").append(msg);
        }

        for (int i = 0; i < adTypes.length(); i++) {
            String key = adTypes.getString(i);
            Map<String, List<String>> reportMap;
            if (isPassed) {
                reportMap = passedAds;
            } else {
                reportMap = failedAds;
            }
            List<String> taskNames = reportMap.get(key);
            if (taskNames == null) {
                taskNames = new ArrayList<>();
                reportMap.put(key, taskNames);
            }
            // The same text is filed under every ad type. For example, adType [banner, video] with
            // one missing class adds the task name followed by a line Class缺失：X to both lists in
            // failedAds.
            taskNames.add(taskName + errMsgItem.toString());
        }
    }

    private boolean checkMetaData(JSONArray metaDatas, List<String> errorMsgs) {
        boolean checkPassed = true;
        for (int i = 0; i < metaDatas.length(); i++) {
            // Reads the metaData Bundle field loaded in startChecks, not runTask's local array of
            // the same name; only the key's presence is checked, not its value.
            if (!metaData.containsKey(metaDatas.optString(i))) {
                errorMsgs.add("MetaData缺失：" + metaDatas.optString(i));
                checkPassed = false;
            }
        }
        return checkPassed;
    }

    private boolean checkManifest(JSONArray manifests, List<String> errorMsgs) {
        boolean checkPassed = true;
        for (int i = 0; i < manifests.length(); i++) {
            // manifestNames is filled in startChecks before any task runs, and a name must match
            // exactly.
            if (!manifestNames.contains(manifests.optString(i))) {
                errorMsgs.add("Manifest缺失：" + manifests.optString(i));
                checkPassed = false;
            }
        }
        return checkPassed;
    }

    /**
     * Parse errors go straight to this listener on the calling thread, and the listener is not
     * registered; only a parsed config reaches startChecks.
     */
    public void checkJsonConfig(final Context context, final String config, CheckListener listener) {
        try {
            JSONObject jsonObj = new JSONObject(config);
            startChecks(context, jsonObj, listener);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(e.getMessage());
        }
    }

    public void startChecks(final Context context, final JSONObject jsonObj, CheckListener listener) {
        listeners.add(listener);
        if (started) {
            return;
        }
        started = true;
        // Loading manifest data and running the checks both happen off the calling thread; the
        // outcome comes back as one Handler message.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 收集所有配置信息
                metaData = ManifestComponents.getMetaData(context);
                manifestNames = ManifestComponents.getAllComponents(context);
                // 运行配置端下发的检测任务
                Bundle bundle = new Bundle();
                Message msg = handler.obtainMessage();
                try {
                    runTasks(context, jsonObj);
                    String result = buildReport(passedAds, failedAds);
                    msg.obj = result;
                    msg.what = MSG_RESULT;
                    msg.sendToTarget();
                } catch (Exception e) {
                    bundle.putString(KEY_MSG_ERROR_NAME, "JSON解析异常 : " + e.getMessage());
                    msg.what = MSG_ERROR;
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        });
        // shutdown lets the already queued task finish while refusing new ones; the started flag
        // keeps later calls from reaching execute.
        executor.shutdown();
    }

    /**
     * Keys of the config: a top-level checkTask array whose tasks hold taskName, an adType array
     * and a checkConfig object with five arrays. resourceCheck entries are objects with
     * resourceName and type; the other four arrays hold strings.
     */
    private static final String KEY_CHECK_TASK = "checkTask";
    private static final String KEY_TASK_NAME = "taskName";
    private static final String KEY_AD_TYPE = "adType";
    private static final String KEY_CHECK_CONFIG = "checkConfig";
    private static final String KEY_CLASS_CHECK = "classCheck";
    private static final String KEY_MANIFEST_CHECK = "manifestCheck";
    private static final String KEY_META_DATA_CHECK = "metaDataCheck";
    private static final String KEY_ASSETS_CHECK = "assetsCheck";
    private static final String KEY_RESOURCE_CHECK = "resourceCheck";
    private static final String KEY_RESOURCE_NAME = "resourceName";
    private static final String KEY_TYPE = "type";

}
