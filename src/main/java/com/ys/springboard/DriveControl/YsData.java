/*
 * Two public string constants, one for logging and one named MD5; no behaviour.
 */
package com.ys.springboard.DriveControl;

public class YsData {

    public static final String KEY_LOG = "TCN";

    public static final String KEY_MEDTH = "MD5";
}
