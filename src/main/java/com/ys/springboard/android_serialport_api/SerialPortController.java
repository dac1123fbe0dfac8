/*
 * Keeps one SerialPort, handler and reported type for each serial type, in arrays of eight indexed
 * directly by that type. The public open and set methods fix the array index and the message code,
 * and all of them lead into open and sendMessage. open reads the path and baud from
 * TcnShareUseData, replaces any earlier port and, on success, starts one daemon read thread for
 * it, while WriteThread reaches the same ports through writeData. Handlers can be set before or
 * after opening because each post looks its handler up again, and a null handler drops the
 * message.
 */
package com.ys.springboard.android_serialport_api;

import android.os.Handler;
import android.os.Message;

import com.ys.springboard.control.TcnShareUseData;
import com.ys.springboard.vend.TcnLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the serial ports named by settings keys and routes what each one reads to the handler set
 * for it. Ports are known by their serial type: 1-4 the board ports, 6 the MDB port, 7 the
 * digital display port. Read data is posted with arg1 = byte count, arg2 = the type given to the
 * last open of that port (also for what the read thread of an earlier open still reads) and
 * obj = the bytes, as 70/74/75/76 (ports 1-4), 80 (MDB) or 81 (display). A failed
 * open posts 71 (bad settings), 72 (no permission) or 73 (any other error).
 */
public class SerialPortController {

    private static final String TAG = "SerialPortController";

    public static final int SERIAL_PORT_CONFIG_ERROR = 71;
    public static final int SERIAL_PORT_SECURITY_ERROR = 72;
    public static final int SERIAL_PORT_UNKNOWN_ERROR = 73;

    private static final int SERIAL_TYPE_MDB = 6;
    private static final int SERIAL_TYPE_DGTDSP = 7;

    private static SerialPortController m_Instance = null;

    /**
     * Eight entries so that types 6 and 7 fit; no method here fills entries 0 and 5.
     */
    private final Handler[] m_Handlers = new Handler[8];
    private final int[] m_Types = new int[8];
    private final SerialPort[] m_SerialPorts = new SerialPort[8];

    public static synchronized SerialPortController getInstance() {
        if (null == m_Instance) {
            m_Instance = new SerialPortController();
        }
        return m_Instance;
    }

    public void setHandler(Handler handler) {
        m_Handlers[1] = handler;
    }

    public void setHandlerNew(Handler handler) {
        m_Handlers[2] = handler;
    }

    public void setHandlerThird(Handler handler) {
        m_Handlers[3] = handler;
    }

    public void setHandlerFourth(Handler handler) {
        m_Handlers[4] = handler;
    }

    public void setHandlerMDB(Handler handler) {
        m_Handlers[SERIAL_TYPE_MDB] = handler;
    }

    public void setHandlerDgtDsp(Handler handler) {
        m_Handlers[SERIAL_TYPE_DGTDSP] = handler;
    }

    public void openSerialPort(int type, String deviceKey, String baudKey) {
        open(1, 70, type, deviceKey, baudKey);
    }

    public void openSerialPortNew(int type, String deviceKey, String baudKey) {
        open(2, 74, type, deviceKey, baudKey);
    }

    public void openSerialPortThird(int type, String deviceKey, String baudKey) {
        open(3, 75, type, deviceKey, baudKey);
    }

    public void openSerialPortFourth(int type, String deviceKey, String baudKey) {
        open(4, 76, type, deviceKey, baudKey);
    }

    public void openSerialPortMDB(String deviceKey, String baudKey) {
        open(SERIAL_TYPE_MDB, 80, 0, deviceKey, baudKey);
    }

    public void openSerialPortDgtDsp(String deviceKey, String baudKey) {
        open(SERIAL_TYPE_DGTDSP, 81, 0, deviceKey, baudKey);
    }

    /**
     * Writes a whole frame to the port of a serial type; false when that port is not open or the
     * write fails.
     */
    public boolean writeData(int serialType, byte[] frame) {
        // A type out of range, such as 8 or -1, is treated like a closed port rather than
        // throwing.
        SerialPort serialPort = ((serialType >= 0) && (serialType < m_SerialPorts.length)) ? m_SerialPorts[serialType] : null;
        if ((null == serialPort) || (null == frame)) {
            TcnLog.getInstance().LoggerError(TAG, "writeData port not open serialType: " + serialType);
            return false;
        }
        try {
            serialPort.getOutputStream().write(frame);
            serialPort.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            TcnLog.getInstance().LoggerErrorForce(TAG, "writeData serialType: " + serialType + " e: " + e);
            return false;
        }
    }

    private synchronized void open(int serialType, int dataWhat, int type, String deviceKey, String baudKey) {
        String path = TcnShareUseData.getInstance().getValue(deviceKey, "");
        String baud = TcnShareUseData.getInstance().getValue(baudKey, "9600");
        TcnLog.getInstance().LoggerInfoForce(TAG, "open serialType: " + serialType + " path: " + path + " baud: " + baud);
        m_Types[serialType] = type;
        // The old port is closed even when the new settings prove invalid, so a failed reopen
        // leaves that type with no port and writeData returns false for it.
        if (null != m_SerialPorts[serialType]) {
            m_SerialPorts[serialType].close();
            m_SerialPorts[serialType] = null;
        }
        // A digit string too large for an int, such as 99999999999, passes this check but fails in
        // parseInt, so it is reported as 73 rather than 71.
        if ((path.length() < 1) || !baud.matches("[0-9]+")) {
            sendMessage(m_Handlers[serialType], SERIAL_PORT_CONFIG_ERROR, serialType, type, path);
            return;
        }
        SerialPort serialPort;
        try {
            serialPort = new SerialPort(new File(path), Integer.parseInt(baud), 0);
        } catch (SecurityException e) {
            sendMessage(m_Handlers[serialType], SERIAL_PORT_SECURITY_ERROR, serialType, type, path);
            return;
        } catch (Exception e) {
            sendMessage(m_Handlers[serialType], SERIAL_PORT_UNKNOWN_ERROR, serialType, type, path);
            return;
        }
        m_SerialPorts[serialType] = serialPort;
        // The lambda captures this open's SerialPort, so the thread keeps reading its own port
        // even after a later open replaces the array entry.
        Thread readThread = new Thread(() -> read(serialPort, serialType, dataWhat), "SerialRead" + serialType);
        readThread.setDaemon(true);
        readThread.start();
    }

    private void read(SerialPort serialPort, int serialType, int dataWhat) {
        InputStream input = serialPort.getInputStream();
        // The buffer is reused for every read, so each chunk is copied into a new array of exactly
        // count bytes before it is posted. A reply longer than 512 bytes, or one the driver
        // splits, therefore arrives as several messages.
        byte[] buffer = new byte[512];
        try {
            int count;
            // The loop ends when read returns -1; an IOException also ends the thread, after a log
            // line that appears only in debug builds.
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) {
                    byte[] bytes = new byte[count];
                    System.arraycopy(buffer, 0, bytes, 0, count);
                    sendMessage(m_Handlers[serialType], dataWhat, count, m_Types[serialType], bytes);
                }
            }
        } catch (IOException e) {
            TcnLog.getInstance().LoggerError(TAG, "read serialType: " + serialType + " e: " + e);
        }
    }

    private void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj) {
        if (null == handler) {
            return;
        }
        Message message = handler.obtainMessage(what, arg1, arg2, obj);
        handler.sendMessage(message);
    }
}
