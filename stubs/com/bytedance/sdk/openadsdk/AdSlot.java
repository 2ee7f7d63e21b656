/*
 * Stand-in for the third-party ad SDK's AdSlot: what a load asks for (code id, count). The
 * placeholder ads have no deep links and one fixed-size creative, so those options are taken and
 * not kept.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId;
    private int adCount;

    private AdSlot() {
    }

    public String getCodeId() {
        return codeId;
    }

    public int getAdCount() {
        return adCount;
    }

    public static class Builder {
        private String codeId;
        private int adCount = 1;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public AdSlot build() {
            AdSlot slot = new AdSlot();
            slot.codeId = codeId;
            slot.adCount = adCount;
            return slot;
        }
    }
}
