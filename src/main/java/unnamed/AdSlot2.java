/*
 * Holds one ad slot's target, priority, callback, event listener and mutable status, with a random
 * UUID per instance.
 */
package unnamed;

import com.valretix.ads.api.AdCallback;
import com.valretix.core.splash.AdEventListener;

import java.util.UUID;

/**
 * 一个广告槽位
 */
public class AdSlot2 {
    /**
     * Stays 0 until setStatus is called.
     */
    private int status;
    private Object target;
    private int priority;
    /**
     * Generated once at construction, so every slot gets a distinct value even when its other
     * fields are equal.
     */
    private String uuid = UUID.randomUUID().toString();
    private AdCallback adCallback;
    private AdEventListener eventListener;

    /**
     * @param priority 优先级
     */
    public AdSlot2(Object target, int priority, AdCallback adCallback, AdEventListener eventListener) {
        this.priority = priority;
        this.target = target;
        this.adCallback = adCallback;
        this.eventListener = eventListener;
    }

    /**
     * 获取当前广告槽位的优先级
     *
     * @return 广告槽位的优先级
     */
    public int getPriority() {
        return priority;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public AdCallback getAdCallback() {
        return adCallback;
    }

    public AdEventListener getEventListener() {
        return eventListener;
    }

    public int getStatus() {
        return status;
    }
}
