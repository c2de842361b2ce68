// Stand-in for the request library's string callback, known here only by its public names.
package com.net.request.callback;

import com.b.a.a.c;

/**
 * Handler that passes a successful body to onSuccess and a failure's error to onError.
 */
public class StringCallback extends c {

    @Override
    public void a(String response) {
        onSuccess(response);
    }

    @Override
    public void a(int statusCode, Throwable error, String response) {
        onError(error);
    }

    public void onSuccess(String response) {
    }

    public void onError(Throwable throwable) {
    }
}
