/*
 * Turns a string response into a single integer: it parses the body as JSON and hands its "src"
 * field to the `onSourceLoaded` hook, which subclasses override. JSON parse failures and request
 * errors both report 0. An empty or null response reports nothing at all.
 */
package com.app.music.downloader.musicdownloader.callback;

import android.text.TextUtils;

import com.app.music.downloader.musicdownloader.util.LogUtil;
import com.net.request.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceCallback extends StringCallback {


    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);

        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject resObj = new JSONObject(response);
                // `optInt` yields 0 when "src" is absent or not numeric, so a missing field looks
                // the same as an error.
                int srcCode = resObj.optInt("src");
                onSourceLoaded(srcCode);

            } catch (JSONException e) {
                LogUtil.e(e.getMessage());
                onSourceLoaded(0);

            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        super.onError(throwable);
        onSourceLoaded(0);
    }

    /**
     * Empty hook, meant to be overridden.
     */
    public void onSourceLoaded(int src) {

    }
}
