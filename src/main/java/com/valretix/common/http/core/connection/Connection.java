/*
 * Opens an HttpURLConnection for a Request, applies timeouts, the method and the headers, writes
 * the body for POST only, then waits for the status code. On success the still-open connection
 * goes into the returned Response, so whoever holds that Response owns it. On any failure here the
 * connection is disconnected before the exception is rethrown.
 */
package com.valretix.common.http.core.connection;

import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.body.RequestBody;
import com.valretix.common.http.request.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends one Request over HttpURLConnection and hands back its Response, with the status line and
 * headers read and the body left unread.
 */
public class Connection {

    /**
     * The HTTP methods the SDK uses.
     */
    public enum Method {
        GET, POST
    }

    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s for each blocked read, including the
     * wait for the status line.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final Request request;

    public Connection(Request request) {
        this.request = request;
    }

    /**
     * Blocks until the status line arrives. Throws for a bad URL or a transport error.
     */
    public Response execute() throws IOException {
        URLConnection urlConnection = new URL(request.getUrl()).openConnection();
        // A scheme such as file or jar opens a non-HTTP connection and is rejected here, while
        // https passes because HttpsURLConnection extends HttpURLConnection.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + request.getUrl());
        }
        HttpURLConnection conn = (HttpURLConnection) urlConnection;
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestMethod(request.getMethod().name());
            for (String[] header : request.getHeaders().getEntries()) {
                conn.addRequestProperty(header[0], header[1]);
            }
            RequestBody body = request.getBody();
            // A body set on a GET request is ignored.
            if (body != null && request.getMethod() == Method.POST) {
                byte[] bytes = body.getBytes();
                // The check ignores case, so a caller's own "content-type" header is kept and no
                // second one is added.
                if (!request.getHeaders().contains("Content-Type")) {
                    conn.setRequestProperty("Content-Type", RequestBody.CONTENT_TYPE);
                }
                conn.setDoOutput(true);
                // Fixed-length mode sends Content-Length up front and streams the bytes instead of
                // buffering them.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            return new Response(conn, code);
        } catch (IOException | RuntimeException e) {
            conn.disconnect();
            throw e;
        }
    }
}
