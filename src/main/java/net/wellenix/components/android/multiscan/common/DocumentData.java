/*
 * Empty serializable base type that concrete document results such as MRZData extend.
 */
package net.wellenix.components.android.multiscan.common;

import java.io.Serializable;

public class DocumentData implements Serializable {

}
