package com.norlezo.enums;

/**
 * The develop-menu settings that the capture side reads: whether captures are saved as image
 * files and the format of the image files LFD scores are read from.
 */
public class DevelopDataHandler {
    private static volatile DevelopDataHandler instance;

    private boolean autoSaveCaptureImage;
    private int lfdImageFileFormat;

    public static DevelopDataHandler getInstance() {
        if (instance == null) {
            synchronized (DevelopDataHandler.class) {
                if (instance == null) instance = new DevelopDataHandler();
            }
        }
        return instance;
    }

    public boolean getAutoSaveCaptureImage() {
        return autoSaveCaptureImage;
    }

    public void setAutoSaveCaptureImage(boolean autoSaveCaptureImage) {
        this.autoSaveCaptureImage = autoSaveCaptureImage;
    }

    public void setLfdImageFileFormat(int lfdImageFileFormat) {
        this.lfdImageFileFormat = lfdImageFileFormat;
    }
}
