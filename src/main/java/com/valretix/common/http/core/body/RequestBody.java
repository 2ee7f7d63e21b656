/*
 * Wraps text that Connection writes as a POST body, encoding it to UTF-8 bytes.
 */
package com.valretix.common.http.core.body;

import java.nio.charset.Charset;

/**
 * A JSON request body, sent as UTF-8 with Content-Type application/json.
 */
public class RequestBody {

    public static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final String content;

    public RequestBody(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public byte[] getBytes() {
        // Null content yields zero bytes, so a POST still goes out, with a length of 0.
        return content == null ? new byte[0] : content.getBytes(Charset.forName("UTF-8"));
    }
}
