/*
 * Wraps android.util.Log with v, d, i, w and e methods. Each overload funnels into its
 * three-argument form, which checks isAllowOutput before formatting and writing. Output is on when
 * the debug flag is set, or when a properties file in the root of external storage, read once at
 * class load, contains debug=allow. With trace info on, formatMessage walks the current stack past
 * LogUtil frames and prefixes the message with process id, thread id, line number and the calling
 * Class.method.
 */
package com.app.music.downloader.musicdownloader.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public class LogUtil {
    /**
     * The file is looked up in the root of external storage; a line debug=allow there turns output
     * on.
     */
    private static final String LOG_PROPERTIES = "log_podcast_config.properties";
    /**
     * Loaded once when the class initializes and never reloaded, so an edited file takes effect
     * only in a new process; null when the file is missing or unreadable.
     */
    private static Properties sLogProperties;

    /**
     * Default tag for every overload without a tag argument; setTAG changes it for later calls.
     */
    private static String TAG = "Podcast";
    private static final String LOG_MODE = "debug";
    private static final String LOG_SET = "allow";

    /**
     * Off by default, so nothing is logged unless setDebug(true) is called or the properties file
     * allows it.
     */
    private static boolean debug = false;
    /**
     * When true, each message gets the pid, thread id, line number and calling method as a prefix.
     */
    private static boolean openTraceInfo = true;

    static {
        sLogProperties = getExternalPropertiesFile();
    }

    /**
     * 输出DEBUG级别的日志（使用默认的TAG）
     *
     * @param msg
     *         输出的日志内容
     */
    public static void d(String msg) {
        d(TAG, msg);
    }

    /**
     * 输出DEBUG级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     */
    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    /**
     * 输出DEBUG级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     * @param tr
     *         输出异常堆栈
     */
    public static void d(String tag, String msg, Throwable tr) {
        // Every d overload ends here; the allow check comes first, so the stack walk in
        // formatMessage only costs time when output is on.
        if (isAllowOutput()) {
            Log.d(tag, formatMessage(msg), tr);
        }
    }

    /**
     * 输出DEBUG级别的日志（使用默认的TAG）
     *
     * @param msg
     *         日志消息（会输出消息的toString()）
     */
    public static void d(String msg, Throwable tr) {
        LogUtil.d(LogUtil.TAG, msg, tr);
    }

    /**
     * 输出DEBUG级别的日志（使用默认的TAG）
     *
     * @param tr
     *         输出的异常
     */
    public static void d(Throwable tr) {
        // Resolves to d(String, Throwable), so the default tag is used with an empty message plus
        // the stack trace.
        LogUtil.d("", tr);
    }

    /**
     * 输出ERROR级别的日志（使用默认的TAG）
     *
     * @param msg
     *         输出的日志内容
     */
    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * 输出ERROR级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     */
    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    /**
     * 输出ERROR级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     * @param tr
     *         输出异常堆栈
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (isAllowOutput()) {
            Log.e(tag, formatMessage(msg), tr);
        }
    }

    /**
     * 输出ERROR级别的日志（使用默认的TAG）
     *
     * @param msg
     *         日志消息（会输出消息的toString()）
     */
    public static void e(String msg, Throwable tr) {
        LogUtil.e(LogUtil.TAG, msg, tr);
    }

    /**
     * 输出ERROR级别的日志（使用默认的TAG）
     *
     * @param tr
     *         输出的异常
     */
    public static void e(Throwable tr) {
        // As with d(Throwable), this logs at error level under the default tag with an empty
        // message and the trace.
        LogUtil.e("", tr);
    }

    /**
     * 格式化日志
     *
     * @param message
     *         日志内容
     * @return 格式化信息
     */
    private static String formatMessage(String message) {
        if (isPrintStackTrace()) {
            String methodName = "<unknown>";
            String lineNumber = "<unknown>";

            // A fresh Throwable captures the current stack; the loop skips every frame whose
            // simple class name is LogUtil, so the first remaining frame is the code that called a
            // log method.
            Throwable throwable = new Throwable();
            StackTraceElement[] elements = throwable.fillInStackTrace().getStackTrace();

            for (int i = 0; i < elements.length; i++) {

                String className = elements[i].getClassName();
                // The simple name is the text after the last dot, so a nested or anonymous class
                // keeps its $ suffix and is not taken for LogUtil.
                String simpleName = className.substring(className.lastIndexOf('.') + 1);
                if (simpleName.equals(LogUtil.class.getSimpleName())) {
                    continue;
                }

                methodName = simpleName + "." + elements[i].getMethodName();

                lineNumber = "" + elements[i].getLineNumber();
                break;
            }

            return String.format(Locale.CHINA, "[%d-%d-%s] %s: %s",
                    android.os.Process.myPid(),
                    android.os.Process.myTid(),
                    lineNumber, methodName, message);
        } else {
            return message;
        }
    }

    /**
     * 获取扩展属性文件
     */
    private static Properties getExternalPropertiesFile() {
        Properties properties = null;

        // Returns null when external storage is not mounted, the file does not exist, or reading
        // fails; the exceptions are swallowed.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + LOG_PROPERTIES;

            File file = new File(filePath);
            if (file.exists()) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(filePath);
                    Properties loaded = new Properties();
                    loaded.load(inputStream);
                    // Assigned only after load succeeds, so a failed read leaves null rather than
                    // a partly filled set.
                    properties = loaded;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                } finally {
                    if (inputStream != null) {
                        try {
                            // Closed in finally so the stream is released whether or not load
                            // threw.
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        return properties;
    }

    /**
     * 获取TAG
     */
    public static String getTAG() {
        return TAG;
    }

    /**
     * 输出INFO级别的日志（使用默认的TAG）
     *
     * @param msg
     *         输出的日志内容
     */
    public static void i(String msg) {
        i(TAG, msg);
    }

    /**
     * 输出INFO级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     */
    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    /**
     * 输出INFO级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     * @param tr
     *         输出异常堆栈
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (isAllowOutput()) {
            Log.i(tag, formatMessage(msg), tr);
        }
    }

    /**
     * 输出INFO级别的日志（使用默认的TAG）
     *
     * @param msg
     *         日志消息（会输出消息的toString()）
     */
    public static void i(String msg, Throwable tr) {
        LogUtil.i(LogUtil.TAG, msg, tr);
    }

    /**
     * 输出INFO级别的日志（使用默认的TAG）
     *
     * @param tr
     *         输出的异常
     */
    public static void i(Throwable tr) {
        LogUtil.i("", tr);
    }

    /**
     * 是否输出
     */
    private static boolean isAllowOutput() {
        // Example: a file line debug=allow enables output, while debug=true or a missing key does
        // not; a true debug flag enables output either way.
        boolean enabled = sLogProperties != null &&
                LOG_SET.equals(sLogProperties.getProperty(LOG_MODE));

        return debug || enabled;
    }

    /**
     * 是否在debug模式下
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * 是否开启trace信息（如方法名和行号）
     */
    public static boolean isOpenTraceInfo() {
        return openTraceInfo;
    }

    /**
     * Reads the same flag as isOpenTraceInfo; formatMessage checks it on every call.
     */
    private static boolean isPrintStackTrace() {
        return openTraceInfo;
    }

    /**
     * 设置是否在调试模式
     *
     * @param pDebug
     *         true：调试模式
     */
    public static void setDebug(boolean pDebug) {
        debug = pDebug;
    }

    /**
     * 设置是否打开trace信息（如方法名和行号）
     *
     * @param openTrace
     *         true：打开trace信息
     */
    public static void setOpenTraceInfo(boolean openTrace) {
        openTraceInfo = openTrace;
    }

    /**
     * 设置默认的TAG
     *
     * @param pTAG
     *         默认的TAG
     */
    public static void setTAG(String pTAG) {
        // Only overloads without a tag argument pick this up; calls that pass a tag are
        // unaffected.
        TAG = pTAG;
    }

    /**
     * 输出VERBOSE级别的日志（使用默认的TAG）
     *
     * @param msg
     *         输出的日志内容
     */
    public static void v(String msg) {
        v(TAG, msg);
    }

    /**
     * 输出VERBOSE级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     */
    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    /**
     * 输出VERBOSE级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     * @param tr
     *         输出异常堆栈
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (isAllowOutput()) {
            Log.v(tag, formatMessage(msg), tr);
        }
    }

    /**
     * 输出VERBOSE级别的日志（使用默认的TAG）
     *
     * @param msg
     *         日志消息（会输出消息的toString()）
     */
    public static void v(String msg, Throwable tr) {
        LogUtil.v(LogUtil.TAG, msg, tr);
    }

    /**
     * 输出VERBOSE级别的日志（使用默认的TAG）
     *
     * @param tr
     *         输出的异常
     */
    public static void v(Throwable tr) {
        LogUtil.v("", tr);
    }

    /**
     * 输出WARN级别的日志（使用默认的TAG）
     *
     * @param msg
     *         输出的日志内容
     */
    public static void w(String msg) {
        w(TAG, msg);
    }

    /**
     * 输出WARN级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     */
    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    /**
     * 输出WARN级别的日志
     *
     * @param tag
     *         自定义的tag
     * @param msg
     *         输出的日志内容
     * @param tr
     *         输出异常堆栈
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (isAllowOutput()) {
            Log.w(tag, formatMessage(msg), tr);
        }
    }

    /**
     * 输出WARN级别的日志（使用默认的TAG）
     *
     * @param msg
     *         日志消息（会输出消息的toString()）
     */
    public static void w(String msg, Throwable tr) {
        LogUtil.w(LogUtil.TAG, msg, tr);
    }

    /**
     * 输出WARN级别的日志（使用默认的TAG）
     *
     * @param tr
     *         输出的异常
     */
    public static void w(Throwable tr) {
        LogUtil.w("", tr);
    }
}
