package com.valretix.ads.checker.window;

/**
 * An overlay window driven by ActivityLifecycleChecker. The show, hide and dismiss steps do
 * nothing here; subclasses add and remove their views and call super.
 */
public abstract class BaseFloatWindow {

    public abstract boolean isShowing();

    public void show() {
    }

    public void hide() {
    }

    public void dismiss() {
    }

    public boolean canDrag() {
        return false;
    }

    /**
     * A global window is left alone when activities resume; others are shown or hidden per
     * activity.
     */
    public boolean isGlobal() {
        return false;
    }

    public void onPause() {
    }
}
