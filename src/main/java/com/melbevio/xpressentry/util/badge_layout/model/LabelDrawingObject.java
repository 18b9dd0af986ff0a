/*
 * Builds a text label shape from its layout element. After the shared base fields, it picks the
 * displayed text from either Text or DesignerText. It reads the font settings and alignments as
 * raw strings and the font size as an integer. It then packs the Stroke channels into the
 * foreground color and the Fill channels into the background color as ARGB ints. At draw time,
 * returnWithReplaceText substitutes values into "[@name]" tokens in the text, and getTextAlignment
 * maps the stored alignment string onto Layout.Alignment.
 */
package com.melbevio.xpressentry.util.badge_layout.model;

import android.graphics.Color;
import android.text.Layout;

import java.io.Serializable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//Represents label drawn object class
public class LabelDrawingObject extends DrawingObject implements Serializable {
    private String drawingText;
    private String fontFamily;
    private String fontWeight;
    private String fontStyle;
    private Integer fontSize;
    private String verticalAlignment;
    private String textAlignment;
    private String textDecoration;
    /**
     * ARGB ints that stay 0, which is transparent black, when the element has no Stroke or Fill
     * element.
     */
    private int foreColor;
    private int backColor;

    public LabelDrawingObject(Document doc, Element primaryNode, XPath xPath) throws XPathExpressionException {
        super.setDrawingObjectValues(doc, primaryNode, "Label", xPath);
        boolean useDesignerText = false;

        NodeList elementsByTagName = primaryNode.getElementsByTagName("Text");
        if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
            Element el = (Element) elementsByTagName.item(0);
            // An i:nil value of true marks Text as empty, so DesignerText is shown instead. A
            // value other than true or false is logged and treated as false.
            if (el.hasAttribute("i:nil")) {
                useDesignerText = parseBoolean(el.getAttribute("i:nil"), false, "Text Has Attribute");
            }
        }

        if (useDesignerText)
            setDrawingText(super.getChildText(doc, primaryNode, "DesignerText", "", xPath, null));
        else
            setDrawingText(super.getChildText(doc, primaryNode, "Text", "", xPath, null));

        // Non-integer sizes such as "12.5" fall back to 16.
        setFontSize(parseInt(super.getChildText(doc, primaryNode, "FontSize", "", xPath, null), 16, "FontSize"));
        setFontFamily(super.getChildText(doc, primaryNode, "FontFamilyAsString", "", xPath, null));
        setFontWeight(super.getChildText(doc, primaryNode, "FontWeightAsString", "", xPath, null));
        setFontStyle(super.getChildText(doc, primaryNode, "FontStyleAsString", "", xPath, null));
        setTextDecoration(super.getChildText(doc, primaryNode, "TextDecoration", "", xPath, null));
        setVerticalAlignment(super.getChildText(doc, primaryNode, "VerticalAlignment", "", xPath, null));
        setTextAlignment(super.getChildText(doc, primaryNode, "TextAlignment", "", xPath, null));

        // Each channel tag is matched by its full prefixed name, such as d5p1:R. An empty channel
        // falls back to the first Stroke under the label and its z:Ref target. Defaults give
        // opaque black, so a Stroke with only R 200 yields Color.argb(255, 200, 0, 0), which is
        // 0xFFC80000.
        NodeList strokeNodes = primaryNode.getElementsByTagName("Stroke");
        if (strokeNodes != null && strokeNodes.getLength() > 0) {
            Element el = (Element) strokeNodes.item(0);
            Integer strokeA = parseInt(super.getChildText(doc, el, "d5p1:A", "Stroke", xPath, primaryNode), 255, "StrokeA"); //Default to Full
            Integer strokeB = parseInt(super.getChildText(doc, el, "d5p1:B", "Stroke", xPath, primaryNode), 0, "StrokeB");
            Integer strokeG = parseInt(super.getChildText(doc, el, "d5p1:G", "Stroke", xPath, primaryNode), 0, "StrokeG");
            Integer strokeR = parseInt(super.getChildText(doc, el, "d5p1:R", "Stroke", xPath, primaryNode), 0, "StrokeR");
            setForeColor(Color.argb(strokeA, strokeR, strokeG, strokeB));
        }

        NodeList fillNodes = primaryNode.getElementsByTagName("Fill");
        if (fillNodes != null && fillNodes.getLength() > 0) {
            Element el = (Element) fillNodes.item(0);
            // The Fill channels default to 255, so a Fill with no channel values gives opaque
            // white, 0xFFFFFFFF.
            Integer strokeA = parseInt(super.getChildText(doc, el, "d5p1:A", "Fill", xPath, primaryNode), 255, "FillA"); //Default to Full
            Integer strokeB = parseInt(super.getChildText(doc, el, "d5p1:B", "Fill", xPath, primaryNode), 255, "FillB"); //Default to Full
            Integer strokeG = parseInt(super.getChildText(doc, el, "d5p1:G", "Fill", xPath, primaryNode), 255, "FillG"); //Default to Full
            Integer strokeR = parseInt(super.getChildText(doc, el, "d5p1:R", "Fill", xPath, primaryNode), 255, "FillR"); //Default to Full
            setBackColor(Color.argb(strokeA, strokeR, strokeG, strokeB));
        }
    }

    public String getDrawingText() {
        return drawingText;
    }

    public void setDrawingText(String drawingText) {
        this.drawingText = drawingText;
    }

    public int getForeColor() {
        return foreColor;
    }

    public void setForeColor(int foreColor) {
        this.foreColor = foreColor;
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    /**
     * True whenever the text contains "[@", even without a closing bracket or field name.
     */
    public boolean containsReplaceText() {
        if (drawingText != null) {
            if (drawingText.contains("[@"))
                return true;
        }
        return false;
    }

    public String returnWithReplaceText(String fieldName, String value) {
        if (containsReplaceText()) {
            return drawingText.replace("[@" + fieldName + "]", value);
        }
        return "";
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(String verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    /**
     * Matching is case-sensitive: "Left" gives ALIGN_NORMAL, "Center" gives ALIGN_CENTER and
     * "Right" gives ALIGN_OPPOSITE. Anything else, including "" or "Justify", gives ALIGN_NORMAL.
     */
    public Layout.Alignment getTextAlignment() {
        if (textAlignment.equals("Left"))
            return Layout.Alignment.ALIGN_NORMAL;
        else if (textAlignment.equals("Center"))
            return Layout.Alignment.ALIGN_CENTER;
        else if (textAlignment.equals("Right"))
            return Layout.Alignment.ALIGN_OPPOSITE;
        return Layout.Alignment.ALIGN_NORMAL; //default
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getTextDecoration() {
        return textDecoration;
    }

    public void setTextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }
}
