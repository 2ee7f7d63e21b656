package com.valretix.common.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.connection.Connection;
import com.valretix.common.http.request.Request;
import com.valretix.common.utils.Logger;

import java.net.HttpURLConnection;

/**
 * Downloads and decodes one image in the background and hands it to onBitmapLoaded on the main
 * thread (null when it could not be loaded). Nothing is delivered once the task is cancelled.
 */
public abstract class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "ValretixAds_BitmapLoadTask";

    private final String url;

    public BitmapLoadTask(String url) {
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        Response response = null;
        try {
            response = new Connection(new Request.Builder().url(url).build()).execute();
            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "Image request failed, code " + response.getCode() + ": " + url);
                return null;
            }
            return BitmapFactory.decodeStream(response.getInputStream());
        } catch (Exception e) {
            Logger.warn(TAG, "Image load failed: " + url + " " + e);
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (!isCancelled()) {
            onBitmapLoaded(bitmap);
        }
    }

    public abstract void onBitmapLoaded(Bitmap bitmap);
}
