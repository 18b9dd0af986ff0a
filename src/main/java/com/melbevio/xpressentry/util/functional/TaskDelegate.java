/*
 * Reports a finished task with its success flag, id, sync flag, handler and response.
 */
package com.melbevio.xpressentry.util.functional;

import android.os.Handler;

public interface TaskDelegate {
    void taskCompletionResult(boolean isSuccess, int taskId, boolean isSync, Handler handler, String response);
}
