package com.norneVio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One ad request of the game: the agent that serves it, its kind (one of the TYPE_ constants), the
 * block id (code), placement values such as "x", "y", "width" and "height", and the state it goes
 * through (loaded, opened, clicked, closed).
 */
public class ADParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_SPLASH = "splash";
    public static final String TYPE_PLAQUE = "plaque";
    public static final String TYPE_BANNER = "banner";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_MSG = "msg";
    public static final String TYPE_OFFERWALL = "offerwall";

    public static final int ADItemStaus_Idle = 0;
    public static final int ADItemStaus_LoadSuccess = 1;
    public static final int ADItemStaus_LoadFail = 2;
    public static final int ADItemStaus_Opened = 3;
    public static final int ADItemStaus_OpenFail = 4;
    public static final int ADItemStaus_Closing = 5;
    public static final int ADItemStaus_Closed = 6;

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id;
    private final String agentName;
    private final String type;
    private final String code;
    private final HashMap<String, String> values = new HashMap<>();
    private volatile int status = ADItemStaus_Idle;
    private volatile int clickCount = 0;

    /**
     * @param agentName the name of the agent that serves it (its getAgentName())
     * @param type one of the TYPE_ constants
     * @param code the block id
     */
    public ADParam(String agentName, String type, String code) {
        this.id = NEXT_ID.getAndIncrement();
        this.agentName = agentName;
        this.type = type;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public ADParam setValue(String key, String value) {
        values.put(key, value);
        return this;
    }

    /**
     * @return the value, or "" when it is not set
     */
    public String getValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public int getStatus() {
        return status;
    }

    public void setStatusLoadSuccess() {
        status = ADItemStaus_LoadSuccess;
    }

    public void setStatusLoadFail() {
        status = ADItemStaus_LoadFail;
    }

    public void openSuccess() {
        status = ADItemStaus_Opened;
    }

    public void openFail() {
        status = ADItemStaus_OpenFail;
    }

    public void onClicked() {
        clickCount++;
    }

    public void setStatusClosed() {
        status = ADItemStaus_Closed;
    }

    @Override
    public String toString() {
        return "ADParam{id=" + id + ", agent=" + agentName + ", type=" + type + ", code=" + code
                + ", status=" + status + ", clicks=" + clickCount + "}";
    }
}
