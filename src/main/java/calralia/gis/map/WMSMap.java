/*
 * Keeps a list of tile layers together with the map view (centre, zoom, pixel viewport and
 * projection type) and turns that state into painting, coordinate conversion and listener events.
 * Each view setter rebuilds viewportBounds from viewport, centre, zoom and projection; all of them
 * except setProjectionType then fire a numbered MapEvent, so conversions made by listeners see the
 * new placement. The layer list is guarded by its own monitor, its order is paint order, and layer
 * changes go out as MapLayerChangedEvents. Back and forward feed an UndoManager with the view held
 * before the latest change. Feature selection queries a WFS server named in GisManager settings,
 * and the preload methods walk tile ranges on a background thread.
 */
package calralia.gis.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import calralia.GeoCoordinate;
import calralia.CalraLiaUtil;
import calralia.gis.GeographyFeature;
import calralia.gis.GeographyLayer;
import calralia.gis.GisManager;
import calralia.gis.event.MapEvent;
import calralia.gis.event.MapLayerChangedEvent;
import calralia.gis.event.MapLayerListener;
import calralia.gis.event.MapListener;
import calralia.gis.gadget.CacheTile;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.ogc.WFSRequest;
import calralia.gis.ogc.WFSUtils;
import calralia.gis.ogc.WMSUtils;
import calralia.gis.ogc.conditions.ComparisonOperateCondition;
import calralia.gis.ogc.conditions.SpatialOperateCondition;
import calralia.gis.utils.GisToolkits;
import calralia.map.AbstractGeographyMap;
import calralia.map.GisToolbarRegistry;
import calralia.map.MapViewUndoEdit;
import calralia.map.impl.stats.CacheStats;
import calralia.internal.map.text.TextMetricsUtil;
import calralia.gis.tile.MapTile;
import calralia.gis.tile.WebMercatorUtil;
import calralia.internal.map.tile.api.TileGeographyMap;
import calralia.map.cache.tile.ImageTile;
import calralia.map.listener2.LayerBoundsListener;
import calralia.map.listener2.TileCenterListener;
import calralia.map.listener2.TileViewportListener;
import calralia.map.listener2.TileZoomListener;
import calralia.map.layer.DefaultTileLayer;
import calralia.map.layer.TileLayer;
import calralia.map.listener.MapLayerListenerList;
import calralia.map.listener.MapListenerList;
import calralia.tile.source.MercatorTileProvider;
import calralia.tile.source.TileProvider;
import calralia.map.impl.tile.icon.TileIcons;

public class WMSMap extends AbstractGeographyMap implements TilePainter, PropertyChangeListener, TileGeographyMap {

	static {
		if(!CalraLiaUtil.isPermissionGIS()){
			JOptionPane.showMessageDialog(null, "You don't have the permission to use GIS development kits, and the system will exit.");
			System.exit(0);
		}
		GisToolbarRegistry.init();
	}
	/**
	 * Viewport placed in world-pixel space around centerPoint at the current zoom and projection.
	 * It is the base that getXY, getLL, getMapArea and the grid all work from.
	 */
	private Rectangle2D viewportBounds;
	/**
	 * TileLayer objects in paint order: index 0 is drawn first, so later entries cover earlier
	 * ones. Structural changes lock on this list itself.
	 */
	private List layers;
	/**
	 * Index of the layer queries work on, where -1 means none. addLayerInternal increments it for
	 * each added layer, so after adding layers to an empty map it points at the newest one.
	 */
	private int queryLayerIndex = -1;
	private GeoCoordinate centerPoint;
	private int zoom;
	private Rectangle viewport;
	private GridBbox cachedBbox;
	private GridBbox extent;
	private int mapMode;
	/**
	 * Passed to every WebMercatorUtil conversion. It starts at 1 and is then set to the origin
	 * corner of the tile source of the layer added most recently.
	 */
	private int projectionType;
	private Color groundingColor;
	private MapLayerListenerList layerListeners;
	private MapListenerList mapListeners;
	private Component component;
	private static final BasicStroke GRID_STROKE = new BasicStroke(0.1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, new float[]{2.0f, 2.0f}, 0.0f);
	private UndoManager undoManager = new UndoManager();
	/**
	 * The centre and zoom before their latest change since the view was last recorded, restored
	 * or went back or forward to: what going back returns to.
	 */
	private GeoCoordinate centerBefore;
	private int zoomBefore;
	private boolean supportingBackAndForward;
	private String overviewTitle;
	private List selectedFeatures;
	private Color selectedFilledColor;
	private Color selectedStrokeColor;
	private boolean mouseWheelZoomEnabled = true;
	private GridBbox limitedArea;
	/**
	 * Pixel gap between a grid line's start point and its label, added on top of the label's text
	 * height.
	 */
	private int labelOffset = 3;
	/**
	 * When non-null, the allowed zoom values, sorted by adjustZoomLimits; setZoom snaps requests
	 * onto them. When null, the requested zoom is kept unchanged within the limits.
	 */
	private int[] zoomLevels;
	private Color gradientColor;
	private Rectangle2D areaCache;

	/**
	 * The layer list, projection type and both listener lists are built before initialize runs,
	 * because initialize registers the default listeners into those lists.
	 */
	public WMSMap() {
		layers = new ArrayList();
		projectionType = 1;
		layerListeners = new MapLayerListenerList();
		mapListeners = new MapListenerList();
		initialize();
		setSupportingBackAndForward(true);
		// The undo history length comes from the GisManager registration and is handed to the
		// UndoManager.
		setBackAndForwardLimit(GisManager.getRegisteredMapBackAndForwardLimit());
	}

	/**
	 * Selection fill and stroke colours are picked at random per map instance, and mapMode starts
	 * at -1.
	 */
	private void initialize() {
		mapMode = -1;
		selectedFilledColor = GisToolkits.getRandomColor();
		selectedStrokeColor = GisToolkits.getRandomColor();
		selectedFeatures = new ArrayList();
		registerDefaultListeners();
	}

	@Override
	public Rectangle2D getViewportBounds(){
		return viewportBounds;
	}
	
	/**
	 * The layer bounds listener joins the layer listener list; the centre, viewport and zoom
	 * listeners receive MapEvents sent through fireMapEvent.
	 */
	private void registerDefaultListeners() {
		addMapLayerListeren(new LayerBoundsListener(this));
		addMapListener(new TileCenterListener());
		addMapListener(new TileViewportListener());
		addMapListener(new TileZoomListener());
	}

	public void fireMapEvent(MapEvent event) {
		mapListeners.fireMapChanged(event);
	}

	@Override
	public void addMapListener(MapListener listener) {
		mapListeners.addListener(listener);
	}

