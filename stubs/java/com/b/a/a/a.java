// Stand-in for the HTTP client library's request client, known here only by its short names.
package com.b.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends GET requests over HttpURLConnection on a background thread and answers on the Looper of
 * the calling thread (the main Looper if the caller has none).
 */
public class a {

    private static final int DEFAULT_TIMEOUT = 10000;

    private int timeout = DEFAULT_TIMEOUT;

    /** Sets the connect and read timeout in milliseconds. */
    public void a(int timeoutMs) {
        this.timeout = timeoutMs;
    }

    /** Sends a GET to url and reports to handler. */
    public void a(final String url, final c handler) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        final Handler callbackHandler = new Handler(looper);
        final int timeoutMs = timeout;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                String body = null;
                Throwable error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    connection.setInstanceFollowRedirects(true);
                    status = connection.getResponseCode();
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    body = readBody(in);
                    if (status < 200 || status >= 300) {
                        String statusLine = connection.getHeaderField(0);
                        error = new IOException(statusLine != null ? statusLine : "HTTP " + status);
                    }
                } catch (Throwable t) {
                    error = t;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                deliver(callbackHandler, handler, status, error, body);
            }
        }, "http-client");
        thread.setDaemon(true);
        thread.start();
    }

    private static void deliver(Handler callbackHandler, final c handler, final int status,
                                final Throwable error, final String body) {
        if (handler == null) {
            return;
        }
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    handler.a(body);
                } else {
                    handler.a(status, error, body);
                }
            }
        });
    }

    /** Reads the whole stream as UTF-8; null stream gives null. */
    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
