package com.valretix.common.http.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reply to one request. The body stream is opened on first use: the error stream for a
 * status of 400 or more, and an empty stream when the server sent none (never null).
 */
public class Response {

    private final HttpURLConnection connection;
    private final int code;
    private InputStream inputStream;
    private String body;
    private boolean closed;

    public Response(HttpURLConnection connection, int code) {
        this.connection = connection;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The Content-Length header, or -1 when absent.
     */
    public int getContentLength() {
        return connection.getContentLength();
    }

    /**
     * Header names are matched in any case; the status line is left out.
     */
    public Map<String, List<String>> getHeaders() {
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(headers);
    }

    /**
     * The raw body stream, unread.
     */
    public synchronized InputStream getInputStream() {
        if (inputStream == null) {
            InputStream stream = null;
            try {
                stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            } catch (IOException e) {
                stream = connection.getErrorStream();
            }
            inputStream = stream != null ? stream : new ByteArrayInputStream(new byte[0]);
        }
        return inputStream;
    }

    /**
     * The whole body as text, read on the first call and kept for later calls. It is "" when the
     * body cannot be read.
     */
    public synchronized String getBody() {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                InputStream in = getInputStream();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                out.reset();
            }
            body = new String(out.toByteArray(), charset());
        }
        return body;
    }

    private Charset charset() {
        String type = connection.getContentType();
        if (type != null) {
            for (String part : type.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Closes the body stream and frees the connection. Safe to call more than once.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
        connection.disconnect();
    }
}