	@Override
	public void removeMapListener(MapListener listener) {
		mapListeners.removeListener(listener);
	}

	public Object[] getMapListeners() {
		return mapListeners.getListeners();
	}

	@Override
	public void addMapLayerListeren(MapLayerListener listener) {
		layerListeners.addListener(listener);
	}

	@Override
	public void removeMapLayerListener(MapLayerListener listener) {
		layerListeners.removeListener(listener);
	}

	public void fireLayerChanged(MapLayerChangedEvent event) {
		layerListeners.fireLayerChanged(event);
	}

	public Object[] getLayerListeners() {
		return layerListeners.getListeners();
	}

	@Override
	public void addLayer(String url, int type, String title) {
		// Looks the layer up through WMSUtils using the resolved title, then picks its extent: the
		// lat/lon box first, the declared bounding box next, and the whole world (-180, -90, 180,
		// 90) last. When the lookup yields nothing, the layer is added without a box and with
		// EPSG:4326, which the six-argument overload turns into the world box for ordinary types.
		// The caller's raw title is passed on and resolved again there.
		WMSLayerInfo wmslayer = WMSUtils.getLayerInfo(url, resolveLayerTitle(type, title), type);
		if(wmslayer != null){
			GridBbox gridbbox = wmslayer.getLatlonBox();
			if(gridbbox == null){
				gridbbox = wmslayer.getBoundingBox();
			}
			if(gridbbox == null){
				gridbbox = new GridBbox(-180, -90, 180, 90);
			}
			addLayer(url, type, gridbbox, wmslayer.getStyleName(), wmslayer.getSrs(), title);
		}else{
			addLayer(url, type, null, null, "EPSG:4326", title);
		}
	}

	/**
	 * A caller title wins. Without one, type 1 gets the localized GeoServer.cached text, and every
	 * other type gets the title TileIcons gives for it.
	 */
	private String resolveLayerTitle(int type, String title) {
		if(title == null){
			if(1 == type){
				return GisManager.getString("GeoServer.cached");
			}else{
				return TileIcons.titleFor(type);
			}
		}else{
			return title;
		}
	}


	@Override
	public void addLayer(String url, int type, GridBbox gridbbox, String styleName, String coordinateSystem, String title) {
		// Types 5, 6, 7, 9, 11 and 13 always span MercatorTileProvider.WORLD_BOUNDS with no
		// coordinate system, ignoring gridbbox and coordinateSystem. Any other type uses gridbbox
		// with coordinateSystem, falling back to the world box when gridbbox is null.
		title = resolveLayerTitle(type, title);
		TileLayer layer = null;
		if(5 == type){
			layer = new DefaultTileLayer(title, 5, null, MercatorTileProvider.WORLD_BOUNDS);
		}else if(6 ==  type || 7 == type || 11 ==type){
			layer = new DefaultTileLayer(title, type, null, MercatorTileProvider.WORLD_BOUNDS);
		}else if(9 ==type){
			layer = new DefaultTileLayer(title, type, null, MercatorTileProvider.WORLD_BOUNDS);
		}else if(13 ==type){
			layer = new DefaultTileLayer(title, type, null, MercatorTileProvider.WORLD_BOUNDS);
		}else{
			layer = gridbbox != null ? new DefaultTileLayer(title, type, coordinateSystem, gridbbox) : new DefaultTileLayer(title, type, coordinateSystem, new GridBbox(-180, -90, 180, 90));
		}
		if(layer != null){
			layer.setUrl(url);
			addLayerInternal(layer);
		}
	}


	@Override
	public void addLayer(String url, int type) {
		// The null title is filled in later by resolveLayerTitle from the type.
		addLayer(url, type, null);
	}

	private void addLayerInternal(TileLayer layer) {
		boolean canfireMapEvent = false;
		// A layer without a URL is refused with a message on standard error, since the URL is the
		// key that getLayerIndex and the layer events use.
		if(layer.getUrl() == null){
			System.err.println("Please specify the name of the layer");
			return;
		}
		synchronized(layers){
			// contains uses equals, so adding an equal layer a second time is ignored and fires
			// nothing.
			if(!layers.contains(layer)){
				layers.add(layer);
				// The new layer takes the map's current viewport and zoom, so it paints in step
				// with the layers already present.
				layer.setViewport(getViewport());
				layer.setZoom(getZoom());
				// Registering the map lets propertyChange turn this layer's visibility changes
				// into layer events.
				layer.addLayerListener(this);
				queryLayerIndex++;
				canfireMapEvent = true;
			}
		}
		// These steps run outside the lock. The map projection follows the origin corner of the
		// layer just added, and setProjectionType rebuilds viewportBounds before event 0 goes out.
		if(canfireMapEvent){
			setProjectionType(layer.getTileSource().getOriginCorner());
			fireLayerChanged(new MapLayerChangedEvent(layer.getUrl(), 0));	
		}
	}

	public int indexOfLayer(TileLayer layer) {
		return layers.indexOf(layer);
	}

	/**
	 * Copies the list under its lock, so callers such as setLimitedArea can walk the snapshot
	 * without holding the lock.
	 */
	public Object[] getLayersArray() {
		Object[] layersArray =null;
		synchronized(layers){
			layersArray = layers.toArray();
		}
		return layersArray;
	}

	@Override
	public void removeLayer(String url) {
		// An unknown URL gives index -1, which removeLayer(int) ignores.
		removeLayer(getLayerIndex(url));
	}

	@Override
	public void removeLayer(int index) {
		// The bounds check runs before the lock is taken. If the removed layer was the query
		// layer, the query moves to the last remaining layer, or to -1 when none remain. Any other
		// removal leaves queryLayerIndex as it was, even when positions shift.
		if((index >= 0) && (index < layers.size())){
			synchronized(layers){
				TileLayer removedLayer = (TileLayer) layers.get(index);
				layers.remove(index);
				removedLayer.removeLayerListener(this);
				fireLayerChanged(new MapLayerChangedEvent(removedLayer.getUrl(), 2));
				if(index == getQueryLayerIndex()){
					setQueryLayer(layers.size() - 1);
				}		
			}
		}
	}

	/**
	 * Unlike removeLayer(int), this does no bounds or query-layer handling: queryLayerIndex keeps
	 * its value, and the event fires even when the layer was not in the list.
	 */
	public void removeLayerObject(TileLayer layer) {
		synchronized(layers){
			layers.remove(layer);
			layer.removeLayerListener(this);
			fireLayerChanged(new MapLayerChangedEvent(layer.getUrl(), 2));
		}
	}

