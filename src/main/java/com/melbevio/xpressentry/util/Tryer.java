/*
 * Four static wrappers run a RunnableThrows and differ only in what they do with any Throwable:
 * rethrow it wrapped in a RuntimeException, print its stack trace, write it to the crash report
 * file, or drop it.
 */
package com.melbevio.xpressentry.util;

import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.util.functional.RunnableThrows;

public interface Tryer {
    static void Try(RunnableThrows<?> run) {
        try {
            run.run();
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    static void tryCatch(RunnableThrows<?> run) {
        try {
            run.run();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static void tryCrashReport(RunnableThrows<?> run) {
        try {
            run.run();
        }
        catch (Throwable e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    static void tryQuiet(RunnableThrows<?> run) {
        try {
            run.run();
        }
        catch (Throwable ignored) {}
    }
}
