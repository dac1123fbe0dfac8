/*
 * Gives one lazily created shared instance whose only method forwards to TcnLog.LoggerDebug, so
 * its output appears only in a debug build.
 */
package com.ys.springboard.control;

import com.ys.springboard.vend.TcnLog;

/**
 * The vending interface as this library sees it: logging only.
 */
public class TcnVendIF {

    private static TcnVendIF m_Instance = null;

    public static synchronized TcnVendIF getInstance() {
        if (null == m_Instance) {
            m_Instance = new TcnVendIF();
        }
        return m_Instance;
    }

    public void LoggerDebug(String tag, String msg) {
        TcnLog.getInstance().LoggerDebug(tag, msg);
    }
}
