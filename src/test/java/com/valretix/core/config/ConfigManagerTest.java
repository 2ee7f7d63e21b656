/*
 * Tests config loading against the local server, or against servers that are down or send bad
 * answers. BASE_URL is swapped and then restored in finally blocks. ConfigManager is checked for
 * decoding, keeping the config in memory, writing it to DiskCache, closed apps and blocks that
 * stay closed until clearConfig, and answering from the disk copy. AdConfigManager is checked for
 * filling its per-type processor and for falling back to the CacheUtils copy. Result keeps every
 * callback, so the number and order of answers can be asserted.
 */
package com.valretix.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meizu.ads.api.AdSdk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.http.HttpHelper;
import com.valretix.common.utils.CacheUtils;
import com.valretix.core.ConfigCallback;
import com.valretix.core.bean.AggregationConfigParser.AppBlockConfig;
import com.valretix.core.bean.AggregationConfigParser.RealConfig;
import com.valretix.core.cache.DiskCache;
import com.valretix.core.factory.InterstitialCacheKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import support.Host;

/**
 * Config: ConfigManager and AdConfigManager fetch, parse and cache the server's config;
 * closed states; the cached copy when the server fails; a malformed answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Before
    public void setUp() {
        // Only the side effect matters here: the local server is ready before any load.
        Host.server();
        AdSdk.init(RuntimeEnvironment.getApplication(), "config_app", null);
    }

    @Test
    public void loadConfigDecodesKeepsAndCachesTheConfig() {
        // Clearing type 10 makes this load go to the server instead of returning a config already
        // in memory.
        ConfigManager.getInstance().clearConfig(10);
        Result result = new Result();
        ConfigManager.getInstance().loadConfig(10, result);

        // The first callback's first data item is the decoded config.
        final RealConfig config = (RealConfig) result.await().get(0);
        assertEquals("selfrender_block", config.appBlockIdList.get(0).ourBlockId);
        AppBlockConfig block = config.thirdBlockList.get(0);
        assertEquals("toutiao_selfrender_slot", block.prioritConfig.get(0).thirdPartyBlockId);
        assertTrue(block.prioritConfig.get(0).isPriorConfig);
        assertEquals("gdt", block.generalConfigs.get(0).thirdPartyName);
        assertFalse(block.generalConfigs.get(0).isPriorConfig);
        assertEquals(2, config.thirdPartyAppInfo.size());
        assertEquals("bid_local_0001", config.serverInfo.bidId);
        // Memory must hold this same instance, and the disk copy must be written. Both are polled,
        // because they may land after the callback.
        assertTrue(Host.runUntil(5000, () -> ConfigManager.getInstance().getRealConfig(10) == config
                && DiskCache.getInstance().get(ConfigManager.KEY_FIXED_NATIVE_AD_CONFIG) != null));
    }

    @Test
    public void loadSplashConfigAnswersTheBlock() throws IOException {
        Result result = new Result();
        ConfigManager.getInstance().loadSplashConfig("splash_block", result);

        final RealConfig config = (RealConfig) result.await().get(0);
        assertEquals("splash_block", config.thirdBlockList.get(0).blockId);
        assertEquals("sigmob", config.thirdBlockList.get(0).prioritConfig.get(0).thirdPartyName);
        assertTrue(Host.runUntil(5000, () -> ConfigManager.getInstance().getRealConfig(4) == config));

        // Served from memory, the config is the only answer when the refresh cannot reach the server.
        String baseUrl = ValretixAdsConfig.BASE_URL;
        // A port with nothing listening makes the refresh fail.
        ValretixAdsConfig.BASE_URL = closedPortUrl();
        try {
            Result cached = new Result();
            ConfigManager.getInstance().loadSplashConfig("splash_block", cached);
            Host.run(1000);
            // Exactly one answer, equal to the config in memory. A failed refresh must not add a
            // failure callback.
            assertEquals(Collections.singletonList(config), cached.calls);
        } finally {
            ValretixAdsConfig.BASE_URL = baseUrl;
        }
    }

    @Test
    public void closedAppOrBlockClosesTheTypeUntilClearConfig() {
        ConfigManager manager = ConfigManager.getInstance();
        try {
            manager.clearConfig(4);
            // Clears the disk copy of the splash config, so a stored config cannot answer for the
            // closed app.
            DiskCache.getInstance().put(ConfigManager.KEY_SPLASH_AD_CONFIG, null, 0);
            // This app key yields failure 5005. Back on config_app, "closed_block" yields 5006.
            AdSdk.init(RuntimeEnvironment.getApplication(), "closed_app", null);
            Result appClosed = new Result();
            manager.loadSplashConfig("splash_block", appClosed);
            assertEquals("[failure 5005]", appClosed.await().toString());

            AdSdk.init(RuntimeEnvironment.getApplication(), "config_app", null);
            manager.clearConfig(4);
            Result closed = new Result();
            manager.loadSplashConfig("closed_block", closed);
            assertEquals("[failure 5006]", closed.await().toString());

            Result again = new Result();
            manager.loadConfig(4, again);
            manager.loadSplashConfig("splash_block", again);
            // Asserted without a wait: both failures are recorded before the calls return, because
            // the type stays closed.
            assertEquals("[failure 5006, failure 5006]", again.toString());

            // clearConfig lifts the closed state, so the next load gets a config again.
            manager.clearConfig(4);
            Result open = new Result();
            manager.loadSplashConfig("splash_block", open);
            assertTrue(open.await().get(0) instanceof RealConfig);
        } finally {
            // Always reopened, so other tests do not find type 4 closed.
            manager.clearConfig(4);
        }
    }

    @Test
    public void serverDownServesTheDiskCopy() throws IOException {
        final ConfigManager manager = ConfigManager.getInstance();
        manager.clearConfig(8);
        manager.loadConfig(8, new Result());
        // The first load must reach the disk cache before memory is cleared. The next load then
        // has only the disk copy to answer from.
        assertTrue(Host.runUntil(10000, () -> DiskCache.getInstance().get(ConfigManager.KEY_FEED_AD_CONFIG) != null));
        manager.clearConfig(8);
        String baseUrl = ValretixAdsConfig.BASE_URL;
        ValretixAdsConfig.BASE_URL = closedPortUrl();
        try {
            Result cached = new Result();
            manager.loadConfig(8, cached);
            RealConfig config = (RealConfig) cached.await().get(0);
            assertEquals("feed_block", config.appBlockIdList.get(0).ourBlockId);

            manager.clearConfig(8);
            Result network = new Result();
            manager.loadConfig(8, false, network);
            // In the form that takes false, the same situation answers 300101 instead of the disk
            // copy.
            assertEquals("[failure 300101]", network.await().toString());
        } finally {
            ValretixAdsConfig.BASE_URL = baseUrl;
            manager.clearConfig(8);
        }
    }

    @Test
    public void malformedAnswerFailsWith5002() throws IOException {
        // Port 0 picks any free loopback port. Every path answers 200 with an HTML body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<html>not json</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String baseUrl = ValretixAdsConfig.BASE_URL;
        ValretixAdsConfig.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            ConfigManager.getInstance().clearConfig(11);
            Result result = new Result();
            ConfigManager.getInstance().loadConfig(11, false, result);
            // A body that cannot be parsed as the config fails with 5002.
            assertEquals("[failure 5002]", result.await().toString());
        } finally {
            ValretixAdsConfig.BASE_URL = baseUrl;
            server.stop(0);
        }
    }

    @Test
    public void typedLoadFillsTheTypesProcessor() {
        Result result = new Result();
        AdConfigManager.getInstance().loadConfig(2, InterstitialCacheKey.getInstance().getPlatformNames(),
                result);

        assertEquals("[success]", result.await().toString());
        // The processor for type 2 is fetched with an empty second argument.
        BaseConfigManager processor = AdConfigManager.getInstance().getProcessor(2, "");
        assertTrue(processor instanceof InterstitialConfigManager);
        assertTrue(processor.getAppBlockInfoMap().containsKey("interstitial_block"));
        assertEquals("oneway", processor.getBlockInfoMap().get("interstitial_block")
                .getItemConfigs().get(0).getPlatformName());
        assertTrue(processor.getThirdInfoMap().containsKey("oneway"));
        assertEquals("bid_local_0001", processor.getPriorityConfig().getBidId());
    }

    /**
     * The first load stores the copy. With the server down, that copy answers success. Once it is
     * removed from CacheUtils, the load fails with -1.
     */
    @Test
    public void typedLoadFallsBackToTheCachedCopy() throws IOException {
        String adList = InterstitialCacheKey.getInstance().getPlatformNames();
        Result first = new Result();
        AdConfigManager.getInstance().loadConfig(2, adList, first);
        assertEquals("[success]", first.await().toString());
        String baseUrl = ValretixAdsConfig.BASE_URL;
        ValretixAdsConfig.BASE_URL = closedPortUrl();
        try {
            Result cached = new Result();
            AdConfigManager.getInstance().loadConfig(2, adList, cached);
            assertEquals("[success]", cached.await().toString());

            CacheUtils.remove(HttpHelper.INTERSTITIAL_DATA);
            Result none = new Result();
            AdConfigManager.getInstance().loadConfig(2, adList, none);
            assertEquals("[failure -1]", none.await().toString());
        } finally {
            ValretixAdsConfig.BASE_URL = baseUrl;
        }
    }

    /** A loopback URL with nothing listening. */
    private static String closedPortUrl() throws IOException {
        // Binds a free loopback port and closes it straight away, so the URL points at a port with
        // nothing listening.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        return "http://127.0.0.1:" + port + "/";
    }

    /** Records each callback: the success data, or "failure CODE". */
    private static final class Result implements ConfigCallback {
        private final List<Object> calls = Collections.synchronizedList(new ArrayList<Object>());

        @Override
        public void onSuccess(Object... data) {
            // Calls without data are recorded as "success", which is what the "[success]" checks
            // match.
            calls.add(data.length > 0 ? data[0] : "success");
        }

        @Override
        public void onFailure(int code, String msg) {
            calls.add("failure " + code);
        }

        /**
         * Returns the live list once it holds at least one call. If the 10000 limit passes first,
         * the list is still empty, and get(0) throws.
         */
        List<Object> await() {
            Host.runUntil(10000, new Host.Done() {
                public boolean done() {
                    return !calls.isEmpty();
                }
            });
            return calls;
        }

        @Override
        public String toString() {
            return calls.toString();
        }
    }
}
