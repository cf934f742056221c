/*
 * Checks small drawing and setup helpers of the map package: the colour blend of
 * TwoColorGradientPaint across a filled strip and its transparency, the XML round trip of a point
 * through PointPersistenceDelegate, and what GisToolbarRegistry.init leaves registered in the
 * toolbar factory, the UI manager and the java.util.logging loggers.
 */
package calralia.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import calralia.TUIManager;
import calralia.gis.CalraLiaGisConst;
import calralia.gis.gadget.actionbuttons.GisMagnifierButton;
import calralia.gis.gadget.actionbuttons.GisNetworkPanButton;
import calralia.network.NetworkToolBarFactory;

class MapToolsTest {

    @Test
    void gradientRunsFromStartToEndColourOverItsRadius() {
        Color start = new Color(0, 0, 0, 255);
        Color end = new Color(200, 100, 50, 255);
        BufferedImage image = new BufferedImage(120, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The radius point (0,100) lies 100 px from the centre (0,0), and the 120 px strip is
        // sampled along x, so pixel 50 is half way and pixel 110 lies past the end.
        g.setPaint(new TwoColorGradientPaint(0, 0, start, new Point2D.Double(0, 100), end));
        g.fillRect(0, 0, 120, 1);
        g.dispose();
        assertEquals(start.getRGB(), image.getRGB(0, 0));
        // Half way, the colour is the mean of the two ends: (0+200)/2, (0+100)/2 and (0+50)/2 give
        // (100,50,25).
        assertEquals(new Color(100, 50, 25).getRGB(), image.getRGB(50, 0));
        assertEquals(end.getRGB(), image.getRGB(110, 0));
    }

    @Test
    void gradientIsOpaqueOnlyWhenBothColoursAre() {
        Point2D radius = new Point2D.Double(10, 0);
        assertEquals(Transparency.OPAQUE, new TwoColorGradientPaint(0, 0, Color.RED, radius, Color.BLUE).getTransparency());
        // Two opaque colours give OPAQUE; an alpha below 255 in either colour, 0x80 at the end or
        // 0 at the start, makes the paint TRANSLUCENT.
        assertEquals(Transparency.TRANSLUCENT, new TwoColorGradientPaint(0, 0, Color.RED, radius, new Color(0, 0, 255, 0x80)).getTransparency());
        assertEquals(Transparency.TRANSLUCENT, new TwoColorGradientPaint(0, 0, new Color(0, 0, 0, 0), radius, Color.BLUE).getTransparency());
    }

    @Test
    void pointsSurviveXmlEncoding() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(out);
        // The delegate is registered before writeObject so that the encoder uses it for
        // Point2D.Double; the decoder needs nothing registered to read the point back.
        encoder.setPersistenceDelegate(Point2D.Double.class, new PointPersistenceDelegate());
        encoder.writeObject(new Point2D.Double(1.5, -2));
        encoder.close();
        XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(new Point2D.Double(1.5, -2), decoder.readObject());
    }

    @Test
    void toolbarRegistryRegistersButtonsToolbarAndSilencesGeoToolsLogging() {
        GisToolbarRegistry.init();
        assertEquals(GisNetworkPanButton.class, NetworkToolBarFactory.getButton("GisPan"));
        assertEquals(GisMagnifierButton.class, NetworkToolBarFactory.getButton("LOUPE"));
        String[] toolbar = NetworkToolBarFactory.getToolbar("TileGisClientToolbar");
        assertEquals(12, toolbar.length);
        assertEquals("GisDefault", toolbar[0]);
        assertTrue(TUIManager.isPredefinedPropertyCopied("all.userproperties"));
        assertEquals(5.0, CalraLiaGisConst.ZOOMOUT_STEP_SCALE);
        // the silenced loggers keep their level after a collection
        System.gc();
        assertEquals(Level.OFF, Logger.getLogger("org.geotools.data").getLevel());
        // The child logger refuses even SEVERE, whether its own level is set or it inherits OFF
        // from org.geotools.data.
        assertFalse(Logger.getLogger("org.geotools.data.shapefile.dbf").isLoggable(Level.SEVERE));
    }
}
