/*
 * Builds an image shape from its layout element. The base fields are filled first, then the Source
 * and Stretch texts are kept as raw strings, and each is "" when its element is absent.
 */
package com.melbevio.xpressentry.util.badge_layout.model;

import java.io.Serializable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//Represents image drawn object class
public class ImageDrawingObject extends DrawingObject implements Serializable {
    private String source;
    private String stretch;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getStretch() {
        return stretch;
    }

    public void setStretch(String stretch) {
        this.stretch = stretch;
    }

    /**
     * The base values are read first, so the shape is tagged "Image" before its own fields are
     * read.
     */
    public ImageDrawingObject(Document doc, Element primaryNode, XPath xPath) throws XPathExpressionException {
        super.setDrawingObjectValues(doc, primaryNode, "Image", xPath);

        // Neither field uses a fallback tag, though a z:Ref on either element is still followed.
        setSource(getChildText(doc, primaryNode, "Source", "", xPath, null));
        setStretch(getChildText(doc, primaryNode, "Stretch", "", xPath, null));
    }
}
