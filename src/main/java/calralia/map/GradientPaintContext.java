/*
 * Fills rasters with a radial two-colour blend in the default ARGB colour model: each pixel's
 * colour is interpolated by its distance from startPoint, measured in units of endPoint's length,
 * so endPoint acts as an offset vector and not a position.
 */
package calralia.map;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class GradientPaintContext implements PaintContext {

    protected Point2D startPoint;
    protected Point2D endPoint;
    protected Color startColor;
    protected Color endColor;

    public GradientPaintContext(Point2D s, Color sc, Point2D e, Color ec) {
        startPoint = s;
        startColor = sc;
        endPoint = e;
        endColor = ec;
    }

    @Override
    public void dispose() {
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public Raster getRaster(int x, int y, int w, int h) {
        WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);

        int[] data = new int[w * h * 4];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // The ratio runs from 0 at the start point to 1 at radius |endPoint| and is
                // clamped there; with endPoint (100, 0) a pixel 50 away gets 0.5, so red going
                // from 0 to 255 becomes 127.
                double distance = startPoint.distance(x + i, y + j) / endPoint.distance(0, 0);
                if (distance > 1) {
                    distance = 1;
                }
                // Four samples per pixel, row-major, in the R, G, B, A band order of the default
                // model.
                int base = (j * w + i) * 4;
                data[base + 0] = (int) (startColor.getRed() + distance * (endColor.getRed() - startColor.getRed()));
                data[base + 1] = (int) (startColor.getGreen() + distance * (endColor.getGreen() - startColor.getGreen()));
                data[base + 2] = (int) (startColor.getBlue() + distance * (endColor.getBlue() - startColor.getBlue()));
                data[base + 3] = (int) (startColor.getAlpha() + distance * (endColor.getAlpha() - startColor.getAlpha()));
            }
        }

        raster.setPixels(0, 0, w, h, data);
        return raster;
    }
}
