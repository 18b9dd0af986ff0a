/*
 * Names each supported USB fingerprint reader, with a factory for its Reader and a filter that
 * recognises its device by vendor and product id. create builds the single reader for each type,
 * and usesReader lets extractor and matcher factories share it.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.DigitalPersonaReader;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.IdemiaReader;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.NorlezoReader;
import com.melbevio.xpressentry.util.functional.NonNullFunction;
import com.melbevio.xpressentry.util.functional.NonNullFunctionThrows;
import com.melbevio.xpressentry.util.functional.NonNullSupplierThrows;

public enum  ReaderType {
   /**
    * Matches on vendor id alone, so any product from that vendor is accepted.
    */
   NORLEZO(NorlezoReader::new, usb -> usb.getVendorId() == 0x16d1),
   U_ARE_U(DigitalPersonaReader::new, usb -> usb.getVendorId() == 0x147e && usb.getProductId() == 0x2016),
   CBM_E3(IdemiaReader::new, usb -> usb.getVendorId() == 0x225D && usb.getProductId() == 0x0008);

   ReaderType(NonNullFunction<Context, Reader> newReader, NonNullFunction<UsbDevice, Boolean> filter) {
      this.newReader = newReader;
      this.filter = filter;
   }

   static <R extends Reader, EMB extends ExtractorMatcherBase<?>> NonNullSupplierThrows<EMB, Throwable> usesReader(NonNullFunctionThrows<R, EMB, Throwable> constructor) {
      // The reader is fetched when the supplier runs, not when it is made. ReaderType.create for
      // the configured bundle must therefore run before the first getExtractor or getMatcher.
      return () -> constructor.apply((R) AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader());
   }

   private final NonNullFunction<Context, Reader> newReader; private volatile Reader reader;
   public Reader getReader() {return reader;}
   public void create(Context context) {
      // Only the first call builds a reader; later calls keep it, whatever context they pass.
      if(reader == null)
         synchronized (this){
            if(reader == null) reader = newReader.apply(context);
         }
   }

   private final NonNullFunction<UsbDevice, Boolean> filter;
   public final boolean filter(UsbDevice usbDevice) { return filter.apply(usbDevice); }
}
