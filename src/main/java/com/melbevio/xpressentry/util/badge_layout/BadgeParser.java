/*
 * Turns badge layout XML into a BadgeObject plus separate lists of image, label and rectangle
 * drawing objects. It also reads a layout's XML and its query string from the badge_layouts table
 * by numeric id. The string constructor parses at once, while the no-argument constructor and the
 * setters leave the fields to be filled by hand or by Gson, which CustomBadgeUtils uses to save
 * and restore the whole object. BadgeView then reads the lists and the badge object to paint the
 * badge.
 */
package com.melbevio.xpressentry.util.badge_layout;

import android.database.Cursor;

import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.badge_layout.model.BadgeObject;
import com.melbevio.xpressentry.util.badge_layout.model.ImageDrawingObject;
import com.melbevio.xpressentry.util.badge_layout.model.LabelDrawingObject;
import com.melbevio.xpressentry.util.badge_layout.model.RectangleDrawingObject;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BadgeParser implements Serializable {

    private ArrayList<RectangleDrawingObject> alRectangleDrawings;
    private ArrayList<LabelDrawingObject> alLabelDrawings;
    private ArrayList<ImageDrawingObject> alImageDrawings;
    // Field name is part of the Gson-serialized form
    private BadgeObject b;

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
     * Throws NullPointerException while any list is null, as after the no-argument constructor
     * before all three setters run, or after parsing an empty string.
     */
    public Integer getDrawingCount() {
        return alLabelDrawings.size() + alImageDrawings.size() + alRectangleDrawings.size();
    }

    public void setBadgeObject(BadgeObject badgeObject) {
        this.b = badgeObject;
    }

    public BadgeObject getBadgeObject() {
        return b;
    }


    /**
     * Malformed XML does not throw here: convertStringToXMLDocument returns null, BadgeObject is
     * still built from that null document, and the drawing lists stay empty.
     */
    public BadgeParser(String sXML) throws Exception {
        parseBadge(sXML);
    }

    public BadgeParser() {}
    /**
     * An empty string leaves every field null, and a null string throws NullPointerException at
     * isEmpty.
     */
    private void parseBadge(String xmlString) throws Exception {
        if (!xmlString.isEmpty()) {
            // Strips the "z:" prefix so the attribute can be found under the plain name Id once
            // the document is parsed.
            xmlString = xmlString.replace("z:Id=", "Id=");
            alLabelDrawings = new ArrayList<>();
            alImageDrawings = new ArrayList<>();
            alRectangleDrawings = new ArrayList<>();
            Document document = convertStringToXMLDocument(xmlString);
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            b = new BadgeObject(document, xPath);
            if (document != null) {
                // getElementsByTagName matches DrawingObject elements at any depth in document
                // order, and that order is kept within each list.
                NodeList nodeList = document.getElementsByTagName("DrawingObject");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        // The default factory is not namespace-aware, so the attribute is looked
                        // up by its literal name "i:type". Elements with any other value, or with
                        // no such attribute (an empty string), are skipped. This match is
                        // case-sensitive, whereas BadgeView compares types ignoring case.
                        String s_type = element.getAttribute("i:type");
                        if (s_type.equals("Image")) {
                            ImageDrawingObject imageDrawingObject = new ImageDrawingObject(document, element, xPath);
                            alImageDrawings.add(imageDrawingObject);
                        } else if (s_type.equals("Label")) {
                            LabelDrawingObject labelDrawingObject = new LabelDrawingObject(document, element, xPath);
                            alLabelDrawings.add(labelDrawingObject);
                        } else if (s_type.equals("Rectangle")) {
                            RectangleDrawingObject rectangleDrawingObject = new RectangleDrawingObject(document, element, xPath);
                            alRectangleDrawings.add(rectangleDrawingObject);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns null after printing the stack trace on any configuration or parse failure, so
     * callers must cope with a null document.
     */
    private Document convertStringToXMLDocument(String xmlString) {
        //Parser that produces DOM object trees from XML content
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new InputSource(new StringReader(xmlString)));
            return document;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Integer.parseInt runs before the try, so a non-numeric id throws NumberFormatException to
     * the caller. Because the SQL is built from the parsed int, only a number reaches the query.
     * The method returns "" when no row matches or the query fails, and if several rows match, the
     * last one's value wins.
     */
    public static String selectBadgeData(String sLayoutId) {
        String sBadgeData = "";

        int iLayoutId = Integer.parseInt(sLayoutId);
        String SQL_SELECT_QUERY = "SELECT badge_data from badge_layouts where id = " + iLayoutId;
        try {
            Cursor c = DatabaseSingleton.get().getCoreDB().rawQuery(SQL_SELECT_QUERY, null);

            if (c.moveToFirst()) {
                while (c.isAfterLast() == false) {
                    sBadgeData = c.getString(c.getColumnIndex("badge_data"));
                    c.moveToNext();
                }
            }
            c.close();
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return sBadgeData;
    }

    /**
     * Same lookup as selectBadgeData, but it reads query_string and closes the cursor in a finally
     * block. It likewise returns "" when no row matches or the query fails.
     */
    public static String selectBadgeSQL(String sLayoutId) {
        String sSQLQuery = "";

        int iLayoutId = Integer.parseInt(sLayoutId);
        String SQL_SELECT_QUERY = "SELECT query_string from badge_layouts where id = " + iLayoutId;
        try {
            Cursor c = DatabaseSingleton.get().getCoreDB().rawQuery(SQL_SELECT_QUERY, null);
            try {

            if (c.moveToFirst()) {
                while (c.isAfterLast() == false) {
                    sSQLQuery = c.getString(c.getColumnIndex("query_string"));
                    // Every semicolon in the stored query is turned into a comma before it is
                    // returned.
                    sSQLQuery = sSQLQuery.replace(";", ",");
                    c.moveToNext();
                }
            }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return sSQLQuery;
    }
}
