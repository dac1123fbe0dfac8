/*
 * Offers one lazily created shared instance with no state of its own. Each method passes tag and
 * message straight to android.util.Log at the matching level, so choosing a Force or a plain
 * variant decides whether a message reaches release builds.
 */
package com.ys.springboard.vend;

import android.util.Log;

import com.tallanor.springboard.BuildConfig;

/**
 * The library's logger. The plain variants write only in a debug build (BuildConfig.DEBUG); the
 * Force variants always write.
 */
public class TcnLog {

    private static TcnLog m_Instance = null;

    public static synchronized TcnLog getInstance() {
        if (null == m_Instance) {
            m_Instance = new TcnLog();
        }
        return m_Instance;
    }

    public void LoggerDebug(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public void LoggerInfo(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public void LoggerInfoForce(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void LoggerError(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }

    public void LoggerErrorForce(String tag, String msg) {
        Log.e(tag, msg);
    }
}