	@Override
	public void removeAllLayers() {
		synchronized(layers){
			// Always removes the head of the list, so after n removals the list is empty. The
			// single event carries layer titles rather than URLs, and the query layer becomes -1.
			int layersLength = layers.size();
			String[] layerNames = new String[layersLength];
			for(int i = 0; i < layersLength; i++){
				TileLayer removedLayer = (TileLayer) layers.get(0);
				removedLayer.removeLayerListener(this);
				layerNames[i] = removedLayer.getTitle();
				layers.remove(0);
			}
			fireLayerChanged(new MapLayerChangedEvent(layerNames, 5));
			setQueryLayer(-1);
		}
	}

	@Override
	public GeographyLayer getLayer(int index) {
		if((index >= 0) && (index < layers.size())){
			return (TileLayer) layers.get(index);
		}else{
			return null;
		}
	}

	@Override
	public void setCenterPoint(GeoCoordinate point) {
		// Acts only when the centre actually changes. centerBefore keeps the old centre for
		// back/forward, and viewportBounds is rebuilt before event 2 fires, so listeners
		// converting coordinates see the new placement; the event carries the old and the new
		// centre.
		if(centerPoint == null && point != null || (!centerPoint.equals(point))){
			GeoCoordinate oldValue = centerPoint;
			centerBefore = oldValue;
			centerPoint = point;
			viewportBounds = computeViewportBounds();
			fireMapEvent(new MapEvent(this, 2, oldValue, centerPoint));
		}
	}

	@Override
	public void setCenterPoint(double px, double py) {
		setCenterPoint(new GeoCoordinate(px, py));
	}

	@Override
	public GeoCoordinate getCenterPoint() {
		return centerPoint;
	}

	public void drawLayers(Graphics2D g) {
		// Paints the visible layers in list order without locking the list, then draws the
		// optional grid. The clip saved here is restored at the end, so whatever clip the painting
		// leaves behind is undone.
		final Shape clip = g.getClip();
		Rectangle2D b = viewport; 
		drawOverlay(g, b, null);
		int size = layers.size();
		for(int i = 0; i < size; i++){
			TileLayer layer = (TileLayer) layers.get(i);
			if(layer.isVisible()){
				layer.paintAll(g);
			}
		}
		//draw grid
		if(GisManager.getBoolean("grid.visible")){
			drawGrid(g, viewport);
		}
		g.setClip(clip);
	}

	/**
	 * Grid settings come from GisManager: a colour, an optional Stroke object (the dashed
	 * GRID_STROKE otherwise) and line counts, where a count of 0 is read as 10. The viewport is
	 * intersected with the world-pixel map for the zoom, and its corners become geographic corners
	 * by pairing min x with max y, and max x with min y. The colour and stroke are restored at the
	 * end.
	 */
	private void drawGrid(Graphics2D g, Rectangle2D b) { //b is viewport
		Color oldColor = g.getColor();
		g.setColor(GisManager.getColor("grid.color"));
		Stroke oldStroke = g.getStroke();
		Object gridStroke = GisManager.getDefaultSetting("grid.stroke");
		if(gridStroke instanceof Stroke){
			g.setStroke((Stroke) gridStroke);
		}else{
			g.setStroke(GRID_STROKE);
		}
		int gridHorizontal = GisManager.getInt("grid.horizontal.num");
		int gridHorizontalNum = gridHorizontal == 0
				? 10
				: gridHorizontal;
		int gridVertical = GisManager.getInt("grid.vertical.num");
		int gridVerticalNum = gridVertical == 0
				? 10
				: gridVertical;
		int decimalPrecision = GisManager.getInt("decimal.precision");
		if(viewportBounds != null){
			Dimension mapDimension = WebMercatorUtil.mapSize(getZoom(), projectionType);
			Rectangle2D map = new Rectangle2D.Double(0, 0, mapDimension.getWidth(), mapDimension.getHeight());
			Rectangle2D intersection = viewportBounds.createIntersection(map);
			if(intersection != null){
				double left = intersection.getMinX(); //left in pixels(world)
				double top = intersection.getMinY(); //top in pixels(world)
				double right = intersection.getMaxX(); //right in pixels(world)
				double bottom = intersection.getMaxY(); //bottom in pixels(world)
				GeoCoordinate topLeftGeo = WebMercatorUtil.pixelToCoordinateZoom(left, bottom, zoom, projectionType);
				GeoCoordinate bottomRightGeo = WebMercatorUtil.pixelToCoordinateZoom(right, top, zoom, projectionType);
				drawLatitudeLines(g, topLeftGeo, bottomRightGeo, gridVerticalNum, decimalPrecision);
				drawLongitudeLines(g, topLeftGeo, bottomRightGeo, gridHorizontalNum, decimalPrecision);
			}
		}
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}


	/**
	 * Spaces the lines evenly from the top latitude downward, starting at the top edge and
	 * stopping one step short of the bottom. With top 40, bottom 20 and 10 lines, the step is 2,
	 * giving lines at 40, 38 … 22. Each label sits at the line's left end, one text height plus
	 * labelOffset below it.
	 */
	private void drawLatitudeLines(Graphics2D g, GeoCoordinate top, GeoCoordinate bottom, int horizontalLine, int decimalPrecision) {
		double correctedLineSpace = (top.getLatitude() - bottom.getLatitude())/horizontalLine;
		for(int i = 0; i <horizontalLine; i++){
			double latitude = top.getLatitude() - i * correctedLineSpace;
			double[] startXY = getXY(top.getLongitude(), latitude);
			double[] endXY = getXY(bottom.getLongitude(), latitude);
			g.drawLine((int)startXY[0], (int)startXY[1], (int)endXY[0], (int)endXY[1]);
			String latitudeNumber = GisToolkits.getFormatNumber(latitude, decimalPrecision);
			int stringHeight = (int)(startXY[1] + labelOffset + TextMetricsUtil.measureString(g, latitudeNumber).getHeight());
			g.drawString(latitudeNumber, (int)startXY[0], stringHeight);
		}
	}

	/**
	 * Uses the same stepping eastward from the left longitude, so the right edge itself gets no
	 * line. For projection type 0 the label hangs below the line's end point; for any other type
	 * it hangs below the start point.
	 */
	private void drawLongitudeLines(Graphics2D g, GeoCoordinate top, GeoCoordinate bottom, int verticalLine, int decimalPrecision) {
		double correctedLineSpace = (bottom.getLongitude() - top.getLongitude())/verticalLine;
		for(int i = 0; i <verticalLine; i++){
			double longitude = top.getLongitude() + i * correctedLineSpace;
			double[] startXY = getXY(longitude, top.getLatitude());
			double[] endXY = getXY(longitude, bottom.getLatitude());
			g.drawLine((int)startXY[0], (int)startXY[1], (int)endXY[0], (int)endXY[1]);
			String longitudeNumber = GisToolkits.getFormatNumber(longitude, decimalPrecision);
			int textYPos = (int) ((projectionType == 0
					? endXY[1] 
							: startXY[1]) + labelOffset + TextMetricsUtil.measureString(g, longitudeNumber).getHeight());
			g.drawString(longitudeNumber, (int)startXY[0], textYPos);
		}
	}


