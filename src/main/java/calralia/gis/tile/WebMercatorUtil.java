/*
 * Converts between geographic coordinates, world pixel positions, tile indices and quadkeys for
 * two tilings. One is Web Mercator, where world pixel y grows southward. The other is a lon/lat
 * grid two tiles wide by one tile high, where pixel y grows northward. Most dispatchers pick the
 * lon/lat path for type 1 and Mercator for any other type; mapSizeForType, getTileRangeTyped and
 * pixelToTileIndexSized test for type 0 instead. The usual path is coordinate to pixel to tile
 * index, then tile to bounds, with pixel-to-coordinate as the inverse. All methods are static and
 * share only three per-zoom caches, and loading the class runs a permission check that may end the
 * JVM.
 */
package calralia.gis.tile;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JOptionPane;

import calralia.GeoCoordinate;
import calralia.CalraLiaUtil;
import calralia.gis.gadget.GridBbox;
import calralia.gis.map.TilePainter;

/**
 * Tile and pixel conversions. Projection type 1 selects the lon/lat (equirectangular) tiling,
 * other types use Web Mercator.
 */
public class WebMercatorUtil {
	
	static{
		// Class initialization runs this check before any method can be used; when it returns
		// false a dialog is shown and System.exit(0) stops the program, so merely touching this
		// class can terminate the process.
		boolean isGis = CalraLiaUtil.isPermissionGIS();
		if(!isGis){
			JOptionPane.showMessageDialog(null,"You don't have the permission to use GIS development kits, and the system will exit.");
			System.exit(0);
		}
	}

	/**
	 * groundResolution and greatCircleDistance scale by this radius, so their results come out in
	 * the same unit as this value.
	 */
	private static final int EARTH_RADIUS = 6378137;
	/**
	 * The Mercator pixel conversion clamps latitude into this range, so points nearer the poles
	 * land on the top or bottom pixel row.
	 */
	private static final double MERCATOR_MIN_LAT = -85.05112878;
	private static final double MERCATOR_MAX_LAT = 85.05112878;
	private static final double MIN_LATITUDE = -90;
	private static final double MAX_LATITUDE = 90;
	private static final double MIN_LONGITUDE = -180;
	private static final double MAX_LONGITUDE = 180;

	/**
	 * These caches are indexed by zoom, so any path that uses them accepts zoom 0 to 21 only; a
	 * higher zoom throws ArrayIndexOutOfBoundsException. An entry of 0 or null means it has not
	 * been computed yet.
	 */
	private static final double[] DEGREES_PER_TILE_CACHE = new double[22];
	private static final double[] PIXELS_PER_DEGREE_CACHE = new double[22];
	private static final Dimension[] WORLD_SIZE_CACHE = new Dimension[22];

	/**
	 * Equator circumference times cos(latitude), divided by the world width in pixels for
	 * 256-pixel tiles. At zoom 0 and latitude 0 that is 2π·6378137/256, about 156543 radius units
	 * per pixel.
	 */
	private static double groundResolution(int zoom, double latitude) {
		return 2 * Math.PI * EARTH_RADIUS * Math.cos(latitude * Math.PI / 180) / (256 * Math.pow(2, zoom));
	}

	private static Dimension worldSizeAtZoom(int zoom) {
		return worldSize(zoom, 256, 256);
	}

	/**
	 * Each side is tile size times 2^zoom; zoom 3 with 256-pixel tiles gives 2048×2048.
	 */
	private static Dimension worldSize(int zoom, int tileWidth, int tileHeight) {
		double worldWidth = tileWidth * Math.pow(2, zoom);
		double worldHeight = tileHeight * Math.pow(2, zoom);
		return new Dimension((int) worldWidth, (int) worldHeight);
	}

	public static int longitudeToTileX(double longitude, int zoom) {
		return longitudeToTileXSized(longitude, zoom, 256);
	}

	/**
	 * Floors the rounded pixel X over the tile width. Longitude 0 at zoom 1 gives pixel 256, so
	 * column 1.
	 */
	public static int longitudeToTileXSized(double longitude, int zoom, int tileWidth) {
		return (int) Math.floor(longitudeToPixelX(longitude, zoom, tileWidth)/((double)tileWidth));
	}

	public static int latitudeToTileY(double latitude, int zoom) {
		return latitudeToTileYSized(latitude, zoom, 256);
	}

	/**
	 * Latitude 0 at zoom 1 gives pixel y 256 with 256-pixel tiles, so row 1; the rows above it are
	 * further north.
	 */
	public static int latitudeToTileYSized(double latitude, int zoom, int tileHeight) {
		return (int) Math.floor(latitudeToPixelY(latitude, zoom, tileHeight)/ ((double)tileHeight));
	}

