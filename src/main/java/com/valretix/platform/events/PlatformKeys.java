package com.valretix.platform.events;

/**
 * Builds the key that names one configured platform unit (platform name, unit id, ...).
 */
public final class PlatformKeys {

    private static final String SEPARATOR = "_";

    private PlatformKeys() {
    }

    /**
     * @return the parts joined with "_"; a null part is written as an empty string
     */
    public static String buildKey(String... parts) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    builder.append(SEPARATOR);
                }
                if (parts[i] != null) {
                    builder.append(parts[i]);
                }
            }
        }
        return builder.toString();
    }
}
