/*
 * A process-wide dispatcher, obtained through getInstance, that fans ad load and display events
 * out to registered listeners. fireEvent maps an event type to a fixed message and hands it to
 * routeEvent. routeEvent sends types 10 to 12 to each listener's onLoad and types 13 to 16 to
 * onDisplay, and drops any other type. Each listener receives its own new Event. Listeners live in
 * a HashSet, so each is held once and the call order is unspecified.
 */
package com.valretix.platform.events;

import java.util.HashSet;
import java.util.Set;

public class EventDispatcher {

    /**
     * Types are grouped by range: 10 to 12 go to onLoad and 13 to 16 to onDisplay. TYPE_NONE and
     * any other value reach no listener.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_LOAD_START = 10;
    public static final int TYPE_LOAD_SUCCESSFUL = 11;
    public static final int TYPE_LOAD_FAILED = 12;
    public static final int TYPE_DISPLAY_SUCCESSFUL = 13;
    public static final int TYPE_DISPLAY_FAILED = 14;
    public static final int TYPE_CLICK = 15;
    public static final int TYPE_DISMISS = 16;

    /**
     * A HashSet, so adding the same listener twice still gives it one call per event.
     */
    private Set<Listener> listeners = new HashSet<>();

    public static EventDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private void notifyLoad(String slotId, String sourceId, int eventType, String message) {
        // Only load events replace a null message with ""; notifyDisplay passes null through.
        // fireEvent never passes null, so only direct routeEvent callers are affected.
        if (null == message) {
            message = "";
        }
        for (Listener l : listeners) {
            l.onLoad(new Event(slotId, sourceId, eventType, message));
        }
    }

    private void notifyDisplay(String slotId, String sourceId, int eventType, String message) {
        for (Listener l : listeners) {
            l.onDisplay(new Event(slotId, sourceId, eventType, message));
        }
    }

    public void addListener(Listener listener) {
        // A null listener is ignored, so the loops never call a method on null.
        if (null == listener) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * For example, fireEvent("slot", "src", TYPE_CLICK) sets "CLICK" and routes it to onDisplay;
     * an unknown type keeps "" and is then dropped by routeEvent.
     */
    public void fireEvent(String slotId, String sourceId, int eventType) {
        String message = "";
        switch (eventType) {
            case TYPE_LOAD_START:
                message = "LOAD_START";
                break;
            case TYPE_LOAD_SUCCESSFUL:
                message = "LOAD_SUCCESSFUL";
                break;
            case TYPE_LOAD_FAILED:
                message = "LOAD_FAILED";
                break;
            case TYPE_DISPLAY_SUCCESSFUL:
                message = "DISPLAY_SUCCESSFUL";
                break;
            case TYPE_DISPLAY_FAILED:
                message = "DISPLAY_FAILED";
                break;
            case TYPE_CLICK:
                message = "CLICK";
                break;
            case TYPE_DISMISS:
                message = "DISMISS";
                break;
            case TYPE_NONE:
            default:
                break;
        }
        routeEvent(slotId, sourceId, eventType, message);
    }

    /**
     * Public so that callers can supply their own message instead of the fixed text fireEvent
     * sets.
     */
    public void routeEvent(String slotId, String sourceId, int eventType, String message) {
        switch (eventType) {
            case TYPE_LOAD_START:
            case TYPE_LOAD_SUCCESSFUL:
            case TYPE_LOAD_FAILED:
                notifyLoad(slotId, sourceId, eventType, message);
                break;
            case TYPE_DISPLAY_SUCCESSFUL:
            case TYPE_DISPLAY_FAILED:
            case TYPE_CLICK:
            case TYPE_DISMISS:
                notifyDisplay(slotId, sourceId, eventType, message);
                break;
            default:
                break;
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation creates the single instance exactly once.
     */
    static class InstanceHolder {
        private static EventDispatcher instance = new EventDispatcher();

        private InstanceHolder() {}
    }

    /**
     * A non-static inner class, so each Event keeps a reference to the dispatcher. Its
     * package-private constructor means that outside this package Events are only read, not
     * created.
     */
    public class Event {
        private String placementId;
        private String adSource;
        private int eventType;
        private String message;

        Event(String placementId, String adSource, int eventType, String message) {
            this.placementId = placementId;
            this.adSource = adSource;
            this.eventType = eventType;
            this.message = message;
        }

        public String getPlacementId() {
            return placementId;
        }

        public String getAdSource() {
            return adSource;
        }

        public int getEventType() {
            return eventType;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * onLoad receives the load-range types and onDisplay the display, click and dismiss types, as
     * decided in routeEvent.
     */
    public interface Listener {

        void onLoad(Event event);

        void onDisplay(Event event);
    }
}
