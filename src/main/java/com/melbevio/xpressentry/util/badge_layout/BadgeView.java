/*
 * A custom View that paints a parsed badge layout scaled to the view's own width. addBadgeData
 * takes the parser's lists and badge object together with the field values and the photo bitmap,
 * sets a loaded flag and requests a redraw. onDraw then clears to white and, once loaded, draws
 * every drawing object in ascending z-order, so later objects cover earlier ones. Positions,
 * sizes, font sizes, corner radii and border widths are all multiplied by one factor, the canvas
 * width divided by the badge's design width. Label text has its [@field] placeholders filled from
 * the value table before it is laid out.
 */
package com.melbevio.xpressentry.util.badge_layout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.util.badge_layout.model.BadgeObject;
import com.melbevio.xpressentry.util.badge_layout.model.DrawingObject;
import com.melbevio.xpressentry.util.badge_layout.model.ImageDrawingObject;
import com.melbevio.xpressentry.util.badge_layout.model.LabelDrawingObject;
import com.melbevio.xpressentry.util.badge_layout.model.RectangleDrawingObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BadgeView extends View {

    private static final String TAG = "BadgeView";
    /**
     * Created with anti-aliasing; used for the white background fill and for drawing bitmaps.
     */
    private final Paint paint;
    ArrayList<RectangleDrawingObject> alRectangleDrawings;
    ArrayList<LabelDrawingObject> alLabelDrawings;
    ArrayList<ImageDrawingObject> alImageDrawings;
    String sBase64Image;
    Hashtable<String, String> htValues;
    Bitmap bmpImage;
    UserActivityObject uao;
    /**
     * Holds the canvas of the current onDraw call; the draw helpers paint onto this field rather
     * than a parameter, so they are only valid while onDraw runs.
     */
    private Canvas canvas;
    Context context;
    BadgeObject badgeObject;

    /**
     * Stays false until addBadgeData runs, so earlier draws show only the white background and
     * never touch the still-null lists.
     */
    private boolean bCanvasLoaded = false;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG,"onDraw Called....");

        this.canvas = canvas;
        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);

        if (bCanvasLoaded)
            loadBadgeData(canvas);
    }


    public void addBadgeData(BadgeParser badgeParser, Hashtable<String, String> htValues, UserActivityObject uao, Bitmap bmpImage) {
        alLabelDrawings = badgeParser.getAlLabelDrawings();
        alImageDrawings = badgeParser.getAllImageDrawings();
        alRectangleDrawings = badgeParser.getAllRectangleDrawings();
        badgeObject = badgeParser.getBadgeObject();
        this.htValues = htValues;
        this.uao = uao;
        this.bmpImage = bmpImage;
        bCanvasLoaded = true;
        invalidate();
        requestLayout();
    }

    private void loadBadgeData(Canvas canvas) {

        // Non-greedy, so "[@first] [@last]" yields the two matches "[@first]" and "[@last]" rather
        // than one spanning both.
        Pattern p = Pattern.compile("\\[@(.*?)\\]");

        // The default display's metrics supply the scaledDensity handed to drawImage. The cast
        // requires the view's context to be an Activity, or a ClassCastException is thrown.
        DisplayMetrics metrics = new DisplayMetrics();
        // Get and set the screen resolution of the current device.
        WindowManager currWindow = ((Activity) getContext()).getWindowManager();
        Display currDisplay = currWindow.getDefaultDisplay();
        currDisplay.getMetrics(metrics);

        // Images, labels and rectangles are merged into one list so that sorting by z-order can
        // interleave the three kinds.
        List<DrawingObject> allDrawingObjects = new ArrayList<>();
        allDrawingObjects.addAll(alImageDrawings);
        allDrawingObjects.addAll(alLabelDrawings);
        allDrawingObjects.addAll(alRectangleDrawings);

        float originalWidth = badgeObject.getWidth();
        // Example: a badge designed 300 units wide on a 900 px canvas gives a factor of 3.0, so an
        // object at (10, 20) sized 100 by 50 is drawn at (30, 60) sized 300 by 150. Heights use
        // the same factor, so the badge may end short of, or run past, the bottom of the canvas.
        float scaleFactorWidth = canvas.getWidth() / originalWidth;
        canvas.getHeight();

        float newX, newY, newWidth, newHeight;
        // Collections.sort is stable, so objects with equal z-order keep the image, label,
        // rectangle order of the merge.
        Collections.sort(allDrawingObjects, new CustomBadgeComparator());
        for (DrawingObject dObject : allDrawingObjects) {
            // Calculate the new X and Y to update the drawing object, these are floats since the value may not come out a whole number
            newX = dObject.getX() * scaleFactorWidth;
            newY = dObject.getY() * scaleFactorWidth;
            float fWidth = dObject.getWidth();
            float fHeight = dObject.getHeight();
            newWidth = fWidth * scaleFactorWidth;
            newHeight = fHeight * scaleFactorWidth;


            // Objects whose type is none of the three names are skipped without drawing.
            if (dObject.getType().equalsIgnoreCase("Image")) {
                drawImage((ImageDrawingObject) dObject, newWidth, newHeight, newX, newY, metrics);

            } else if (dObject.getType().equalsIgnoreCase("Label")) {
                drawLabel((LabelDrawingObject) dObject, p, newWidth, newHeight, newX, newY, scaleFactorWidth);

            } else if (dObject.getType().equalsIgnoreCase("Rectangle")) {
                drawRectangle((RectangleDrawingObject) dObject, newWidth, newHeight, newX, newY, scaleFactorWidth);
            }
        }

    }

    private void drawImage(ImageDrawingObject dObject, float newWidth, float newHeight, float newX, float newY, DisplayMetrics metrics) {
        Bitmap logo;

        if (dObject.getSource() != null && !dObject.getSource().isEmpty()) {
            if (dObject.getSource().contains("[@picture]"))
                logo = bmpImage;
            else {
                byte[] decodedString = Base64.decode(dObject.getSource(), Base64.DEFAULT);
                Resources res = getResources();
                Drawable drawable = new BitmapDrawable(res, new ByteArrayInputStream(decodedString));
                logo = ((BitmapDrawable) drawable).getBitmap();
            }

            int iBWidth, iBHeight;
            iBWidth = logo.getWidth();
            iBHeight = logo.getHeight();


            float imageRatio;
            Matrix m = new Matrix();
            m.postScale(metrics.scaledDensity, metrics.scaledDensity);
            // "UniformToFill", and any value not listed, keep the bitmap's own pixel size and draw
            // it at the box's top-left corner.
            switch (dObject.getStretch()) {
                case "Uniform":
                    // Image is either bigger than draw area or smaller. scale but keep aspect too
                    imageRatio = iBWidth / newWidth;
                    float imageRatio2 = iBHeight / newHeight;
                    boolean bGreaterThan = (imageRatio > 1.0 || imageRatio2 > 1.0);
                    float changeRatio;
                    // If this is true, if means it's the image is bigger than drawing area we need to scale it down
                    if (bGreaterThan) {
                        if (imageRatio > imageRatio2) {
                            // Image width is bigger than height
                            changeRatio = newWidth / iBWidth;
                        } else {
                            changeRatio = newHeight / iBHeight;
                        }
                        iBHeight = Math.round(iBHeight * changeRatio);
                        iBWidth = Math.round(iBWidth * changeRatio);
                    } else {
                        // When both ratios are at most 1, dividing by the larger ratio enlarges
                        // the bitmap until one side meets the box: a 50 by 25 bitmap in a 100 by
                        // 100 box has ratios 0.5 and 0.25, so it becomes 100 by 50.
                        if (imageRatio > imageRatio2) {
                            changeRatio = iBWidth / newWidth;
                        } else {
                            changeRatio = iBHeight / newHeight;
                        }

                        iBHeight = Math.round(iBHeight / changeRatio);
                        iBWidth = Math.round(iBWidth / changeRatio);
                    }

                    // Centering splits the box size minus the final bitmap size evenly on both
                    // sides, which moves only the shorter axis once one side fills the box.
                    newX = newX + (newWidth - iBWidth) / 2;
                    newY = newY + (newHeight - iBHeight) / 2;

                    break;

                case "UniformToFill":
                    break;


                case "Fill":
                    // Fill ignores the aspect ratio and stretches the bitmap to the box, rounded
                    // to whole pixels.
                    iBWidth = Math.round(newWidth);
                    iBHeight = Math.round(newHeight);
                    break;
            }

            // createScaledBitmap throws IllegalArgumentException if a size rounds to zero or
            // below, as with a box under half a pixel wide or tall.
            Bitmap bmpUserImage = Bitmap.createScaledBitmap(logo, iBWidth, iBHeight, true);
            canvas.drawBitmap(bmpUserImage, newX, newY, paint);
        }
    }

    private void drawLabel(LabelDrawingObject dObject, Pattern p, float newWidth, float newHeight, float newX, float newY, float scaleFactorWidth) {

        // intValue drops any fraction of the design size before scaling, and ceil rounds up
        // afterward; for example 12.5 at factor 2.6 counts as 12, giving 31.2 and then 32.
        int labelFontSize = (int) Math.ceil(dObject.getFontSize().intValue() * scaleFactorWidth);
        TextPaint tpText = new TextPaint();
        tpText.setColor(dObject.getForeColor());
        tpText.setTextSize(labelFontSize);
        int typeface_style = Typeface.NORMAL;
        // These checks are substring matches, so a weight such as "SemiBold" also counts as bold.
        if (dObject.getFontWeight().contains("Bold") && dObject.getFontStyle().contains("Italic")) {
            typeface_style = Typeface.BOLD_ITALIC;
        } else if (dObject.getFontWeight().contains("Bold")) {
            typeface_style = Typeface.BOLD;
        } else if (dObject.getFontStyle().contains("Italic")) {
            typeface_style = Typeface.ITALIC;
        }
        tpText.setTypeface(Typeface.create(Typeface.DEFAULT, typeface_style));

        if (dObject.getTextDecoration().contains("StrikeThrough")) {
            tpText.setStrikeThruText(true);
        }
        // Baseline decoration is drawn as an underline as well, because TextPaint has only
        // strike-through and underline flags.
        if (dObject.getTextDecoration().contains("Underline") || dObject.getTextDecoration().contains("Baseline")) {
            tpText.setUnderlineText(true);
        }

        String drawingText = dObject.getDrawingText();
        // Placeholders with no entry in htValues stay in the text as written, brackets included.
        if(drawingText.contains("[@")) {
            Matcher m = p.matcher(drawingText);
            while (m.find()) {
                String sField = m.group(); // get the field name including brackets
                if (htValues.containsKey(sField)) { //Check if we have a value for the field
                    // String.replace fills every occurrence, so a placeholder repeated in the text
                    // is replaced in a single pass.
                    drawingText = drawingText.replace(sField, htValues.get(sField));
                }
            }
        }
            // Replace all breaks with carriage returns so that they can become line breaks in the new StaticLayout
            String finalText = drawingText.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator")))
                    .replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")))
                    .replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));

            // The breaks replaced above are two-character backslash sequences in the text, not
            // control characters, and "\r\n" is handled first so it becomes one break rather than
            // two. StaticLayout wraps to the scaled box width with default line spacing. Its
            // height is not limited to the box, and nothing clips it, so extra lines spill below.
            StaticLayout sl = new StaticLayout(finalText, tpText, Math.round(newWidth), dObject.getTextAlignment(), 1.0f, 0.0f, false);
            int textHeight = sl.getHeight();
            int textWidth = sl.getWidth();

            // A back color of 0 (fully transparent) means no background. Left and top are rounded
            // while right and bottom are truncated, so the fill can be a pixel short of the text
            // box.
            if (dObject.getBackColor() != 0) {
                Rect r = new Rect(Math.round(newX), Math.round(newY), (int) (newWidth + newX), (int) (newHeight + newY));
                Paint p_bckColor = new Paint();
                p_bckColor.setColor(dObject.getBackColor());
                canvas.drawRect(r, p_bckColor);
            }

            // Only "Center" is handled; any other value keeps the text at the top of the box. Text
            // taller than the box gives a negative offset, so it starts above the box.
            if (dObject.getVerticalAlignment().equals("Center")) {
                newY = newY + ((newHeight - textHeight) / 2);
            }
            // save and restore undo the translate, so later objects are placed in unshifted canvas
            // coordinates.
            canvas.save();
            canvas.translate(newX, newY);
            sl.draw(canvas);
            canvas.restore();
    }

    private void drawRectangle(RectangleDrawingObject dObject, float newWidth, float newHeight, float newX, float newY, float scaleFactorWidth) {
        // The border is drawn only inside this block, so a rectangle with back color 0 shows
        // neither fill nor border, even with a border thickness set.
        if (dObject.getBackColor() != 0) { // If background color is set
            RectF r = new RectF(Math.round(newX), Math.round(newY), (int) (newX + newWidth), (int) (newY + newHeight));
            Paint p_BckColor = new Paint();
            p_BckColor.setColor(dObject.getBackColor());
            p_BckColor.setStyle(Paint.Style.FILL);
            if (dObject.getCornerRadius() > 0) { // Fill the background with rounded corners
                // The radius uses the same scale as the sizes; radius 5 at factor 3 draws 15 px
                // corners.
                canvas.drawRoundRect(r, dObject.getCornerRadius() * scaleFactorWidth, dObject.getCornerRadius() * scaleFactorWidth, p_BckColor);
            } else
                canvas.drawRect(r, p_BckColor); // Fill the background


            // Add Border
            if (dObject.getBorderThickness() > 0) {
                Paint p_borderColor = new Paint();
                p_borderColor.setColor(dObject.getBorderColor());
                p_borderColor.setStyle(Paint.Style.STROKE);
                // The stroke is centered on the rectangle's edge, so half the scaled border width
                // lies outside the box.
                p_borderColor.setStrokeWidth(dObject.getBorderThickness() * scaleFactorWidth);
                if (dObject.getCornerRadius() > 0)
                    canvas.drawRoundRect(r, dObject.getCornerRadius() * scaleFactorWidth, dObject.getCornerRadius() * scaleFactorWidth, p_borderColor);
                else
                    canvas.drawRect(r, p_borderColor);
            }
        }
    }
}
