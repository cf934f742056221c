package calralia.gis.ogc.conditions;

import calralia.GeoCoordinate;

/**
 * The spatial test of a GetFeature filter: a geometry (GML type 0 point, 2 line string, 3 box
 * from two corners) and the operator it is tested with (0 Disjoint to 8 Overlaps); DWithin also
 * takes a distance and its unit.
 */
public class SpatialOperateCondition {

    private int gmlType;
    private int operatorType;
    private GeoCoordinate[] coordinates;
    private String geometryAttribute;
    private double distance;
    private String unit;

    public SpatialOperateCondition(int gmlType) {
        this.gmlType = gmlType;
    }

    public int getGMLType() {
        return gmlType;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    public GeoCoordinate[] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(GeoCoordinate[] coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * The geometry property tested; null stands for WFSUtils.DEFAULT_PROPERTY_GEOM.
     */
    public String getGeometryAttribute() {
        return geometryAttribute;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
