// Stand-in for the HTTP client library's response handler, known here only by its short names.
package com.b.a.a;

/**
 * Response handler for {@link a}. Both methods run on the Looper of the thread that sent the
 * request; subclasses override the ones they need.
 */
public class c {

    /** Called with the UTF-8 body of a 2xx answer. */
    public void a(String response) {
    }

    /**
     * Called when the request fails: statusCode is 0 if no answer came, error is never null,
     * response is whatever body came (may be null).
     */
    public void a(int statusCode, Throwable error, String response) {
    }
}
