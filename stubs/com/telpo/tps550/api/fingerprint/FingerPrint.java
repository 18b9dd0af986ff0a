/*
 * Stand-in for the Telpo TPS550 device API's FingerPrint (the native power switch of the built-in reader):
 * it keeps the power state the app sets.
 */
package com.telpo.tps550.api.fingerprint;

public class FingerPrint {

    private static boolean powered;

    /** 1 switches the reader on, 0 off; true when the switch took. */
    public static synchronized boolean fingerPrintPower(int on) {
        if (on != 0 && on != 1) {
            return false;
        }
        powered = on == 1;
        return true;
    }

    public static synchronized boolean isPowered() {
        return powered;
    }
}
