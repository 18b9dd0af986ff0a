/*
 * Feeds camera frames to a list of recognition components and reports each frame's outcome through
 * an observer. decodeImage turns the luma plane of an NV21 frame upright and asks the last
 * successful component first. If that finds nothing, it walks all components until one returns a
 * DocumentInfo, and that component becomes the active one for later frames. Results and errors are
 * posted through the observer's Handler rather than delivered on the decoding thread. Components
 * can be added only while the reader is not started, and onStart and onStop fan out to every
 * registered component.
 */
package net.wellenix.components.android.multiscan;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import java.util.ArrayList;

import net.wellenix.components.android.camerareader.IReader;
import net.wellenix.components.android.multiscan.common.DocumentInfo;
import net.wellenix.components.android.multiscan.common.IMultiReaderComponent;
import net.wellenix.components.android.multiscan.common.MultiReaderComponentException;

public class MultiReader implements IReader {

    MultiReader(Context ctx, MultiReaderObserver observer) {
        _ctx = ctx;
        _observer = observer;
    }

    @Override
    public void onStart() {
        // The flag keeps repeated onStart calls from starting the components twice.
        if (!_isStarted) {
            _isStarted = true;

            for (_Component c : _components) {
                c.readerComponent.onStart();
            }
        }
    }

    @Override
    public void onStop() {
        for (_Component c : _components) {
            c.readerComponent.onStop();
        }
        _isStarted = false;
    }

    @Override
    public boolean decodeImage(byte[] data, int width, int height, int format, int sensor_orientation) {
        if (format != ImageFormat.NV21) {
            return false;
        }

        // Sensor orientation in degrees becomes a count of quarter turns in 0..3; for example 270
        // gives 3, while -90 gives -1, which the modulo leaves at -1 and the correction turns into
        // 3.
        int rotate = sensor_orientation / 90;
        rotate %= 4;
        if (rotate < 0) {
            rotate += 4;
        }

        byte[] img = rotateImage(data, width, height, rotate);
        int img_width, img_height;

        // A quarter or three-quarter turn swaps the dimensions, so a 640x480 frame rotated by 1 is
        // passed on as 480 wide and 640 tall, with the row stride equal to the new width.
        if (rotate == 1 || rotate == 3) {
            img_width = height;
            img_height = width;
        } else {
            img_width = width;
            img_height = height;
        }

        DocumentInfo info = null;

        try {

            // первым делом пробуем использовать активный компонент
            if (_activeComponent != null) {
                info = _activeComponent.readerComponent.processImage(img, img_width, img_height,
                        img_width, IMultiReaderComponent.EImageFormat.GRAY);
            }

            // Не обнаружено: пробуем все доступные компоненты.
            // Первый распознавший документ делается активным.
            if (info == null) {
                // The loop covers every component, and the first non-null result also becomes
                // _activeComponent.
                for (_Component c : _components) {
                    DocumentInfo i = c.readerComponent.processImage(img, img_width, img_height,
                            img_width, IMultiReaderComponent.EImageFormat.GRAY);

                    if (i != null) {
                        info = i;
                        _activeComponent = c;
                        break;
                    }
                }
            }

            if (info != null) {
                _observer.notifyDocumentInfo(info);
            } else {
                // An empty DocumentInfo is still posted on a miss, so the observer hears about
                // every frame; MultiScanActivity uses it to reset its outline.
                _observer.notifyDocumentInfo(new DocumentInfo(null, null));
            }

        } catch (MultiReaderComponentException mrce) {
            // A component failure posts the error instead of any DocumentInfo for this frame, and
            // the frame counts as not decoded.
            _observer.notifyError(mrce);
            return false;
        }

        return info != null;
    }

    void addComponent(IMultiReaderComponent component) {
        // Components added after onStart are silently dropped; onStop clears the flag again.
        if (!_isStarted) {
            _components.add(new _Component(component));
        }
    }

    // sensor_orientation (rotate times around 90 degrees) :
    // 0 : 0 degrees
    // 1 : 90 degrees
    // 2 : 180 degrees
    // 3 : 270 degrees
    private byte[] rotateImage(byte[] img, int width, int height, int sensor_orientation) {
        // Only the first width*height bytes, the NV21 luma plane, are read, which is why callers
        // treat the result as GRAY. The result lives in the reused _img buffer, which can be
        // longer than length and is overwritten by the next frame.
        final int length = width * height;
        if (length == 0) {
            return img;
        }

        if (_img == null || _img.length < length) {
            _img = new byte[length];
        }

        switch (sensor_orientation) {
            case 1:
                int offset = 0;
                // Source columns become output rows, giving a clockwise quarter turn: with width
                // 3, height 2 and rows abc/def, the output rows are da, eb, fc.
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        _img[offset++] = img[(height - y - 1) * width + x];
                    }
                }
                break;
            case 2:
                // Writing the pixels in reverse order gives the 180 degree turn.
                offset = length - 1;
                for (int i = 0; i < length; i++) {
                    _img[offset--] = img[i];
                }
                break;
            case 3:
                offset = 0;
                // Reads columns starting from the right edge, a counter-clockwise quarter turn:
                // rows abc/def become cf, be, ad.
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        _img[offset++] = img[y * width + (width - x - 1)];
                    }
                }
                break;

            case 0:
                System.arraycopy(img, 0, _img, 0, length);
                break;
        }
        return _img;
    }

    public static abstract class MultiReaderObserver {
        protected abstract void onDocumentInfo(DocumentInfo info);
        protected abstract void onError(MultiReaderComponentException mrce);

        private void notifyError(final MultiReaderComponentException ex) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(ex);
                }
            });
        }

        private void notifyDocumentInfo(final DocumentInfo info) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onDocumentInfo(info);
                }
            });
        }

        /**
         * Built with the no-argument constructor, it binds to the Looper of the thread that
         * creates the observer, so onDocumentInfo and onError run on that thread.
         */
        private final Handler _handler = new Handler();
    }

    private static class _Component {
        _Component(IMultiReaderComponent component) {
            readerComponent = component;
        }

        IMultiReaderComponent readerComponent;
    }

    private final Context _ctx;
    private final MultiReaderObserver _observer;
    private final ArrayList<_Component> _components = new ArrayList<_Component>();
    private _Component _activeComponent;

    private boolean _isStarted = false;
    private byte[] _img = null;
}
