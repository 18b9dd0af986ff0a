/*
 * Turns badge layout XML into drawing objects grouped as image, label and rectangle, plus a
 * BadgeObject read from the same document. Parsing runs only through the String constructor; the
 * default constructor and the setters leave the lists for the caller or a deserializer to fill.
 * The two static methods look up a badge_layouts row by numeric id and return either its
 * badge_data or its query_string column as text.
 */
package com.melbevio.xpressentry.utils.badge_layout;

import android.database.Cursor;

import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.singletons.DatabaseSingleton;
import com.melbevio.xpressentry.utils.badge_layout.model.BadgeObject;
import com.melbevio.xpressentry.utils.badge_layout.model.ImageDrawingObject;
import com.melbevio.xpressentry.utils.badge_layout.model.LabelDrawingObject;
import com.melbevio.xpressentry.utils.badge_layout.model.RectangleDrawingObject;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BadgeParser implements Serializable {

    /**
     * The three lists are null until parseBadge runs with non-empty XML or the setters assign
     * them.
     */
    private ArrayList<ImageDrawingObject> alImageDrawings;
    private ArrayList<LabelDrawingObject> alLabelDrawings;
    private ArrayList<RectangleDrawingObject> alRectangleDrawings;
    private BadgeObject badgeObject;

    public void setAlRectangleDrawings(ArrayList<RectangleDrawingObject> alRectangleDrawings) {
        this.alRectangleDrawings = alRectangleDrawings;
    }

    public ArrayList<RectangleDrawingObject> getAllRectangleDrawings() {
        return alRectangleDrawings;
    }

    public void setAlLabelDrawings(ArrayList<LabelDrawingObject> alLabelDrawings) {
        this.alLabelDrawings = alLabelDrawings;
    }

    public ArrayList<LabelDrawingObject> getAlLabelDrawings() {
        return alLabelDrawings;
    }

    public void setAlImageDrawings(ArrayList<ImageDrawingObject> alImageDrawings) {
        this.alImageDrawings = alImageDrawings;
    }

    public ArrayList<ImageDrawingObject> getAllImageDrawings() {
        return alImageDrawings;
    }

    /**
     * All three lists must be non-null, so an instance built with the default constructor needs
     * all three setters called first.
     */
    public Integer getDrawingCount() {
        return alLabelDrawings.size() + alImageDrawings.size() + alRectangleDrawings.size();
    }

    public void setBadgeObject(BadgeObject badgeObject){
        this.badgeObject = badgeObject;
    }
    public BadgeObject getBadgeObject() { return this.badgeObject; }

    public BadgeParser() {

    }

    /**
     * Parses at once; an empty string leaves every list and badgeObject null.
     */
    public BadgeParser(String csBadgeXML) throws Exception{
        parseBadge(csBadgeXML);
    }

    private void parseBadge(String csBadgeXML) throws Exception {
        if(!csBadgeXML.isEmpty()) {
            // drop the "z" namespace prefix from Id attributes before DOM parsing
            String newXML = csBadgeXML.replace("z:Id=", "Id=");

            // Fresh lists on each parse, so earlier results are never mixed into a new parse.
            alLabelDrawings = new ArrayList<LabelDrawingObject>();
            alImageDrawings = new ArrayList<ImageDrawingObject>();
            alRectangleDrawings = new ArrayList<RectangleDrawingObject>();

            // Malformed XML yields null here; that null is still passed to BadgeObject, and the
            // loop below is skipped, leaving the lists empty.
            Document oXmlDocument = convertStringToXMLDocument(newXML);
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();

            // create the badge object
            badgeObject = new BadgeObject(oXmlDocument , xpath);

            if (oXmlDocument != null) {
                // Matches DrawingObject elements at any depth, in document order.
                NodeList nodes = oXmlDocument.getElementsByTagName("DrawingObject");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Element.ELEMENT_NODE) {
                        Element elem = (Element) node;
                        // The attribute is matched by its literal name "i:type"; the match is
                        // case-sensitive, and unknown types are dropped without notice.
                        String sType = elem.getAttribute("i:type");
                        if (sType.equals("Image")) {
                            ImageDrawingObject oImageNote = new ImageDrawingObject(oXmlDocument, elem, xpath);
                            alImageDrawings.add(oImageNote);
                        } else if (sType.equals("Label")) {
                            LabelDrawingObject oLabelNote = new LabelDrawingObject(oXmlDocument, elem, xpath);
                            alLabelDrawings.add(oLabelNote);
                        } else if (sType.equals("Rectangle")) {
                            RectangleDrawingObject oRectangleNote = new RectangleDrawingObject(oXmlDocument, elem, xpath);
                            alRectangleDrawings.add(oRectangleNote);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the builder cannot be created or the parse fails; the exception is only
     * printed, not rethrown.
     */
    private Document convertStringToXMLDocument(String xmlString)
    {
        //Parser that produces DOM object trees from XML content
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            // reject DOCTYPE declarations to prevent external entity resolution
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            // feature not supported by this parser
        }

        //API to obtain DOM Document instance
        DocumentBuilder builder = null;
        try
        {
            //Create DocumentBuilder with default configuration
            builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlString));
            //Parse the content to Document object
            Document doc = builder.parse(is);
            return doc;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The id is parsed before the try block, so non-numeric input throws NumberFormatException to
     * the caller. If several rows match, the last one wins; with no row or a query error, the
     * empty string is returned. A NULL column comes back as null, because only selectBadgeSQL maps
     * null to the empty string.
     */
    public static String selectBadgeData(String iD) {
        int id = Integer.parseInt(iD);
        String sTemp = "";

        String BadgeDataQuery = "SELECT badge_data";
        BadgeDataQuery += " from ";
        BadgeDataQuery += "badge_layouts where id = " + id ;

        try {
            Cursor badgeDataCursor = DatabaseSingleton.get().getCoreDB().rawQuery(BadgeDataQuery, null);
            if (badgeDataCursor.moveToFirst()) {
                while (!badgeDataCursor.isAfterLast()) {
                    sTemp = badgeDataCursor.getString(badgeDataCursor.getColumnIndex("badge_data"));
                    badgeDataCursor.moveToNext();
                }
            }
            badgeDataCursor.close();
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
        return sTemp;
    }

    /**
     * Same lookup as selectBadgeData but for query_string. Semicolons become commas, so "a;b" is
     * returned as "a,b", and a NULL column becomes the empty string.
     */
    public static String selectBadgeSQL(String iD) {
        int id = Integer.parseInt(iD);
        String sTemp = "";

        String BadgeDataQuery = "SELECT query_string";
        BadgeDataQuery += " from ";
        BadgeDataQuery += "badge_layouts where id = " + id ;

        try {
            Cursor badgeDataCursor = DatabaseSingleton.get().getCoreDB().rawQuery(BadgeDataQuery, null);
            if (badgeDataCursor.moveToFirst()) {
                while (!badgeDataCursor.isAfterLast()) {
                    sTemp = badgeDataCursor.getString(badgeDataCursor.getColumnIndex("query_string"));
                    sTemp = sTemp == null ? "" : sTemp.replace(";",",");
                    badgeDataCursor.moveToNext();
                }
            }
            badgeDataCursor.close();
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
        return sTemp;
    }
}
