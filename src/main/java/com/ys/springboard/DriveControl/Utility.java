/*
 * Forwards both text checks to TcnUtility unchanged, so each gives false for null.
 */
package com.ys.springboard.DriveControl;

import com.ys.springboard.TcnUtility;

public class Utility {

    public static boolean isDigital(String text) {
        return TcnUtility.isDigital(text);
    }

    public static boolean isContainDeciPoint(String text) {
        return TcnUtility.isContainDeciPoint(text);
    }
}
