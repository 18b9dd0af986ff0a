/*
 * Stand-in for the Idemia tablet's peripherals power service interface (AIDL
 * com.idemia.peripherals.PeripheralsPowerInterface, served by the device's settings app): the USB role
 * (0 auto, 1 host, 2 device) and the fingerprint reader's power switch. A service that a run binds extends
 * Stub; unbound, the app runs without it.
 */
package com.idemia.peripherals;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface PeripheralsPowerInterface extends IInterface {

    int getUSBRole();

    /** Takes the role as the character code of its digit ('0'..'2'). */
    void setUSBRole(int role);

    boolean getFingerPrintSwitch();

    void setFingerPrintSwitch(boolean on);

    abstract class Stub extends Binder implements PeripheralsPowerInterface {

        public static PeripheralsPowerInterface asInterface(IBinder binder) {
            return binder instanceof PeripheralsPowerInterface ? (PeripheralsPowerInterface) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
