package com.valretix.common.http.core.callback;

import com.valretix.common.http.core.Response;

/**
 * Result of an enqueued call, delivered on a worker thread: onResponse for any HTTP status,
 * onFailure for transport or URL errors.
 */
public interface ResponseCallback {

    void onResponse(Response response);

    void onFailure(Exception e);
}
