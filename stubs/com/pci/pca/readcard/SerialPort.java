/*
 * Stand-in for the PCI handheld's com.pci.pca.readcard.SerialPort (a native UART and power-rail driver) used by the
 * UART demo. Each open port is a serial line held in memory: what the app writes to getOutputStream() the far end
 * reads from farInput(), and what the far end writes to farOutput() the app reads from getInputStream(). The power
 * calls switch named rails on and off, so a run can see what the app asked of the device.
 */
package com.pci.pca.readcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialPort {

    private static final Map<Integer, SerialPort> sOpen = new HashMap<>();

    private final int mBaud;
    private final Line mToDevice = new Line();
    private final Line mFromDevice = new Line();
    private final Set<String> mRails = new HashSet<>();

    public SerialPort(int port, int baud, int flags) throws SecurityException, IOException {
        mBaud = baud;
        synchronized (sOpen) {
            sOpen.put(port, this);
        }
    }

    /** The port the app has open under this number, or null. */
    public static SerialPort farEnd(int port) {
        synchronized (sOpen) {
            return sOpen.get(port);
        }
    }

    public int getBaud() {
        return mBaud;
    }

    /** Reads what the app sent. */
    public InputStream farInput() {
        return mToDevice.in;
    }

    /** Writes what the app will receive. */
    public OutputStream farOutput() {
        return mFromDevice.out;
    }

    public boolean isPowered(String rail) {
        return mRails.contains(rail);
    }

    public InputStream getInputStream() {
        return mFromDevice.in;
    }

    public OutputStream getOutputStream() {
        return mToDevice.out;
    }

    public void close(int port) {
        synchronized (sOpen) {
            sOpen.remove(port);
        }
        mToDevice.close();
        mFromDevice.close();
    }

    public void power3v3on() { mRails.add("3v3"); }
    public void power3v3off() { mRails.remove("3v3"); }
    public void psampoweron() { mRails.add("psam"); }
    public void psampoweroff() { mRails.remove("psam"); }
    public void scaner_poweron() { mRails.add("scanner"); }
    public void scaner_poweroff() { mRails.remove("scanner"); }
    public void zigbeepoweron() { mRails.add("zigbee"); }
    public void zigbeepoweroff() { mRails.remove("zigbee"); }
    public void rfidPoweron() { mRails.add("rfid"); }
    public void rfidPoweroff() { mRails.remove("rfid"); }
    public void usbOTGpowerOn() { mRails.add("usbOTG"); }
    public void usbOTGpowerOff() { mRails.remove("usbOTG"); }
    public void irdapoweron() { mRails.add("irda"); }
    public void irdapoweroff() { mRails.remove("irda"); }

    /** One direction of the line: writes arrive as chunks, a read blocks until one is there, as a tty read does. */
    private static final class Line {
        private static final byte[] EOF = new byte[0];
        private final LinkedBlockingQueue<byte[]> mChunks = new LinkedBlockingQueue<>();
        private volatile boolean mClosed;
        private byte[] mCur;
        private int mPos;

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (mClosed) {
                    throw new IOException("port closed");
                }
                if (len > 0) {
                    mChunks.add(Arrays.copyOfRange(b, off, off + len));
                }
            }
        };

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Line.this) {
                    if (mCur == null || mPos == mCur.length) {
                        try {
                            mCur = mChunks.take();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException("read interrupted");
                        }
                        mPos = 0;
                        if (mCur == EOF) {
                            mChunks.add(EOF);
                            return -1;
                        }
                    }
                    int n = Math.min(len, mCur.length - mPos);
                    System.arraycopy(mCur, mPos, b, off, n);
                    mPos += n;
                    return n;
                }
            }

            @Override
            public int available() {
                return mCur == null ? 0 : mCur.length - mPos;
            }
        };

        void close() {
            mClosed = true;
            mChunks.add(EOF);
        }
    }
}
