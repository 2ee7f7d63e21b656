package com.valretix.core.splash;

import java.util.Arrays;

/**
 * An event between the native ad pieces: a type code and its parameters.
 */
public class AdEvent {
    private int type;
    private Object[] params;

    public AdEvent(int type, Object... params) {
        this.type = type;
        this.params = params;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the parameters' backing array (callers may clear entries in it)
     */
    public Object[] getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "AdEvent{type=" + type + ", params=" + Arrays.toString(params) + "}";
    }
}