	/**
	 * Emits one digit per zoom level, from the most significant bit down; each digit is the X bit
	 * plus twice the Y bit. Tile (3,5) at zoom 3 has X bits 011 and Y bits 101, giving "213". Zoom
	 * 0 gives an empty string.
	 */
	public static String quadKey(int tileX, int tileY, int zoom) {
		StringBuilder key = new StringBuilder();
		for (int i = zoom; i > 0; --i) {
			int digit = 0;
			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0) {
				++digit;
			}
			if ((tileY & mask) != 0) {
				digit += 2;
			}
			key.append(digit);
		}
		return key.toString();
	}

	/**
	 * Zoom is the key length, and '0' or any other character adds no bits. With "213", X gets
	 * masks 2 and 1 (giving 3) and Y gets masks 4 and 1 (giving 5), which undoes quadKey.
	 */
	public static Point2D quadKeyToTile(String quadKey) {
		int tileX = 0;
		int tileY = 0;
		int zoom = quadKey.length();
		for (int i = zoom; i > 0; --i) {
			int mask = 1 << (i - 1);
			switch (quadKey.charAt(zoom - i)) {
			case '1':
				tileX |= mask;
				break;
			case '2':
				tileY |= mask;
				break;
			case '3':
				tileX |= mask;
				tileY |= mask;
				break;
			default:
			}
		}
		return new Point2D.Double(tileX, tileY);
	}

	/**
	 * Gives the map size in tiles, not pixels. Type 1 at zoom 2 is 8×4, because the lon/lat world
	 * is twice as wide as it is high; any other type at zoom 2 is 4×4.
	 */
	public static Dimension mapSizeForProjection(int zoom, int type) {
		if (1 == type) {
			double mapSize = Math.pow(2.0D, zoom);
			return new Dimension((int) (2 * mapSize), (int) (mapSize));
		} else {
			int mapSize = (int) Math.pow(2.0D, zoom);
			return new Dimension(mapSize, mapSize);
		}
	}

	public static Dimension mapSize(int zoom, int type) {
		return mapSizeForType(zoom, type, 256, 256);
	}

	/**
	 * Gives the size in pixels. Type 0 is square, and every other type is twice as wide as high;
	 * zoom 1 with 256-pixel tiles gives 1024×512 for them.
	 */
	public static Dimension mapSizeForType(int zoom, int type, int tileWidth, int tileHeight) {
		if (type == 0) {
			return worldSize(zoom, tileWidth, tileHeight);
		} else {
			return worldSizeRect(zoom, tileWidth, tileHeight);
		}
	}

	/**
	 * Longitude is clamped to ±180 and mapped linearly onto 0..1, then scaled by the world width
	 * tileWidth << zoom.
	 */
	private static int longitudeToPixelX(double longitude, int zoom, int tileWidth) {
		double val = (clamp(longitude, MIN_LONGITUDE, MAX_LONGITUDE) + 180) / 360;
		double pixel = val * scaleByZoom(zoom, tileWidth);
		// Adding 0.5 before floor rounds to the nearest pixel. The clamp keeps longitude 180 on
		// the last pixel (255 at zoom 0 with 256-pixel tiles), not one past the map.
		return (int) Math.floor(clamp(pixel + 0.5, 0, scaleByZoom(zoom, tileWidth) - 1));
	}

	private static int latitudeToPixelY(double latitude, int zoom, int tileHeight) {
		// Clamping to the Mercator limits keeps sinLatitude away from ±1, where the log term below
		// would go to infinity.
		double clipLatitude = clamp(latitude, MERCATOR_MIN_LAT, MERCATOR_MAX_LAT);
		double sinLatitude = Math.sin(clipLatitude * Math.PI / 180);
		// val runs from 0 at the northern limit to 1 at the southern one. At latitude 0 the log is
		// log(1) = 0, so val = 0.5, which is pixel 128 at zoom 0 with 256-pixel tiles.
		double val = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		double pixel = val * scaleByZoom(zoom, tileHeight);
		// Rounds and clamps the same way as longitudeToPixelX, so latitudes at the limits stay on
		// the first or last pixel row.
		return (int) Math.floor(clamp(pixel + 0.5, 0, scaleByZoom(zoom, tileHeight) - 1));
	}

	public static int longitudeToTileColumn(double longitude, int zoom) {
		return longitudeToTileColumnSized(longitude, zoom, 256);
	}

	/**
	 * Works from the same rounded, clamped pixel X as longitudeToTileXSized. Longitude 180 lands
	 * on the last pixel, so it stays in the last column.
	 */
	public static int longitudeToTileColumnSized(double longitude, int zoom, int tileWidth) {
		return (int) Math.floor(longitudeToPixelX(longitude, zoom, tileWidth)/ (double)tileWidth);
	}

	public static int latitudeToTileRow(double latitude, int zoom) {
		return latitudeToTileRowSized(latitude, zoom, 256);
	}

	public static int latitudeToTileRowSized(double latitude, int zoom, int tileHeight) {
		return (int) Math.floor(latitudeToPixelY(latitude, zoom, tileHeight)/(double)tileHeight);
	}

	/**
	 * Returns the western edge of a Mercator tile column; column 1 at zoom 1 gives 0°. It depends
	 * on the tile count 2^zoom only, not on the tile size.
	 */
	public static double tileToLongitude(int tileX, int zoom) {
		return (tileX / Math.pow(2, zoom)) * 360 - 180;
	}

	private static MapTile tileForCoordinate(int zoom, GeoCoordinate coord) {
		return tileForCoordinateSized(zoom, coord, 256, 256);
	}

	/**
	 * The MapTile constructor takes the row before the column, so tileY is passed first.
	 */
	private static MapTile tileForCoordinateSized(int zoom, GeoCoordinate coord, int tileWidth, int tileHeight) {
		int tileX = longitudeToTileColumn(coord.getLongitude(), zoom);
		int tileY = latitudeToTileRow(coord.getLatitude(), zoom);
		return new MapTile(zoom, tileY, tileX,tileWidth,tileHeight);
	}

	/**
	 * Mercator tiles have their origin at the top-left corner; width 256, column 2 and row 1 give
	 * bounds (512, 256, 256, 256).
	 */
	public static void updateTileBounds(MapTile t) {
		double startX = t.getWidth() * t.getColumn();
		double startY = t.getHeight() * t.getRow();
		t.setBounds(new Rectangle2D.Double(startX, startY, t.getWidth(), t.getHeight()));
	}

	private static Point2D coordinateToPixel(GeoCoordinate coord, int zoom) {
		return latLonToPixel(coord.getLatitude(), coord.getLongitude(), zoom);
	}

	private static Point2D coordinateToPixelSized(GeoCoordinate coord, int zoom, int tileWidth, int tileHeight) {
		return latLonToPixelSized(coord.getLatitude(), coord.getLongitude(), zoom, tileWidth, tileHeight);
	}

	private static Point2D latLonToPixel(double latitude, double longitude, int zoom) {
		return latLonToPixelSized(latitude, longitude, zoom, 256, 256);
	}

	/**
	 * Both components are whole pixels, because the pixel helpers round, even though they are
	 * returned as doubles.
	 */
	private static Point2D latLonToPixelSized(double latitude, double longitude, int zoom, int tileWidth, int tileHeight) {
		double pixelX = longitudeToPixelX(longitude, zoom, tileWidth);
		double pixelY = latitudeToPixelY(latitude, zoom, tileHeight);
		return new Point2D.Double(pixelX, pixelY);
	}

	private static GeoCoordinate pixelToCoordinate(Point2D pixel, int zoom) {
		return pixelXYToCoordinate(pixel.getX(), pixel.getY(), zoom);
	}

	private static GeoCoordinate pixelXYToCoordinate(double pixelX, double pixelY, int zoom) {
		return pixelXYToCoordinateSized(pixelX, pixelY, zoom, 256, 256);
	}

	/**
	 * Inverse Mercator. The pixel is clamped to the map and normalised to x in −0.5..0.5 and y
	 * going downward from 0.5 at the top; latitude then comes from the inverse Gudermannian. The
	 * centre pixel (128,128) at zoom 0 gives x = y = 0, so atan(1) = π/4 and latitude 90 − 90 = 0.
	 * GeoCoordinate is built longitude first.
	 */
	private static GeoCoordinate pixelXYToCoordinateSized(double pixelX, double pixelY, int zoom, int tileWidth, int tileHeight) {
		double mapSize = scaleByZoom(zoom, tileWidth);
		double mapHeight = scaleByZoom(zoom, tileHeight);
		// Clamping to mapSize − 1 means the right edge maps to just short of +180.
		double x = (clamp(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		double y = 0.5 - (clamp(pixelY, 0, mapHeight - 1) / mapHeight);
		double longitude = 360 * x;
		double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
		return new GeoCoordinate(longitude, latitude);
	}

	private static double clamp(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/**
	 * Same inverse as pixelXYToCoordinateSized, but with one 256-pixel map size used for both
	 * axes.
	 */
	public static GeoCoordinate pixelXYToCoordinateAtZoom(double pixelX, double pixelY, int zoom) {
		double mapSize = mapWidth(zoom);
		double x = (clamp(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		double y = 0.5 - (clamp(pixelY, 0, mapSize - 1) / mapSize);
		double longitude = 360 * x;
		double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
		return new GeoCoordinate(longitude, latitude);
	}

	public static int mapWidth(int zoom) {
		return scaleByZoom(zoom, 256);
	}

	/**
	 * Multiplies by 2^zoom with a shift, so zoom 3 and scale 256 give 2048. Java takes int shift
	 * counts modulo 32, and 256 << 23 already exceeds the int range.
	 */
	public static int scaleByZoom(int zoom, int scale) {
		return scale << zoom;
	}

	/**
	 * Converts to world pixels and subtracts the rectangle's minimum corner, giving a position
	 * inside that viewport.
	 */
	private static Point2D coordinateToRectPixel(GeoCoordinate coord, Rectangle2D rect, int zoom, int tileWidth, int tileHeight) {
		double x = longitudeToPixelX(coord.getLongitude(), zoom, tileWidth);
		double y = latitudeToPixelY(coord.getLatitude(), zoom, tileHeight);
		return new Point2D.Double(x - rect.getMinX(), y - rect.getMinY());
	}

	/**
	 * Half of each offset uses integer division (offsetX 5 gives 2), minus the pixel movement from
	 * `from` to `to`. With offsetX 800 and a movement of 100 pixels east, x is 300.
	 */
	private static Point2D coordinateOffset(GeoCoordinate from, GeoCoordinate to, int offsetX, int offsetY, int zoom, int tileWidth, int tileHeight) {
		Point2D fromPixel = coordinateToPixelSized(from, zoom, tileWidth, tileHeight);
		Point2D toPixel = coordinateToPixelSized(to, zoom, tileWidth, tileHeight);
		double movingX = toPixel.getX() - fromPixel.getX();
		double movingY = toPixel.getY() - fromPixel.getY();
		double x = offsetX / 2 - movingX;
		double y = offsetY / 2 - movingY;
		return new Point2D.Double(x, y);
	}

	/**
	 * Returns {minColumn, minRow, maxColumn, maxRow}; the minimum row comes from maxy because
	 * Mercator rows grow southward.
	 */
	public static int[] getTileIndices(GridBbox bbox, int zoom) {
		int[] tileRange = new int[4];
		tileRange[0] = longitudeToTileX(bbox.getMinx(), zoom);
		tileRange[1] = latitudeToTileY(bbox.getMaxy(), zoom);
		tileRange[2] = longitudeToTileX(bbox.getMaxx(), zoom);
		tileRange[3] = latitudeToTileY(bbox.getMiny(), zoom);
		return tileRange;
	}

	/**
	 * Only type 1 produces a box; any other type returns null.
	 */
	public static GridBbox getGridBbox(int type, int zoom, int tileX, int tileY) {
		GridBbox bbox = null;
		if (1 == type) {
			bbox = tileGridBbox(zoom, tileX, tileY);
		}
		return bbox;
	}

	/**
	 * Type 1 uses the north-west origin set by updateTileOffsetBounds, and other types the
	 * top-left origin set by updateTileBounds; the bounds are stored in the tile and then read
	 * back from it.
	 */
	public static Rectangle2D getTileBounds(MapTile tile, int type) {
		if (tile != null) {
			if (1 == type) {
				updateTileOffsetBounds(tile);
			} else {
				updateTileBounds(tile);
			}
		}
		return tile.getBounds();
	}

	public static MapTile getTile(GeoCoordinate coord, int zoom, int type) {
		return getTileSized(coord, zoom, type, 256, 256);
	}

	public static MapTile getTileSized(GeoCoordinate coord, int zoom, int type, int tileWidth, int tileHeight) {
		if (1 == type) {
			return tileForCoordinateDims(zoom, coord, tileWidth, tileHeight);
		} else {
			return tileForCoordinateSized(zoom, coord, tileWidth, tileHeight);
		}
	}

	/**
	 * The row goes through pixelToTileIndexSized, so a negative y truncates toward zero for type 0
	 * and floors for other types; the column is always floored.
	 */
	public static MapTile createTileAt(double x, double y, int zoom, int type, int tileWidth, int tileHeight) {
		return new MapTile(zoom, pixelToTileIndexSized(y, type, tileHeight), pixelToTile(x, tileWidth), tileWidth, tileHeight);
	}

	public static Point2D getRectPixel(GeoCoordinate coord, Rectangle2D rect, int zoom, int type, int tileWidth, int tileHeight) {
		if (1 == type) {
			return rectRelativePixel(coord, rect, zoom, tileWidth, tileHeight);
		} else {
			return coordinateToRectPixel(coord, rect, zoom, tileWidth, tileHeight);
		}
	}

	public static Point2D getPixelOffset(GeoCoordinate from, GeoCoordinate to, int offsetX, int offsetY, int zoom, int type, int tileWidth, int tileHeight) {
		if (1 == type) {
			return coordinateOffsetScaled(from, to, offsetX, offsetY, zoom, tileWidth, tileHeight);
		} else {
			return coordinateOffset(from, to, offsetX, offsetY, zoom, tileWidth, tileHeight);
		}
	}

	public static GeoCoordinate pixelToCoordinateZoom(double x, double y, int zoom, int type) {
		return pixelToCoordinateTyped(x, y, zoom, type, 256, 256);
	}

	public static GeoCoordinate pixelToCoordinateTyped(double x, double y, int zoom, int type, int tileWidth, int tileHeight) {
		if (1 == type) {
			return tilePixelToCoordinate(x, y, zoom, tileWidth, tileHeight);
		} else {
			return pixelXYToCoordinateSized(x, y, zoom, tileWidth, tileHeight);
		}
	}

	/**
	 * Builds a width×height viewport centred on coord in world pixels, with the halves taken by
	 * integer division. The offset is read as a point inside that viewport and turned back into a
	 * coordinate.
	 */
	public static GeoCoordinate shiftCoordinate(double offsetX, double offsetY, GeoCoordinate coord, int width, int height, int zoom, int type, int tileWidth, int tileHeight) {
		Point2D coordinatePixel = coordinateToPixelTyped(coord, zoom, type, tileWidth, tileHeight);
		double minX = coordinatePixel.getX() - (width / 2);
		double minY = coordinatePixel.getY() - (height / 2);
		Rectangle2D rect = new Rectangle2D.Double(minX, minY, width, height);
		return rectPixelToCoordinateTyped(offsetX, offsetY, rect, zoom, type, tileWidth, tileHeight);
	}

	public static GeoCoordinate rectPixelToCoordinate(double x, double y, Rectangle2D rect, int zoom, int type) {
		return rectPixelToCoordinateTyped(x, y, rect, zoom, type, 256, 256);
	}

	public static GeoCoordinate rectPixelToCoordinateTyped(double x, double y, Rectangle2D rect, int zoom, int type, int tileWidth, int tileHeight) {
		// Screen offsets are added to the viewport's minimum corner to reach world pixels.
		double eventX = rect.getMinX() + x;
		double eventY = rect.getMinY() + y;
		// the lon/lat tiling grows upwards, so y is measured from the bottom edge
		if (type == 1) {
			// For example, minY 100 and height 400 give maxY 500, so a screen y of 50 becomes
			// world y 450.
			eventY = rect.getMaxY() - y;
		}
		return pixelToCoordinateTyped(eventX, eventY, zoom, type, tileWidth, tileHeight);
	}

	/**
	 * Moves the centre opposite to the drag so the map follows the pointer: dragging 10 pixels
	 * right moves the centre pixel 10 left. In type 0 the world y grows downward, so the y delta
	 * is subtracted. For other types y grows northward, so its sign is flipped first.
	 */
	public static GeoCoordinate panCoordinate(TilePainter painter, Point2D pressedPoint, Point2D draggedPoint) {
		int type = painter.getProjectionType();
		int zoom = painter.getZoom();
		Point2D coordinatePixel = coordinateToPixelZoom(painter.getCenterPoint(), zoom, type);
		double moveByX = draggedPoint.getX() - pressedPoint.getX();
		double moveByY = draggedPoint.getY() - pressedPoint.getY();
		double newPixelX = coordinatePixel.getX() - moveByX;
		double newPixelY = coordinatePixel.getY() - ((type == 0) ? moveByY : (-moveByY));
		coordinatePixel = new Point2D.Double(newPixelX, newPixelY);
		return pixelToCoordinateZoom(coordinatePixel.getX(), coordinatePixel.getY(), zoom, type);
	}

	public static Point2D coordinateToPixelZoom(GeoCoordinate coord, int zoom, int type) {
		return coordinateToPixelTyped(coord, zoom, type, 256, 256);
	}

	public static Point2D coordinateToPixelTyped(GeoCoordinate coord, int zoom, int type, int tileWidth, int tileHeight) {
		if (1 == type) {
			return coordinateToWorldPixel(coord, zoom, tileWidth, tileHeight);
		} else {
			return latLonToPixelSized(coord.getLatitude(), coord.getLongitude(), zoom, tileWidth, tileHeight);
		}
	}

	/**
	 * Places the tile at refTile's position plus the index difference times offsetX or offsetY.
	 * Type 1 subtracts for rows because its rows grow northward. A null refTile, or a type other
	 * than 0 or 1, leaves the tile unchanged.
	 */
	public static void shiftTile(int type, MapTile tile, MapTile refTile, int offsetX, int offsetY) {
		if (refTile != null) {
			int refX = tile.getColumn() - refTile.getColumn();
			int refY = tile.getRow() - refTile.getRow();
			if (1 == type) {
				tile.setLocation(refTile.getX() + offsetX * refX, refTile.getY() - offsetY * refY);
			} else if (type == 0) {
				tile.setLocation(refTile.getX() + offsetX * refX, refTile.getY() + offsetY * refY);
			}
		}
	}

	/**
	 * A null rect or coord yields an empty rectangle at the origin instead of throwing.
	 */
	public static Rectangle2D centerRectAt(Rectangle2D rect, GeoCoordinate coord, int zoom, int type) {
		if (rect != null && coord != null) {
			Point2D centerPixel = coordinateToPixelZoom(coord, zoom, type);
			double x = centerPixel.getX() - rect.getWidth() / 2.0D;
			double y = centerPixel.getY() - rect.getHeight() / 2.0D;
			return new Rectangle2D.Double(x, y, rect.getWidth(), rect.getHeight());
		} else {
			return new Rectangle2D.Double();
		}
	}

	public static MapTile createTile(int zoom) {
		return new MapTile(zoom, 1, 1);
	}

	/**
	 * Always works in the lon/lat tiling (type 1), whatever tiling the tile uses. A viewport
	 * centred on coord is intersected with the whole world map, and the tile takes the size and
	 * the geographic box of that overlap.
	 */
	public static void clipTileToRect(MapTile tile, Rectangle2D rect, GeoCoordinate coord) {
		if (rect == null) {
			return;
		}
		int type = 1;
		int zoom = tile.getZoom();
		Rectangle2D centeredRect = centerRectAt(rect, coord, zoom, type);
		Dimension mapSize = mapSize(zoom, type);
		Rectangle2D mapBounds = new Rectangle2D.Double(0, 0, mapSize.getWidth(), mapSize.getHeight());
		Rectangle2D areaRect = centeredRect.createIntersection(mapBounds);
		if (areaRect != null) {
			double minX = areaRect.getMinX();
			double minY = areaRect.getMinY();
			double maxX = areaRect.getMaxX();
			double maxY = areaRect.getMaxY();
			tile.setWidth((int) (maxX - minX));
			tile.setHeight((int) (maxY - minY));
			// Latitude grows with y in type 1, so (minX, maxY) is the north-west corner and (maxX,
			// minY) the south-east one; the box is assembled as west, south, east, north.
			GeoCoordinate minCoord = pixelToCoordinateZoom(minX, maxY, zoom, type);
			GeoCoordinate maxCoord = pixelToCoordinateZoom(maxX, minY, zoom, type);
			tile.setBbox(new GridBbox(minCoord.getLongitude(), maxCoord.getLatitude(), maxCoord.getLongitude(), minCoord.getLatitude()));
		}
	}

	/**
	 * Type 0 gets Mercator tile indices, and any other type gets lon/lat indices.
	 */
	public static int[] getTileRangeTyped(GridBbox bbox, int projectionType, int zoom) {
		if (projectionType == 0) {
			return getTileIndices(bbox, zoom);
		} else {
			return getTileRange(bbox, zoom);
		}
	}

	/**
	 * Returns {minColumn, minRow, maxColumn, maxRow}, with minRow taken from miny because lon/lat
	 * rows grow northward. At zoom 1, longitude 10 maps to pixel 540.4 and column 2, and latitude
	 * 10 maps to pixel 284.4 and row 1.
	 */
	public static int[] getTileRange(GridBbox bbox, int zoom) {
		int[] tileRange = new int[4];
		tileRange[0] = longitudeToTileIndex(bbox.getMinx(), zoom);
		tileRange[1] = latitudeToTileIndex(bbox.getMiny(), zoom);
		tileRange[2] = longitudeToTileIndex(bbox.getMaxx(), zoom);
		tileRange[3] = latitudeToTileIndex(bbox.getMaxy(), zoom);
		return tileRange;
	}

	/**
	 * Each tile covers degreesPerTile in both directions, counted from (−180, −90). At zoom 1 the
	 * tile (2,1) spans longitude 0..90 and latitude 0..90.
	 */
	private static GridBbox tileGridBbox(int zoom, int tileX, int tileY) {
		double degreesPerTile = degreesPerTile(zoom);
		double minx = MIN_LONGITUDE + degreesPerTile * tileX;
		double miny = MIN_LATITUDE + degreesPerTile * tileY;
		double maxx = minx + degreesPerTile;
		double maxy = miny + degreesPerTile;
		return new GridBbox(minx, miny, maxx, maxy);
	}

	/**
	 * Always assumes 256-pixel tiles: zoom 0 gives 256/180, about 1.42 pixels per degree.
	 */
	private static double pixelsPerDegree(int zoom) {
		double pixelsPerDegree = PIXELS_PER_DEGREE_CACHE[zoom];
		if (pixelsPerDegree == 0) {
			pixelsPerDegree = 256d / degreesPerTile(zoom);
			PIXELS_PER_DEGREE_CACHE[zoom] = pixelsPerDegree;
		}
		return pixelsPerDegree;
	}

	/**
	 * 180/2^zoom degrees per tile: zoom 0 gives 180, so the world is two tiles across 360° and one
	 * tile across 180°. The value is never zero for a valid zoom, so the zero test marks an entry
	 * that has not been computed.
	 */
	private static double degreesPerTile(int zoom) {
		double degreesPerTile = DEGREES_PER_TILE_CACHE[zoom];
		if (degreesPerTile == 0) {
			degreesPerTile = 180d / Math.pow(2, zoom);
			DEGREES_PER_TILE_CACHE[zoom] = degreesPerTile;
		}
		return degreesPerTile;
	}

	/**
	 * The lon/lat counterpart of coordinateOffset: degree differences are scaled linearly by
	 * pixelsPerDegree. A northward move lowers y, matching screen coordinates.
	 */
	private static Point2D coordinateOffsetScaled(GeoCoordinate from, GeoCoordinate to, int offsetX, int offsetY, int zoom, int tileWidth, int tileHeight) {
		double x = offsetX / 2 - (to.getLongitude() - from.getLongitude()) * pixelsPerDegree(zoom);
		double y = offsetY / 2 - (to.getLatitude() - from.getLatitude()) * pixelsPerDegree(zoom);
		return new Point2D.Double(x, y);
	}

	/**
	 * Returns x relative to the rectangle's left edge, and y equal to rect.getMaxY() minus the
	 * world y. With minY 0, height 400 and world y 300, the centre is 200, y is 100 and the result
	 * is 100, measured down from the top.
	 */
	private static Point2D rectRelativePixel(GeoCoordinate coord, Rectangle2D rect, int zoom, int tileWidth, int tileHeight) {
		double x = longitudeToPixelSized(coord.getLongitude(), zoom, tileWidth);
		double y = latitudeToPixel(coord.getLatitude(), zoom, tileHeight) - (rect.getMaxY() + rect.getMinY()) / 2.0D;
		return new Point2D.Double(x - rect.getMinX(), (rect.getHeight()) / 2.0D - y);
	}

	public static void updateTileOffsetBounds(MapTile t) {
		// Example: width 256, column 2, row 0 gives origin (512, 256), the tile's north-west corner.
		double startX = t.getWidth() * t.getColumn();
		// Row + 1 is used because lon/lat rows grow northward, so a tile's upper edge lies one
		// tile height above its row start.
		double startY = t.getHeight() * (t.getRow() + 1);
		t.setBounds(new Rectangle2D.Double(startX, startY, t.getWidth(), t.getHeight()));
	}

	/**
	 * Tile indices use the linear lon/lat pixels, and the row is again passed before the column.
	 */
	private static MapTile tileForCoordinateDims(int zoom, GeoCoordinate coord, int tileWidth, int tileHeight) {
		int tileX = longitudeToTileIndexSized(coord.getLongitude(), zoom, tileWidth);
		int tileY = latitudeToTileIndexSized(coord.getLatitude(), zoom, tileHeight);
		return new MapTile(zoom, tileY, tileX, tileWidth, tileHeight);
	}

	/**
	 * Maps linearly onto a world 2·tileWidth·2^zoom pixels wide and tileHeight·2^zoom pixels high.
	 * At zoom 0 with 256-pixel tiles, (0,0) becomes (256,128). Unlike the Mercator path, the
	 * result is not rounded.
	 */
	public static Point2D coordinateToWorldPixel(GeoCoordinate coord, int zoom, int tileWidth, int tileHeight) {
		double mapX = ((coord.getLongitude() + 180) / 360);
		double mapY = ((coord.getLatitude() + 90) / 180);
		// cached per zoom level, and made anew when the tile size differs from the cached one's
		Dimension worldSize = WORLD_SIZE_CACHE[zoom];
		// The expected size is recomputed with shifts and compared with the cached entry. A cached
		// entry built for another tile size is replaced, so alternating tile sizes rebuild the
		// entry on every call.
		if (worldSize == null || worldSize.width != tileWidth << (zoom + 1) || worldSize.height != tileHeight << zoom) {
			worldSize = worldSizeDims(zoom, tileWidth, tileHeight);
			WORLD_SIZE_CACHE[zoom] = worldSize;
		}
		double x = worldSize.width * mapX;
		double y = worldSize.height * mapY;
		return new Point2D.Double(x, y);
	}

	/**
	 * Casts 2^zoom to int before multiplying, which is exact for whole zoom levels.
	 */
	private static Dimension worldSizeDims(int zoom, int tileWidth, int tileHeight) {
		double mapSize = Math.pow(2.0D, zoom);
		return new Dimension((int) mapSize * 2 * tileWidth, (int) mapSize * tileHeight);
	}

	private static Dimension worldSizeRect(int zoom, int tileWidth, int tileHeight) {
		double mapSize = Math.pow(2.0D, zoom);
		return new Dimension((int) (mapSize * 2 * tileWidth), (int) (mapSize * tileHeight));
	}

	public static double longitudeToPixel(double longitude, int zoom) {
		return longitudeToPixelSized(longitude, zoom, 256);
	}

	/**
	 * Not clamped, so longitudes beyond ±180 give pixels outside the map. At zoom 0, longitude 0
	 * gives 180·256/180 = 256.
	 */
	public static double longitudeToPixelSized(double longitude, int zoom, int tileWidth) {
		return (longitude - MIN_LONGITUDE) * tileWidth / degreesPerTile(zoom);
	}

	public static int longitudeToTileIndex(double longitude, int zoom) {
		return longitudeToTileIndexSized(longitude, zoom, 256);
	}

	public static int longitudeToTileIndexSized(double longitude, int zoom, int tileWidth) {
		return (int) pixelToTile(longitudeToPixelSized(longitude, zoom, tileWidth), tileWidth);
	}

	public static int latitudeToTileIndex(double latitude, int zoom) {
		return latitudeToTileIndexSized(latitude, zoom, 256);
	}

	/**
	 * Passes type 1 so that a negative pixel is floored instead of truncated.
	 */
	public static int latitudeToTileIndexSized(double latitude, int zoom, int tileHeight) {
		return pixelToTileIndexSized(latitudeToPixel(latitude, zoom, tileHeight), 1, tileHeight);
	}

	/**
	 * Grows northward from −90: at zoom 0, latitude 0 gives 256·90/180 = 128.
	 */
	public static double latitudeToPixel(double latitude, int zoom, int tileHeight) {
		return (tileHeight) * (latitude - MIN_LATITUDE) / degreesPerTile(zoom);
	}

	/**
	 * Flooring sends negative pixels to negative tiles, so pixel −1 is in tile −1.
	 */
	public static int pixelToTile(double pixel, int tileWidth) {
		return (int) Math.floor(pixel / tileWidth);
	}

	public static int pixelToTileIndex(double pixel, int type) {
		return pixelToTileIndexSized(pixel, type, 256);
	}

	/**
	 * For type 0 the cast truncates toward zero, so pixel −1 lands in tile 0; other types floor it
	 * to −1.
	 */
	public static int pixelToTileIndexSized(double pixel, int type, int tileHeight) {
		if (type == 0) {
			return (int) (pixel / tileHeight);
		} else {
			return (int) Math.floor(pixel / tileHeight);
		}
	}

	/**
	 * Inverse of longitudeToPixelSized and latitudeToPixel: at zoom 0 with 256-pixel tiles, pixel
	 * (256,128) gives (0,0).
	 */
	public static GeoCoordinate tilePixelToCoordinate(double pixelX, double pixelY, int zoom, int tileWidth, int tileHeight) {
		double lon = (MIN_LONGITUDE + (pixelX * degreesPerTile(zoom)) / tileWidth);
		double lat = (pixelY * degreesPerTile(zoom)) / tileHeight + MIN_LATITUDE;
		return new GeoCoordinate(lon, lat);
	}

	private static Point2D lonLatToPixel(double x, double y, int zoom, int tileWidth, int tileHeight) {
		double pixX = longitudeToPixelSized(x, zoom, tileWidth);
		double pixY = latitudeToPixel(y, zoom, tileHeight);
		return new Point2D.Double(pixX, pixY);
	}

	/**
	 * Centimetres are turned into metres, then into nautical miles using the constant, then into
	 * degrees at 60 per degree. For example, 11,118,000 cm is 111,180 m, which is 60 nautical
	 * miles and so 1 degree.
	 */
	public static double centimetersToDegrees(double distance) {
		final double METERS_IN_NM = 1853;
		return distance / 100 / METERS_IN_NM / 60;
	}

	/**
	 * Spherical law of cosines on colatitudes, scaled by EARTH_RADIUS. Two equator points 90°
	 * apart give acos(0) = π/2, so the result is the radius times π/2.
	 */
	public static double greatCircleDistance(double lon1, double lat1, double lon2, double lat2) {
		double distance = EARTH_RADIUS * Math.acos(Math.cos(Math.toRadians(90 - lat1)) * Math.cos(Math.toRadians(90 - lat2)) + Math.sin(Math.toRadians(90 - lat1)) * Math.sin(Math.toRadians(90 - lat2)) * Math.cos(Math.toRadians(lon1 - lon2)));
		return Math.abs(distance);
	}

}
