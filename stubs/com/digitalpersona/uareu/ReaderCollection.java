/*
 * Stand-in for the DigitalPersona U.are.U SDK's ReaderCollection: GetReaders lists one Reader per attached
 * USB fingerprint reader of the kind the device carries (vendor 0x147e, product 0x2016).
 */
package com.digitalpersona.uareu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

public class ReaderCollection extends ArrayList<Reader> {

    private final Context context;

    ReaderCollection(Context context) {
        this.context = context;
    }

    public void GetReaders() throws UareUException {
        clear();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == 0x147e && device.getProductId() == 0x2016) {
                add(new Reader());
            }
        }
    }
}
