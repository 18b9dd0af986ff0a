/*
 * Declares a FileProvider subclass with no behaviour of its own.
 */
package com.melbevio.xpressentry.activity.common;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
