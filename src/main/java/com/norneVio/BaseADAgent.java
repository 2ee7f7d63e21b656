package com.norneVio;

import android.app.Activity;

/**
 * Base of the game's ad agents: each serves its ad source's ads on the activity ADManager hands
 * it, by kind (splash, interstitial "plaque", banner, video, offer wall, message). The message
 * methods do nothing unless an agent serves messages.
 */
public abstract class BaseADAgent {

    protected Activity mActivity;

    /**
     * @return the name ADParams use to name this agent
     */
    public abstract String getAgentName();

    public abstract void loadAdSource(ADSourceParam param);

    public abstract void loadSplash(ADParam param);

    public abstract void openSplash(ADParam param);

    public abstract void loadIntersitial(ADParam param);

    public abstract void openIntersitial(ADParam param);

    public abstract void closeIntersitial(ADParam param);

    public abstract void loadBanner(ADParam param);

    public abstract void openBanner(ADParam param);

    public abstract void closeBanner(ADParam param);

    public abstract void loadVideo(ADParam param);

    public abstract void openVideo(ADParam param);

    public abstract void closeVideo(ADParam param);

    public abstract void loadOfferWall(ADParam param);

    public abstract void openOfferWall(ADParam param);

    public void loadMsg(ADParam param) {
    }

    public void openMsg(ADParam param) {
    }

    public void closeMsg(ADParam param) {
    }
}
