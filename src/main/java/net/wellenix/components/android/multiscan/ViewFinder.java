/*
 * Draws an animated four-sided outline over the camera preview, with corners held as fractions of
 * the view's width and height. setLocation sets the target corners either to a detected document's
 * quadrilateral or to the full-view rectangle, and it picks the line colour from the state. onDraw
 * eases the drawn corners toward the targets and keeps invalidating until they arrive. A corner
 * binding, chosen once when a document first appears, maps each incoming location corner to a
 * fixed target slot so the outline rotates to fit instead of crossing itself.
 */
package net.wellenix.components.android.multiscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewFinder extends View {

    public enum ELocationState {
        Empty,
        Detected,
        Recognized
    }

    /**
     * Every constructor starts both the targets and the drawn corners at the full-view rectangle
     * with the identity binding, so the first frame draws the view's border.
     */
    public ViewFinder(Context context) {
        super(context);
        _target_x[0] = .0f;
        _target_y[0] = .0f;
        _target_x[1] = 1.0f;
        _target_y[1] = .0f;
        _target_x[2] = 1.0f;
        _target_y[2] = 1.0f;
        _target_x[3] = .0f;
        _target_y[3] = 1.0f;

        _x[0] = .0f;
        _y[0] = .0f;
        _x[1] = 1.0f;
        _y[1] = .0f;
        _x[2] = 1.0f;
        _y[2] = 1.0f;
        _x[3] = .0f;
        _y[3] = 1.0f;

        _binding[0] = 0;
        _binding[1] = 1;
        _binding[2] = 2;
        _binding[3] = 3;
    }

    public ViewFinder(Context context, AttributeSet attrs) {
        super(context, attrs);
        _target_x[0] = .0f;
        _target_y[0] = .0f;
        _target_x[1] = 1.0f;
        _target_y[1] = .0f;
        _target_x[2] = 1.0f;
        _target_y[2] = 1.0f;
        _target_x[3] = .0f;
        _target_y[3] = 1.0f;

        _x[0] = .0f;
        _y[0] = .0f;
        _x[1] = 1.0f;
        _y[1] = .0f;
        _x[2] = 1.0f;
        _y[2] = 1.0f;
        _x[3] = .0f;
        _y[3] = 1.0f;

        _binding[0] = 0;
        _binding[1] = 1;
        _binding[2] = 2;
        _binding[3] = 3;
    }

    public ViewFinder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _target_x[0] = .0f;
        _target_y[0] = .0f;
        _target_x[1] = 1.0f;
        _target_y[1] = .0f;
        _target_x[2] = 1.0f;
        _target_y[2] = 1.0f;
        _target_x[3] = .0f;
        _target_y[3] = 1.0f;

        _x[0] = .0f;
        _y[0] = .0f;
        _x[1] = 1.0f;
        _y[1] = .0f;
        _x[2] = 1.0f;
        _y[2] = 1.0f;
        _x[3] = .0f;
        _y[3] = 1.0f;

        _binding[0] = 0;
        _binding[1] = 1;
        _binding[2] = 2;
        _binding[3] = 3;
    }

    /**
     * location holds eight floats, x then y for four corners in the same fractional units; any
     * other non-null length is rejected, even for the Empty state.
     */
    public void setLocation(ELocationState state, float[] location) {
        if (location != null) {
            if (location.length != 8) {
                throw new IllegalArgumentException(
                        "The 'location' parameter should be float[8] or null.");
            }
        }

        if (state == ELocationState.Detected || state == ELocationState.Recognized) {
            if (location != null) {
                // NOT bonded: need bind
                if (!_bonded) {
                    // Finds the pair of incoming corner and current target slot that lie closest
                    // together, measured by squared distance.
                    float min_dst = Float.MAX_VALUE;

                    int cnr_i = 0, cnr_t = 0;

                    for (int i = 0; i < 4; i++) {
                        int idx = i * 2;
                        float pdx = location[idx];
                        float pdy = location[idx + 1];

                        for (int t = 0; t < 4; t++) {
                            float dx = _target_x[t] - pdx;
                            float dy = _target_y[t] - pdy;
                            float dst = dx * dx + dy * dy;

                            if (dst < min_dst) {
                                min_dst = dst;
                                cnr_i = i;
                                cnr_t = t;
                            }
                        }
                    }

                    // The remaining corners are bound in the same cyclic order. For example, if
                    // incoming corner 2 is nearest slot 0, corners 0..3 map to slots 2,3,0,1, so
                    // location[4] and location[5] land in slot 0.
                    _binding[cnr_i] = cnr_t;
                    _binding[(cnr_i + 1) % 4] = (cnr_t + 1) % 4;
                    _binding[(cnr_i + 2) % 4] = (cnr_t + 2) % 4;
                    _binding[(cnr_i + 3) % 4] = (cnr_t + 3) % 4;
                    // While bonded, later locations reuse this binding without searching again.
                    _bonded = true;
                }
            } else if (_bonded) {
                // Losing the location while in a document state unbinds. The slot nearest the
                // top-left origin takes corner 0 of the full-view rectangle and the others follow
                // cyclically, so the outline relaxes to the border without its corners crossing.
                float min_dst = Float.MAX_VALUE;

                int cnr = 0;

                for (int i = 0; i < 4; i++) {
                    float dx = _target_x[i] - .0f;
                    float dy = _target_y[i] - .0f;
                    float dst = dx * dx + dy * dy;

                    if (dst < min_dst) {
                        cnr = i;
                        min_dst = dst;
                    }
                }

                _binding[0] = cnr;
                _binding[1] = (cnr + 1) % 4;
                _binding[2] = (cnr + 2) % 4;
                _binding[3] = (cnr + 3) % 4;

                _bonded = false;
            }
        } else if (_bonded) {
            // The Empty state unbinds the same way, and any location passed with it is ignored.
            float min_dst = Float.MAX_VALUE;

            int cnr = 0;

            for (int i = 0; i < 4; i++) {
                float dx = _target_x[i] - .0f;
                float dy = _target_y[i] - .0f;
                float dst = dx * dx + dy * dy;

                if (dst < min_dst) {
                    cnr = i;
                    min_dst = dst;
                }
            }

            _binding[0] = cnr;
            _binding[1] = (cnr + 1) % 4;
            _binding[2] = (cnr + 2) % 4;
            _binding[3] = (cnr + 3) % 4;

            _bonded = false;
        }

        // Targets come from the location when bonded; otherwise they are the border rectangle
        // (0,0),(1,0),(1,1),(0,1), laid out through the binding.
        if (_bonded) {
            _target_x[_binding[0]] = location[0];
            _target_y[_binding[0]] = location[1];
            _target_x[_binding[1]] = location[2];
            _target_y[_binding[1]] = location[3];
            _target_x[_binding[2]] = location[4];
            _target_y[_binding[2]] = location[5];
            _target_x[_binding[3]] = location[6];
            _target_y[_binding[3]] = location[7];
        } else {
            _target_x[_binding[0]] = .0f;
            _target_y[_binding[0]] = .0f;
            _target_x[_binding[1]] = 1.0f;
            _target_y[_binding[1]] = .0f;
            _target_x[_binding[2]] = 1.0f;
            _target_y[_binding[2]] = 1.0f;
            _target_x[_binding[3]] = .0f;
            _target_y[_binding[3]] = 1.0f;
        }

        // The shared paint is recoloured in place: green for Recognized, yellow for Detected and
        // white otherwise, all at alpha 0xbb.
        Paint p = _currentPaint();

        if (state == ELocationState.Recognized) {
            p.setARGB(0xbb, 0x33, 0xff, 0x33);

        } else if (state == ELocationState.Detected) {
            p.setARGB(0xbb, 0xff, 0xff, 0x33);

        } else {
            p.setARGB(0xbb, 0xff, 0xff, 0xff);
        }

        // invalidate only requests a redraw; the corners actually move in onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        float dx, dy;

        boolean should_update = false;

        // Each frame moves a corner a quarter of its remaining distance, so going from 0 to 1
        // passes 0.25, 0.4375 and so on. It takes about 25 frames before the gap falls to 0.001
        // and the corner snaps to its target.
        for (int i = 0; i < 4; i++) {
            dx = _target_x[i] - _x[i];
            dy = _target_y[i] - _y[i];

            if (((float) Math.sqrt(dx * dx + dy * dy)) > 0.001f) {
                _x[i] += dx * 0.25f;
                _y[i] += dy * 0.25f;
                should_update = true;
            } else {
                _x[i] = _target_x[i];
                _y[i] = _target_y[i];
            }
        }

        Paint paint = _currentPaint();

        canvas.drawLine(_x[0] * w, _y[0] * h, _x[1] * w, _y[1] * h, paint);
        canvas.drawLine(_x[1] * w, _y[1] * h, _x[2] * w, _y[2] * h, paint);
        canvas.drawLine(_x[2] * w, _y[2] * h, _x[3] * w, _y[3] * h, paint);
        canvas.drawLine(_x[3] * w, _y[3] * h, _x[0] * w, _y[0] * h, paint);

        // Redraws keep being requested until every corner has snapped.
        if (should_update) {
            invalidate();
        }
    }

    /**
     * Created lazily on first use as a white 12-pixel stroke at alpha 0xaa, then shared by
     * setLocation and onDraw.
     */
    private Paint _currentPaint() {
        if (_pline == null) {
            _pline = new Paint();
            _pline.setARGB(0xaa, 0xff, 0xff, 0xff);
            _pline.setStyle(Paint.Style.STROKE);
            _pline.setStrokeWidth(12);
        }
        return _pline;
    }

    private Paint _pline;

    /**
     * Target corners indexed by slot, in fractions of the view size.
     */
    final float[] _target_x = new float[4];
    final float[] _target_y = new float[4];

    /**
     * Corners currently drawn, trailing the targets.
     */
    final float[] _x = new float[4];
    final float[] _y = new float[4];

    /**
     * _binding[i] is the target slot for incoming corner i, and _bonded records whether the
     * binding follows a detected document.
     */
    final int[] _binding = new int[4];
    boolean _bonded = false;
}
