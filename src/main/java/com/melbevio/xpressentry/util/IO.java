/*
 * Reads a named classpath resource through the class loader into a byte array, throwing
 * IOException when the resource is absent.
 */
package com.melbevio.xpressentry.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public interface IO
{
    static byte[] getResource(final String name) throws IOException
    {
        InputStream inputStream = Objects.requireNonNull(IO.class.getClassLoader()).getResourceAsStream(name);
        if (inputStream == null)
            throw new IOException("cannot find resource: " + name);
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies 4096-byte chunks until read returns -1, so an empty resource yields an empty
            // array. The finally block closes the stream even when a read fails.
            for (;;)
            {
                final int n = inputStream.read(buf, 0, buf.length);
                if (n == -1) break;
                bos.write(buf, 0, n);
            }
            bos.flush();
            return bos.toByteArray();
        }
        finally
        {
            inputStream.close();
        }
    }
}
