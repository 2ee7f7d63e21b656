/*
 * Holds the URL, method, headers and body of one HTTP call, set through the nested Builder and
 * read by Connection when it executes.
 */
package com.valretix.common.http.request;

import com.valretix.common.http.core.body.RequestBody;
import com.valretix.common.http.core.connection.Connection;
import com.valretix.common.http.request.header.Headers;

/**
 * An HTTP request: URL, method (GET unless set), optional headers and optional body.
 */
public class Request {

    private final String url;
    private final Connection.Method method;
    private final Headers headers;
    private final RequestBody body;

    private Request(Builder builder) {
        // The url is not checked here, so a null or malformed one fails only later, when
        // Connection builds the URL.
        this.url = builder.url;
        this.method = builder.method;
        // Missing headers become an empty Headers, so Connection can iterate them without a null
        // check.
        this.headers = builder.headers != null ? builder.headers : new Headers();
        this.body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    public Connection.Method getMethod() {
        return method;
    }

    public Headers getHeaders() {
        return headers;
    }

    public RequestBody getBody() {
        return body;
    }

    /**
     * Builds a Request step by step.
     */
    public static class Builder {
        private String url;
        private Connection.Method method = Connection.Method.GET;
        private Headers headers;
        private RequestBody body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(Connection.Method method) {
            // Null falls back to GET, so getMethod never returns null.
            this.method = method != null ? method : Connection.Method.GET;
            return this;
        }

        public Builder headers(Headers headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(RequestBody body) {
            this.body = body;
            return this;
        }

        /**
         * The Request keeps the builder's Headers and body objects as they are. Building twice
         * therefore shares them, and adding to that Headers later changes every Request built from
         * it.
         */
        public Request build() {
            return new Request(this);
        }
    }
}
