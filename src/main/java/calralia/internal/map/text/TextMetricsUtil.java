package calralia.internal.map.text;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class TextMetricsUtil {

    /**
     * The bounds of the text in the graphics' current font.
     */
    public static Rectangle2D measureString(Graphics2D g, String text) {
        return g.getFontMetrics().getStringBounds(text, g);
    }
}
