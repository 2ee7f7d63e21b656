package com.valretix.ads.checker.model;

/**
 * Header of the checker panel: the app, the latest ad type, platform and state reported to the
 * checker, and the config id. Written by the checker on any thread, read on the main thread.
 */
public class AdCheckInfo {

    private final String packageName;
    private volatile String adType = "-";
    private volatile String platform = "-";
    private volatile String state = "-";
    private volatile String configId = "";

    public AdCheckInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getHeaderText() {
        return "——————广告检测——————";
    }

    public String getAppText() {
        return "应用 : " + packageName;
    }

    public String getAdTypeText() {
        return "广告类型 : " + adType;
    }

    public String getPlatformText() {
        return "广告平台 : " + platform;
    }

    public String getStateText() {
        return "状态 : " + state;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public void setAdType(int adType) {
        this.adType = String.valueOf(adType);
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setState(String state) {
        this.state = state;
    }
}
