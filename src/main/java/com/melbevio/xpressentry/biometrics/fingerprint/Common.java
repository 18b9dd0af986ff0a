/*
 * Gathers per-vendor fingerprint SDK glue in one place: a string-only security-level reader, two
 * small capability interfaces, and nested holders for four SDKs. Each holder pairs an
 * AlgorithmConverter with an Initializer. The converter turns the shared Algorithm enum into that
 * SDK's own format type and throws for algorithms it lacks. The Bribetra initializers sit inside
 * OneTimeInitializer so license loading repeats only until it first succeeds, while the other
 * initializers do nothing. The Idemia holder also owns the MorphoDevice, an Observer that relays
 * device callbacks to the active IdemiaReader, and check(), which turns SDK return codes into
 * exceptions.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;
import com.bribetra.idkit.IDKit;
import com.bribetra.iengine.ansiiso.AnsiIso;
import com.morpho.morphosmart.sdk.CallbackMessage;
import com.morpho.morphosmart.sdk.ErrorCodes;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.TemplateType;
import com.norlezo.IBioMiniDevice;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Common.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Common.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Common.timeoutException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.IdemiaReader;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.IO;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.functional.Initializer;

import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

public class Common {

    /**
     * Get the security level (for matching)
     */
    public static int getSecurityLevel() {
        // Reads the value only as a string: a stored "7" gives 7, the "5" default gives 5, and a
        // non-numeric value throws NumberFormatException to the caller.
        return Integer.parseInt(XPressEntry.prefs().getString("bio_match_quality", "5"));
    }

    /**
     * Lets a component list the Algorithm values it can handle.
     */
    public interface SupportsAlgorithms {
        Algorithm[] getSupportedAlgorithms();
    }

    /**
     * Reports whether setup has already run.
     */
    public interface HiddenInitializer {
        boolean isInitialized();
    }

    public static class Bribetra {
        private static final String LICENSE_PATH = "res/raw/iengine.lic";

        /**
         * ANSI_ISO_INITIALIZER loads the bundled license into this engine and then calls init() on
         * it.
         */
        public static final AnsiIso ANSI_ISO = new AnsiIso();

        /**
         * ANSI and ISO map to IDKit formats; any other algorithm throws.
         */
        public static final ExtractorMatcherBase.AlgorithmConverter<IDKit.TemplateFormat> ANSI_ISO_ALGORITHM_CONVERTER = algorithm -> {
            switch (algorithm) {
                case ANSI_INCITS_378:
                    return IDKit.TemplateFormat.ANSI;
                case ISO_19794_2:
                    return IDKit.TemplateFormat.ISO;
                default:
                    throw new UnsupportedAlgorithmException(algorithm);
            }
        };

        /**
         * After one success later calls return true at once; a throw leaves the wrapper unset, so
         * the license is read again next time.
         */
        public static final Initializer ANSI_ISO_INITIALIZER = new OneTimeInitializer(() -> {
            byte[] license = IO.getResource(LICENSE_PATH);
            ANSI_ISO.setLicenseContent(license, license.length);
            ANSI_ISO.init();
            return true;
        });

        public static final Initializer
                IDKIT_INITIALIZER = new OneTimeInitializer(() -> {
            // Licensing happens first, and getInstance is only called afterwards.
            IDKit.initWithLicense(IO.getResource(LICENSE_PATH));
            IDKit idKit = IDKit.getInstance();
            idKit.connect("type=memory");
            idKit.setParameter(IDKit.InstanceParameter.CFG_SIMILARITY_THRESHOLD, 0);
            return true;
        });
    }

    /**
     * Caches success of a wrapped Initializer. The flag takes the wrapped result, so a false
     * return or a throw leaves it unset and the wrapped code runs again on the next call.
     */
    private static class OneTimeInitializer implements Initializer {
        private boolean initialized = false;
        private final Initializer initializer;

        private OneTimeInitializer(Initializer initializer) {
            this.initializer = initializer;
        }

        @Override
        public final boolean initialize() throws Throwable {
            // Once a call has succeeded, the wrapped initializer is never invoked again.
            if (initialized) return true;

            initialized = initializer.initialize();
            return initialized;
        }
    }

    public static class DigitalPersona {
        /**
         * Fetched once when this class is first initialized and shared by every caller.
         */
        public static final Engine ENGINE = UareUGlobal.GetEngine();

        /**
         * ANSI and ISO map to the paired Format below; anything else throws.
         */
        public static final ExtractorMatcherBase.AlgorithmConverter<Format> ALGORITHM_CONVERTER = algorithm -> {
            switch (algorithm) {
                case ANSI_INCITS_378:
                    return Format.ANSI_378_2004;
                case ISO_19794_2:
                    return Format.ISO_19794_2_2005;
                default:
                    throw new UnsupportedAlgorithmException(algorithm);
            }
        };

        /**
         * No setup is needed, so initialization reports success at once.
         */
        public static final Initializer INITIALIZER = () -> true;

        /**
         * Each constant pairs an image (Fid) format with a template (Fmd) format so one choice
         * fixes both. For example, ISO_19794_2_2005 uses ISO 19794-4 images and ISO 19794-2
         * templates.
         */
        public enum Format {
            ANSI_378_2004(
                    Fid.Format.ANSI_381_2004, Fmd.Format.ANSI_378_2004),
            ISO_19794_2_2005(
                    Fid.Format.ISO_19794_4_2005, Fmd.Format.ISO_19794_2_2005);

            public final Fid.Format fidFormat;
            public final Fmd.Format fmdFormat;

            Format(Fid.Format fidFormat, Fmd.Format fmdFormat) {
                this.fidFormat = fidFormat;
                this.fmdFormat = fmdFormat;
            }
        }
    }

    public static class Idemia {
        private static void log(Object msg) {
            Utils.logD(Idemia.class, msg);
        }

        /**
         * Matches 0 or a nonzero integer without leading zeros, optionally negative: "-12"
         * matches, while "007" and "-0" do not.
         */
        private static final String regexInteger = "(?:0|-?[1-9][0-9]*)";

        /**
         * A single MorphoDevice instance shared by the whole process.
         */
        public static final MorphoDevice MD = new MorphoDevice();

        /**
         * PK_LITE is accepted here in addition to ANSI and ISO; other algorithms throw.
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

        /**
         * No setup is needed, so this reports success at once.
         */
        public static final Initializer INITIALIZER = () -> true;

        /**
         * The observer which will be notified with interface status messages
         */
        public final static Observer OBSERVER = new Observer() {
            // Looked up by the index carried in a type-1 callback; out-of-range indices are
            // ignored below, and entries 6 and 7 share the same text.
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

            // The last prompt shown, touched only inside the main-thread runnable, so each new
            // prompt cancels the previous one instead of queuing behind it.
            private Toast toast;

            @Override
            public void update(Observable observable, Object data) {
                // The current reader is fetched and cast on every callback; if the configured
                // reader is not an IdemiaReader, this throws ClassCastException.
                IdemiaReader reader =
                        (IdemiaReader) AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader();
                CallbackMessage message = (CallbackMessage) data;

                // Message types other than 1 and 2 are ignored.
                switch (message.getMessageType()) {
                    case 1: { // status message index

                        log("observer data is a MESSAGE index");

                        // The payload is unboxed to int, so a non-Integer payload throws here.
                        int messageIndex = (Integer) message.getMessage();
                        if (messageIndex >= 0 && messageIndex < MESSAGES.length) {
                            String messageString = MESSAGES[messageIndex];
                            // A Toast needs a running Looper, and this callback may run on a
                            // thread that has none, so the prompt is shown on the main thread.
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

                        // The decoded frame is published under the reader's lock, and notifyAll
                        // wakes any thread waiting on that lock for a new live image.
                        synchronized (reader.morphoImageLock) {
                            reader.morphoImage = MorphoImage.getMorphoImageFromLive((byte[]) message.getMessage());
                            reader.morphoImageLock.notifyAll();
                        }
                        break;
                }
            }
        };

        /**
         * Returns only for 0. It throws timeoutException for -19, AbortedException for -26 and
         * NoHitException for -8 or -55; any other code becomes a plain Exception carrying the
         * SDK's error text.
         */
        public static void check(int ret) throws AbortedException, timeoutException, NoHitException, Exception {
            if (ret == 0) return;
            if (ret == -19) throw new timeoutException();
            if (ret == -26) throw new AbortedException();
            if (ret == -8 || ret == -55)
                throw new NoHitException();

            // When the text has the form "Unknown error -5, Internal Error = 3", it is replaced,
            // so that code yields "Idemia Internal Error, ret = -5".
            String error = ErrorCodes.getError(ret, 0);
            if (regexInternalError.matcher(error).matches())
                // replace the garbage taken from the error code
                error = "Idemia Internal Error, ret = " + ret;

            throw new Exception(error);
        }

        /**
         * Declared after check() but still set during class initialization, before any call to
         * check() can run.
         */
        private static final Pattern regexInternalError = Pattern.compile("^Unknown error " + regexInteger + ", Internal Error = " + regexInteger + "$");

        /**
         * The constructor is private, so only code inside Common can create this exception.
         */
        public static class NoHitException extends Exception {
            private NoHitException() {
                super("Templates did not match");
            }
        }
    }

    public static class Norlezo {
        /**
         * A shared, mutable device handle that is null until something assigns it.
         */
        public static IBioMiniDevice iBioMiniDevice;

        /**
         * Only the NORLEZO entry maps to the vendor's own template type; algorithms other than
         * ANSI, ISO and NORLEZO throw.
         */
        public static final ExtractorMatcherBase.AlgorithmConverter<IBioMiniDevice.TemplateType> ALGORITHM_CONVERTER = algorithm -> {
            switch (algorithm) {
                case ANSI_INCITS_378:
                    return IBioMiniDevice.TemplateType.ANSI378;
                case ISO_19794_2:
                    return IBioMiniDevice.TemplateType.ISO19794_2;
                case NORLEZO:
                    return IBioMiniDevice.TemplateType.NORLEZO;
                default:
                    throw new UnsupportedAlgorithmException(null);
            }
        };

        /**
         * No setup is needed, so this reports success at once.
         */
        public static final Initializer INITIALIZER = () -> true;
    }
}
