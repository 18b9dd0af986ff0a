/*
 * Parses a badge layout that uses DataContract references (z:Id and z:Ref) through BadgeParser,
 * saves it to and reloads it from shared preferences with CustomBadgeUtils, and draws it in a
 * BadgeView at twice its size. The XML holds one label, two rectangles that share a size and a
 * fill by reference, and one object with no i:type.
 */
package com.melbevio.xpressentry.util.badge_layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Layout;

import com.melbevio.xpressentry.util.badge_layout.model.LabelDrawingObject;
import com.melbevio.xpressentry.util.badge_layout.model.RectangleDrawingObject;

import com.melbevio.xpressentry.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Hashtable;

/** A badge layout as the server stores it in badge_layouts.badge_data: parsed, stored in prefs, drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgeLayoutTest {

    /**
     * Each object has a ZOrder. The label's colour comes from its Stroke and a rectangle's from
     * its Fill, with channels A, R, G and B.
     */
    static final String XML = "<DrawingVM xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:z=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
            + "<Size z:Id=\"1\"><Height>100</Height><Width>200</Width></Size><Title>Granted</Title>"
            + "<DrawingObjects>"
            + "<DrawingObject i:type=\"Label\"><Location><X>10</X><Y>60</Y></Location>"
            + "<Size><Height>30</Height><Width>180</Width></Size><ZOrder>2</ZOrder>"
            + "<Text i:nil=\"true\"/><DesignerText>[@first_name] [@last_name]</DesignerText>"
            + "<FontSize>12</FontSize><FontWeightAsString>Bold</FontWeightAsString><TextAlignment>Center</TextAlignment>"
            + "<Stroke xmlns:d5p1=\"c\"><d5p1:A>255</d5p1:A><d5p1:R>0</d5p1:R><d5p1:G>0</d5p1:G><d5p1:B>255</d5p1:B></Stroke></DrawingObject>"
            // a rectangle whose size and fill are references to objects declared earlier
            + "<DrawingObject i:type=\"Rectangle\"><Location><X>0</X><Y>0</Y></Location><Size z:Ref=\"1\"/><ZOrder>1</ZOrder>"
            + "<Fill z:Id=\"2\" xmlns:d5p1=\"c\"><d5p1:A>255</d5p1:A><d5p1:R>0</d5p1:R><d5p1:G>128</d5p1:G><d5p1:B>0</d5p1:B></Fill></DrawingObject>"
            + "<DrawingObject i:type=\"Rectangle\"><Location><X>0</X><Y>0</Y></Location><Size><Height>50</Height><Width>50</Width></Size>"
            + "<ZOrder>0</ZOrder><Fill z:Ref=\"2\"/><BorderThickness>2</BorderThickness></DrawingObject>"
            + "<DrawingObject><Name>untyped</Name></DrawingObject>"
            + "</DrawingObjects></DrawingVM>";

    @Before
    public void setUpDevice() {
        TestSupport.grantStartPermissions();
    }

    @Test
    public void parsesTheLayoutXml() throws Exception {
        BadgeParser bp = new BadgeParser(XML);

        assertEquals(200f, bp.getBadgeObject().getWidth(), 0f);
        assertEquals(100f, bp.getBadgeObject().getHeight(), 0f);
        assertEquals("Granted", bp.getBadgeObject().getTitle());
        // There are four DrawingObjects, but the one without i:type is not counted, which leaves
        // 3.
        assertEquals(3, (int) bp.getDrawingCount());

        LabelDrawingObject label = bp.getAlLabelDrawings().get(0);
        assertEquals("[@first_name] [@last_name]", label.getDrawingText());
        // Stroke A255 R0 G0 B255 is opaque blue and becomes the label's fore colour; with no Fill,
        // its back colour is 0.
        assertEquals(Color.BLUE, label.getForeColor());
        assertEquals(0, label.getBackColor());
        assertEquals(Layout.Alignment.ALIGN_CENTER, label.getTextAlignment());
        assertEquals(180f, label.getWidth(), 0f);

        // The first rectangle's Size is z:Ref 1, so it takes the badge's 200 by 100.
        RectangleDrawingObject background = bp.getAllRectangleDrawings().get(0);
        assertEquals(200f, background.getWidth(), 0f);
        assertEquals(100f, background.getHeight(), 0f);
        assertEquals(Color.rgb(0, 128, 0), background.getBackColor());
        RectangleDrawingObject corner = bp.getAllRectangleDrawings().get(1);
        // The corner's Fill is z:Ref 2, the green declared on the first rectangle.
        assertEquals(Color.rgb(0, 128, 0), corner.getBackColor());
        assertEquals(2, corner.getBorderThickness());
        // ZOrder 0 sorts before ZOrder 1, so the comparator puts the corner ahead of the
        // background.
        assertTrue(new CustomBadgeComparator().compare(corner, background) < 0);
    }

    @Test(expected = Exception.class)
    public void aLayoutWithoutSizeIsRefused() throws Exception {
        // There is no Size element, so the parser throws.
        new BadgeParser("<DrawingVM><Title>x</Title></DrawingVM>");
    }

    @Test
    public void storedLayoutIsDrawnWithTheUsersValues() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Before anything is stored under the key, the lookup gives null.
        assertNull(CustomBadgeUtils.get().getBadgeParser(prefs, "granted_bp"));
        CustomBadgeUtils.get().saveBadgeParser(prefs, new BadgeParser(XML), "granted_bp");
        BadgeParser stored = CustomBadgeUtils.get().getBadgeParser(prefs, "granted_bp");
        assertNotNull(stored);
        // The stored string is JSON that holds a "b" object.
        assertTrue(prefs.getString("granted_bp", "").contains("\"b\":{"));

        BadgeView view = new BadgeView(activity, null);
        // 400 by 200 is twice the 200 by 100 badge.
        view.layout(0, 0, 400, 200);
        Hashtable<String, String> values = new Hashtable<>();
        values.put("[@first_name]", "Ada");
        values.put("[@last_name]", "Lovelace");
        // The keys match the placeholders in the label's DesignerText, and the small bitmap goes
        // in as the last argument.
        view.addBadgeData(stored, values, null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // scale 2: the green background fills the badge, the label's blue text lies in its box
        assertEquals(Color.rgb(0, 128, 0), bitmap.getPixel(300, 20));
        boolean blue = false;
        // The label box at (10, 60), sized 180 by 30, becomes (20, 120) to (380, 180) at scale 2,
        // and any blue pixel inside it passes.
        for (int x = 20; x < 380 && !blue; x++) {
            for (int y = 120; y < 180 && !blue; y++) {
                blue = bitmap.getPixel(x, y) == Color.BLUE;
            }
        }
        assertTrue(blue);
    }
}
