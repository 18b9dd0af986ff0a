/*
 * Serializable result of an MRZ read: the document layout type and a map from field type to its
 * text, check status and confidence. MRZComponent builds it from the reader's output with one
 * entry per field type, so a later field of the same type replaces an earlier one, and it is only
 * built after three frames agree on the field texts.
 */
package net.wellenix.components.android.multiscan.components.mrz;

import java.io.Serializable;
import java.util.Map;

import net.wellenix.components.android.multiscan.common.DocumentData;

public class MRZData extends DocumentData {
    public MRZType type;
    public Map<MRZFieldType, MRZField> fields;

    public MRZData(MRZType type, Map<MRZFieldType, MRZField> fields) {
        this.type = type;
        this.fields = fields;
    }

    public enum MRZType {
        Empty,
        Undefined,
        TD1,
        TD2,
        TD3,
    }

    public enum MRZFieldStatus {
        Valid,
        InvalidCS,
        InvalidFormat,
    }

    public enum MRZFieldType {
        DocumentType,
        FullName,
        LastName,
        FirstName,
        Dob,
        Exp,
        DocumentNumber,
        Gender,
        IssuingState,
        Nationality,
        Line1,
        Line2,
        Line3,
    }

    /**
     * Immutable per-field result; value and confidence are copied unchanged from the reader.
     */
    public static final class MRZField implements Serializable {
        public final MRZFieldType type;
        public final String value;
        public final MRZFieldStatus status;
        public final float confidence;

        public MRZField(MRZFieldType type, String value, MRZFieldStatus status, float confidence) {
            this.type = type;
            this.value = value;
            this.status = status;
            this.confidence = confidence;
        }
    }
}
