/*
 * Wraps the MorphoSmart SDK: one shared MorphoDevice, a converter from the shared Algorithm enum
 * to its template types, and a no-op initializer. Device callbacks reach OBSERVER, which shows
 * status prompts as toasts on the main thread. It also hands live images to the current
 * IdemiaReader, waking threads that wait on its lock. check() turns SDK return codes into the
 * exceptions callers handle.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.morpho.morphosmart.sdk.CallbackMessage;
import com.morpho.morphosmart.sdk.ErrorCodes;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.TemplateType;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.IdemiaReader;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.functional.Initializer;

import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

public class Idemia {
    private static void log(Object msg) {
        Utils.logD(Idemia.class, msg);
    }

    /**
     * Matches 0 or a nonzero integer without leading zeros, optionally negative: "-12" matches,
     * "007" does not.
     */
    private static final String regexInteger = "(?:0|-?[1-9][0-9]*)";

    public static final MorphoDevice MD = new MorphoDevice();

    /**
     * PK_LITE is accepted here alongside ANSI and ISO; anything else throws.
     */
    public static final ExtractorMatcherBase.AlgorithmConverter<TemplateType> ALGORITHM_CONVERTER = algorithm -> {
        switch (algorithm) {
            case ANSI_INCITS_378:
                return TemplateType.MORPHO_PK_ANSI_378;
            case ISO_19794_2:
                return TemplateType.MORPHO_PK_ISO_FMR;
            case PK_LITE:
                return TemplateType.MORPHO_PK_PKLITE;
            default:
                throw new UnsupportedAlgorithmException(algorithm);
        }
    };

    public static final Initializer INITIALIZER = () -> true;

    /**
     * The observer which will be notified with interface status messages
     */
    public final static Observer OBSERVER = new Observer() {
        // Indexed by the value in a type-1 callback; out-of-range indices are skipped, and entries
        // 6 and 7 share one text.
        private final String[] MESSAGES = new String[] {
                "No finger detected",
                "Move finger up",
                "Move finger down",
                "Move finger left",
                "Move finger right",
                "Press harder",
                "Remove finger",
                "Remove finger",
                "Finger detected"
        };

        // Touched only on the main thread, so each new prompt cancels the previous toast rather
        // than queuing behind it.
        private Toast toast;

        @Override
        public void update(Observable observable, Object data) {
            // The reader is fetched and cast on every callback; a reader that is not an
            // IdemiaReader makes this throw.
            IdemiaReader reader =
                    (IdemiaReader) AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader();
            CallbackMessage message = (CallbackMessage) data;

            // Types other than 1 and 2 are ignored.
            switch (message.getMessageType()) {
                case 1: { // status message index

                    log("observer data is a MESSAGE index");

                    int messageIndex = (Integer) message.getMessage();
                    if (messageIndex >= 0 && messageIndex < MESSAGES.length) {
                        String messageString = MESSAGES[messageIndex];
                        // A Toast needs a running Looper, and this callback may run on a thread
                        // that has none, so the prompt is shown on the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (toast != null) toast.cancel();
                            toast = Toast.makeText(reader.getContext(), messageString, Toast.LENGTH_SHORT);
                            toast.show();
                        });
                    }
                    break;
                }

                case 2: // live image bytes

                    log("observer data is an encoded MorphoImage");

                    // The new frame is published under the reader's lock, and notifyAll wakes any
                    // thread waiting on that lock for it.
                    synchronized (reader.morphoImageLock) {
                        reader.morphoImage = MorphoImage.getMorphoImageFromLive((byte[]) message.getMessage());
                        reader.morphoImageLock.notifyAll();
                    }
                    break;
            }
        }
    };

    /**
     * 0 returns, -19 is a timeout, -26 an abort, -8 or -55 a failed match; every other code
     * becomes a generic Exception.
     */
    public static void check(int ret) throws AbortedException, NoHitException, Exception {
        if (ret == 0) return;
        if (ret == -19) throw new com.melbevio.xpressentry.biometrics.fingerprint.global.Common.timeoutException();
        if (ret == -26) throw new AbortedException();
        if (ret == -8 || ret == -55)
            throw new NoHitException();

        // Text such as "Unknown error -5, Internal Error = 3" matches the pattern and becomes
        // "Idemia Internal Error, ret = -5".
        String error = ErrorCodes.getError(ret, 0);
        if (regexInternalError.matcher(error).matches())
            // replace the garbage taken from the error code
            error = "Idemia Internal Error, ret = " + ret;

        throw new Exception(error);
    }

    /**
     * Set during class initialization, so it is ready before check() can run despite appearing
     * after it.
     */
    private static final Pattern regexInternalError = Pattern.compile("^Unknown error " + regexInteger + ", Internal Error = " + regexInteger + "$");

    /**
     * The constructor is private, so only this class creates the exception.
     */
    public static class NoHitException extends Exception {
        private NoHitException() {
            super("Templates did not match");
        }
    }
}
