/*
 * Pairs the location where a document was found, as a float array, with the data read from it;
 * either may be null.
 */
package net.wellenix.components.android.multiscan.common;

public class DocumentInfo {
    public final float[] location;
    public final DocumentData data;

    public DocumentInfo(float[] location, DocumentData data) {
        this.location = location;
        this.data = data;
    }
}
