package com.android.internal.misccomm;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric has no local (AF_UNIX) sockets: LocalSocket.connect fails with "socket not created".
 * This shadow joins a local socket name (e.g. the reserved "misccommd") to a 127.0.0.1 port where a
 * stand-in listens, so the client's own frames travel over a real socket.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final Map<String, Integer> sPorts = new HashMap<>();
    private Socket mSocket;

    public static synchronized void map(String name, int port) {
        sPorts.put(name, port);
    }

    @Resetter
    public static synchronized void reset() {
        sPorts.clear();
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Integer port;
        synchronized (ShadowLocalSocket.class) {
            port = sPorts.get(endpoint.getName());
        }
        if (port == null) {
            throw new IOException("No such local socket: " + endpoint.getName());
        }
        mSocket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (mSocket != null) {
            mSocket.close();
        }
    }

    private Socket connected() throws IOException {
        if (mSocket == null) {
            throw new IOException("not connected");
        }
        return mSocket;
    }
}
