/*
 * Lazily created singleton that runs a supplier, returns its value and logs the elapsed time split
 * into seconds, milliseconds and leftover nanoseconds.
 */
package com.melbevio.xpressentry.util;

import android.util.Log;

import java.util.function.Supplier;

public class ExecutionTimeTracker
{
    private static ExecutionTimeTracker mInstance = null;

    public static ExecutionTimeTracker getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new ExecutionTimeTracker();
        }
        return mInstance;
    }

    public <T> T trackExecutionTime(Supplier<T> function)
    {
        final long startTime = System.nanoTime();
        final T retValue = function.get();
        final long ns = (System.nanoTime() - startTime);
        final long ms = ns / 1000000;
        // Example: 1,234,567,890 ns gives ms = 1234 and logs "1 sec 234 ms 567890 ns". If the
        // supplier throws, nothing is logged.
        Log.d("FunctionExecutionTime", "Execution Time: " + ms / 1000 + " sec " + (ms % 1000) + " ms " + (ns % 1000000) + " ns");
        return retValue;
    }
}
