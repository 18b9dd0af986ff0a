/*
 * Wraps one client WebSocket to a reader stream, with the target and the listener fixed at
 * construction. Start builds a factory with a TLS 1.2 context and timeouts, forms the URL and
 * connects in the background, so the adapter receives the results. The ws field holds the live
 * socket; it is null before Start and after Close, and SendTextData and isWebSocketRunning quietly
 * do nothing or report false while it is null.
 */
package com.melbevio.xpressentry.classes;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class CustomWebSocketClient {

    private  WebSocket ws;

    private  String m_sGUID;
    private String  m_sIPAddress ;
    private int m_iPort ;
    private boolean m_bSSL ;
    private boolean m_bVerifyHostname;
    private WebSocketAdapter adapter;

    public CustomWebSocketClient(String GUID, String IP, int port, boolean SSL, boolean verifyhostname, WebSocketAdapter adapter){
        m_sGUID = GUID ;
        m_sIPAddress = IP ;
        m_iPort = port ;
        m_bSSL = SSL ;
        m_bVerifyHostname = verifyhostname ;
        this.adapter = adapter ;

    }

    /**
     * Flushes queued frames before disconnecting, then drops the reference so later sends are
     * ignored and a new Start begins from scratch.
     */
    public void Close() {
        if(ws != null ) {
            ws.flush();
            ws.disconnect();
            ws = null ;
        }
    }

    public void SendTextData(String strData )
    {
        if(ws != null ) {
            ws.sendText(strData);
        }
    }

    public void Start() {
        // The two timeouts are in milliseconds: 12 seconds to connect and 15 seconds on socket
        // reads.
        WebSocketFactory factory = new WebSocketFactory()
                .setVerifyHostname(m_bVerifyHostname)
                .setConnectionTimeout(12000)
                .setSocketTimeout(15000);

        try {
            SSLContext sslContext;

            sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key and trust managers make the context use the platform defaults; if this
            // block fails, the factory keeps its default SSL settings.
            sslContext.init(null, null, new SecureRandom());
            factory = factory.setSSLContext(sslContext);
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (KeyManagementException e) {
            e.printStackTrace();
        }
        String protocol = (!m_bSSL) ? "ws://" : "wss://";
        String request = protocol + m_sIPAddress +
                ":" + m_iPort + "/reader_stream?guid=" + m_sGUID;
        try {
            ws = factory.createSocket(request);
            ws.addListener(adapter);
            // Returns at once; the socket is not open until the adapter's connect callback fires,
            // so isWebSocketRunning can be false right after Start.
            ws.connectAsynchronously();
        }catch (IOException e) {
            e.printStackTrace();
            Close();
        }catch (Exception e) {
            e.printStackTrace();
            Close();
        }
    }

    public boolean isWebSocketRunning( ) {
        if(ws == null )
            return false ;
        else
            return ws.isOpen() ;
    }
}
