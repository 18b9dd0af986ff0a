/*
 * Stand-in for the BioMini-style fingerprint SDK (com.norlezo), which is not served on Maven Central: the
 * listener of reader attach/detach events.
 */
package com.norlezo;

public interface IUsbEventHandler {

    enum DeviceChangeEvent { DEVICE_ATTACHED, DEVICE_DETACHED }

    void onDeviceChange(DeviceChangeEvent event, Object device);
}
