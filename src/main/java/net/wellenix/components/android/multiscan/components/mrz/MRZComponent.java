/*
 * Adapts the MRZ DocumentReader to IMultiReaderComponent. Each frame goes to the reader,
 * restricted to a search rectangle, and the result becomes a corner quad and, once enough frames
 * agree, an MRZData. The rectangle in _x1.._y2 is rebuilt after every frame from the
 * machine-readable lines found, so each call steers the search for the next one. Frames with
 * recognised fields go into a three-slot ring, and data is released only when all three slots hold
 * matching reads. Builder produces the ComponentDescription naming this class with an MRZConfig,
 * and onStop closes the reader.
 */
package net.wellenix.components.android.multiscan.components.mrz;

import android.content.Context;

import java.util.HashMap;

import net.wellenix.components.android.multiscan.common.ComponentDescription;
import net.wellenix.components.android.multiscan.common.DocumentData;
import net.wellenix.components.android.multiscan.common.DocumentInfo;
import net.wellenix.components.android.multiscan.common.IMultiReaderComponent;
import net.wellenix.components.android.multiscan.common.MultiReaderComponentException;
import net.wellenix.components.mrzocr.DocumentReader;
import net.wellenix.components.mrzocr.DocumentReaderException;
import net.wellenix.components.mrzocr.MrzData;

public class MRZComponent implements IMultiReaderComponent {
    /**
     * Reader owned by this component; created and keyed in the config constructor and closed in
     * onStop.
     */
    private final DocumentReader _reader;

    /**
     * Ring of the last three frames that produced fields; a slot stays null until written, which
     * keeps _validateSamples failing until the ring is full.
     */
    private final MrzData[] _samples = new MrzData[3];
    /**
     * Index of the slot written last; it is advanced before each write, so successive samples land
     * in slots 1, 2, 0, 1 and so on, each overwriting the oldest.
     */
    private int _sampleNum = 0;

    /**
     * Search rectangle in normalised 0..1 image coordinates passed to the reader; starts as the
     * full frame and is replaced by _updateRect after each frame.
     */
    private float _x1 = 0;
    private float _y1 = 0;
    private float _x2 = 1;
    private float _y2 = 1;

    /**
     * Always throws, so a usable instance can only come from the constructor that takes an
     * MRZConfig.
     */
    public MRZComponent(Context context) throws MultiReaderComponentException {
        throw new MultiReaderComponentException("Invalid license key.");
    }

