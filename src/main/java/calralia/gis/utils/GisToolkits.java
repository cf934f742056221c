package calralia.gis.utils;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;

public class GisToolkits {

    private static final Random random = new Random();

    /**
     * The coordinate under a point of the map's viewport, or null where the map has none.
     */
    public static GeoCoordinate convertScreenToLatLong(GeographyMap map, Point2D point) {
        double[] ll = map.getLL(point.getX(), point.getY());
        return ll == null ? null : new GeoCoordinate(ll[0], ll[1]);
    }

    /**
     * The number rounded half up to the given count of decimals, e.g. 12.345 with 2 gives "12.35".
     */
    public static String getFormatNumber(double number, int decimalPrecision) {
        return new BigDecimal(Double.toString(number)).setScale(decimalPrecision, RoundingMode.HALF_UP).toPlainString();
    }

    public static Color getRandomColor() {
        return new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }
}
