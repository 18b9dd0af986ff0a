package net.wellenix.components.mrzocr;

/**
 * One reading of a machine readable zone, as the native engine returns it from
 * DocumentReader.processImage. Symbol corners are in frame coordinates normalised to [0,1].
 */
public class MrzData {
    public EMrzType type;
    public Field[] fields;

    public enum EMrzType {
        Empty,
        Undefined,
        TD1,
        TD2,
        TD3
    }

    public enum EFieldType {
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
        Line3
    }

    /**
     * InvalidCS: the field's check digit does not match.
     */
    public enum EFieldStatus {
        Valid,
        InvalidCS,
        InvalidFormat
    }

    public static class Field {
        public EFieldType fieldType;
        public EFieldStatus fieldStatus;
        public String text;
        public float confidence;
        public Symbol[] symbols;
    }

    public static class Symbol {
        public float x1;
        public float y1;
        public float x2;
        public float y2;
    }
}
