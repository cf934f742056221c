/*
 * A Paint whose contexts draw the radial blend of GradientPaintContext, from a start point at (x,
 * y) outward to the length of an end offset.
 */
package calralia.map;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class TwoColorGradientPaint implements Paint {

    protected Point2D startPoint;
    protected Point2D endPoint;
    protected Color startColor;
    protected Color endColor;

    public TwoColorGradientPaint(double x, double y, Color startColor, Point2D endPoint, Color endColor) {
        // A zero-length end offset returns before any field is set.
        if (endPoint.distance(0, 0) <= 0) {
            return;
        }
        startPoint = new Point2D.Double(x, y);
        this.startColor = startColor;
        this.endPoint = endPoint;
        this.endColor = endColor;
    }

    @Override
    public PaintContext createContext(ColorModel cm,
            Rectangle deviceBounds,
            Rectangle2D userBounds,
            AffineTransform xform,
            RenderingHints hints) {
        // The start is mapped with translation, while the end offset uses deltaTransform because
        // it is a vector and not a position.
        Point2D deviceStart = xform.transform(startPoint, null);
        Point2D d = xform.deltaTransform(endPoint, null);
        return new GradientPaintContext(deviceStart, startColor, d, endColor);
    }

    @Override
    public int getTransparency() {
        int a1 = startColor.getAlpha();
        int a2 = endColor.getAlpha();
        // The AND equals 0xff only when both alphas are 255; 255 and 128 give 128, so TRANSLUCENT.
        return (((a1 & a2) == 0xff)
                ? OPAQUE
                : TRANSLUCENT);
    }
}
