/*
 * Stand-in for the native serial port of an Android device, which opens a tty through JNI and
 * sets its baud rate. On the JVM this one opens the device path with plain file streams and sets
 * no baud rate (a socat pseudo-terminal needs none). SerialPortController opens every port
 * through it.
 */
package com.ys.springboard.android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final FileInputStream m_InputStream;
    private final FileOutputStream m_OutputStream;

    /**
     * Throws SecurityException when the device exists but may not be read and written, and
     * IOException when it cannot be opened.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // Unlike the library's SerialPort, which first tries su chmod 666 on an unreadable device,
        // this throws at once, and it ignores flags too.
        if (device.exists() && (!device.canRead() || !device.canWrite())) {
            throw new SecurityException("no read/write permission on " + device);
        }
        m_InputStream = new FileInputStream(device);
        m_OutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return m_InputStream;
    }

    public OutputStream getOutputStream() {
        return m_OutputStream;
    }

    public void close() {
        try {
            m_InputStream.close();
        } catch (IOException ignored) {
        }
        try {
            m_OutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
