/*
 * Builds a rectangle shape from its layout element. After the shared base fields, it packs the
 * Fill channels into the back color and the Stroke channels into the border color as ARGB ints.
 * Each channel defaults to opaque black, and each color stays 0 when its element is absent. The
 * border thickness and corner radius are read as integers that default to 0.
 */
package com.melbevio.xpressentry.util.badge_layout.model;

import android.graphics.Color;

import java.io.Serializable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//Represents Rectangle drawn object class
public class RectangleDrawingObject extends DrawingObject implements Serializable {
    private int backColor;
    private int borderColor;
    private int borderThickness;
    private int cornerRadius;

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderThickness() {
        return borderThickness;
    }

    public void setBorderThickness(int borderThickness) {
        this.borderThickness = borderThickness;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public RectangleDrawingObject(Document doc, Element primaryNode, XPath xPath) throws XPathExpressionException {
        super.setDrawingObjectValues(doc, primaryNode, "Rectangle", xPath);

        // An empty channel falls back to the first Fill under the rectangle and follows its z:Ref.
        // A Fill holding only G 128 gives Color.argb(255, 0, 128, 0).
        NodeList nodeList = primaryNode.getElementsByTagName("Fill");
        if (nodeList != null && nodeList.getLength() > 0) {
            Element el = (Element) nodeList.item(0);
            Integer strokeA = parseInt(super.getChildText(doc, el, "d5p1:A", "Fill", xPath, primaryNode), 255, "FillA"); //Default to Full.  This could be argued as 0
            Integer strokeB = parseInt(super.getChildText(doc, el, "d5p1:B", "Fill", xPath, primaryNode), 0, "FillB");
            Integer strokeG = parseInt(super.getChildText(doc, el, "d5p1:G", "Fill", xPath, primaryNode), 0, "FillG");
            Integer strokeR = parseInt(super.getChildText(doc, el, "d5p1:R", "Fill", xPath, primaryNode), 0, "FillR");
            setBackColor(Color.argb(strokeA, strokeR, strokeG, strokeB));
        }

        // Only whole numbers parse; "1.5" logs and gives 0, so no border.
        setBorderThickness(parseInt(super.getChildText(doc, primaryNode, "BorderThickness", "", xPath, null), 0, "BorderThickness")); //Default to Empty

        // Whole numbers only; anything else logs and gives 0, meaning square corners.
        setCornerRadius(parseInt(super.getChildText(doc, primaryNode, "CornerRadius", "", xPath, null), 0, "CornerRadius"));

        // The same node list variable is reused for Stroke, read the same way as Fill but stored
        // as the border color.
        nodeList = primaryNode.getElementsByTagName("Stroke");
        if (nodeList != null && nodeList.getLength() > 0) {
            Element el = (Element) nodeList.item(0);
            Integer strokeA = parseInt(super.getChildText(doc, el, "d5p1:A", "Stroke", xPath, primaryNode), 255, "StrokeA"); //Default to Full.  This could be argued as 0
            Integer strokeB = parseInt(super.getChildText(doc, el, "d5p1:B", "Stroke", xPath, primaryNode), 0, "StrokeB");
            Integer strokeG = parseInt(super.getChildText(doc, el, "d5p1:G", "Stroke", xPath, primaryNode), 0, "StrokeG");
            Integer strokeR = parseInt(super.getChildText(doc, el, "d5p1:R", "Stroke", xPath, primaryNode), 0, "StrokeR");
            setBorderColor(Color.argb(strokeA, strokeR, strokeG, strokeB));
        }

    }
}
