/*
 * Reads a badge's overall size and title from an already parsed layout document. The parser scans
 * every Size element that sits directly under a DrawingVM element. If such a Size carries a z:Ref
 * attribute, it reads the element whose Id matches instead. It takes Height and Width from the
 * first such element where both are positive, then takes the title from the first Title element
 * anywhere in the document. Construction throws when no usable size turns up, and the no-argument
 * constructor leaves the -1 markers in place.
 */
package com.melbevio.xpressentry.util.badge_layout.model;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//Represents badge top level object
public class BadgeObject {
    /**
     * -1 marks a size that was not found; parseXML throws if either value is still negative after
     * the scan.
     */
    private float fHeight = -1;
    private float fWidth = -1;
    private String title;

    public BadgeObject() {
    }

    public BadgeObject(Document doc, XPath xPath) throws Exception {
        parseXML(doc, xPath);
    }

    //Parse values from badge_layout XML
    private void parseXML(Document doc, XPath xPath) throws Exception {
        // Merges adjacent text nodes so the text reads below see each value as one node.
        doc.getDocumentElement().normalize();

        NodeList nList = doc.getElementsByTagName("Size");
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            Element eElement = (Element) nNode;
            // Size elements under any other parent are ignored.
            if (eElement.getParentNode().getNodeName().equals("DrawingVM")) {
                // A referencing Size is swapped for the first element anywhere whose Id equals its
                // z:Ref; if nothing matches, the referencing element itself is read.
                if (eElement.hasAttribute("z:Ref")) {
                    XPathExpression xPathExpression = xPath.compile("//*[@Id='" + eElement.getAttribute("z:Ref") + "']");
                    NodeList oNodeList = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
                    if (oNodeList != null && oNodeList.getLength() > 0) {
                        eElement = (Element) oNodeList.item(0);
                    }
                }

                String strHeight = getChildText(eElement, "Height");
                String strWidth = getChildText(eElement, "Width");
                // A Size missing either child is skipped, so a later Size can still supply the
                // pair.
                if (strHeight.isEmpty() || strWidth.isEmpty()) {
                    continue;
                }
                // Non-numeric text makes Float.parseFloat throw NumberFormatException, which
                // escapes the constructor.
                setHeight(Float.parseFloat(strHeight));
                setWidth(Float.parseFloat(strWidth));
            }
            // A pair such as Height 0 and Width 50 is stored but does not stop the scan, so a
            // later valid pair overwrites it.
            if (fHeight > 0 && fWidth > 0)
                break;
        }

        // Zero passes this check: if the only pair found was Height 0 and Width 50, no exception
        // is thrown and the badge keeps a zero height.
        if (fHeight < 0 || fWidth < 0) {
            throw new Exception("Failed to Load Badge. Could not find size of badge_layout");
        }

        // Becomes the empty string when the document has no Title element.
        setTitle(getChildText(doc, "Title"));
    }

    //Helper to get Child Node Text
    protected String getChildText(Document doc, String fieldName) {
        NodeList nodeList = doc.getElementsByTagName(fieldName);
        if (nodeList != null && nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent();
        }

        return "";
    }

    /**
     * Same as above but limited to descendants of e at any depth, not just its direct children.
     */
    protected String getChildText(Element e, String fieldName) {
        NodeList nodeList = e.getElementsByTagName(fieldName);
        if (nodeList != null && nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent();
        }

        return "";
    }

    public float getHeight() {
        return fHeight;
    }

    public void setHeight(float fHeight) {
        this.fHeight = fHeight;
    }

    public float getWidth() {
        return fWidth;
    }

    public void setWidth(float fWidth) {
        this.fWidth = fWidth;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
