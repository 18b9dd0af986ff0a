/*
 * Renders a parsed badge layout inside a custom View. addBadgeData stores the parser's lists and
 * BadgeObject, the placeholder values and a picture bitmap, sets the loaded flag and requests a
 * redraw. onDraw then fills the view with white and, once data is loaded, merges all drawing
 * objects, sorts them by z-order and passes each one to drawImage, drawLabel or drawRectangle.
 * Positions and sizes are scaled by canvas width over badge width. The draw helpers paint onto the
 * canvas that onDraw stores in a field, so they work only during a draw pass.
 */
package com.melbevio.xpressentry.utils.badge_layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.utils.badge_layout.model.BadgeObject;
import com.melbevio.xpressentry.utils.badge_layout.model.DrawingObject;
import com.melbevio.xpressentry.utils.badge_layout.model.ImageDrawingObject;
import com.melbevio.xpressentry.utils.badge_layout.model.LabelDrawingObject;
import com.melbevio.xpressentry.utils.badge_layout.model.RectangleDrawingObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BadgeView extends View {

    //Paint class holds the style and color information about how to draw geometries,text and bitmaps
    private final Paint paint;
    String sBase64Image;
    ArrayList<LabelDrawingObject> alLabelDrawings;
    ArrayList<ImageDrawingObject> alImageDrawings;
    ArrayList<RectangleDrawingObject> alRectangleDrawings;
    BadgeObject badgeObject;
    private static final String TAG = "BadgeView";
    /**
     * Stays false until addBadgeData runs; until then onDraw paints only the white background.
     */
    private boolean bCanvasLoaded = false;
    Context context;
    Hashtable<String, String> htValues;
    UserActivityObject uao;
    /**
     * Set on every onDraw and read by the draw helpers.
     */
    private Canvas canvas;
    Bitmap bmpImage;

    //This constructor is used when LayoutInflater inserts the view from XML
    public BadgeView(Context context, AttributeSet attrs) {
        //super keyword used to call the superclass (View) constructor - which has variations
        // as defined in the Android API docs
        super(context, attrs);
        this.context = context;
        // To draw style and color
        paint = new Paint(Paint.ANTI_ALIAS_FLAG); // setting the ANTI_ALIAS_FLAG helps smooth out the edges of what is being drawn
    }

    //onDraw of the canvas is invoked whenever the view needs to be rendered on the device
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "onDraw Called....");
        this.canvas = canvas;

        paint.setColor(Color.WHITE);
        // Fills the whole canvas with the paint color before any badge element is drawn.
        canvas.drawPaint(paint);

        if(bCanvasLoaded) {
            loadBadgeData(canvas);
        }
    }

    /**
     * Keeps references to the parser's own lists rather than copies. invalidate schedules onDraw,
     * and requestLayout asks for a new measure and layout pass.
     */
    public void addBadgeData(BadgeParser oBadgeParser, Hashtable<String, String> htValues, UserActivityObject uao, Bitmap bm){
        alLabelDrawings = oBadgeParser.getAlLabelDrawings();
        alImageDrawings = oBadgeParser.getAllImageDrawings();
        alRectangleDrawings = oBadgeParser.getAllRectangleDrawings();
        badgeObject = oBadgeParser.getBadgeObject();
        this.htValues = htValues;
        this.uao = uao;
        this.bmpImage = bm;
        bCanvasLoaded = true;
        invalidate();
        requestLayout();
    }

    /**
     * getContext must be an Activity, or the cast throws ClassCastException.
     */
    private void loadBadgeData(Canvas canvas)
    {
        // Non-greedy, so "[@a] and [@b]" gives the two matches "[@a]" and "[@b]" rather than one
        // span.
        Pattern simplePattern = Pattern.compile("\\[@(.*?)\\]");

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scale = 1;

        //Combine all three array lists
        ArrayList<DrawingObject> alAllDrawings = new ArrayList<>();
        // The lists from addBadgeData must be non-null here.
        alAllDrawings.addAll(alImageDrawings);
        alAllDrawings.addAll(alLabelDrawings);
        alAllDrawings.addAll(alRectangleDrawings);

        float badgeWidth = badgeObject.getWidth();
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();
        // Only the width sets the scale, and the same factor applies to y and height, which keeps
        // the aspect ratio; for example, a badge width of 300 on a 900 px canvas gives scale 3, so
        // x 10 and width 50 become 30 and 150.
        scale = canvasWidth / badgeWidth;

        // sort the drawings in ascending order of ZOrder
        // so drawings can be drawn in the same order as designed
        Collections.sort(alAllDrawings, new CustomBadgeComparator());
        // Collections.sort is stable, so elements with equal z-order keep the merge order: images,
        // then labels, then rectangles.
        for(DrawingObject oDrawingObject:alAllDrawings) {
            float fX = oDrawingObject.getX();
            float fY = oDrawingObject.getY();

            fX = fX * scale;
            fY = fY * scale;

            float fWidth = oDrawingObject.getWidth();
            float fHeight = oDrawingObject.getHeight();

            fWidth = fWidth * scale;
            fHeight = fHeight * scale;

            // Types are compared ignoring case; any other type is skipped.
            if(oDrawingObject.getType().equalsIgnoreCase("image")){
                // image drawing element
                ImageDrawingObject oImg = (ImageDrawingObject) oDrawingObject;
                drawImage(oImg, fWidth, fHeight, fX, fY, metrics);
            } else {
                if (oDrawingObject.getType().equalsIgnoreCase("label")) {
                    LabelDrawingObject oLabel = (LabelDrawingObject) oDrawingObject;
                    drawLabel(oLabel, simplePattern, fWidth, fHeight, fX, fY, scale);
                } else {
                    if (oDrawingObject.getType().equalsIgnoreCase("rectangle")) {
                        RectangleDrawingObject oRectangle = (RectangleDrawingObject) oDrawingObject;
                        drawRectangle(oRectangle, fWidth, fHeight, fX, fY, scale);
                    }
                }
            }
        }

    }

    private void drawImage(ImageDrawingObject oImg, float fWidth, float fHeight, float fX, float fY, DisplayMetrics metrics)
    {
        Bitmap bmp = null;
        if((oImg.getSource()!=null) && (!oImg.getSource().isEmpty())){
            if(oImg.getSource().contains("[@picture]")) {
                bmp = bmpImage;
            } else {
                byte[] decodedBytes = Base64.decode(oImg.getSource(), Base64.DEFAULT);
                InputStream is = new ByteArrayInputStream(decodedBytes);
                bmp = new BitmapDrawable(getResources(), is).getBitmap();
            }

            int bitMapWidth = bmp.getWidth();
            int bitMapHeight = bmp.getHeight();
            int bitMapDrawingWidth = bitMapWidth;
            int bitMapDrawingHeight = bitMapHeight;
            float fXValue = fX;
            float fYValue = fY;

            switch (oImg.getStretch()) {
                case "Fill":
                    bitMapDrawingWidth = Math.round(fWidth);
                    bitMapDrawingHeight = Math.round(fHeight);
                    break;
                case "Uniform":
                    float fActualImageWidthToBitmapWidth = (float)bitMapWidth/fWidth;
                    float fActualImageHeightToBitmapHeight = (float)bitMapHeight/fHeight;
                    float fMaxActualImageToBitmapValue = 0;
                    // Bitmap larger than the box: for 200x100 into 100x100 the ratios are 2 and 1,
                    // the factor is 100/200 = 0.5, giving 100x50 offset 25 down. Bitmap smaller:
                    // for 50x20 into 100x100 the ratios are 0.5 and 0.2, dividing by 0.5 gives
                    // 100x40 offset 30 down.
                    if((fActualImageWidthToBitmapWidth > 1) || (fActualImageHeightToBitmapHeight > 1)){
                        // bitmap is larger than the drawing area in at least one dimension
                        // so need to scale down the bitmap to the actual image
                        if(fActualImageWidthToBitmapWidth > fActualImageHeightToBitmapHeight)
                            fMaxActualImageToBitmapValue = fWidth / bitMapWidth;
                        else
                            fMaxActualImageToBitmapValue = fHeight / bitMapHeight;
                        bitMapDrawingWidth = Math.round(bitMapWidth * fMaxActualImageToBitmapValue);
                        bitMapDrawingHeight = Math.round(bitMapHeight * fMaxActualImageToBitmapValue);
                    } else {
                        // scale the bitmap to fit the actual image
                        if (fActualImageWidthToBitmapWidth > fActualImageHeightToBitmapHeight)
                            fMaxActualImageToBitmapValue = fActualImageWidthToBitmapWidth;
                        else
                            fMaxActualImageToBitmapValue = fActualImageHeightToBitmapHeight;
                        bitMapDrawingWidth = Math.round(bitMapWidth / fMaxActualImageToBitmapValue);
                        bitMapDrawingHeight = Math.round(bitMapHeight / fMaxActualImageToBitmapValue);
                    }
                    float fDiffX = fWidth - bitMapDrawingWidth;
                    float fDiffY = fHeight - bitMapDrawingHeight;
                    fXValue = fX + (fDiffX/2);
                    fYValue = fY + (fDiffY/2);
                    break;
            }
            Matrix swingMatrix = new Matrix();

            swingMatrix.postScale(metrics.scaledDensity, metrics.scaledDensity);

            // Makes a new filtered bitmap at the drawing size on every draw pass.
            Bitmap stretchedBitmap = Bitmap.createScaledBitmap(bmp, bitMapDrawingWidth, bitMapDrawingHeight, true);
            canvas.drawBitmap(stretchedBitmap, fXValue, fYValue, paint);
        }
    }

    private void drawLabel(LabelDrawingObject oLabel, Pattern simplePattern, float fWidth, float fHeight, float fX, float fY, float scale) {
        // The stored size is truncated to an int, then scaled and rounded up; for example, 11 at
        // scale 1.5 gives 16.5, which becomes 17.
        int fontSize = (int) Math.ceil(oLabel.getFontSize().intValue() * scale);
        TextPaint paintText = new TextPaint();
        paintText.setColor(oLabel.getForeColor());
        paintText.setTextSize(fontSize);

        int fontStyle = Typeface.NORMAL;
        // Uses substring checks, so any weight containing "Bold", such as "ExtraBold", counts as
        // bold.
        if (oLabel.getFontWeight().contains("Bold") && oLabel.getFontStyle().contains("Italic")) {
            fontStyle = Typeface.BOLD_ITALIC;
        } else if (oLabel.getFontWeight().contains("Bold")) {
            fontStyle = Typeface.BOLD;
        } else if (oLabel.getFontStyle().contains("Italic")) {
            fontStyle = Typeface.ITALIC;
        }

        paintText.setTypeface(Typeface.create(Typeface.DEFAULT, fontStyle));

        if (oLabel.getTextDecoration().contains("StrikeThrough")) {
            paintText.setStrikeThruText(true);
        }
        // A "Baseline" decoration is drawn as an underline too.
        if (oLabel.getTextDecoration().contains("Underline") ||
                oLabel.getTextDecoration().contains("Baseline")) {
            paintText.setUnderlineText(true);
        }

        String sText = oLabel.getDrawingText();
        // Each token found in htValues is replaced everywhere it occurs; tokens with no entry stay
        // in the text as written.
        if(sText.contains("[@")) {
            Matcher matcher = simplePattern.matcher(sText);
            while (matcher.find()) {
                String cs_keycolumn = matcher.group();
                if (htValues.containsKey(cs_keycolumn)) {
                    String sReplacedString = htValues.get(cs_keycolumn);
                    sText = sText.replace(cs_keycolumn, sReplacedString);
                }
            }
        }
        //          Replace carriage return with new line
        sText = sText.replace("\\r\\n", Objects.requireNonNull(System.getProperty("line.separator")));
        // These handle literal backslash-n and backslash-r sequences left after the pair above;
        // running the pair first keeps backslash-r-backslash-n from becoming two line breaks.
        sText = sText.replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
        sText = sText.replace("\\r", Objects.requireNonNull(System.getProperty("line.separator")));

        // Wraps the text to the box width with the label's alignment and no extra spacing; the
        // layout may end up taller than the box and is not clipped.
        StaticLayout oStaticLayout = new StaticLayout(sText, paintText, Math.round(fWidth), oLabel.getTextAlignment(), 1.0f, 0.0f, false);
        float fTextHeight = oStaticLayout.getHeight();
        float fTextWidth = oStaticLayout.getWidth();

        // A back color of 0 means no background is painted.
        if (oLabel.getBackColor() != 0) {
//                 Set background color for the label
            Rect oRect = new Rect(Math.round(fX), Math.round(fY), (int) (fX + fWidth), (int) (fY + fHeight));
            Paint paintRect = new Paint();
            paintRect.setColor(oLabel.getBackColor());
            canvas.drawRect(oRect, paintRect);
        }

        // only center vertical alignment is adjusted; everything else draws from the top

        if (oLabel.getVerticalAlignment().equals("Center"))
            fY = fY + (fHeight-fTextHeight)/2;

        // Draw the string
        canvas.save();
        // StaticLayout draws at the origin, so the canvas is moved to the box, and restore undoes
        // the move for the elements drawn after it.
        canvas.translate(fX, fY);
        oStaticLayout.draw(canvas);
        canvas.restore();


    }

    /**
     * With a back color of 0 nothing is drawn, border included. Corner radius and border width use
     * the same scale as the positions.
     */
    private void drawRectangle(RectangleDrawingObject oRectangle, float fWidth, float fHeight, float fX, float fY, float scale) {
        if (oRectangle.getBackColor() != 0) {
//                 Set background color for the rectangle
            RectF oRect = new RectF(Math.round(fX), Math.round(fY), (int) (fX + fWidth), (int) (fY + fHeight));
            Paint paintRect = new Paint();
            paintRect.setColor(oRectangle.getBackColor());
            paintRect.setStyle(Paint.Style.FILL);

            if(oRectangle.getCornerRadius() > 0)
                canvas.drawRoundRect(oRect, oRectangle.getCornerRadius() * scale, oRectangle.getCornerRadius() * scale, paintRect);
            else
                canvas.drawRect(oRect, paintRect);

            // A stroke is centered on the rectangle's edge, so half its width falls outside the
            // box.
            if(oRectangle.getBorderThickness() > 0){
                Paint paintBorder = new Paint();
                paintBorder.setColor(oRectangle.getBorderColor());
                paintBorder.setStyle(Paint.Style.STROKE);
                paintBorder.setStrokeWidth(oRectangle.getBorderThickness() * scale);
                if(oRectangle.getCornerRadius() > 0)
                    canvas.drawRoundRect(oRect, oRectangle.getCornerRadius() * scale, oRectangle.getCornerRadius() * scale, paintBorder);
                else
                    canvas.drawRect(oRect, paintBorder);
            }
        }


    }
}
