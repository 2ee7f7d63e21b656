/*
 * Stores serializable values as one file per key under a folder in the context's cache directory,
 * named by HashUtils.encode of the key. put writes an expiry time in milliseconds (or -1) followed
 * by the object; get reads that time first, then returns the object or deletes the expired file.
 * Both take the instance lock, so they never interleave. The show-count helpers store Integers
 * with no expiry and read 0 for anything missing or of another type.
 */
package com.valretix.core.cache;

import com.valretix.common.utils.HashUtils;
import com.valretix.common.utils.Logger;
import com.valretix.core.AdType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializable values in files under the app's cache folder, one file per key, each with an
 * optional life in seconds; also keeps the splash show counts. Without AdType.context nothing is
 * stored.
 */
public final class DiskCache {

    private static final String TAG = "ValretixAds_DiskCache";
    private static final DiskCache INSTANCE = new DiskCache();

    private DiskCache() {
    }

    public static DiskCache getInstance() {
        return INSTANCE;
    }

    private File fileOf(String key) {
        if (AdType.context == null) {
            return null;
        }
        File dir = new File(AdType.context.getCacheDir(), "valretix_disk_cache");
        // If the folder cannot be created, put and get silently do nothing.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, HashUtils.encode(key));
    }

    /**
     * Stores value for lifeSeconds (0 or less: no expiry); a null value removes the entry.
     */
    public synchronized void put(String key, Object value, int lifeSeconds) {
        File file = fileOf(key);
        if (file == null) {
            return;
        }
        if (value == null) {
            file.delete();
            return;
        }
        // With lifeSeconds 60 at time T, expireAt is T + 60000; the 1000L keeps the product a
        // long.
        long expireAt = lifeSeconds > 0 ? System.currentTimeMillis() + lifeSeconds * 1000L : -1;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            // The long must come before the object, because get reads the expiry before
            // deserializing.
            out.writeLong(expireAt);
            out.writeObject(value);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to write " + key + ": " + e);
            // Drops a partly written file so a later get does not read a truncated stream.
            file.delete();
        } finally {
            close(out);
        }
    }

    /**
     * @return the stored value, or null when absent, expired or unreadable
     */
    public synchronized Object get(String key) {
        File file = fileOf(key);
        if (file == null || !file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            long expireAt = in.readLong();
            // -1, the no-expiry marker, skips this check.
            if (expireAt > 0 && System.currentTimeMillis() > expireAt) {
                file.delete();
                return null;
            }
            return in.readObject();
        } catch (Exception e) {
            Logger.error(TAG, "Failed to read " + key + ": " + e);
            // Unlike an expired entry, an unreadable file is left on disk.
            return null;
        } finally {
            close(in);
        }
    }

    private static String platformKey(String adKind, String platformName, boolean prior) {
        // For example ("splash", "toutiao", true) gives "show_count_splash_toutiao_prior".
        return "show_count_" + adKind + "_" + platformName + (prior ? "_prior" : "_general");
    }

    private int getCount(String key) {
        Object value = get(key);
        // Missing, expired or non-Integer values all count as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    public int getPlatformShowCount(String adKind, String platformName, boolean prior) {
        return getCount(platformKey(adKind, platformName, prior));
    }

    public void setPlatformShowCount(String adKind, String platformName, boolean prior, int count) {
        // Life 0 means no expiry, so a count lasts until it is overwritten.
        put(platformKey(adKind, platformName, prior), count, 0);
    }

    public int getBlockShowCount(String blockId) {
        return getCount("show_count_block_" + blockId);
    }

    public void setBlockShowCount(String blockId, int count) {
        put("show_count_block_" + blockId, count, 0);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing to do
            }
        }
    }
}
