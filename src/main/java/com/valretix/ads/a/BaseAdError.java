package com.valretix.ads.a;

/**
 * An ad error: a code and a message.
 */
public class BaseAdError {
    private int code;
    private String msg;

    public BaseAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * @return the error code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the error message
     */
    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "{code=" + code + ", msg=" + msg + "}";
    }
}
