// Stand-in for the ad SDK's error helper, a plain local version.
package com.xinmei.adsdk.base;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a throwable into text for logs and failure messages.
 */
public class ErrorUtils {

    /** The full stack trace of throwable, or "" for null. */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