	private void drawOverlay(Graphics2D g, Rectangle2D overlay, Rectangle2D previousTileUnion) {
	}

	@Override
	public void paintTile(Graphics2D g, int requestedZoom, Rectangle viewport, GeoCoordinate center) {
		drawLayersAt(g, requestedZoom, viewport, center, true);
	}

	/**
	 * With guardZoomLevels the zoom is clamped into [low, up]. Unlike drawLayers, painting here
	 * holds the layer lock.
	 */
	public void drawLayersAt(Graphics2D g, int requestedZoom, Rectangle viewport, GeoCoordinate center, boolean guardZoomLevels) {
		int zoom = requestedZoom;
		if(guardZoomLevels && (zoom > getZoomUpLimit())){
			zoom = getZoomUpLimit();
		}else if(guardZoomLevels && (zoom < getZoomLowLimit())){
			zoom = getZoomLowLimit();
		}
		Rectangle2D b = viewport.getBounds();
		drawOverlay(g, b, null);
		synchronized(layers){
			int size = layers.size();
			for(int i = 0; i < size; i++){
				TileLayer layer = (TileLayer) layers.get(i);
				if(layer.isVisible()){
					// Each layer paints with the clamped zoom and with the viewport and centre
					// given here, not the map's own state, so this can render a view other than
					// the current one.
					layer.paintTiles(g, viewport, center, zoom);
				}
			}
		}
	}

	@Override
	public void drawMap(Graphics2D g) {
		drawLayers(g);
	}

	/**
	 * Moves the centre in pixel space: the centre's pixel position minus the shift becomes the new
	 * centre. A shift of (10, 0) puts the centre 10 pixels further left, so the content appears to
	 * move right. When getLL gives null, the centre stays where it was.
	 */
	public void panBy(double xShift, double yShift) {
		GeoCoordinate center = getCenterPoint();
		double[] cp = getXY(center.getLongitude(), center.getLatitude()); 
		double[] ll = getLL(cp[0] - xShift, cp[1] - yShift);
		if(ll != null){
			setCenterPoint(ll[0], ll[1]);
		}
	}

	@Override
	public int getZoom() {
		return zoom;
	}

	/**
	 * Requests outside the low and up limits are refused with false. A request inside them is
	 * snapped through nearestZoomLevelIndex and mapZoomFromLevel. The method returns true only
	 * when the snapped zoom differs from the current one; in that case zoomBefore is kept,
	 * viewportBounds is rebuilt, and event 3 fires with the old and new zoom boxed as Integers.
	 */
	@Override
	public boolean setZoom(int newZoom) {
		if(newZoom > getZoomUpLimit()){
			return false;
		}
		if(newZoom < getZoomLowLimit()){
			return false;
		}
		int nearestZoomLevel = nearestZoomLevelIndex(newZoom);
		int mapZoom = mapZoomFromLevel(nearestZoomLevel);
		if(zoom != mapZoom){
			int oldZoom = zoom;
			zoomBefore = oldZoom;
			zoom = mapZoom;
			viewportBounds = computeViewportBounds();
			fireMapEvent(new MapEvent(this, 3, new Integer(oldZoom), new Integer(zoom)));
			return true;
		}else{
			return false;
		}
	}

	public GridBbox getExtent() {
		return extent;
	}

	/**
	 * Stores the box and centres on its midpoint. The zoom is left unchanged, so the whole extent
	 * need not fit the view; reset centres on the stored box again later.
	 */
	public void setExtent(GridBbox bounds) {
		extent = bounds;
		setCenterPoint((bounds.getMinx() + bounds.getMaxx()) / 2, (bounds.getMiny() + bounds.getMaxy()) / 2);
	}

	@Override
	public Rectangle getViewport() {
		return viewport;
	}

	@Override
	public void setViewport(Rectangle newViewport) {
		// Uses the same change guard as setCenterPoint; a new viewport rebuilds viewportBounds
		// before event 1 fires.
		if(viewport == null && newViewport != null  || (!viewport.equals(newViewport))){
			viewport = newViewport;
			viewportBounds = computeViewportBounds();
			fireMapEvent(new MapEvent(this, 1));
		}
	}

	public GridBbox getCachedBbox() {
		return cachedBbox;
	}

	public void setCachedBbox(GridBbox bounds) {
		cachedBbox = bounds;
	}

	@Override
	public double[] getXY(double lon, double lat) {
		// Converts within the current viewportBounds using 256-pixel tiles, returning [x, y]. It
		// returns null when WebMercatorUtil yields no point.
		Point2D p = WebMercatorUtil.getRectPixel(new GeoCoordinate(lon, lat), getViewportBounds(), getZoom(), getProjectionType(), 256, 256);
		if(p != null){
			double[] a = {p.getX(), p.getY()};
			return a;
		}
		return null;
	}

	@Override
	public double[] getLL(double xpos, double ypos) {
		// Inverse of getXY, returning [longitude, latitude], or null when the conversion yields no
		// coordinate.
		GeoCoordinate c = WebMercatorUtil.rectPixelToCoordinateTyped(xpos, ypos, getViewportBounds(), getZoom(), getProjectionType(), 256, 256);
		if(c != null){
			double[] a = {c.getLongitude(), c.getLatitude()};
			return a;
		}
		return null;
	}

	private Rectangle2D computeViewportBounds() {
		// Combines the current viewport, centre, zoom and projection. Each of those four fields is
		// changed only in a setter that calls this, so the derived bounds never lag behind them.
		return WebMercatorUtil.centerRectAt(viewport, centerPoint, zoom, projectionType);
	}

