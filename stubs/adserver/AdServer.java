/*
 * Stand-in for the SDK's own ad server: answers the config requests (adx/v2/intergration) from
 * ad-config.json, keeps the event reports (adx/v1/reportAdx), serves placeholder creatives under
 * creative/ and answers GET / with a Date header. Runs on the JDK's HTTP server on 127.0.0.1 at
 * a port chosen at start.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Local ad server for the example and the tests; start() it, point ValretixAdsConfig.BASE_URL at
 * url() and read the reported events with events().
 */
public final class AdServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

    private AdServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Starts a server on 127.0.0.1 at a free port, with the data of ad-config.json.
     */
    public static AdServer start() {
        JSONObject data;
        HttpServer httpServer;
        try {
            data = new JSONObject(new String(readAll(AdServer.class.getResourceAsStream("ad-config.json")), UTF8));
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can not start the ad server: " + e, e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ad-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        final AdServer adServer = new AdServer(httpServer, data);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    adServer.dispatch(exchange);
                } catch (Exception e) {
                    adServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
                } finally {
                    exchange.close();
                }
            }
        });
        httpServer.setExecutor(executor);
        httpServer.start();
        return adServer;
    }

    /**
     * @return the base URL, ending with "/"
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * @return the bodies of the event reports received so far, oldest first
     */
    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && path.endsWith("/adx/v2/intergration")) {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), UTF8));
            sendJson(exchange, buildConfigResponse(request));
        } else if ("POST".equals(method) && path.endsWith("/adx/v1/reportAdx")) {
            String body = new String(readAll(exchange.getRequestBody()), UTF8);
            try {
                events.add(new JSONObject(body));
            } catch (JSONException e) {
                events.add(new JSONObject().put("raw", body));
            }
            sendJson(exchange, new JSONObject().put("ret", 0).put("msg", "ok"));
        } else if ("GET".equals(method) && path.startsWith("/creative/")) {
            serveCreative(exchange, path.substring("/creative/".length()));
        } else if ("GET".equals(method) && "/".equals(path)) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Date", format.format(new Date()));
            send(exchange, 200, "text/plain", "ok".getBytes(UTF8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
        }
    }

    /**
     * {ret, msg, data} for the request's adType, its blocks narrowed to the requested block ids
     * (all of the type's blocks when imp names none); ret 3002 when the request's app key is one of
     * the data file's closedApps, 3003 when a requested block is closed;
     * devMode "YES" when the request's app key is one of the data file's devApps.
     */
    private JSONObject buildConfigResponse(JSONObject request) throws JSONException {
        Set<String> requested = new HashSet<>();
        JSONArray imp = request.optJSONArray("imp");
        for (int i = 0; imp != null && i < imp.length(); i++) {
            JSONObject item = imp.optJSONObject(i);
            if (item != null && item.optString("blockId").length() > 0) {
                requested.add(item.optString("blockId"));
            }
        }
        JSONObject app = request.optJSONObject("app");
        JSONArray closedApps = data.optJSONArray("closedApps");
        for (int i = 0; app != null && closedApps != null && i < closedApps.length(); i++) {
            if (closedApps.optString(i).equals(app.optString("appKey"))) {
                return new JSONObject().put("ret", 3002).put("msg", "App state is closed.");
            }
        }
        JSONArray closed = data.optJSONArray("closedBlocks");
        for (int i = 0; closed != null && i < closed.length(); i++) {
            if (requested.contains(closed.optString(i))) {
                return new JSONObject().put("ret", 3003).put("msg", "Block state is closed.");
            }
        }

        JSONArray appBlockIdList = new JSONArray();
        JSONArray thirdBlockList = new JSONArray();
        Set<String> platformNames = new HashSet<>();
        JSONArray blocks = data.getJSONObject("blocks").optJSONArray(String.valueOf(request.optInt("adType")));
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            String blockId = block.getString("ourBlockId");
            if (!requested.isEmpty() && !requested.contains(blockId)) {
                continue;
            }
            appBlockIdList.put(copy(block, "ourBlockId", "rate", "showLimitNumber", "showLimit"));
            thirdBlockList.put(copy(block, "blockIdName", "prioritConfig", "generalConfigs").put("blockId", blockId));
            for (String key : Arrays.asList("prioritConfig", "generalConfigs")) {
                JSONArray platforms = block.optJSONArray(key);
                for (int j = 0; platforms != null && j < platforms.length(); j++) {
                    platformNames.add(platforms.getJSONObject(j).getString("thirdPartyName"));
                }
            }
        }
        JSONArray thirdPartyAppInfo = new JSONArray();
        JSONArray apps = data.getJSONArray("thirdPartyAppInfo");
        for (int i = 0; i < apps.length(); i++) {
            if (platformNames.contains(apps.getJSONObject(i).getString("thirdPartyName"))) {
                thirdPartyAppInfo.put(apps.getJSONObject(i));
            }
        }
        JSONObject serverInfo = new JSONObject(data.getJSONObject("serverInfo").toString());
        if (app != null && app.optString("bundle").length() > 0) {
            serverInfo.put("packageName", app.optString("bundle"));
        }
        serverInfo.put("serverPath", url());
        JSONObject result = new JSONObject()
                .put("globalConfig", data.getJSONObject("globalConfig"))
                .put("serverInfo", serverInfo)
                .put("appBlockIdList", appBlockIdList)
                .put("thirdBlockList", thirdBlockList)
                .put("thirdPartyAppInfo", thirdPartyAppInfo);
        JSONObject response = new JSONObject().put("ret", 0).put("msg", "success").put("data", result);
        // An app key the data file lists under devApps gets the answer that switches dev mode on.
        JSONArray devApps = data.optJSONArray("devApps");
        for (int i = 0; app != null && devApps != null && i < devApps.length(); i++) {
            if (devApps.optString(i).equals(app.optString("appKey"))) {
                response.put("devMode", "YES");
            }
        }
        return response;
    }

    /**
     * A name containing "missing" is 404; .png/.jpg names get a small solid-colour PNG, others a
     * few KiB of text. "Range: bytes=N-" answers 206 from byte N, except under whole/, which is
     * served as by a server without Range support: 200 and the whole file.
     */
    private void serveCreative(HttpExchange exchange, String name) throws IOException {
        if (name.contains("missing")) {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
            return;
        }
        byte[] content;
        String type;
        if (name.endsWith(".png") || name.endsWith(".jpg")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int colour = name.hashCode() & 0xFFFFFF;
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            content = out.toByteArray();
            type = "image/png";
        } else {
            StringBuilder text = new StringBuilder();
            while (text.length() < 4096) {
                text.append("placeholder creative ").append(name).append('\n');
            }
            content = text.toString().getBytes(UTF8);
            type = "application/octet-stream";
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && !name.startsWith("whole/") && range.startsWith("bytes=") && range.endsWith("-")) {
            int start = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1).trim());
            if (start >= content.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                send(exchange, 416, type, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (content.length - 1) + "/" + content.length);
            send(exchange, 206, type, Arrays.copyOfRange(content, start, content.length));
        } else {
            send(exchange, 200, type, content);
        }
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
        return to;
    }

    private void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json;charset=utf-8", json.toString().getBytes(UTF8));
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("resource not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
