/*
 * Declares what a map offers: layers addressed by URL, name or index, viewport and window
 * geometry, zoom within limits, coordinate conversion, feature selection, back and forward over
 * recorded views, and drawing. Observers register MapListener and MapLayerListener, which receive
 * MapEvent and MapLayerChangedEvent respectively. Pans can be vetoed through PanActionFilter,
 * whose shouldPan receives this map itself. Settings such as the wheel-zoom switch and the history
 * limit also have process-wide defaults in GisManager.
 */
package calralia.gis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import calralia.GeoCoordinate;
import calralia.gis.event.MapLayerListener;
import calralia.gis.event.MapListener;
import calralia.gis.filter.PanActionFilter;
import calralia.gis.gadget.GridBbox;

/**
 * A map of layers seen through a viewport: its centre, zoom and projection, its layers, feature
 * selection, back and forward over recorded views, and its listeners.
 */
public interface GeographyMap {

    void addLayer(String url, int type);

    void addLayer(String url, int type, String title);

    void addLayer(String url, int type, GridBbox gridbbox, String styleName, String coordinateSystem, String title);

    void removeLayer(String url);

    void removeLayer(int index);

    void removeLayers(String[] layersrc);

    void removeAllLayers();

    void moveLayer(String layerName, int direction);

    GeographyLayer getLayer(int index);

    GeographyLayer getLayer(String layerName);

    int getLayerCount();

    int getLayerIndex(String layerName);

    Object[] getAllLayerNames();

    boolean isVisible(int index);

    boolean isVisible(String layerName);

    void setQueryLayer(int index);

    void setQueryLayer(String layerName);

    int getQueryLayerIndex();

    /**
     * MapEvent instances built with the two-argument constructor carry null old and new values, so
     * listeners must check for null.
     */
    void addMapListener(MapListener listener);

    void removeMapListener(MapListener listener);

    void addMapLayerListeren(MapLayerListener listener);

    void removeMapLayerListener(MapLayerListener listener);

    /**
     * A filter whose shouldPan returns false forbids the pan; the filter is handed this map so it
     * can inspect its state.
     */
    void addPanActionFilter(PanActionFilter panFilter);

    boolean canPan();

    void setCenterPoint(GeoCoordinate point);

    void setCenterPoint(double px, double py);

    GeoCoordinate getCenterPoint();

    int getZoom();

    boolean setZoom(int newZoom);

    int getZoomUpLimit();

    void setZoomUpLimit(int zoomUpLimit);

    int getZoomLowLimit();

    void setZoomLowLimit(int zoomLowLimit);

    void setZoomLevels(int[] levelArray);

    Rectangle getViewport();

    void setViewport(Rectangle newViewport);

    Rectangle2D getViewportBounds();

    int getProjectionType();

    void setProjectionType(int projectionType);

    double[] getXY(double lon, double lat);

    /**
     * GisToolkits.convertScreenToLatLong passes a viewport point here, reads index 0 as longitude
     * and index 1 as latitude, and treats a null result as no coordinate.
     */
    double[] getLL(double xpos, double ypos);

    Rectangle2D getMapArea();

    Rectangle2D getWindow();

    void setWindow(double minx, double miny, double maxx, double maxy);

    double getWindowMinx();

    double getWindowMiny();

    double getWindowMaxx();

    double getWindowMaxy();

    GridBbox getLimitedArea();

    void setLimitedArea(GridBbox limitedAreaWsg);

    void reset();

    int getMapMode();

    void setMapMode(int newMapMode);

    boolean isEnableMouseWheelZoom();

    /**
     * GisManager holds a process-wide default of true for this under the key enable.wheel.zoom.
     */
    void setEnableMouseWheelZoom(boolean enableWheel);

    void addBackAndForwardTask();

    boolean canGoBack();

    boolean canGoForward();

    void goBack();

    void goForward();

    boolean isSupportingBackAndForward();

    void setSupportingBackAndForward(boolean supportingBackAndForward);

    /**
     * GisManager holds a process-wide default of 20 under map.backandforward.limit, read through
     * getRegisteredMapBackAndForwardLimit.
     */
    void setBackAndForwardLimit(int limit);

    double getDistance(double lon1, double lat1, double lon2, double lat2);

    double getDistance(ArrayList geoPointCoords);

    void selectFeatures(String propertyName, int operator, Object propertyValue);

    void selectFeatures(double x, double y);

    void selectFeatures(Rectangle2D viewFrame);

    GeographyFeature[] getSelectedFeatures();

    Rectangle2D getSelectedFeaturesArea();

    void clearSelection();

    Color getSelectedFilledColor();

    Color getSelectedStrokeColor();

    Color getGroundingColor();

    void setGroundingColor(Color color);

    Color getGradientColor();

    void setGradientColor(Color gradientColor);

    String getOverviewTitle();

    void setOverviewTitle(String title);

    void drawMap(Graphics2D g);

    void drawMap(Graphics2D g, Rectangle r);

    void drawMap(Graphics2D g, Rectangle refresh, Rectangle2D mapFrame);

    void drawMap(BufferedImage buffer);

    String toJson();
}