    /**
     * Reader errors while creating or keying the reader are rethrown wrapped as
     * MultiReaderComponentException.
     */
    public MRZComponent(Context context, MRZConfig config) throws MultiReaderComponentException {
        try {
            _reader = new DocumentReader(context);
            _reader.setupKey(config.licenseKey);
        } catch (DocumentReaderException err) {
            throw new MultiReaderComponentException(err);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        _reader.close();
    }

    /**
     * Returns null when the reader yields nothing usable; otherwise the location can be set while
     * the data stays null until three agreeing reads are buffered.
     */
    @Override
    public DocumentInfo processImage(byte[] image, int width, int height, int stride, EImageFormat format) throws MultiReaderComponentException {
        MrzData data;
        try {
            // The rectangle used here comes from the previous frame, since _updateRect runs only
            // after this call.
            data = _reader.processImage(image, width, height, stride, mapImageFormat(format), _x1, _y1, _x2, _y2);
        } catch (DocumentReaderException err) {
            throw new MultiReaderComponentException(err);
        }

        // Runs before the null check so a null or empty result resets the rectangle to the full
        // frame for the next call.
        _updateRect(data);

        if (data != null) {
            float[] location = _getLocation(data);

            MRZData mrzData = null;
            // Frames without fields never enter the ring, so they neither count toward nor break
            // agreement.
            if (data.fields.length > 0) {
                _sampleNum++;
                if (_sampleNum >= _samples.length) {
                    _sampleNum = 0;
                }
                _samples[_sampleNum] = data;
                // Only the current frame is mapped, and only when all three slots match; before
                // the third fielded frame some slot is still null, so the first release comes no
                // earlier than that frame.
                if (_validateSamples()) {
                    mrzData = mapData(data);
                }
            }

            // Lines found but data not yet validated still give a DocumentInfo with null data;
            // with neither, the frame yields null.
            if (location != null || mrzData != null) {
                return new DocumentInfo(location, mrzData);
            }
        }

        return null;
    }

    public static Builder build() {
        return new Builder();
    }

    /**
     * Translates one to one into the reader's own format enum; any other constant falls back to
     * GRAY.
     */
    private static DocumentReader.EImageFormat mapImageFormat(EImageFormat format) {
        switch (format) {
            case GRAY:
                return DocumentReader.EImageFormat.GRAY;
            case RGB:
                return DocumentReader.EImageFormat.RGB;
            case BGR:
                return DocumentReader.EImageFormat.BGR;
            case RGBA:
                return DocumentReader.EImageFormat.RGBA;
            case BGRA:
                return DocumentReader.EImageFormat.BGRA;
            default:
                return DocumentReader.EImageFormat.GRAY;
        }
    }

    private static MRZData mapData(MrzData data) {
        MRZData.MRZType type;
        switch (data.type) {
            case Empty:
                type = MRZData.MRZType.Empty;
                break;
            case Undefined:
                type = MRZData.MRZType.Undefined;
                break;
            case TD1:
                type = MRZData.MRZType.TD1;
                break;
            case TD2:
                type = MRZData.MRZType.TD2;
                break;
            case TD3:
                type = MRZData.MRZType.TD3;
                break;
            default:
                type = MRZData.MRZType.Undefined;
                break;
        }

        // Keyed by field type, so a later field of the same type replaces an earlier one; unlisted
        // reader types map to Line1 and so share that key.
        HashMap<MRZData.MRZFieldType, MRZData.MRZField> fields = new HashMap<>();
        for (MrzData.Field f : data.fields) {
            String text = f.text;
            float confidence = f.confidence;
            MRZData.MRZFieldType type1 = mapFieldType(f.fieldType);
            MRZData.MRZFieldStatus status = mapFieldStatus(f.fieldStatus);
            MRZData.MRZField field = new MRZData.MRZField(type1, text, status, confidence);
            fields.put(type1, field);
        }

        return new MRZData(type, fields);
    }

    private static MRZData.MRZFieldType mapFieldType(MrzData.EFieldType type) {
        switch (type) {
            case DocumentType:
                return MRZData.MRZFieldType.DocumentType;
            case FullName:
                return MRZData.MRZFieldType.FullName;
            case LastName:
                return MRZData.MRZFieldType.LastName;
            case FirstName:
                return MRZData.MRZFieldType.FirstName;
            case Dob:
                return MRZData.MRZFieldType.Dob;
            case Exp:
                return MRZData.MRZFieldType.Exp;
            case DocumentNumber:
                return MRZData.MRZFieldType.DocumentNumber;
            case Gender:
                return MRZData.MRZFieldType.Gender;
            case IssuingState:
                return MRZData.MRZFieldType.IssuingState;
            case Nationality:
                return MRZData.MRZFieldType.Nationality;
            case Line1:
                return MRZData.MRZFieldType.Line1;
            case Line2:
                return MRZData.MRZFieldType.Line2;
            case Line3:
                return MRZData.MRZFieldType.Line3;
            default:
                return MRZData.MRZFieldType.Line1;
        }
    }

    /**
     * Unlisted statuses count as InvalidFormat, so they never read as Valid.
     */
    private static MRZData.MRZFieldStatus mapFieldStatus(MrzData.EFieldStatus status) {
        switch (status) {
            case Valid:
                return MRZData.MRZFieldStatus.Valid;
            case InvalidCS:
                return MRZData.MRZFieldStatus.InvalidCS;
            case InvalidFormat:
                return MRZData.MRZFieldStatus.InvalidFormat;
            default:
                return MRZData.MRZFieldStatus.InvalidFormat;
        }
    }

    /**
     * Recomputes the search rectangle from the bounding box of all Line1 to Line3 symbols, padded
     * by 0.1 on each side, clamped to 0..1 and averaged with the previous rectangle.
     */
    private void _updateRect(MrzData data) {
        float newX1 = 0.0f;
        float newY1 = 0.0f;
        float newX2 = 1.0f;
        float newY2 = 1.0f;

        // No MRZ at all: jump straight back to the full frame without averaging.
        if (data == null || data.type == MrzData.EMrzType.Empty) {
            _x1 = newX1;
            _y1 = newY1;
            _x2 = newX2;
            _y2 = newY2;
        } else {
            // Start inverted so the first symbol sets each bound; with no line symbols the box
            // stays inverted.
            float x1 = 1.0f;
            float y1 = 1.0f;
            float x2 = 0.0f;
            float y2 = 0.0f;
            for (MrzData.Field field : data.fields) {
                if (field.fieldType == MrzData.EFieldType.Line1 ||
                        field.fieldType == MrzData.EFieldType.Line2 ||
                        field.fieldType == MrzData.EFieldType.Line3) {
                    for (MrzData.Symbol symbol : field.symbols) {
                        if (symbol.x1 < x1) x1 = symbol.x1;
                        if (symbol.x2 > x2) x2 = symbol.x2;
                        if (symbol.y1 < y1) y1 = symbol.y1;
                        if (symbol.y2 > y2) y2 = symbol.y2;
                    }
                }
            }

            // Example: symbols spanning x 0.2 to 0.7 give 0.1 to 0.8 after padding.
            float threshold = 0.1f;
            x1 -= threshold;
            y1 -= threshold;
            x2 += threshold;
            y2 += threshold;

            if (x1 > 1) x1 = 1;
            else if (x1 < 0) x1 = 0;
            if (y1 > 1) y1 = 1;
            else if (y1 < 0) y1 = 0;
            if (x2 > 1) x2 = 1;
            else if (x2 < 0) x2 = 0;
            if (y2 > 1) y2 = 1;
            else if (y2 < 0) y2 = 0;

            // An inverted box, such as x1 0.9 and x2 0.1 after padding an empty one, keeps the
            // full-frame values instead.
            if (x2 > x1 && y2 > y1) {
                newX1 = x1;
                newY1 = y1;
                newX2 = x2;
                newY2 = y2;
            }

            // Smooth the search rectangle with the previous one.
            _x1 = (_x1 + newX1) / 2;
            // Each edge moves halfway per frame: a previous x1 of 0 and a new one of 0.3 give
            // 0.15, then 0.225 on the next identical frame.
            _y1 = (_y1 + newY1) / 2;
            _x2 = (_x2 + newX2) / 2;
            _y2 = (_y2 + newY2) / 2;
        }
    }

    // Succeeds only when all buffered samples agree on type and field texts.
    private boolean _validateSamples() {
        // Compares neighbouring slots 0-1 and 1-2, which together require all three to agree
        // whichever slot is newest.
        for (int i = 1; i < _samples.length; i++) {
            MrzData d1 = _samples[i - 1];
            MrzData d2 = _samples[i];

            // A null slot means fewer than three fielded frames have been seen.
            if (d1 == null || d2 == null) {
                return false;
            } else if (d1.type != d2.type) {
                return false;
            } else if (d1.fields.length != d2.fields.length) {
                return false;
            }

            // For each d1 field, the first d2 field of the same type must have equal text; break
            // stops at that match, and a type absent from d2 is not checked.
            for (MrzData.Field f1 : d1.fields) {
                for (MrzData.Field f2 : d2.fields) {
                    if (f1.fieldType == f2.fieldType) {
                        if (!f1.text.equals(f2.text)) {
                            return false;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds eight values, four x,y corners in 0..1 coordinates: first-line start, first-line end,
     * last-line end, last-line start, each pushed outward; null when no line has symbols.
     */
    private float[] _getLocation(MrzData data) {
        float x1;
        float y1;
        float x2;
        float y2;
        float width;
        float height;

        MrzData.Field line1 = null;
        MrzData.Field line2 = null;
        MrzData.Field line3 = null;

        // If a line type appears more than once, the later field wins.
        for (MrzData.Field field : data.fields) {
            if (field.fieldType == MrzData.EFieldType.Line1 && field.symbols.length > 0) {
                line1 = field;
            } else if (field.fieldType == MrzData.EFieldType.Line2 && field.symbols.length > 0) {
                line2 = field;
            } else if (field.fieldType == MrzData.EFieldType.Line3 && field.symbols.length > 0) {
                line3 = field;
            }
        }

        // With a single line found, first and last are the same field, so the quad spans that
        // line's top and bottom edges.
        MrzData.Field first;
        if (line1 != null) {
            first = line1;
        } else if (line2 != null) {
            first = line2;
        } else {
            first = line3;
        }

        MrzData.Field last;
        if (line3 != null) {
            last = line3;
        } else if (line2 != null) {
            last = line2;
        } else {
            last = line1;
        }

        if (first == null) {
            return null;
        }

        // Top edge runs from the first symbol's top-left to the last symbol's top-right, both
        // using y1, so it follows any slope of the line.
        x1 = first.symbols[0].x1;
        y1 = first.symbols[0].y1;

        x2 = first.symbols[first.symbols.length - 1].x2;
        y2 = first.symbols[first.symbols.length - 1].y1;

        // Extending by 5% of the edge's own span lengthens it along its direction; height here is
        // the vertical drift across the line, not a line height.
        width = x2 - x1;
        height = y2 - y1;

        x1 -= width * 0.05f;
        y1 -= height * 0.05f;
        x2 += width * 0.05f;
        y2 += height * 0.05f;

        // Saved top-edge ends, since x1..y2 are reused for the bottom edge.
        float xx1 = x1;
        float yy1 = y1;
        float xx2 = x2;
        float yy2 = y2;

        // Bottom edge of the last line, using each end symbol's y2.
        x2 = last.symbols[last.symbols.length - 1].x2;
        y2 = last.symbols[last.symbols.length - 1].y2;

        x1 = last.symbols[0].x1;
        y1 = last.symbols[0].y2;

        float width2 = x2 - x1;
        float height2 = y2 - y1;

        x1 -= width2 * 0.05f;
        y1 -= height2 * 0.05f;
        x2 += width2 * 0.05f;
        y2 += height2 * 0.05f;

        // Stretch the quad beyond the first and last lines to cover the document.
        float x1a = xx1 - (x1 - xx1) * 0.35f;
        // Each corner moves 35% of the top-to-bottom offset outward: a top y of 0.6 and bottom y
        // of 0.8 give 0.53 and 0.87.
        float y1a = yy1 - (y1 - yy1) * 0.35f;
        float x1b = x1 + (x1 - xx1) * 0.35f;
        float y1b = y1 + (y1 - yy1) * 0.35f;

        float x2a = xx2 - (x2 - xx2) * 0.35f;
        float y2a = yy2 - (y2 - yy2) * 0.35f;
        // Equals x2 + (x2 - xx2), the same outward step as the left side.
        float x2b = x2 - (xx2 - x2) * 0.35f;
        float y2b = y2 - (yy2 - y2) * 0.35f;

        // Each coordinate is clamped on its own, which can flatten the quad against the frame
        // border.
        if (x1a > 1) x1a = 1;
        else if (x1a < 0) x1a = 0;
        if (y1a > 1) y1a = 1;
        else if (y1a < 0) y1a = 0;
        if (x2a > 1) x2a = 1;
        else if (x2a < 0) x2a = 0;
        if (y2a > 1) y2a = 1;
        else if (y2a < 0) y2a = 0;
        if (x2b > 1) x2b = 1;
        else if (x2b < 0) x2b = 0;
        if (y2b > 1) y2b = 1;
        else if (y2b < 0) y2b = 0;
        if (x1b > 1) x1b = 1;
        else if (x1b < 0) x1b = 0;
        if (y1b > 1) y1b = 1;
        else if (y1b < 0) y1b = 0;

        return new float[]{x1a, y1a, x2a, y2a, x2b, y2b, x1b, y1b};
    }

    /**
     * Returns null for null input or for another component's data, since instanceof is false for
     * both.
     */
    public static MRZData extractDataFromDocument(DocumentData document) {
        if (document instanceof MRZData) {
            return (MRZData) document;
        } else {
            return null;
        }
    }

    public static final class Builder {
        /**
         * Used as is when withLicenseKey is never called.
         */
        private String _licenseKey = "";

        public Builder withLicenseKey(String licenseKey) {
            _licenseKey = licenseKey;
            return this;
        }

        /**
         * Builds a fresh MRZConfig each call, so descriptions already returned keep their key if
         * the builder is reused.
         */
        public ComponentDescription complete() {
            MRZConfig config = new MRZConfig();
            config.licenseKey = _licenseKey;
            return new ComponentDescription(MRZComponent.class, config);
        }
    }
}
