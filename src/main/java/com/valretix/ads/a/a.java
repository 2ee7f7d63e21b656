package com.valretix.ads.a;

/**
 * An ad error: a code and a message.
 */
public class a {
    private int code;
    private String msg;

    public a(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * @return the error code
     */
    public int a() {
        return code;
    }

    /**
     * @return the error message
     */
    public String b() {
        return msg;
    }

    @Override
    public String toString() {
        return "{code=" + code + ", msg=" + msg + "}";
    }
}
