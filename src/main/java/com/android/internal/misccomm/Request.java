package com.android.internal.misccomm;

import android.os.AsyncResult;
import android.os.Message;
import android.os.Parcel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to misccommd. Its parcel starts with the request code and the serial, then the
 * arguments misccomm writes; the daemon's solicited reply carries the same serial, which matches
 * it back to this request and its caller's Message.
 */
class Request {
    private static final AtomicInteger sNextSerial = new AtomicInteger(0);

    int mSerial;
    int mRequest;
    Message mResult;
    Parcel mp;

    static Request obtain(int request, Message result) {
        Request rr = new Request();
        rr.mSerial = sNextSerial.getAndIncrement();
        rr.mRequest = request;
        rr.mResult = result;
        rr.mp = Parcel.obtain();
        rr.mp.writeInt(request);
        rr.mp.writeInt(rr.mSerial);
        return rr;
    }

    /** Serials start again from 0 on each new connection to the daemon. */
    static void resetSerial() {
        sNextSerial.set(0);
    }

    /** Hands the caller the error as a CommandsException, with whatever payload came with it. */
    void onError(int error, Object ret) {
        CommandsException ex = CommandsException.fromErrno(error);
        if (mResult != null) {
            AsyncResult.forMessage(mResult, ret, ex);
            mResult.sendToTarget();
        }
    }

    void release() {
        if (mp != null) {
            mp.recycle();
            mp = null;
        }
    }

    String serialString() {
        return "[" + String.format("%04d", mSerial) + "]";
    }
}
