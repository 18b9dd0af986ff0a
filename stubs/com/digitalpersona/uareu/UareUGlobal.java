/*
 * Stand-in for the DigitalPersona U.are.U SDK's UareUGlobal: the entry point that hands out the engine,
 * the importer and the reader collection.
 */
package com.digitalpersona.uareu;

import android.content.Context;

public class UareUGlobal {

    private static final Engine ENGINE = new Engine();
    private static final Importer IMPORTER = new Importer();
    private static ReaderCollection readerCollection;

    public static Engine GetEngine() {
        return ENGINE;
    }

    public static Importer GetImporter() {
        return IMPORTER;
    }

    public static synchronized ReaderCollection GetReaderCollection(Context context) throws UareUException {
        if (readerCollection == null) {
            readerCollection = new ReaderCollection(context.getApplicationContext());
        }
        return readerCollection;
    }

    public static synchronized void DestroyReaderCollection() throws UareUException {
        if (readerCollection != null) {
            for (Reader reader : readerCollection) {
                reader.Close();
            }
            readerCollection = null;
        }
    }
}
