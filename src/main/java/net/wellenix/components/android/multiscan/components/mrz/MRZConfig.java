/*
 * Serializable settings for MRZComponent, holding the key passed to the reader.
 */
package net.wellenix.components.android.multiscan.components.mrz;

import java.io.Serializable;

public class MRZConfig implements Serializable {
    public String licenseKey;
}
