/*
 * Base of the board stand-ins: it opens the board end of a serial cable with plain file streams,
 * hands every chunk it reads to onBytes on a reader thread of its own, and writes replies back.
 */
package com.ys.springboard.stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BoardStandIn implements AutoCloseable {

    private final FileInputStream m_Input;
    private final FileOutputStream m_Output;

    protected BoardStandIn(String boardEnd) throws IOException {
        m_Input = new FileInputStream(boardEnd);
        m_Output = new FileOutputStream(boardEnd);
        Thread reader = new Thread(this::read, getClass().getSimpleName());
        reader.setDaemon(true);
        reader.start();
    }

    /** Called on the reader thread with each chunk of bytes the library wrote. */
    protected abstract void onBytes(byte[] data);

    protected synchronized void write(byte[] bytes) {
        try {
            m_Output.write(bytes);
            m_Output.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read() {
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = m_Input.read(buffer)) >= 0) {
                if (count > 0) {
                    byte[] data = new byte[count];
                    System.arraycopy(buffer, 0, data, 0, count);
                    onBytes(data);
                }
            }
        } catch (IOException ignored) {
            // the cable was closed
        }
    }

    @Override
    public void close() throws IOException {
        m_Input.close();
        m_Output.close();
    }
}
