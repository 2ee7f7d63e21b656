package com.valretix.core.splash;

/**
 * One event of a platform wrapper: its id (11 ready, 12 load failed, 20 shown, 21 show failed,
 * 22 closed/rewarded, 23 closed without reward, 30 clicked, 40 unlocked), the block it concerns,
 * the platform key, and for failures an error code and message.
 */
public class PlatformEvent {

    private final String blockId;
    private final int eventId;
    private final String platformId;
    private final int errorCode;
    private final String errorMessage;

    public PlatformEvent(String blockId, int eventId, String platformId) {
        this(blockId, eventId, platformId, 0, null);
    }

    public PlatformEvent(String blockId, int eventId, String platformId, int errorCode,
                         String errorMessage) {
        this.blockId = blockId;
        this.eventId = eventId;
        this.platformId = platformId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public PlatformEvent(int eventId, String platformId) {
        this(null, eventId, platformId);
    }

    public int getEventId() {
        return eventId;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getPlatformId() {
        return platformId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
