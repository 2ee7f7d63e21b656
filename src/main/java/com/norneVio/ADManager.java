/*
 * Singleton between game code and the ad agents. init fills a fixed list of two agents and gives
 * each the activity and ad source. loadAD, openAD and closeAD find the agent whose name matches
 * the ADParam and call the method for its type. List access and agent calls happen on the main
 * thread through runOnMain, which runs inline there and posts otherwise, so calls from one
 * background thread keep their order. A missing agent or unknown type marks the param failed, and
 * a failed load goes to onADTJ, which only logs.
 */
package com.norneVio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.norneVio.ADAgents.MeizuNativeAgent;
import com.norneVio.ADAgents.MeizuNativeMAgent;
import com.valretix.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's ad framework: creates the agents on the main thread, hands them the activity and
 * their ad source, routes each ADParam's load, open and close to the agent and ad kind it names
 * (on the main thread), and logs every load, show and click result the agents report.
 */
public class ADManager {

    private static final String TAG = "ADManager";

    /**
     * Operation codes passed from the public entry points to route; they choose between load, open
     * and close.
     */
    private static final int OP_LOAD = 0;
    private static final int OP_OPEN = 1;
    private static final int OP_CLOSE = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not synchronized: it is read and written only inside tasks run through runOnMain.
     */
    private final List<BaseADAgent> agents = new ArrayList<>();

    private ADManager() {
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final ADManager INSTANCE = new ADManager();
    }

    public static ADManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Creates the agents (once), hands them the activity and loads the ad source in each.
     */
    public void init(final Activity activity, final ADSourceParam sourceParam) {
        // Agents are created only while the list is empty. A second init reuses them but sets the
        // activity and loads the source again in each.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (agents.isEmpty()) {
                    agents.add(new MeizuNativeAgent());
                    agents.add(new MeizuNativeMAgent());
                }
                for (BaseADAgent agent : agents) {
                    agent.mActivity = activity;
                    agent.loadAdSource(sourceParam);
                }
            }
        });
    }

    public void loadAD(ADParam param) {
        route(param, OP_LOAD);
    }

    public void openAD(ADParam param) {
        route(param, OP_OPEN);
    }

    public void closeAD(ADParam param) {
        route(param, OP_CLOSE);
    }

    /**
     * Logs one result an agent reports.
     *
     * @param param the ad, null for a splash started without one
     * @param action 0 load, 1 show, 2 click
     * @param result 1 success, 0 failure
     */
    public void onADTJ(ADParam param, int action, int result) {
        // Unknown action codes are still logged, e.g. 7 becomes "action 7".
        String actionName;
        switch (action) {
            case 0:
                actionName = "load";
                break;
            case 1:
                actionName = "show";
                break;
            case 2:
                actionName = "click";
                break;
            default:
                actionName = "action " + action;
                break;
        }
        // Any result other than 1 counts as failure; e.g. action 1, result 1 logs "onADTJ show
        // success ADParam{...}".
        Logger.info(TAG, "onADTJ " + actionName + (result == 1 ? " success " : " fail ")
                + (param == null ? "(no param)" : param.toString()));
    }

    /**
     * param must not be null: it is dereferenced inside the task, which may run later on the main
     * thread.
     */
    private void route(final ADParam param, final int op) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseADAgent agent = findAgent(param.getAgentName());
                if (agent == null) {
                    Logger.warn(TAG, "No agent named " + param.getAgentName() + " for " + param);
                    // With no agent, a load is marked failed and logged, an open is marked
                    // openFail, and a close does nothing.
                    if (op == OP_LOAD) {
                        param.setStatusLoadFail();
                        onADTJ(param, 0, 0);
                    } else if (op == OP_OPEN) {
                        param.openFail();
                    }
                    return;
                }
                if (op == OP_LOAD) {
                    load(agent, param);
                } else if (op == OP_OPEN) {
                    open(agent, param);
                } else {
                    close(agent, param);
                }
            }
        });
    }

    private void load(BaseADAgent agent, ADParam param) {
        // String.valueOf turns a null type into "null", which matches no case and takes the
        // default branch instead of throwing in the switch.
        String type = String.valueOf(param.getType());
        switch (type) {
            case ADParam.TYPE_SPLASH:
                agent.loadSplash(param);
                break;
            case ADParam.TYPE_PLAQUE:
                agent.loadIntersitial(param);
                break;
            case ADParam.TYPE_BANNER:
                agent.loadBanner(param);
                break;
            case ADParam.TYPE_VIDEO:
                agent.loadVideo(param);
                break;
            case ADParam.TYPE_MSG:
                agent.loadMsg(param);
                break;
            case ADParam.TYPE_OFFERWALL:
                agent.loadOfferWall(param);
                break;
            default:
                Logger.warn(TAG, "Unknown ad type " + type);
                param.setStatusLoadFail();
                onADTJ(param, 0, 0);
                break;
        }
    }

    private void open(BaseADAgent agent, ADParam param) {
        String type = String.valueOf(param.getType());
        switch (type) {
            case ADParam.TYPE_SPLASH:
                agent.openSplash(param);
                break;
            case ADParam.TYPE_PLAQUE:
                agent.openIntersitial(param);
                break;
            case ADParam.TYPE_BANNER:
                agent.openBanner(param);
                break;
            case ADParam.TYPE_VIDEO:
                agent.openVideo(param);
                break;
            case ADParam.TYPE_MSG:
                agent.openMsg(param);
                break;
            case ADParam.TYPE_OFFERWALL:
                agent.openOfferWall(param);
                break;
            default:
                Logger.warn(TAG, "Unknown ad type " + type);
                param.openFail();
                break;
        }
    }

    /**
     * Splash and offerwall have no close here and, like unknown types, fall to the default branch
     * with no status change.
     */
    private void close(BaseADAgent agent, ADParam param) {
        String type = String.valueOf(param.getType());
        switch (type) {
            case ADParam.TYPE_PLAQUE:
                agent.closeIntersitial(param);
                break;
            case ADParam.TYPE_BANNER:
                agent.closeBanner(param);
                break;
            case ADParam.TYPE_VIDEO:
                agent.closeVideo(param);
                break;
            case ADParam.TYPE_MSG:
                agent.closeMsg(param);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first agent in insertion order whose name equals agentName. A null name matches
     * nothing, and each agent's own name must be non-null.
     */
    private BaseADAgent findAgent(String agentName) {
        for (BaseADAgent agent : agents) {
            if (agent.getAgentName().equals(agentName)) {
                return agent;
            }
        }
        return null;
    }

    /**
     * Inline on the main thread, so a loadAD called there reaches the agent before it returns;
     * otherwise the task is queued on the main looper.
     */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
