package com.melbevio.xpressentry.classes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class ReaderLiveStream {
    public static final String TAG = "ReaderLiveStream";

    //last message received from the server
    private String mServerMessage;
    private String sServerIP;
    private String sGUID;
    private int iPort;

    //sends message received notifications
    private OnMessageReceived mMessageListener = null;
    private IsRunning mRunningListener = null;
    //while this is true, the client will continue running
    private boolean mRun = false;
    //used to send messages
    private PrintWriter mBufferOut;
    //used to read messages from the server
    private BufferedReader mBufferIn;

    /**
     * Constructor of the class. OnMessagedReceived listens for the messages received from server
     */
    public ReaderLiveStream(OnMessageReceived listener, IsRunning pRunningListener, String sIP, int iListenPort, String sLicenseGUID) {
        mMessageListener = listener;
        mRunningListener = pRunningListener;
        sServerIP = sIP;
        iPort = iListenPort;
        sGUID = sLicenseGUID;
    }
    public OnMessageReceived getMessageListener() {
        return mMessageListener;
    }
    /**
     * Sends the message entered by client to the server
     *
     * @param message text entered by client
     */
    private void sendMessage(String message) {
        if (mBufferOut != null) {
            mBufferOut.println(message + "\r\n");
            mBufferOut.flush();
        }
    }

    /**
     * Close the connection and release the members
     */
    public void stopClient() {
        mRun = false;
        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }
        mRunningListener = null;
        mMessageListener = null;
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    public void run() {
        try {
            InetAddress serverAddr = InetAddress.getByName(sServerIP);

            Log.e("TCP Client", "C: Connecting...");

            //create a socket to make the connection with the server
            Socket socket = new Socket(serverAddr, iPort);
            socket.setSoTimeout(30000);

            mRun = true;
            mRunningListener.isRunning(true);
            try {
                //sends the message to the server
                mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                //receives the message which the server sends back
                mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                String sOutputMessage = "";
                sOutputMessage = "GET reader_stream?guid=" + sGUID + " HTTP/1.1\r\nHost: " + sServerIP + ":" + String.valueOf(iPort) + "\r\n\r\n";
                //sends the message to the server
                sendMessage(sOutputMessage);
                int iCount = 0;
                while (mBufferIn.ready() == false && iCount < 75) {
                    iCount++;
                    Thread.sleep(200);
                }
                if (mBufferIn.ready()) {
                    //read the message received from the server
                    mServerMessage = mBufferIn.readLine();
                } else {
                    mServerMessage = null;
                }

                //listens for the messages sent from the server
                while (mRun && mBufferIn != null && mServerMessage != null) {
                    sendMessage("hi");
                    Thread.sleep(200);
                    mServerMessage = mBufferIn.readLine();
                    if (mServerMessage != null && mMessageListener != null) {
                        mMessageListener.messageReceived(mServerMessage);
                    }
                }

                Log.e("RESPONSE FROM SERVER", "S: Received Message: '" + mServerMessage + "'");

            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                Log.d("TCP", "S: Error", e);

            } finally {
                socket.close();
                if (mRunningListener != null)
                    mRunningListener.isRunning(false);
                stopClient();
            }

        } catch (Exception e) {
            Log.e("TCP", "C: Error", e);
            if (mRunningListener != null)
                mRunningListener.isRunning(false);
            stopClient();
        }
    }

    public interface IsRunning {
        void isRunning(Boolean bRunning);
    }
    /**
     * Callback for the messages received from the server.
     */
    public interface OnMessageReceived {
        public void messageReceived(String message);
    }
}
