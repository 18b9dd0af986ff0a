/*
 * Stand-in for the native MRZ OCR engine (libmrzocr_jni) behind DocumentReader's native methods: the
 * engine is a vendor library built for Android that cannot load on the JVM. Robolectric runs these
 * methods in place of the natives (registered in robolectric.properties); its interceptor turns the
 * System.loadLibrary call into a no-op. The stand-in keeps its reader instances by handle and never
 * accepts a licence key, so no image is ever read: MRZComponent reports "Invalid license key.".
 */
package net.wellenix.components.mrzocr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

@Implements(value = DocumentReader.class, isInAndroidSdk = false)
public class ShadowDocumentReader {
    private static final Set<Long> sInstances = new HashSet<>();
    private static long sNextHandle = 1;

    @Implementation
    protected long createNativeInstance(String licensePath) {
        synchronized (sInstances) {
            long handle = sNextHandle++;
            sInstances.add(handle);
            return handle;
        }
    }

    @Implementation
    protected void destroyNativeInstance(long handle) {
        synchronized (sInstances) {
            sInstances.remove(handle);
        }
    }

    @Implementation
    protected void nativeSetupKey(long handle, byte[] key) throws DocumentReaderException {
        synchronized (sInstances) {
            if (!sInstances.contains(handle)) {
                throw new DocumentReaderException("Document reader is not initialized.");
            }
        }
        throw new DocumentReaderException("Invalid license key.");
    }

    @Implementation
    protected MrzData nativeProcessImage(long handle, byte[] data, int step, int height, int width,
            DocumentReader.EImageFormat format, float roiX, float roiY, float roiWidth, float roiHeight)
            throws DocumentReaderException {
        throw new DocumentReaderException("License key is not set.");
    }
}
