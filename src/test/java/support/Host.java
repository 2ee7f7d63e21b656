package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valretix.ValretixAdsConfig;

import java.time.Duration;

import adserver.AdServer;

/**
 * What the host app does for the tests and the example: runs the ad-server stand-in, points the
 * SDK at it, and lets the main looper run as a UI thread would, with its clock kept to real time.
 */
public final class Host {

    private static AdServer server;

    private Host() {
    }

    /** The ad-server stand-in, started once per run, with BASE_URL pointed at it. */
    public static synchronized AdServer server() {
        if (server == null) {
            server = AdServer.start();
        }
        ValretixAdsConfig.BASE_URL = server.url();
        return server;
    }

    /** Runs the main looper until done() or until the time is up; tells which came first. */
    public static boolean runUntil(long millis, Done done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.done()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper for a while. */
    public static void run(long millis) {
        runUntil(millis, new Done() {
            public boolean done() {
                return false;
            }
        });
    }

    public interface Done {
        boolean done();
    }
}
