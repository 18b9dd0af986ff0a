/*
 * Base for the badge's drawn shapes. It holds the geometry, name, visibility, stacking order and
 * kind tag shared by every shape. Subclass constructors call setDrawingObjectValues first to fill
 * these fields from their layout element, then read their own fields. getChildText finds a value's
 * text, following z:Ref links to the element carrying the matching Id and, when asked, falling
 * back through a second tag. The parse helpers turn that text into typed values, log each failure
 * through CrashReport and substitute a default instead of throwing.
 */
package com.melbevio.xpressentry.util.badge_layout.model;

import com.melbevio.xpressentry.classes.CrashReport;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//Base class represents drawn objects
public class DrawingObject {
    private float width;
    private float height;
    private float x;
    private float y;
    private String type;
    private String name;
    private boolean isVisible;
    /**
     * Stacking order read from ZOrder; 99 when missing or not an integer.
     */
    private int zOrder;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getType() {
        return type;
    }

    public void setY(String type) {
        this.type = type;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public int getzOrder() {
        return zOrder;
    }

    public void setzOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Missing or unparsable values fall back to defaults: visible true, height 323.52, width 204,
     * z-order 99; x and y stay 0 when there is no Location element or no readable X or Y.
     */
    protected void setDrawingObjectValues(Document doc, Element primaryNode, String type, XPath xPath) throws XPathExpressionException {
        this.type = type;
        setName(getChildText(doc, primaryNode, "Name", "", xPath, null));
        setVisible(parseBoolean(getChildText(doc, primaryNode, "IsVisible", "", xPath, null), true, "IsVisible"));
        // Height is sought inside the element first; if empty, the first Size descendant is tried,
        // but only a Size with a resolvable z:Ref yields a value.
        setHeight(parseFloat(getChildText(doc, primaryNode, "Height", "Size", xPath, null), 323.52f, "Height")); //Default to some value
        setWidth(parseFloat(getChildText(doc, primaryNode, "Width", "Size", xPath, null), 204f, "Width")); //Default to some value
        setzOrder(parseInt(getChildText(doc, primaryNode, "ZOrder", "", xPath, null), 99, "ZOrder")); //Default to some value to be on top

        NodeList elementsByTagName = primaryNode.getElementsByTagName("Location");
        if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
            Node locationNode = elementsByTagName.item(0);
            if (locationNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) locationNode;
                // X is first sought inside Location; if empty, the fallback finds Location again
                // under the primary element and, when it is a z:Ref link, reads X from the
                // referenced element.
                setX(parseFloat(getChildText(doc, eElement, "X", "Location", xPath, primaryNode), 0, "LocationX"));
                setY(parseFloat(getChildText(doc, eElement, "Y", "Location", xPath, primaryNode), 0, "LocationY"));
            }
        }
    }

    /**
     * Returns the text of the first fieldName descendant of primaryNode, after resolving a z:Ref
     * on it to the first element whose Id matches. When that text is empty and secondaryField is
     * given, it looks up the first secondaryField descendant of secondaryNode, which defaults to
     * primaryNode. Only if that element carries a z:Ref that resolves does it recurse into the
     * referenced element with no secondary field, so at most one level of fallback happens.
     * Example: with no Height inside the shape, a child Size z:Ref="5", and elsewhere an element
     * with Id 5 holding Height 100, the call returns "100".
     */
    protected String getChildText(Document doc, Element primaryNode, String fieldName, String secondaryField, XPath xPath, Element secondaryNode) throws XPathExpressionException {
        String returnString = "";
        if (secondaryNode == null)
            secondaryNode = primaryNode;

        NodeList elementsByTagName = primaryNode.getElementsByTagName(fieldName);
        if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
            Element eElement = (Element) elementsByTagName.item(0);
            if (eElement.hasAttribute("z:Ref")) {
                XPathExpression xPathExpression = xPath.compile("//*[@Id='" + eElement.getAttribute("z:Ref") + "']");
                NodeList oNodeList = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
                if (oNodeList != null && oNodeList.getLength() > 0) {
                    eElement = (Element) oNodeList.item(0);
                }
            }
            // getTextContent joins the text of all descendants, so a field with nested elements
            // yields their concatenated text.
            returnString = eElement.getTextContent();
        }

        if (returnString.isEmpty() && !secondaryField.isEmpty()) {
            elementsByTagName = secondaryNode.getElementsByTagName(secondaryField);
            if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
                Element eElement = (Element) elementsByTagName.item(0);
                if (eElement.hasAttribute("z:Ref")) {
                    XPathExpression xPathExpression = xPath.compile("//*[@Id='" + eElement.getAttribute("z:Ref") + "']");
                    NodeList oNodeList = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
                    if (oNodeList != null && oNodeList.getLength() > 0) {
                        return getChildText(doc, (Element) oNodeList.item(0), fieldName, "", xPath, null);
                    }
                }
            }
        }
        // "" means not found, or found but empty; callers turn it into their own default.
        return returnString;
    }

    //Helpers to parse XML values to type.  Returns default on exception.
    //Exceptions are writen to log
    protected boolean parseBoolean(String value, boolean pdefault, String fieldName) {
        try {
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
                throw new IllegalArgumentException(value);
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            CrashReport.writeToFile("Badge Layout Load Exception.  Failed to parse Boolean.  Field = " + fieldName);
            return pdefault;
        }
    }

    /**
     * Integer.parseInt rejects "", null, surrounding spaces and decimals, so "12.5" returns
     * pdefault after logging.
     */
    protected int parseInt(String value, int pdefault, String fieldName) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            CrashReport.writeToFile("Badge Layout Load Exception.  Failed to parse Integer.  Field = " + fieldName);
            return pdefault;
        }
    }

    /**
     * Float.parseFloat ignores leading and trailing whitespace, so " 12.5 " gives 12.5. "" or null
     * log the field name and return pdefault.
     */
    protected float parseFloat(String value, float pdefault, String fieldName) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            CrashReport.writeToFile("Badge Layout Load Exception.  Failed to parse float.  Field = " + fieldName);
            return pdefault;
        }
    }
}
