/*
 * Cuts a rectangle out of the luminance plane of a preview frame and renders it as a grey ARGB
 * bitmap. The constructor only checks that the rectangle lies inside a plane of dataWidth by
 * dataHeight; the height is not kept after that.
 */
package galvabex.camera;

import android.graphics.Bitmap;

/**
 * The luminance (Y) plane of a YUV preview frame, cut to a rectangle.
 */
public final class PlanarYUVLuminanceSource {

    private final byte[] yuvData;
    private final int dataWidth;
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        if (left < 0 || top < 0 || left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public Bitmap renderCroppedGreyscaleBitmap() {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // The Y plane is stored row by row with dataWidth bytes per row, so row y of the crop
            // starts at (top + y) * dataWidth + left.
            int inputOffset = (top + y) * dataWidth + left;
            for (int x = 0; x < width; x++) {
                // The mask turns the signed byte into 0..255, so byte -1 becomes 255. Multiplying
                // by 0x00010101 copies that value into red, green and blue.
                int grey = yuvData[inputOffset + x] & 0xff;
                pixels[y * width + x] = 0xFF000000 | (grey * 0x00010101);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
