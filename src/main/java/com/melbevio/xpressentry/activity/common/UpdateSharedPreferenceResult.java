/*
 * Result holder that starts out as success, with bRet true and an empty error message.
 */
package com.melbevio.xpressentry.activity.common;

class UpdateSharedPreferenceResult
{
    public boolean bRet;
    public String sErr;

    UpdateSharedPreferenceResult()
    {
        bRet = true;
        sErr = "";
    }
}
