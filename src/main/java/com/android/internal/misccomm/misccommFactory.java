/*
 * Builds the package's objects once. makeMiscComm first binds a fixed local socket name as a
 * single-instance check. It then creates the misccomm command interface, passes it to
 * misccommInterfaceManager.init and attaches a misccommDispatch to it. Everything runs under the
 * class lock, and sMadeDefaults makes each later call return at once.
 */
package com.android.internal.misccomm;

import android.content.Context;
import android.net.LocalServerSocket;

import java.io.IOException;

/**
 * {@hide}
 */
public class misccommFactory {
    static final int SOCKET_OPEN_MAX_RETRY = 3;
    static final int SOCKET_OPEN_RETRY_MILLIS = 2 * 1000;

    protected static CommandBase sCommandsInterface;
    protected static misccommDispatch sDispatch;

    protected static boolean sMadeDefaults = false;
    protected static Context sContext;

    public static void makeMiscComm(Context context) {
        synchronized (misccommFactory.class) {
            if (sMadeDefaults) {
                return;
            }

            // The named socket acts as a guard against a second running instance
            int retryCount = 0;
            // Up to four binds are tried with 2000 ms sleeps in between. If the name is still
            // taken after three sleeps, about 6 s, a RuntimeException is thrown; an interrupt only
            // cuts a sleep short and the loop goes on.
            for(;;) {
                try {
                    new LocalServerSocket("com.android.internal.misccomm");
                    break;
                } catch (IOException ex) {
                    // ignore failure to create, we'll deal with the failure if
                    // it persists later
                }

                retryCount++;
                if(retryCount > SOCKET_OPEN_MAX_RETRY) {
                    throw new RuntimeException("misccommFactory probably already running");
                } else {
                    try {
                        Thread.sleep(SOCKET_OPEN_RETRY_MILLIS);
                    } catch (InterruptedException er) {
                    }
                }
            }

            // Created before the other two steps because both init and the dispatcher take it as
            // their argument.
            sCommandsInterface = new misccomm(context);

            misccommInterfaceManager.init(context, sCommandsInterface);

            sDispatch = new misccommDispatch(context, sCommandsInterface);
            sMadeDefaults = true;
        }
    }
}
