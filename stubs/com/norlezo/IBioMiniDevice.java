/*
 * Stand-in for the BioMini-style fingerprint SDK (com.norlezo): the reader device as the app drives it
 * (parameters, capture, template extraction and 1:1 verification). BioMiniFactory makes the instances.
 */
package com.norlezo;

public interface IBioMiniDevice {

    enum TemplateType {
        NORLEZO(2001), ISO19794_2(2002), ANSI378(2003);

        private final int value;

        TemplateType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    enum ParameterType { TEMPLATE_TYPE, SECURITY_LEVEL, AUTO_ROTATE, TIMEOUT }

    class Parameter {
        public final ParameterType type;
        public final long value;

        public Parameter(ParameterType type, long value) {
            this.type = type;
            this.value = value;
        }
    }

    class CaptureOption {
    }

    class TemplateData {
        public final byte[] data;

        public TemplateData(byte[] data) {
            this.data = data;
        }
    }

    class FingerState {
        public final boolean isFingerExist;

        public FingerState(boolean isFingerExist) {
            this.isFingerExist = isFingerExist;
        }
    }

    enum ErrorCode {
        OK(0), ERR_NO_CAPTURED_IMAGE(-10), CTRL_ERR_CAPTURE_TIMEOUT(-11), CTRL_ERR_CAPTURE_ABORTED(-12);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static ErrorCode fromInt(int value) {
            for (ErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            throw new IllegalArgumentException("unknown error code " + value);
        }
    }

    boolean setParameter(Parameter parameter);

    boolean captureSingle(CaptureOption option, ICaptureResponder responder, boolean async);

    int abortCapturing();

    int getImageWidth();

    int getImageHeight();

    byte[] getCaptureImageAsRAW_8();

    TemplateData extractTemplate();

    boolean verify(byte[] template1, byte[] template2);

    int getLfdScoreFromImageFile(byte[] image);
}
