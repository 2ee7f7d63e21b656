package com.valretix.ads.checker.model;

/**
 * One line of the call log, with the time it was shown.
 */
public class CallEvent {

    private final String message;
    private String time = "";

    public CallEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
