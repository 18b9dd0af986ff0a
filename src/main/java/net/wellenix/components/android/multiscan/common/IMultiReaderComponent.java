/*
 * Contract for a pluggable reader: start and stop hooks plus a per-frame method that turns a raw
 * pixel buffer into a DocumentInfo or throws.
 */
package net.wellenix.components.android.multiscan.common;

public interface IMultiReaderComponent {

    enum EImageFormat {
        GRAY,
        RGB,
        BGR,
        RGBA,
        BGRA,
    }

    void onStart();

    void onStop();

    DocumentInfo processImage(byte[] image, int width, int height, int stride, EImageFormat format)  throws MultiReaderComponentException;
}