	/**
	 * The layer is found by URL. Direction 0 moves it one place later in the list, 1 one place
	 * earlier, 2 to the end, and any other value to the front; since painting follows list order,
	 * later means drawn on top. A move past either end does nothing, but event 1 still fires. If
	 * the layer was the query layer, the query index is looked up again by URL so it follows the
	 * layer.
	 */
	@Override
	public void moveLayer(String layerName, int direction) {
		int firstIndex = getLayerIndex(layerName);
		boolean queryLayerMoved = firstIndex == getQueryLayerIndex();
		int layerCounter = getLayerCount();
		if((firstIndex < layerCounter) && (firstIndex >= 0)){
			GeographyLayer layer = getLayer(firstIndex);
			synchronized(layers){
				switch(direction){
				case 0:
					if(firstIndex < layerCounter - 1){
						layers.remove(firstIndex);
						layers.add(firstIndex + 1, layer);
					}
					break;
				case 1:
					if(firstIndex > 0){
						layers.remove(firstIndex);
						layers.add(firstIndex - 1, layer);
					}
					break;
				case 2:
					if(firstIndex < layerCounter - 1){
						layers.remove(firstIndex);
						layers.add(layer);
					}
					break;
				default:
					if(firstIndex > 0){
						layers.remove(firstIndex);
						layers.add(0, layer);
					}
					break;
				}
			}
			fireLayerChanged(new MapLayerChangedEvent(((TileLayer)layer).getUrl(), 1));
			if(queryLayerMoved){
				setQueryLayer(layerName);
			}
		}
	}

	@Override
	public GeographyLayer getLayer(String layerName) {
		int index = getLayerIndex(layerName);
		if(index >= 0){
			return getLayer(index);
		}else{
			return null;
		}
	}

	@Override
	public int getLayerCount() {
		return layers.size();
	}

