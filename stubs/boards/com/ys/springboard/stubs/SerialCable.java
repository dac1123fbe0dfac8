/*
 * Stand-in for the serial cable between the library and a board: two linked pseudo-terminals made
 * by socat. Bytes written to one end are read from the other. The library opens one end as a
 * serial device; a board stand-in opens the other.
 */
package com.ys.springboard.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SerialCable implements AutoCloseable {

    private final Process m_Process;
    private final File m_LibraryEnd;
    private final File m_BoardEnd;

    public SerialCable() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("cable").toFile();
        m_LibraryEnd = new File(dir, "library");
        m_BoardEnd = new File(dir, "board");
        // Bytes pass between the two pseudo-terminals at once, whatever baud rate the library
        // sets, unlike a real serial line, where the rate limits the speed and both ends must
        // agree on it.
        m_Process = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + m_LibraryEnd, "pty,raw,echo=0,link=" + m_BoardEnd)
                .redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 5000;
        while (!(m_LibraryEnd.exists() && m_BoardEnd.exists())) {
            if (System.currentTimeMillis() > end || !m_Process.isAlive()) {
                throw new IOException("socat did not make the cable in " + dir);
            }
            Thread.sleep(20);
        }
    }

    /** The device path the library opens. */
    public String getLibraryEnd() {
        return m_LibraryEnd.getPath();
    }

    /** The device path a board stand-in opens. */
    public String getBoardEnd() {
        return m_BoardEnd.getPath();
    }

    @Override
    public void close() {
        m_Process.destroy();
    }
}
