package com.valretix.core.timer;

/**
 * Probes whether a class (for example a third-party SDK class) is on the class path.
 */
public final class ClassChecker {

    private ClassChecker() {
    }

    /**
     * @return true if the class can be loaded; the class is not initialized
     */
    public static boolean isClassAvailable(String className) {
        if (className == null || className.length() == 0) {
            return false;
        }
        try {
            Class.forName(className, false, ClassChecker.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
