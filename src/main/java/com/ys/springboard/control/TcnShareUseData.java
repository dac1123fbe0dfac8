/*
 * Keeps every setting as a string in one Properties object, and each read or write holds the
 * singleton's lock. Typed getters parse through getInt or Boolean.parseBoolean and fall back to
 * their defaults, while every setter goes through setValue. The file path is taken from external
 * storage once, when the singleton is built.
 */
package com.ys.springboard.control;

import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The library's settings: one properties file, TcnFolder/TcnShareUseData.properties under the
 * external storage directory, read at first use. A missing file or key gives the default; each
 * setter writes the file back.
 */
public class TcnShareUseData {

    private static final String TAG = "TcnShareUseData";

    private static TcnShareUseData m_Instance = null;

    private final File m_File = new File(TcnUtility.getExternalStorageDirectory() + "/TcnFolder", "TcnShareUseData.properties");
    private final Properties m_Properties = new Properties();

    /**
     * Synchronized so the file is loaded by exactly one constructor call.
     */
    public static synchronized TcnShareUseData getInstance() {
        if (null == m_Instance) {
            m_Instance = new TcnShareUseData();
        }
        return m_Instance;
    }

    private TcnShareUseData() {
        // The file is read only here, so later changes made to it outside this object are not seen
        // until the process restarts.
        if (m_File.isFile()) {
            try (InputStream in = new FileInputStream(m_File)) {
                m_Properties.load(in);
            } catch (IOException e) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "load " + m_File + " e: " + e);
            }
        }
    }

    /**
     * The value of a key, such as a serial device path (MAINDEVICE, SERVERDEVICE, DEVICETHIRD,
     * DEVICEFOURTH, DEVICEMDB, DEVICEDGTDSP) or a baud rate (MAINBAUDRATE, MDBBAUDRATE, DGTDSPBAUDRATE).
     */
    public synchronized String getValue(String key, String defaultValue) {
        return m_Properties.getProperty(key, defaultValue);
    }

    /**
     * Trims before parsing, so " 5 " gives 5; text that is not a whole number, such as 2.5 or abc,
     * gives the default.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getValue(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Every call rewrites the whole file with all keys, creating TcnFolder first if needed. If
     * writing fails, the new value is still kept in memory for this run.
     */
    private synchronized void setValue(String key, String value) {
        m_Properties.setProperty(key, value);
        m_File.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(m_File)) {
            m_Properties.store(out, null);
        } catch (IOException e) {
            TcnLog.getInstance().LoggerErrorForce(TAG, "store " + m_File + " e: " + e);
        }
    }

    public String getBoardSerPortFirst() {
        return getValue("MAINDEVICE", "");
    }

    public String getBoardSerPortSecond() {
        return getValue("SERVERDEVICE", "");
    }

    public String getBoardSerPortMDB() {
        return getValue("DEVICEMDB", "");
    }

    public String getBoardSerPortDgtDsp() {
        return getValue("DEVICEDGTDSP", "");
    }

    /**
     * 256 once a stand board with MDB has answered; 0 before.
     */
    public int getMdbBoardType() {
        return getInt("MDBBOARDTYPE", 0);
    }

    public void setMdbBoardType(int type) {
        setValue("MDBBOARDTYPE", String.valueOf(type));
    }

    public void setCashPayOpen(boolean open) {
        setValue("CASHPAYOPEN", String.valueOf(open));
    }

    /**
     * Card payment timeout in seconds.
     */
    public int getPayTime() {
        return getInt("PAYTIME", 30);
    }

    /**
     * Decimal places of amounts sent to the stand board; -1 leaves them as given.
     */
    public int getPricePointCount() {
        return getInt("PRICEPOINTCOUNT", -1);
    }

    public int getSlotNoDigitCount() {
        return getInt("SLOTNODIGITCOUNT", 3);
    }

    public void setSlotNoDigitCount(int count) {
        setValue("SLOTNODIGITCOUNT", String.valueOf(count));
    }

    public int getShipContinFailCount() {
        return getInt("SHIPCONTINFAILCOUNT", 0);
    }

    public void setShipContinFailCount(int count) {
        setValue("SHIPCONTINFAILCOUNT", String.valueOf(count));
    }

    public int getShipFailCountLock() {
        return getInt("SHIPFAILCOUNTLOCK", 0);
    }

    /**
     * Drop-port light curtain channel 1: 1 on, 0 off, any other value leaves it alone.
     */
    public int getSwitchDropDetectLightFirst() {
        return getInt("SWITCHDROPDETECTLIGHTFIRST", -1);
    }

    /**
     * Channel 2, read with the same values as channel 1.
     */
    public int getSwitchDropDetectLightSecond() {
        return getInt("SWITCHDROPDETECTLIGHTSECOND", -1);
    }

    public boolean isDropSensorCheck() {
        // True only for the text true, in any letter case; any other text, such as 1 or yes, gives
        // false.
        return Boolean.parseBoolean(getValue("DROPSENSORCHECK", "false"));
    }
}
