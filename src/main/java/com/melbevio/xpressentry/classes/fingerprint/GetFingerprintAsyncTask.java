package com.melbevio.xpressentry.classes.fingerprint;

import android.os.AsyncTask;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;

/**
 * Captures one fingerprint on a background thread and passes the result to the callback.
 */
public class GetFingerprintAsyncTask extends AsyncTask<String, Void, FingerprintCaptureResult>
{
    private boolean bGetFmd;
    private boolean bGetImage;
    private int iTimeout;
    private int m_DPI;
    private Reader m_reader;
    private Engine m_engine;

    private FingerprintCaptureResultInterface callback;

    private FingerprintCaptureResult result;

    public GetFingerprintAsyncTask( boolean getFmd, boolean getImage, int timeout, Reader reader, int dpi, Engine engine, FingerprintCaptureResultInterface callback)
    {
        bGetFmd = getFmd;
        bGetImage = getImage;
        iTimeout = timeout;
        m_DPI = dpi;
        m_reader = reader;
        m_engine = engine;
        this.callback = callback;
        result = new FingerprintCaptureResult();
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param strings The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    protected FingerprintCaptureResult doInBackground(String... strings)
    {
        // With no reader, the callback receives null.
        if( null == m_reader )
            return null;

        Reader.Status status;
        try {
            // Open the reader only when its status could not be read
            try {
                status = m_reader.GetStatus();
            } catch (UareUException e1) {status = null;}

            // A failed status read is treated as the reader not being open, so it is opened with
            // exclusive priority.
            if(status == null) {
                m_reader.Open(Reader.Priority.EXCLUSIVE);
            }

            // The dpi given to the constructor is replaced by the reader's first reported
            // resolution.
            m_DPI = Globals.GetFirstDPI(m_reader);

            result.cap_result = m_reader.Capture(Fid.Format.ANSI_381_2004, Globals.DefaultImageProcessing, m_DPI, iTimeout);

            // Without an image, bmp and template stay null, but cap_result is still returned.
            if( null != result.cap_result.image)
            {
                if(bGetImage)
                {
                    // Only the first view of the image is converted.
                    result.bmp = Globals.GetBitmapFromRaw(result.cap_result.image.getViews()[0].getImageData(), result.cap_result.image.getViews()[0].getWidth(), result.cap_result.image.getViews()[0].getHeight());
                }

                if (bGetFmd)
                {
                    result.template = m_engine.CreateFmd(result.cap_result.image, Fmd.Format.ANSI_378_2004);
                }
            }
            return result;
        } catch (UareUException e) {e.printStackTrace();}

        // Reached only after a UareUException, in which case the callback gets null.
        return null;
    }

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     * <p>
     * This method won't be invoked if the task was cancelled.
     *
     * @param fp_result The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @Override
    protected void onPostExecute(FingerprintCaptureResult fp_result)
    {
        if( null != this.callback )
        {
            this.callback.showResult(fp_result);
        }
    }

    /**
     * Stops a capture in progress. After cancellation, onPostExecute is not run, so the callback
     * is not invoked.
     */
    @Override
    protected void onCancelled()
    {
        if( null == m_reader )
            return;
        try {
            m_reader.CancelCapture();
        } catch (UareUException e) {e.printStackTrace();}
    }
}
