/*
 * Stand-in for misccommd, the handheld's native daemon behind the barcode engine (BCR), the magnetic
 * stripe reader (MSR) and the smartcard slot, which misccomm reaches over the reserved local socket
 * "misccommd". It listens on 127.0.0.1 (free port) and speaks misccomm's frames: a 4-byte big-endian
 * length, then a Parcel. A request holds the code, the serial and the arguments; the reply holds
 * 0, the serial, an error code and the payload whose shape misccomm expects for that code. It answers
 * from its own state (enable flags, settings, MSR prefixes/suffixes, output mode, MRB) and sends what a
 * run puts in front of the readers: scan() is an unsolicited frame 1000 while the engine is enabled,
 * swipe() is the card that the next MSR read (83) returns while the reader is open.
 */
package com.android.internal.misccomm;

import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class misccommd implements Runnable {
    private static final int ERR_GENERIC_FAILURE = 1;
    private static final int ERR_DEV_NOT_OPEN = 2;

    private final ServerSocket mServer;
    private OutputStream mOut;

    private boolean mBcrEnabled;
    private boolean mMsrEnabled;
    private boolean mMsrOpen;
    private boolean mSmartcardEnabled;
    private byte[] mLastBarcode = new byte[0];
    private byte[] mCard;
    /** The last request frame of each setting or command code, as the client sent it. */
    private final Map<Integer, byte[]> mSettings = new HashMap<>();
    /** MSR prefix/suffix strings by type (0/1 package, 2..7 tracks 1..3). */
    private final Map<Integer, String> mMsrFix = new HashMap<>();

    public misccommd() throws IOException {
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "misccommd");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void close() throws IOException {
        mServer.close();
        synchronized (this) {
            if (mOut != null) mOut.close();
        }
    }

    /** A barcode in front of the engine: sent as scan data (1000) only while the engine is enabled. */
    public synchronized boolean scan(byte[] data) throws IOException {
        if (!mBcrEnabled || mOut == null) return false;
        mLastBarcode = data;
        Parcel p = Parcel.obtain();
        p.writeInt(1);
        p.writeInt(1000);
        p.writeByteArray(data);
        send(p);
        return true;
    }

    /** A card swiped through the stripe reader: kept for the next read while the reader is enabled. */
    public synchronized boolean swipe(byte[] tracks) {
        if (!mMsrEnabled) return false;
        mCard = tracks;
        return true;
    }

    /** The first int argument of the last request with this code, or -1 if none came. */
    public synchronized int intSetting(int request) {
        Parcel p = arguments(request);
        int value = p == null ? -1 : p.readInt();
        if (p != null) p.recycle();
        return value;
    }

    /** The last request frame with this code, positioned after its code and serial. */
    private Parcel arguments(int request) {
        byte[] frame = mSettings.get(request);
        if (frame == null) return null;
        Parcel p = Parcel.obtain();
        p.unmarshall(frame, 0, frame.length);
        p.setDataPosition(0);
        p.readInt();
        p.readInt();
        return p;
    }

    @Override
    public void run() {
        while (!mServer.isClosed()) {
            try (Socket s = mServer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                synchronized (this) {
                    mOut = s.getOutputStream();
                }
                for (;;) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    answer(frame);
                }
            } catch (IOException e) {
                // client gone or daemon closed: wait for the next connection
            }
            synchronized (this) {
                mOut = null;
            }
        }
    }

    private int errorFor(int code) {
        switch (code) {
            case 69: case 70: return mMsrEnabled ? 0 : ERR_DEV_NOT_OPEN;
            case 83: return mMsrOpen ? 0 : ERR_DEV_NOT_OPEN;
            case 2: case 89: case 90: case 91:
                // no card in the slot
                return mSmartcardEnabled ? ERR_GENERIC_FAILURE : ERR_DEV_NOT_OPEN;
            default: return code >= 1 && code <= 91 ? 0 : ERR_GENERIC_FAILURE;
        }
    }

    private synchronized void answer(byte[] frame) throws IOException {
        Parcel req = Parcel.obtain();
        req.unmarshall(frame, 0, frame.length);
        req.setDataPosition(0);
        int code = req.readInt();
        int serial = req.readInt();
        int error = errorFor(code);
        Parcel r = Parcel.obtain();
        r.writeInt(0);
        r.writeInt(serial);
        r.writeInt(error);
        boolean stateChanged = false;
        if (error == 0) {
            switch (code) {
                case 62: case 63:
                    stateChanged = mBcrEnabled != (code == 62);
                    mBcrEnabled = code == 62;
                    break;
                case 64: r.writeInt(mBcrEnabled ? 1 : 0); break;
                case 41: r.writeByteArray(mLastBarcode); break;
                case 52: r.writeString("misccommd stand-in BCR 1.0"); break;
                case 53: r.writeInt(BCRConfig.BCRModuleType.BCR_MODULE_TYPE_MDI); break;
                case 54: r.writeString("misccommd stand-in decoder 1.0"); break;
                case 66: case 67: mMsrEnabled = code == 66; mMsrOpen &= mMsrEnabled; break;
                case 68: r.writeInt(mMsrEnabled ? 1 : 0); break;
                case 69: case 70: mMsrOpen = code == 69; break;
                case 73: mMsrFix.put(req.readInt(), req.readString()); break;
                case 77: mMsrFix.clear(); mSettings.remove(74); mSettings.remove(75); break;
                case 78: r.writeString("misccommd stand-in MSR 1.0"); break;
                case 79: case 81: {
                    // output mode: the 10 ints last set by 74 (else MsrConfiguration's defaults);
                    // MRB: the 3 ints last set by 75
                    int[] values = code == 79 ? new int[]{2, 2, 2, 37, 63, 59, 63, 43, 63, 0} : new int[]{1, 1, 1};
                    Parcel set = arguments(code == 79 ? 74 : 75);
                    for (int value : values) r.writeInt(set != null ? set.readInt() : value);
                    if (set != null) set.recycle();
                    break;
                }
                case 80: {
                    String fix = mMsrFix.get(req.readInt());
                    r.writeString(fix == null ? "" : fix);
                    break;
                }
                case 83:
                    r.writeByteArray(mCard == null ? new byte[0] : mCard);
                    mCard = null;
                    break;
                case 86: case 87: mSmartcardEnabled = code == 86; break;
                case 88: r.writeInt(mSmartcardEnabled ? 1 : 0); break;
                default:
                    // a setting or a command: keep it
                    mSettings.put(code, frame);
            }
        }
        req.recycle();
        send(r);
        if (stateChanged) {
            Parcel u = Parcel.obtain();
            u.writeInt(1);
            u.writeInt(1001);
            send(u);
        }
    }

    private void send(Parcel p) throws IOException {
        byte[] data = p.marshall();
        p.recycle();
        byte[] frame = new byte[4 + data.length];
        frame[0] = (byte) (data.length >> 24);
        frame[1] = (byte) (data.length >> 16);
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        mOut.write(frame);
        mOut.flush();
    }
}