	@Override
	public int getLayerIndex(String layerName) {
		int index = -1;
		Object[] allLayer = getAllLayerNames();
		for(int i = 0; i < allLayer.length; i++){
			if(((String) allLayer[i]).equals(layerName)){
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public Object[] getAllLayerNames() {
		// Returns each layer's URL in list order; getLayerIndex and moveLayer identify layers by
		// these.
		int size = getLayerCount();
		String[] layerNames = new String[size];
		for(int i = 0; i < size; i++){
			TileLayer layer = (TileLayer) getLayer(i);
			layerNames[i] = layer.getUrl();
		}
		return layerNames;
	}

	public int getDefaultIndex() {
		return 0;
	}

	@Override
	public Color getGroundingColor() {
		return groundingColor;
	}

	/**
	 * Turns the viewport's two pixel corners into coordinates and sorts them, so the rectangle is
	 * in longitude/latitude with non-negative width and height whichever way the projection runs
	 * y. For example, corners at (lon 10, lat 50) and (lon 20, lat 40) give x 10, y 40, width 10
	 * and height 10.
	 */
	@Override
	public Rectangle2D getMapArea() {

		Rectangle2D bounds = getViewportBounds();
		GeoCoordinate geoCorner1 = WebMercatorUtil.pixelToCoordinateZoom(bounds.getMinX(), bounds.getMinY(), getZoom(), getProjectionType());
		GeoCoordinate geoCorner2 = WebMercatorUtil.pixelToCoordinateZoom(bounds.getMaxX(), bounds.getMaxY(), getZoom(), getProjectionType());
		double minLat = Math.min(geoCorner1.getLatitude(), geoCorner2.getLatitude());
		double maxLat = Math.max(geoCorner1.getLatitude(), geoCorner2.getLatitude());
		double minLon = Math.min(geoCorner1.getLongitude(), geoCorner2.getLongitude());
		double maxLon = Math.max(geoCorner1.getLongitude(), geoCorner2.getLongitude());
		return new Rectangle2D.Double(minLon, minLat, maxLon - minLon, maxLat - minLat);
	}

	/**
	 * The window getters all read getMapArea, so the window is the visible area in degrees.
	 */
	@Override
	public double getWindowMaxx() {
		return getWindow().getMaxX();
	}

	@Override
	public double getWindowMaxy() {
		return getWindow().getMaxY();
	}

	@Override
	public double getWindowMinx() {
		return getWindow().getMinX();
	}

	@Override
	public double getWindowMiny() {
		return getWindow().getMinY();
	}

	@Override
	public void setWindow(double minx, double miny, double maxx, double maxy) {
		// Only recentres on the box's midpoint; the zoom stays the same, so the visible area is
		// not resized to fit the box.
		setCenterPoint((minx + maxx)/2, (miny + maxy)/2);
	}

	@Override
	public void setGroundingColor(Color color) {
		// Event 8 fires only for a new colour; setting null while the current colour is null also
		// passes the test and fires.
		if(groundingColor == null || !groundingColor.equals(color)){
			groundingColor = color;
			fireMapEvent(new MapEvent(this, 8));
		}
	}

	@Override
	public Rectangle2D getWindow() {
		return getMapArea();
	}

	@Override
	public void setQueryLayer(int index) {
		// Accepts -1 to clear the query layer, or any existing index; other values are ignored
		// silently. Event 6 fires only when the index changes.
		if(index >= -1 && index <= getLayerCount() - 1){
			if(queryLayerIndex != index){
				queryLayerIndex = index;
				fireMapEvent(new MapEvent(this, 6));
			}
		}
	}

	@Override
	public void setQueryLayer(String layerName) {
		setQueryLayer(getLayerIndex(layerName));
	}

	@Override
	public boolean isVisible(String layerName) {
		return isVisible(getLayerIndex(layerName));
	}

	@Override
	public boolean isVisible(int index) {
		// Out-of-range indexes, including the -1 produced by an unknown URL, read as not visible.
		if((index >= 0) && index < getLayerCount()){
			GeographyLayer layer = getLayer(index);
			if(layer != null){
				return layer.isVisible();
			}
		}
		return false;
	}

	@Override
	public void removeLayers(String[] layersrc) {
		// Names are resolved to layers before the lock is taken. A name with no layer leaves a
		// null slot, which ArrayList.remove(Object) finds absent. Event 6 reports the names as
		// given, matched or not, whenever the array is non-empty, and the query index is not
		// adjusted.
		Object[] layersToRemove = new Object[layersrc.length];
		for(int i = 0; i < layersrc.length; i++){
			GeographyLayer layer = getLayer(layersrc[i]);
			if(layer != null){
				layersToRemove[i] = layer;
			}
		}
		synchronized(layers){
			for(int i = 0; i < layersToRemove.length; i++){
				layers.remove(layersToRemove[i]);
				if(layersToRemove[i] != null){
					((TileLayer)layersToRemove[i]).removeLayerListener(this);
				}
			}
			layersToRemove = null;
		}
		System.gc();
		if(layersrc.length > 0){
			fireLayerChanged(new MapLayerChangedEvent(layersrc, 6));
		}
	}

	@Override
	public void setMapMode(int newMapMode) {
		// Event 5 fires only when the mode changes.
		if(mapMode != newMapMode){
			mapMode = newMapMode;
			fireMapEvent(new MapEvent(this, 5));
		}
	}

	@Override
	public int getMapMode() {
		return mapMode;
	}

	@Override
	public void addBackAndForwardTask() {
		recordBackAndForward();	
	}

	@Override
	public boolean canGoForward() {
		return undoManager.canRedo();
	}

	@Override
	public boolean canGoBack() {
		return undoManager.canUndo();
	}

	@Override
	public boolean isSupportingBackAndForward() {
		return supportingBackAndForward;
	}

	@Override
	public void setSupportingBackAndForward(boolean supportingBackAndForward) {
		this.supportingBackAndForward = supportingBackAndForward;
	}

	@Override
	public void setBackAndForwardLimit(int limit) {
		undoManager.setLimit(limit);
	}

	@Override
	public void goBack() throws CannotUndoException{
		// UndoManager.undo throws CannotUndoException when there is nothing to undo. After a
		// successful undo, settleView takes whatever centre and zoom are current as the new
		// baseline.
		undoManager.undo();
		settleView();
	}

	@Override
	public void goForward() throws CannotUndoException{
		// Redo works the same way: whatever view results becomes the baseline for the next record.
		undoManager.redo();
		settleView();
	}

	/**
	 * Records the view before and after the latest change only while back/forward is enabled. The
	 * undo limit caps how many are kept.
	 */
	private void recordBackAndForward() {
		if(isSupportingBackAndForward()){
			// The edit holds centerBefore and zoomBefore, the view from before the latest change,
			// while the map itself holds the current view.
			undoManager.undoableEditHappened(new UndoableEditEvent(this, new MapViewUndoEdit(this, centerBefore, zoomBefore)));
		}
		// Runs whether or not recording is on, so the next record starts from the current view.
		settleView();
	}

	/**
	 * Makes the current centre and zoom the baseline. An edit recorded after a centre-only move
	 * therefore carries the zoom that was current at the last record, not one from an older zoom
	 * change.
	 */
	private void settleView() {
		centerBefore = centerPoint;
		zoomBefore = zoom;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Layers report to the map through addLayerListener. Only changes to "visible" are passed
		// on, as layer event 3 carrying the layer URL.
		if("visible".equals(e.getPropertyName())){
			TileLayer layer = (TileLayer)e.getSource();
			fireLayerChanged(new MapLayerChangedEvent(layer.getUrl(), 3));
		}
	}

	public BufferedImage createOffscreenImage(Dimension size) {
		return null;
	}

	@Override
	public void clearSelection() {
		// Fires no event; the selection methods fire event 4 themselves after refilling the list.
		selectedFeatures.clear();
	}

	@Override
	public void drawMap(BufferedImage buffer) {
	}

	@Override
	public void drawMap(Graphics2D g, Rectangle r) {
	}

	@Override
	public void drawMap(Graphics2D g, Rectangle refresh, Rectangle2D mapFrame) {
	}

	@Override
	public double getDistance(double lon1, double lat1, double lon2, double lat2) {
		return WebMercatorUtil.greatCircleDistance(lon1, lat1, lon2, lat2);
	}

	@Override
	public int getQueryLayerIndex() {
		return queryLayerIndex;
	}

	@Override
	public GeographyFeature[] getSelectedFeatures() {
		// Returns a new array each time, so callers cannot change the selection through it.
		GeographyFeature[] features = new GeographyFeature[selectedFeatures.size()];
		selectedFeatures.toArray(features);
		return features;
	}

	@Override
	public Rectangle2D getSelectedFeaturesArea() {
		// Clones the first feature's bounds so that growing the union cannot alter the rectangle
		// that feature returned. An empty selection gives null.
		if(selectedFeatures.size() > 0){
			int size = selectedFeatures.size();
			Rectangle2D area = (Rectangle2D) ((GeographyFeature)selectedFeatures.get(0)).getBounds().clone();
			for(int i = 0; i < size; i++){
				area.add(((GeographyFeature)selectedFeatures.get(i)).getBounds());
			}
			return area;
		}
		return null;
	}

	@Override
	public Color getSelectedFilledColor() {
		return selectedFilledColor;
	}

	@Override
	public Color getSelectedStrokeColor() {
		return selectedStrokeColor;
	}

	@Override
	public void reset() {
		// Centres on the stored extent's midpoint, or on a default GeoCoordinate when no extent
		// was set, then asks for the low zoom limit. That setZoom call changes nothing when the
		// map is already at that zoom.
		GridBbox region = getExtent();
		if(region != null){
			setCenterPoint((region.getMaxx() + region.getMinx())/2, (region.getMaxy() + region.getMiny())/2);
		}else{
			setCenterPoint(new GeoCoordinate());
		}
		setZoom(getZoomLowLimit());
	}

	@Override
	public void selectFeatures(String propertyName, int operator, Object propertyValue) {
		//get feature from wfs server
		Object obj = GisManager.getDefaultSetting("wfs.url");
		if (obj instanceof String) {
			Object layerName = GisManager.getDefaultSetting("wfs.layername");
			if (layerName instanceof String) {
				clearSelection();
				//build condition
				ComparisonOperateCondition condition = new ComparisonOperateCondition(1);
				condition.setReferenceProperties(new String[]{propertyName});
				condition.setOperators(new int[]{operator});
				condition.setReferenceValues(new String[]{propertyValue.toString()});
				GeographyFeature[] features = WFSRequest.requireFeatures(obj.toString(), 
						WFSUtils.buildComparisonOperation(layerName.toString(), new String[]{}, condition));
				if (features != null) {
					for (int i = 0; i < features.length; i++) {
						selectedFeatures.add(features[i]);
					}
				}
				fireMapEvent(new MapEvent(this, 4));
			}
		}
	}

	@Override
	public void selectFeatures(double x, double y) {
		//get feature from wfs server
		Object obj = GisManager.getDefaultSetting("wfs.url");
		if (obj instanceof String) {
			Object layerName = GisManager.getDefaultSetting("wfs.layername");
			if (layerName instanceof String) {
				clearSelection();
				GeoCoordinate latLng = GisToolkits.convertScreenToLatLong(this, new Point2D.Double(x, y));
				SpatialOperateCondition condition = new SpatialOperateCondition(0);
				condition.setOperatorType(7);
				condition.setCoordinates(new GeoCoordinate[]{latLng});
				GeographyFeature[] features = WFSRequest.requireFeatures(obj.toString(), 
						WFSUtils.buildSpatialOperation(layerName.toString(), new String[]{}, condition));
				if (features != null) {
					for (int i = 0; i < features.length; i++) {
						selectedFeatures.add(features[i]);
					}
				}
				fireMapEvent(new MapEvent(this, 4));
			}
		}
	}

	@Override
	public void selectFeatures(Rectangle2D viewFrame) {
		//get feature from wfs server
		Object obj = GisManager.getDefaultSetting("wfs.url");
		// viewFrame is in screen coordinates. The settings guard and the replace-then-notify flow
		// are the same as in the other selection methods.
		if (obj instanceof String) {
			Object layerName = GisManager.getDefaultSetting("wfs.layername");
			if (layerName instanceof String) {
				clearSelection();
				// The rectangle goes out as a box (GML type 3) given by two corners: min x with max
				// y, and max x with min y.
				Point2D.Double topleft = new Point2D.Double(viewFrame.getMinX(), viewFrame.getMaxY());
				Point2D.Double bottomRight = new Point2D.Double(viewFrame.getMaxX(), viewFrame.getMinY());
				GeoCoordinate latLng1 = GisToolkits.convertScreenToLatLong(this, topleft);
				GeoCoordinate latLng2 = GisToolkits.convertScreenToLatLong(this, bottomRight);
				SpatialOperateCondition condition = new SpatialOperateCondition(3);
				condition.setOperatorType(3);
				condition.setCoordinates(new GeoCoordinate[]{latLng1, latLng2});
				GeographyFeature[] features = WFSRequest.requireFeatures(obj.toString(), 
						WFSUtils.buildSpatialOperation(layerName.toString(), new String[]{}, condition));
				if (features != null) {
					for (int i = 0; i < features.length; i++) {
						selectedFeatures.add(features[i]);
					}
				}else{
					selectedFeatures.clear();
				}
				fireMapEvent(new MapEvent(this, 4));
			}
		}
	}

	@Override
	public int getProjectionType() {
		return projectionType;
	}

	@Override
	public void setProjectionType(int projectionType) {
		this.projectionType = projectionType;
		viewportBounds = computeViewportBounds();
	}

	@Override
	public String toJson() {
		// Only visible layers appear, in paint order. Two visible layers A and B give "[\n" + A +
		// "," + B + "]", and no visible layers give "[\n]".
		StringBuffer json = new StringBuffer();
		json.append("[\n");
		synchronized(layers){
			int size = layers.size();
			for(int i = 0; i < size; i++){
				TileLayer layer = (TileLayer) layers.get(i);
				if(layer.isVisible()){
					// a comma before every layer's array but the first; "[\n" holds 2 chars
					if(json.length() > 2){
						json.append(",");
					}
					json.append(layer.toJson());
				}
			}	
		}
		json.append("]");
		return json.toString();
	}

	@Override
	public void setOverviewTitle(String title) {
		// Change test that handles null: event 13 fires only when the title differs, including a
		// change to or from null.
		if((overviewTitle != null && !overviewTitle.equals(title)) || (overviewTitle == null && title != null)){
			overviewTitle = title;
			fireMapEvent(new MapEvent(this, 13));
		}
	}

	@Override
	public String getOverviewTitle() {
		return overviewTitle;
	}

	/**
	 * Creates the shared progress window once, then points it at the current cache directory and
	 * shows it. The static completed and total counters and the progress are reset to zero.
	 */
	private void initCacheTool() {
		if(TileIcons.cacheStats == null){
			TileIcons.cacheStats = new CacheStats(0, TileIcons.cacheDirectory());
		}
		TileIcons.cacheStats.setDirectory(TileIcons.cacheDirectory());
		TileIcons.cacheStats.getWindow().setVisible(true);
		CacheStats.completed = 0;
		CacheStats.total = 0;
		TileIcons.cacheStats.setProgress(0);
	}


	// The first pass only queues tiles for the progress window; the second loads tiles that are not cached yet.
	public void preloadTiles(final ArrayList<CacheTile> cacheTiles) {
		if(cacheTiles.isEmpty()){
			return;
		}
		// Tiles come from the tile source of the last layer, the one painted on top, so at least
		// one layer must exist. The list of cache tiles is read later, on the worker thread.
		int lastLayerIndex = getLayerCount() - 1;
		final TileProvider provider = ((TileLayer) getLayer(lastLayerIndex)).getTileSource();
		final int corner = provider.getOriginCorner();
		Thread cacheThread = new Thread() {
			@Override
			public void run() {
				if(GisManager.getBoolean("show.cache.progress")){
					TileIcons.startProgress();
					for (int i = 0; i < cacheTiles.size(); i++) {
						CacheTile cacheTile = cacheTiles.get(i);
						GridBbox bbox = cacheTile.getBbox();
						int fromZoom = cacheTile.getFromZoom();
						int toZoom = cacheTile.getToZoom();
						for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
							// getTileRangeTyped takes the origin corner, and its corner pairs need
							// not be ascending, hence the min/max below. An empty range ends the
							// walk for the remaining, higher zooms of this CacheTile.
							int[] tileRange = WebMercatorUtil.getTileRangeTyped(bbox, corner, zoom);
							if(tileRange.length == 0){
								break;
							}
							int xmax = Math.max(tileRange[0], tileRange[2]);
							int xmin = Math.min(tileRange[0], tileRange[2]);
							int ymax = Math.max(tileRange[1], tileRange[3]);
							int ymin = Math.min(tileRange[1], tileRange[3]);
							for (int j = xmin; j <= xmax; j++) {
								for (int k = ymin; k <= ymax; k++) {
									// MapTile takes the zoom, then the y index k, then the x index
									// j.
									MapTile tile = new MapTile(zoom, k, j);
									ImageTile imageTile = new ImageTile(provider, tile);
									TileIcons.queueTile(imageTile);
								}
							}
						}
					}
					initCacheTool();
				}
				// This second pass runs whether or not the progress pass ran.
				for (int i = 0; i < cacheTiles.size(); i++) {
					CacheTile cacheTile = cacheTiles.get(i);
					GridBbox bbox = cacheTile.getBbox();
					int fromZoom = cacheTile.getFromZoom();
					int toZoom = cacheTile.getToZoom();
					for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
						int[] tileRange = WebMercatorUtil.getTileRangeTyped(bbox, corner, zoom);
						if(tileRange.length == 0){
							break;
						}
						int xmax = Math.max(tileRange[0], tileRange[2]);
						int xmin = Math.min(tileRange[0], tileRange[2]);
						int ymax = Math.max(tileRange[1], tileRange[3]);
						int ymin = Math.min(tileRange[1], tileRange[3]);
						for (int j = xmin; j <= xmax; j++) {
							for (int k = ymin; k <= ymax; k++) {
								MapTile tile = new MapTile(zoom, k, j);
								final ImageTile imageTile = new ImageTile(provider, tile);
								// Only tiles whose status is 0 are locked; tiles with any other
								// status are left as they are.
								if (TileIcons.tileStatus(imageTile) == 0){
									imageTile.lock();
								}
							}
						}
					}
				}
			}
		};
		cacheThread.start();
	}

	/**
	 * Single-box form of preloadTiles: a null box returns at once, and an empty tile range ends
	 * the walk at that zoom.
	 */
	public void preloadZoomRange(final GridBbox bbox, final int fromZoom, final int toZoom) {
		if(bbox == null){
			return;
		}
		int lastLayerIndex = getLayerCount() - 1;
		final TileProvider provider = ((TileLayer) getLayer(lastLayerIndex)).getTileSource();
		final int corner = provider.getOriginCorner();
		Thread cacheThread = new Thread() {
			@Override
			public void run() {
				if(GisManager.getBoolean("show.cache.progress")){
					TileIcons.startProgress();
					for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
						int[] tileRange = WebMercatorUtil.getTileRangeTyped(bbox, corner, zoom);
						if(tileRange.length == 0){
							break;
						}
						int xmax = Math.max(tileRange[0], tileRange[2]);
						int xmin = Math.min(tileRange[0], tileRange[2]);
						int ymax = Math.max(tileRange[1], tileRange[3]);
						int ymin = Math.min(tileRange[1], tileRange[3]);
						for (int j = xmin; j <= xmax; j++) {
							for (int k = ymin; k <= ymax; k++) {
								MapTile tile = new MapTile(zoom, k, j);
								ImageTile imageTile = new ImageTile(provider, tile);
								TileIcons.queueTile(imageTile);
							}
						}
					}	
					initCacheTool();
				}
				for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
					int[] tileRange = WebMercatorUtil.getTileRangeTyped(bbox, corner, zoom);
					if(tileRange.length == 0){
						break;
					}
					int xmax = Math.max(tileRange[0], tileRange[2]);
					int xmin = Math.min(tileRange[0], tileRange[2]);
					int ymax = Math.max(tileRange[1], tileRange[3]);
					int ymin = Math.min(tileRange[1], tileRange[3]);
					for (int j = xmin; j <= xmax; j++) {
						for (int k = ymin; k <= ymax; k++) {
							MapTile tile = new MapTile(zoom, k, j);
							final ImageTile imageTile = new ImageTile(provider, tile);
							if (TileIcons.tileStatus(imageTile) == 0){
								imageTile.lock();
							}
						}
					}
				}
			}
		};
		cacheThread.start();
	}

	/**
	 * Here the provider computes each range itself, read as x from [0] to [2] and y from [1] to
	 * [3] in ascending order. A null range skips only that zoom, instead of ending the walk.
	 */
	public void preloadTilesRange(final int fromZoom, final int toZoom, final GridBbox cacheBbox) {
		int lastLayerIndex = getLayerCount() - 1;
		final TileProvider provider = ((TileLayer) getLayer(lastLayerIndex)).getTileSource();
		Thread cacheThread = new Thread() {
			@Override
			public void run() {
				if(GisManager.getBoolean("show.cache.progress")){
					TileIcons.startProgress();
					for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
						int[] tileRange = provider.computeTileRange(zoom, cacheBbox);
						if(tileRange != null){
							for (int k = tileRange[1]; k <= tileRange[3]; k++) {
								for (int j = tileRange[0]; j <= tileRange[2]; j++) {
									MapTile tile = new MapTile(zoom, k, j);
									ImageTile imageTile = new ImageTile(provider, tile);
									TileIcons.queueTile(imageTile);
								}
							}
						}
					}
					initCacheTool();
				}
				for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
					int[] tileRange = provider.computeTileRange(zoom, cacheBbox);
					if(tileRange != null){
						for (int k = tileRange[1]; k <= tileRange[3]; k++) {
							for (int j = tileRange[0]; j <= tileRange[2]; j++) {
								MapTile tile = new MapTile(zoom, k, j);
								final ImageTile imageTile = new ImageTile(provider, tile);
								if (TileIcons.tileStatus(imageTile) == 0){
									imageTile.lock();
								}
							}
						}
					}
				}
			}
		};
		cacheThread.start();
	}

	@Override
	public void setEnableMouseWheelZoom(boolean enableWheel) {
		mouseWheelZoomEnabled  = enableWheel;
	}

	@Override
	public boolean isEnableMouseWheelZoom() {
		return mouseWheelZoomEnabled;
	}

	@Override
	public void setLimitedArea(GridBbox limitedAreaWsg) {
		limitedArea = limitedAreaWsg;
		Object[] layerArray = getLayersArray();
		for(int i = 0; i < layerArray.length; i++){
			((TileLayer)layerArray[i]).setClipBounds(limitedAreaWsg);
		}
	}

	@Override
	public GridBbox getLimitedArea() {
		return limitedArea;
	}

	@Override
	public void setZoomLevels(int[] levelArray) {
		zoomLevels = levelArray;
		adjustZoomLimits();
		fireMapEvent(new MapEvent(this, 14));
	}

	public int[] getZoomLevels(){
		return zoomLevels;
	}

	private void adjustZoomLimits() {
		if(zoomLevels != null && zoomLevels.length > 0){
			Arrays.sort(zoomLevels); 
			setZoomLowLimit(zoomLevels[0]);
			setZoomUpLimit(zoomLevels[zoomLevels.length - 1]);
		}
	}

	/**
	 * Turns a level index into a zoom. With levels set, an index past the end gives 1; without
	 * levels, the value passes through unchanged.
	 */
	private int mapZoomFromLevel(int zoomLevel){
		if(zoomLevels != null){
			if(zoomLevel < zoomLevels.length){
				return zoomLevels[zoomLevel];
			}else{
				return 1;
			}
		}
		return zoomLevel;
	}

	/**
	 * An exact match returns its index; otherwise the direction of travel decides. With levels [3,
	 * 5, 8] and current zoom 5, a request for 7 (zooming in) returns index 2, the first larger
	 * level, so setZoom lands on 8. A request for 4 returns index 0, the last smaller level,
	 * landing on 3. Without levels, the requested zoom itself is returned.
	 */
	private int nearestZoomLevelIndex(int newZoom){
		if(zoomLevels != null){
			int nearestBiggerZoom = -1;
			int nearestSmallerZoom = -1;
			for(int i = 0; i < zoomLevels.length; i++){
				if(zoomLevels[i] == newZoom){
					return i;
				}
				if(zoomLevels[i] > newZoom){
					if(nearestBiggerZoom == -1){
						nearestBiggerZoom = i;
					}
				}else{
					nearestSmallerZoom = i;
				}
			}
			if(newZoom > getZoom()){
				return nearestBiggerZoom;
			}else{
				return nearestSmallerZoom;
			}
		}else{
			return newZoom;
		}
	}

	@Override
	public void setGradientColor(Color gradientColor) {
		this.gradientColor = gradientColor;
	}

	@Override
	public Color getGradientColor() {
		return gradientColor;
	}

}
