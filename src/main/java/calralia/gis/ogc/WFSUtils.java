/*
 * Builds WFS 1.1.0 request documents as plain strings, reads a server's capabilities into layer
 * records, turns GeoJSON streams and a layer/feature/shape XML format into feature objects, and
 * sends transaction requests through WFSRequest. The query builders fill one StringBuffer from the
 * inside out: the innermost piece (a comparison, a feature id, a geometry or an envelope) is
 * written first. Each later step inserts its opening tag at index 0 and appends its closing tag,
 * so the calls must run condition, operator, filter, Query, then GetFeature. Inserts follow a
 * different path: each feature becomes an element named after the layer, the pieces are
 * concatenated and wrapped in Insert and Transaction elements, and the result is posted. The only
 * shared mutable state is the public DEFAULT_PROPERTY_GEOM, which is read when a spatial condition
 * names no geometry attribute and by every bounding-box query.
 */
package calralia.gis.ogc;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import calralia.internal.gis.data.json.GeoJsonReader;
import calralia.internal.gis.data.feature.GeoJsonFeature;
import calralia.GeoCoordinate;
import calralia.gis.GeographyFeature;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.ogc.actions.Action;
import calralia.gis.ogc.conditions.ComparisonOperateCondition;
import calralia.gis.ogc.conditions.SpatialOperateCondition;
import calralia.gis.utils.XMLUtils;

/**
 * All members are static and the constructor keeps no state, so every builder works only on the
 * buffer or strings it is given.
 */
public class WFSUtils{

    /**
     * Opening of every GetFeature request. It sets version 1.1.0 and asks for JSON output rather
     * than GML. wrapGetFeature pairs it with GET_FEATURE_TAIL as the outermost layer of a query.
     */
    private static final String GET_FEATURE_HEAD = "<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" "
            + "outputFormat=\"JSON\" "
            + "xmlns:topp=\"http://www.openplans.org/topp\" "
            + " xmlns:wfs=\"http://www.opengis.net/wfs\" "
            + " xmlns:ogc=\"http://www.opengis.net/ogc\" "
            + " xmlns:gml=\"http://www.opengis.net/gml\" "
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + " xsi:schemaLocation=\"http://www.opengis.net/wfs http://schemas.opengis.net/wfs/1.1.0/wfs.xsd\">";

    private static final String GET_FEATURE_TAIL = "</wfs:GetFeature>";

    /**
     * Left open on purpose: appendQueryTag adds the quoted typeName value and the closing '>'
     * after it.
     */
    private static final String QUERY_HEAD = "<wfs:Query typeName=";

    private static final String QUERY_TAIL = "</wfs:Query>";

    private static final String WFS_PROPERTY_NAME_HEAD = "<wfs:PropertyName>";

    private static final String WFS_PROPERTY_NAME_TAIL = "</wfs:PropertyName>";

    private static final String OGC_FILTER_HEAD = "<ogc:Filter>";

    private static final String OGC_FILTER_TAIL = "</ogc:Filter>";

    private static final String OGC_FEATURE_ID_HEAD = "<ogc:FeatureId>";

    private static final String OGC_FEATURE_ID_TAIL = "</ogc:FeatureId>";

    private static final String OGC_PROPERTY_NAME_HEAD = "<ogc:PropertyName>";

    private static final String OGC_PROPERTY_NAME_TAIL = "</ogc:PropertyName>";

    private static final String OGC_LOWER_BOUNDARY_HEAD = "<ogc:LowerBoundary>";

    private static final String OGC_LOWER_BOUNDARY_TAIL = "</ogc:LowerBoundary>";

    private static final String OGC_UPPER_BOUNDARY_HEAD = "<ogc:UpperBoundary>";

    private static final String OGC_UPPER_BOUNDARY_TAIL = "</ogc:UpperBoundary>";

    private static final String OGC_LITERAL_HEAD = "<ogc:Literal>";

    private static final String OGC_LITERAL_TAIL = "</ogc:Literal>";

    /**
     * These unprefixed PropertyName and Filter tags are used only by spatial queries. Comparison
     * and bounding-box queries use the ogc-prefixed forms instead, and wrapWithFilterTag chooses
     * between the two.
     */
    private static final String FILTER_PROPERTY_NAME_HEAD = "<PropertyName>";

    private static final String FILTER_PROPERTY_NAME_TAIL = "</PropertyName>";

    private static final String FILTER_HEAD = "<Filter>";

    private static final String FILTER_TAIL = "</Filter>";

    private static final String DISJOINT_HEAD = "<Disjoint>";

    private static final String DISJOINT_TAIL = "</Disjoint>";

    private static final String EQUALS_HEAD = "<Equals>";

    private static final String EQUALS_TAIL = "</Equals>";

    private static final String DWITHIN_HEAD = "<DWithin>";

    private static final String DWITHIN_TAIL = "</DWithin>";

    private static final String INTERSECTS_HEAD = "<Intersects>";

    private static final String INTERSECTS_TAIL = "</Intersects>";

    private static final String TOUCHES_HEAD = "<Touches>";

    private static final String TOUCHES_TAIL = "</Touches>";

    private static final String CROSSES_HEAD = "<Crosses>";

    private static final String CROSSES_TAIL = "</Crosses>";

    private static final String WITHIN_HEAD = "<Within>";

    private static final String WITHIN_TAIL = "</Within>";

    private static final String CONTAINS_HEAD = "<Contains>";

    private static final String CONTAINS_TAIL = "</Contains>";

    private static final String OVERLAPS_HEAD = "<Overlaps>";

    private static final String OVERLAPS_TAIL = "</Overlaps>";

    private static final String DISTANCE_HEAD = "<Distance>";

    private static final String DISTANCE_TAIL = "</Distance>";

    private static final String UNITS_HEAD = "<units>";

    private static final String UNITS_TAIL = "</units>";

    /**
     * Indexed by the spatial operator type from SpatialOperateCondition, 0 to 8. The order must
     * match SPATIAL_OPERATOR_TAILS and the range in isValidOperatorType, and index 2 must stay
     * DWithin because wrapSpatialOperator adds a distance for that index.
     */
    private static final String[] SPATIAL_OPERATOR_HEADS = new String[]{
            DISJOINT_HEAD, EQUALS_HEAD, DWITHIN_HEAD, INTERSECTS_HEAD, TOUCHES_HEAD, CROSSES_HEAD, WITHIN_HEAD, CONTAINS_HEAD, OVERLAPS_HEAD};

    private static final String[] SPATIAL_OPERATOR_TAILS = new String[]{
            DISJOINT_TAIL, EQUALS_TAIL, DWITHIN_TAIL, INTERSECTS_TAIL, TOUCHES_TAIL, CROSSES_TAIL, WITHIN_TAIL, CONTAINS_TAIL, OVERLAPS_TAIL};

    private static final String BBOX_HEAD = "<ogc:BBOX>";

    private static final String BBOX_TAIL = "</ogc:BBOX>";

    private static final String BBOX_PROPERTY_NAME_HEAD = "<ogc:PropertyName>";

    private static final String BBOX_PROPERTY_NAME_TAIL = "</ogc:PropertyName>";

    /**
     * Every GML geometry head here fixes the reference system to EPSG code 4326, so coordinates
     * are written as longitude,latitude in that system whatever srs a caller passes.
     */
    private static final String GML_ENVELOPE_HEAD = "<gml:Envelope srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\">";

    private static final String GML_ENVELOPE_TAIL = "</gml:Envelope>";

    private static final String GML_LOWER_CORNER_HEAD = "<gml:lowerCorner>";

    private static final String GML_LOWER_CORNER_TAIL = "</gml:lowerCorner>";

    private static final String GML_UPPER_CORNER_HEAD = "<gml:upperCorner>";

    private static final String GML_UPPER_CORNER_TAIL = "</gml:upperCorner>";

    private static final String GML_BOX_HEAD = "<gml:Box srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\">";

    private static final String GML_BOX_TAIL = "</gml:Box>";

    private static final String GML_OUTER_BOUNDARY_HEAD = "<gml:outerBoundaryIs>";

    private static final String GML_OUTER_BOUNDARY_TAIL = "</gml:outerBoundaryIs>";

    private static final String GML_LINESTRING_HEAD = "<gml:LineString srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\">";

    private static final String GML_LINESTRING_TAIL = "</gml:LineString>";

    private static final String GML_POLYGON_HEAD = "<gml:Polygon>";

    private static final String GML_POLYGON_TAIL = "</gml:Polygon>";

    private static final String GML_LINEARRING_HEAD = "<gml:LinearRing>";

    private static final String GML_LINEARRING_TAIL = "</gml:LinearRing>";

    private static final String GML_POINT_HEAD = "<gml:Point srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\">";

    private static final String GML_POINT_TAIL = "</gml:Point>";

    private static final String GML_COORDINATES_HEAD = "<gml:coordinates>";

    private static final String GML_COORDINATES_TAIL = "</gml:coordinates>";

    private static final String PROPERTY_IS_EQUAL_HEAD = "<ogc:PropertyIsEqualTo>";

    private static final String PROPERTY_IS_EQUAL_TAIL = "</ogc:PropertyIsEqualTo>";

    private static final String PROPERTY_IS_NOT_EQUAL_HEAD = "<ogc:PropertyIsNotEqualTo>";

    private static final String PROPERTY_IS_NOT_EQUAL_TAIL = "</ogc:PropertyIsNotEqualTo>";

    private static final String PROPERTY_IS_LESS_THAN_HEAD = "<ogc:PropertyIsLessThan>";

    private static final String PROPERTY_IS_LESS_THAN_TAIL = "</ogc:PropertyIsLessThan>";

    private static final String PROPERTY_IS_GREATER_THAN_HEAD = "<ogc:PropertyIsGreaterThan>";

    private static final String PROPERTY_IS_GREATER_THAN_TAIL = "</ogc:PropertyIsGreaterThan>";

    /**
     * Literals sent with comparison operator 5 match using '*' for any run of characters, '#' for
     * one character and '!' as the escape. escapeXml leaves these three characters unchanged.
     */
    private static final String PROPERTY_IS_LIKE_HEAD = "<ogc:PropertyIsLike wildCard=\"*\" singleChar=\"#\" escapeChar=\"!\">";

    private static final String PROPERTY_IS_LIKE_TAIL = "</ogc:PropertyIsLike>";

    private static final String PROPERTY_IS_BETWEEN_HEAD = "<ogc:PropertyIsBetween>";

    private static final String PROPERTY_IS_BETWEEN_TAIL = "</ogc:PropertyIsBetween>";

    private static final String PROPERTY_IS_LESS_OR_EQUAL_HEAD = "<ogc:PropertyIsLessThanOrEqualTo>";

    private static final String PROPERTY_IS_LESS_OR_EQUAL_TAIL = "</ogc:PropertyIsLessThanOrEqualTo>";

    private static final String PROPERTY_IS_GREATER_OR_EQUAL_HEAD = "<ogc:PropertyIsGreaterThanOrEqualTo>";

    private static final String PROPERTY_IS_GREATER_OR_EQUAL_TAIL = "</ogc:PropertyIsGreaterThanOrEqualTo>";

    private static final String OGC_VALUE_LITERAL_HEAD = "<ogc:Literal>";

    private static final String OGC_VALUE_LITERAL_TAIL = "</ogc:Literal>";

    /**
     * Public and not final: reassigning it changes the geometry property used by every later
     * bounding-box query and by spatial queries without their own attribute. buildFeatureXML
     * writes the_geom literally and does not read this field.
     */
    public static String DEFAULT_PROPERTY_GEOM = "the_geom";

    /**
     * Ends with ">\n". wrapTransaction inserts the namespace declaration at length - 2, which is
     * just before that '>', so the declaration lands inside the opening tag.
     */
    public static final String WFS_TRANSACTION_COMMON_HEAD = "<wfs:Transaction service=\"WFS\" version=\"1.1.0\" "
            + " xmlns:ogc=\"http://www.opengis.net/ogc\" "
            + " xmlns:gml=\"http://www.opengis.net/gml\" "
            + " xmlns:wfs=\"http://www.opengis.net/wfs\">\n";

    /**
     * Deliberately unclosed. wrapWFSTransactionInsert follows it with " xmlns:" plus the
     * namespace, then WFS_TRANSACTION_SCHEMALLOCATION, then the DescribeFeatureType address and a
     * closing quote and '>'.
     */
    public static final String WFS_TRANSACTION_INSERT_HEAD_F = "<wfs:Transaction service=\"WFS\" version=\"1.1.0\" "
            + " xmlns:wfs=\"http://www.opengis.net/wfs\" "
            + " xmlns:gml=\"http://www.opengis.net/gml\" "
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    /**
     * The schemaLocation value is left open. Its last entry, the server's DescribeFeatureType
     * address, and the closing quote are added by wrapWFSTransactionInsert.
     */
    public static final String WFS_TRANSACTION_SCHEMALLOCATION = "\nxsi:schemaLocation=\"http://www.opengis.net/wfs "
            + "\nhttp://schemas.opengis.net/wfs/1.1.0/WFS-transaction.xsd "
            + "\nhttp://www.openplans.org/topp ";

    public static final String WFS_TRANSACTION_INSERT_HEAD_E = "\">\n";

    public static final String WFS_TRANSACTION_TAIL = "</wfs:Transaction>";

    public static final String WFS_ADD_HEAD = "<wfs:Insert>\n";

    public static final String WFS_INSERT_TAIL = "</wfs:Insert>\n";

    public static final String WFS_UPDATE_HEAD = "<wfs:Update>\n";

    public static final String WFS_UPDATE_TAIL = "</wfs:Update>\n";

    public static final String WFS_DELETE_HEAD = "<wfs:Delete>\n";

    public static final String WFS_DELETE_TAIL = "</wfs:Delete>\n";

    /**
     * The logical And, Or and Not tags carry no prefix. appendComparisonBody picks one of them to
     * enclose a group of comparisons.
     */
    public static final String WFS_LOGICTYPE_AND_HEAD = "<And>\n";

    public static final String WFS_LOGICTYPE_AND_TAIL = "</And>\n";

    public static final String WFS_LOGICTYPE_OR_HEAD = "<Or>\n";

    public static final String WFS_LOGICTYPE_OR_TAIL = "</Or>\n";

    public static final String WFS_LOGICTYPE_NOT_HEAD = "<Not>\n";

    public static final String WFS_LOGICTYPE_NOT_TAIL = "</Not>\n";

    public static final String DEFAULT_SRS = "srsName=\"http://www.opengis.net/gml/srs/epsg.xml#4326\"";

    public WFSUtils(){
    }

    /**
     * Produces a GetFeature with no filter, so every feature of typeName is requested, limited to
     * the listed properties. resultPropertyNames must not be null; an empty array writes no
     * PropertyName elements.
     */
    public static String buildNormalQuery(String typeName, String[] resultPropertyNames){
        StringBuffer sb = new StringBuffer();
        appendQueryTag(sb, resultPropertyNames, typeName);
        wrapGetFeature(sb);
        return sb.toString();
    }

    /**
     * Follows the inside-out order: the condition body first, then the ogc:Filter around it, then
     * the Query with its property names in front, and GetFeature last.
     */
    public static String buildComparisonOperation(String typeName, String[] resultPropertyNames, ComparisonOperateCondition condition){
        StringBuffer sb = new StringBuffer();
        wrapLogicalCondition(sb, condition);
        wrapWithFilterTag(sb, false);
        appendQueryTag(sb, resultPropertyNames, typeName);
        wrapGetFeature(sb);
        return sb.toString();
    }

    /**
     * Query type 0 writes a feature id filter from the first value only, so properties may be
     * absent. Type 1 compares the first property with the first value under the first operator.
     * Any other type becomes an And, Or or Not group. Types 0 and 1 insert at index 0 but the
     * group is appended, so callers start from an empty buffer.
     */
    public static void wrapLogicalCondition(StringBuffer sb, ComparisonOperateCondition condition){
        int type = condition.getQueryType();
        int[] operateTypes = condition.getOperateOperators();
        String[] referenceValues = condition.getReferenceValues();
        String[] referenceProperties = condition.getReferenceProperties();
        if(type == 0){
            sb.insert(0, buildFeatureIdFilter(referenceValues[0]));
        }else if(1 == type){
            sb.insert(0, buildPropertyLiteral(referenceProperties[0], referenceValues[0]));
            wrapWithOperatorTag(sb, operateTypes[0]);
        }else{
            appendComparisonBody(sb, condition);
        }
    }

    /**
     * Concatenates each action's getActionWFS output in array order and wraps the result in a
     * Transaction that declares nameSpace. An empty array gives a Transaction with no actions, and
     * a null array throws.
     */
    public static String buildWFSOperator(String nameSpace, Action[] actions){
        String result = "";
        int size = actions.length;
        for(int i = 0; i < size; i++){
            Action action = actions[i];
            result += action.getActionWFS();
        }
        result = wrapTransaction(result, nameSpace);
        return result;
    }

    /**
     * Query type 3 gives Or, type 4 gives Not, and any other type, including 2, gives And.
     * Property i is paired with operator i and uses one value, or two for a between. For example,
     * properties [a,b], operators [4,6] and values [1,5,9] give a = 1, then b between 5 and 9,
     * with vIndex going 0, 1, 3.
     */
    private static void appendComparisonBody(StringBuffer result, ComparisonOperateCondition condition){
        int type = condition.getQueryType();
        int[] operateTypes = condition.getOperateOperators();
        String[] referenceValues = condition.getReferenceValues();
        String[] referenceProperties = condition.getReferenceProperties();
        String head = WFS_LOGICTYPE_AND_HEAD;
        String tail = WFS_LOGICTYPE_AND_TAIL;
        if(3 == type){
            head = WFS_LOGICTYPE_OR_HEAD;
            tail = WFS_LOGICTYPE_OR_TAIL;
        }else if(4 == type){
            head = WFS_LOGICTYPE_NOT_HEAD;
            tail = WFS_LOGICTYPE_NOT_TAIL;
        }
        result.append(head);
        // When either array is null or there are fewer values than properties, no comparison is
        // written and the logical element is emitted empty. A between takes two values.
        if(referenceProperties != null && referenceValues != null && referenceProperties.length <= referenceValues.length){
            // operateTypes needs at least as many entries as there are properties. Values must
            // cover two slots for each between, or the index runs past the array and throws.
            int size = referenceProperties.length;
            int vIndex = 0;
            for(int i = 0; i < size; i++){
                // Each comparison gets its own buffer so that wrapWithOperatorTag, which inserts
                // at index 0, wraps only that comparison and not the logical head already in
                // result.
                StringBuffer sb = new StringBuffer();
                // operator 6 takes a lower and an upper value
                if(6 == operateTypes[i]){
                    sb.append(buildRangeCondition(referenceProperties[i], referenceValues[vIndex],
                                                  referenceValues[vIndex+1]));
                    vIndex +=2;
                }else{
                    sb.append(createPropertyDescription(referenceProperties[i], referenceValues[vIndex]));
                    vIndex++;
                }
                // For operator 6 this places the PropertyName, LowerBoundary and UpperBoundary
                // produced by buildRangeCondition inside PropertyIsBetween.
                wrapWithOperatorTag(sb, operateTypes[i]);
                result.append(sb);
            }
        }
        result.append(tail);
    }

    /**
     * Writes the content of a between: the property name, then each bound as a Literal. For
     * example, name age with bounds 5 and 9 gives PropertyName age, LowerBoundary 5, UpperBoundary
     * 9. Only the two bounds are escaped.
     */
    private static String buildRangeCondition(String name, String ref1, String ref2){
        String sb = new String();
        sb += OGC_PROPERTY_NAME_HEAD;
        sb += name;
        sb += OGC_PROPERTY_NAME_TAIL;
        sb += OGC_LOWER_BOUNDARY_HEAD;
        sb += OGC_LITERAL_HEAD;
        sb += escapeXml(ref1);
        sb += OGC_LITERAL_TAIL;
        sb += OGC_LOWER_BOUNDARY_TAIL;
        sb += OGC_UPPER_BOUNDARY_HEAD;
        sb += OGC_LITERAL_HEAD;
        sb += escapeXml(ref2);
        sb += OGC_LITERAL_TAIL;
        sb += OGC_UPPER_BOUNDARY_TAIL;
        return sb;
    }

    /**
     * Public form of the PropertyName plus Literal pair. appendComparisonBody uses it for every
     * operator except between, and the operator tag is added afterwards.
     */
    public static String createPropertyDescription(String referencePropertyName, String value){
        String sb = new String();
        sb += OGC_PROPERTY_NAME_HEAD;
        sb += referencePropertyName;
        sb += OGC_PROPERTY_NAME_TAIL;
        sb += OGC_LITERAL_HEAD;
        sb += escapeXml(value);
        sb += OGC_LITERAL_TAIL;
        return sb;
    }

    /**
     * String.valueOf turns null into "null". Example: a<b&c becomes a&lt;b&amp;c. Only literal
     * values, fids and attribute values pass through here. Property, type, layer and element names
     * are written as given, so they must already be valid XML.
     */
    private static String escapeXml(Object value){
        String s = String.valueOf(value);
        StringBuffer out = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            switch(c){
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Writes the same markup as createPropertyDescription. It is used for the single comparison of
     * query type 1.
     */
    private static String buildPropertyLiteral(String referencePropertyName, String value){
        StringBuffer sb = new StringBuffer();
        sb.append(OGC_PROPERTY_NAME_HEAD);
        sb.append(referencePropertyName);
        sb.append(OGC_PROPERTY_NAME_TAIL);
        sb.append(OGC_LITERAL_HEAD);
        sb.append(escapeXml(value));
        sb.append(OGC_LITERAL_TAIL);
        return sb.toString();
    }

    /**
     * The head is inserted at index 0 and the tail appended, so everything already in sb becomes
     * the children of the operator element. Operator 4 gives equal-to, 2 gives greater-than, 3
     * gives greater-or-equal, 5 gives like, and 6 gives between.
     */
    private static void wrapWithOperatorTag(StringBuffer sb, int operateType){
        // Only operators 2, 3, 4, 5 and 6 map to a tag. For any other value both strings stay
        // empty and sb is left as it is.
        String head = "";
        String tail = "";
        if (4 == operateType) {
            head = PROPERTY_IS_EQUAL_HEAD;
            tail = PROPERTY_IS_EQUAL_TAIL;
        }
        else if (2 == operateType) {
            head = PROPERTY_IS_GREATER_THAN_HEAD;
            tail = PROPERTY_IS_GREATER_THAN_TAIL;
        }
        else if (3 == operateType) {
            head = PROPERTY_IS_GREATER_OR_EQUAL_HEAD;
            tail = PROPERTY_IS_GREATER_OR_EQUAL_TAIL;
        }
        else if (5 == operateType) {
            head = PROPERTY_IS_LIKE_HEAD;
            tail = PROPERTY_IS_LIKE_TAIL;
        }
        else if (6 == operateType) {
            head = PROPERTY_IS_BETWEEN_HEAD;
            tail = PROPERTY_IS_BETWEEN_TAIL;
        }
        sb.insert(0, head);
        sb.insert(sb.length(), tail);
    }

    /**
     * Writes a self-closing FeatureId whose fid attribute is escaped, so a quote inside the id
     * cannot end the attribute. For example, fid roads.12 gives <ogc:FeatureId fid="roads.12"/>.
     */
    private static String buildFeatureIdFilter(String fid){
        return "<ogc:FeatureId fid=\"" + escapeXml(fid) + "\"/>";
    }

    /**
     * conditionInfo must not be null, because its geometry attribute is read before any check. The
     * buffer gets the property name and the geometry GML, then the operator wraps both, a DWithin
     * distance follows the geometry, and the unprefixed Filter, the Query and GetFeature wrap the
     * whole.
     */
    public static String buildSpatialOperation(String typeName, String[] resultPropertyName, SpatialOperateCondition conditionInfo){
        StringBuffer sb = new StringBuffer();
        String geomatt = conditionInfo.getGeometryAttribute();
        if (geomatt == null)
            geomatt = DEFAULT_PROPERTY_GEOM;
        appendPropertyName(sb, geomatt, true);
        appendGeometryGML(sb, conditionInfo);
        wrapSpatialOperator(conditionInfo, sb);
        wrapWithFilterTag(sb, true);
        appendQueryTag(sb, resultPropertyName, typeName);
        wrapGetFeature(sb);
        return sb.toString();
    }

    /**
     * The envelope always uses DEFAULT_PROPERTY_GEOM as its geometry property and is placed in an
     * ogc-prefixed Filter, unlike the unprefixed filter of a spatial query.
     */
    public static String buildBBoxOperation(String typeName, String[] resultPropertyNames, GridBbox bbox){
        StringBuffer sb = new StringBuffer();
        appendBBoxEnvelope(sb, bbox);
        wrapWithBBoxTag(sb);
        wrapWithFilterTag(sb, false);
        appendQueryTag(sb, resultPropertyNames, typeName);
        wrapGetFeature(sb);
        return sb.toString();
    }

    /**
     * Writes the pairs as longitude,latitude separated by single spaces, with no trailing space.
     * For example, corners (1,2) and (3,4) give "1.0,2.0 3.0,4.0". An empty array leaves the
     * coordinates element empty.
     */
    private static String buildBoxGML(GeoCoordinate[] coordinates){
        StringBuffer sb = new StringBuffer();
        sb.append(GML_BOX_HEAD);
        sb.append(GML_COORDINATES_HEAD);
        int lastIndex = coordinates.length - 1;
        for(int i = 0; i < coordinates.length; i++){
            sb.append(coordinates[i].getLongitude() + "," + coordinates[i].getLatitude());
            if(i < lastIndex){
                sb.append(" ");
            }
        }
        sb.append(GML_COORDINATES_TAIL);
        sb.append(GML_BOX_TAIL);
        return sb.toString();
    }

    private static void wrapWithBBoxTag(StringBuffer sb){
        sb.insert(0, BBOX_HEAD);
        sb.insert(sb.length(), BBOX_TAIL);
    }

    /**
     * Corners are written as "x y" with a space, unlike the comma pairs of gml:coordinates. For
     * example, minx 10 and miny 20 give a lowerCorner of "10.0 20.0".
     */
    private static void appendBBoxEnvelope(StringBuffer sb, GridBbox bbox){
        sb.append(BBOX_PROPERTY_NAME_HEAD);
        sb.append(DEFAULT_PROPERTY_GEOM);
        sb.append(BBOX_PROPERTY_NAME_TAIL);
        sb.append(GML_ENVELOPE_HEAD);
        sb.append(GML_LOWER_CORNER_HEAD);
        sb.append(bbox.getMinx()).append(" ").append(bbox.getMiny());
        sb.append(GML_LOWER_CORNER_TAIL);
        sb.append(GML_UPPER_CORNER_HEAD);
        sb.append(bbox.getMaxx()).append(" ").append(bbox.getMaxy());
        sb.append(GML_UPPER_CORNER_TAIL);
        sb.append(GML_ENVELOPE_TAIL);
    }

    /**
     * Each coordinate becomes its own Point inside a pointMember, with one line per member. srs is
     * passed through to buildPointGML, and an empty array gives an empty MultiPoint.
     */
    public static String buildMultiPointGMLDescribe(GeoCoordinate[] coordinates, String srs){
        StringBuffer sb = new StringBuffer();
        sb.append("<gml:MultiPoint>\n");
        for(int i = 0; i < coordinates.length; i++){
            sb.append("<gml:pointMember>" + buildPointGML(coordinates[i], srs) + "</gml:pointMember>\n");
        }
        sb.append("</gml:MultiPoint>\n");
        return sb.toString();
    }

    /**
     * Writes exactly one longitude,latitude pair followed by a space. The srsName in the Point
     * head is the fixed value from GML_POINT_HEAD.
     */
    private static String buildPointGML(GeoCoordinate coordinate, String srs){
        if(srs == null){
            srs = DEFAULT_SRS;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(GML_POINT_HEAD);
        sb.append(GML_COORDINATES_HEAD);
        sb.append(coordinate.getLongitude()+","+coordinate.getLatitude()) .append(" ");
        sb.append(GML_COORDINATES_TAIL);
        sb.append(GML_POINT_TAIL);
        return sb.toString();
    }

    /**
     * Puts every coordinate into the coordinates of a single Point, each pair followed by a space.
     * This is the form used for spatial GML type 0.
     */
    private static String buildPointsGML(GeoCoordinate[] coordinates){
        StringBuffer sb = new StringBuffer();
        sb.append(GML_POINT_HEAD);
        sb.append(GML_COORDINATES_HEAD);
        for(int i = 0; i < coordinates.length; i++){
            sb.append(coordinates[i].getLongitude()+","+coordinates[i].getLatitude()) .append(" ");
        }
        sb.append(GML_COORDINATES_TAIL);
        sb.append(GML_POINT_TAIL);
        return sb.toString();
    }

    /**
     * Writes only an outer boundary. The coordinates appear in the given order and the first one
     * is not repeated at the end, so any closing of the ring has to come from the input.
     */
    private static String buildPolygonGML(GeoCoordinate[] coordinates){
        StringBuffer sb = new StringBuffer();
        sb.append(GML_POLYGON_HEAD);
        sb.append(GML_OUTER_BOUNDARY_HEAD);
        sb.append(GML_LINEARRING_HEAD);
        sb.append(GML_COORDINATES_HEAD);
        for(int i = 0; i < coordinates.length; i++){
            sb.append(coordinates[i].getLongitude() + "," + coordinates[i].getLatitude()).append(" ");
        }
        sb.append(GML_COORDINATES_TAIL);
        sb.append(GML_LINEARRING_TAIL);
        sb.append(GML_OUTER_BOUNDARY_TAIL);
        sb.append(GML_POLYGON_TAIL);
        return sb.toString();
    }

    /**
     * lines is a List of Lists of GeoCoordinate, and each inner list becomes one LineString in a
     * lineStringMember. Other element types throw ClassCastException.
     */
    private static String buildMultiLineGML(List lines){
        StringBuffer sb = new StringBuffer();
        sb.append("<gml:MultiLineString>\n");
        int lineNum = lines.size();
        for(int i = 0; i < lineNum; i++){
            List line = (List)lines.get(i);
            GeoCoordinate[] gs = new GeoCoordinate[line.size()];
            for(int index = 0; index < gs.length; index++){
                gs[index] = (GeoCoordinate)(line.get(index));
            }
            sb.append("<gml:lineStringMember>" + buildLineStringGML(gs) + "</gml:lineStringMember>\n");
        }
        sb.append("</gml:MultiLineString>\n");
        return sb.toString();
    }

    /**
     * Each pair is written as longitude,latitude followed by a space. buildGeometryGML and
     * buildMultiLineGML both reuse this method, so every line here carries the fixed srsName.
     */
    private static String buildLineStringGML(GeoCoordinate[] coordinates){
        StringBuffer sb = new StringBuffer();
        sb.append(GML_LINESTRING_HEAD);
        sb.append(GML_COORDINATES_HEAD);
        for(int i = 0; i < coordinates.length; i++){
            sb.append(coordinates[i].getLongitude() + "," + coordinates[i].getLatitude()).append(" ");
        }
        sb.append(GML_COORDINATES_TAIL);
        sb.append(GML_LINESTRING_TAIL);
        return sb.toString();
    }

    /**
     * GML type 0 writes points, 2 writes a line string and 3 writes a box. Any other type, or a
     * null condition, appends nothing, leaving only the property name inside the operator.
     */
    private static void appendGeometryGML(StringBuffer sb, SpatialOperateCondition conditionInfo){
        if(conditionInfo != null){
            int type = conditionInfo.getGMLType();
            GeoCoordinate[] ca = conditionInfo.getCoordinates();
            if(type == 0){
                sb.append(buildPointsGML(ca));
            }else if(2 == type){
                sb.append(buildLineStringGML(ca));
            }else if(3 == type){
                sb.append(buildBoxGML(ca));
            }
        }
    }

    /**
     * After the head is appended, the units attribute is inserted at length - 1, just before '>'.
     * For example, unit m and distance 100 give <Distance units='m'>100.0</Distance>. The unit
     * text is not escaped.
     */
    private static String buildDistanceTag(String unit, double distance){
        StringBuffer sb = new StringBuffer();
        sb.append(DISTANCE_HEAD);
        sb.insert(DISTANCE_HEAD.length() - 1, " units='" + unit + "'");
        sb.append(distance);
        sb.append(DISTANCE_TAIL);
        return sb.toString();
    }

    /**
     * An operator type outside 0 to 8 leaves sb unchanged, so the filter then holds the bare
     * property name and geometry with no operator element. For DWithin the distance goes after the
     * geometry and before the closing tag.
     */
    private static void wrapSpatialOperator(SpatialOperateCondition conditionInfo, StringBuffer sb){
        int operatorType = conditionInfo.getOperatorType();
        if(!isValidOperatorType(operatorType)){
            return;
        }
        sb.insert(0, SPATIAL_OPERATOR_HEADS[operatorType]);
        // operator 2 (DWithin) carries a distance
        if(2 == operatorType){
            sb.insert(sb.length(), buildDistanceTag(conditionInfo.getUnit(), conditionInfo.getDistance()));
        }
        sb.insert(sb.length(), SPATIAL_OPERATOR_TAILS[operatorType]);
    }

    /**
     * The bounds 0 and 8 match the nine entries of SPATIAL_OPERATOR_HEADS and
     * SPATIAL_OPERATOR_TAILS, so a passing value never indexes outside them.
     */
    private static boolean isValidOperatorType(int operatorType){
        if(operatorType >= 0 && operatorType <= 8){
            return true;
        }else{
            return false;
        }
    }

    /**
     * When spatial is true it uses the unprefixed Filter, which matches the unprefixed
     * PropertyName and operator tags of spatial queries. Otherwise it uses ogc:Filter.
     */
    public static void wrapWithFilterTag(StringBuffer sb, boolean spatial){
        if(spatial){
            sb.insert(0, FILTER_HEAD);
            sb.insert(sb.length(), FILTER_TAIL);
        }else{
            sb.insert(0, OGC_FILTER_HEAD);
            sb.insert(sb.length(), OGC_FILTER_TAIL);
        }
    }

    /**
     * The property names are inserted before the existing filter, then the Query head before them,
     * giving Query, PropertyNames, filter, and the closing tag. For example, type roads with names
     * [name] gives <wfs:Query
     * typeName="roads"><wfs:PropertyName>name</wfs:PropertyName>…</wfs:Query>.
     */
    private static void appendQueryTag(StringBuffer contents, String[] resultPropertyNames, String typeName){
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < resultPropertyNames.length; i++){
            appendWfsPropertyName(sb, resultPropertyNames[i]);
        }
        contents.insert(0, sb);
        contents.insert(0, QUERY_HEAD + "\"" + typeName + "\">");
        contents.insert(contents.length(), QUERY_TAIL);
    }

    private static void appendWfsPropertyName(StringBuffer sb, String propertyName){
        sb.append(WFS_PROPERTY_NAME_HEAD);
        sb.append(propertyName);
        sb.append(WFS_PROPERTY_NAME_TAIL);
    }

    /**
     * Spatial filters take the unprefixed PropertyName and other callers the wfs-prefixed one.
     * buildSpatialOperation always passes true.
     */
    private static void appendPropertyName(StringBuffer sb, String propertyName, boolean spatial){
        if(spatial){
            sb.append(FILTER_PROPERTY_NAME_HEAD);
            sb.append(propertyName);
            sb.append(FILTER_PROPERTY_NAME_TAIL);
        }else{
            sb.append(WFS_PROPERTY_NAME_HEAD);
            sb.append(propertyName);
            sb.append(WFS_PROPERTY_NAME_TAIL);
        }
    }

    /**
     * Must be the last wrapping step, because it adds the outermost element around everything
     * already in the buffer.
     */
    private static void wrapGetFeature(StringBuffer sb){
        sb.insert(0, GET_FEATURE_HEAD);
        sb.insert(sb.length(), GET_FEATURE_TAIL);
    }

    private static void appendQueryHead(StringBuffer contents, String layerName){
        contents.append(QUERY_HEAD).append("\"");
        contents.append(layerName).append("\"");

    }

    private static void appendQueryTail(StringBuffer contents){
        contents.append(QUERY_TAIL);
    }

    /**
     * Same as the three-argument form with the response read as UTF-8.
     */
    public static List getWFSLayers(int executorType, String urlString){
        return getWFSLayers(executorType, urlString, "UTF-8");
    }

    /**
     * The GetCapabilities query string is appended directly, so urlString must not carry a query
     * of its own. The method returns null for a null URL or a missing FeatureType list. If an
     * exception occurs after the list is created, it is printed and the layers read so far are
     * returned.
     */
    public static List getWFSLayers(int executorType, String urlString, String charset){
        List result = null;
        if(urlString != null){
            try{
                URL url = new URL(urlString + "?VERSION=1.1.0&service=WFS&request=GetCapabilities");
                String contents = XMLUtils.getRequestResult(url, charset);
                Document doc = XMLUtils.createDocument(contents, charset);
                // The capabilities root is looked up first with the wfs: prefix and then without
                // it, so both forms of the document are accepted.
                Node root = XMLUtils.getChild(doc, "wfs:WFS_Capabilities");
                if(root == null)
                    root = XMLUtils.getChild(doc, "WFS_Capabilities");
                Node featureTypeList = XMLUtils.getChild(root, "FeatureTypeList");
                List layers = XMLUtils.getChildren(featureTypeList, "FeatureType");
                if(layers != null){
                    result = new ArrayList();
                    int length = layers.size();
                    for(int i = 0; i < length; i++){
                        Node layer = (Node)layers.get(i);
                        String layerName = XMLUtils.getSonValue(layer, "Name");
                        String srs = XMLUtils.getSonValue(layer, "DefaultSRS");
                        // DefaultSRS is tried first and SRS is the fallback, so a layer that has
                        // neither gets a null srs.
                        if(srs == null)
                            srs = XMLUtils.getSonValue(layer, "SRS");
                        WMSLayerInfo layerInfo = new WMSLayerInfo();
                        layerInfo.setLayerName(layerName);
                        layerInfo.setSrs(srs);
                        // A LatLongBoundingBox gives its limits as minx, miny, maxx and maxy
                        // attributes. Otherwise the ows:WGS84BoundingBox corners are "lon lat"
                        // strings, so a LowerCorner of "-180 -90" gives minx -180 and miny -90.
                        Node bbox = XMLUtils.getChild(layer, "LatLongBoundingBox");
                        if(bbox == null){
                            bbox = XMLUtils.getChild(layer, "ows:WGS84BoundingBox");
                            String lowerCorner = XMLUtils.getSonValue(bbox, "ows:LowerCorner");
                            String[] values = splitTokens(lowerCorner);
                            GridBbox latlonBoundingBox = new GridBbox();
                            latlonBoundingBox.setMinx(Double.parseDouble(values[0]));
                            latlonBoundingBox.setMiny(Double.parseDouble(values[1]));
                            String upperCorner = XMLUtils.getSonValue(bbox, "ows:UpperCorner");
                            values = splitTokens(upperCorner);
                            latlonBoundingBox.setMaxx(Double.parseDouble(values[0]));
                            latlonBoundingBox.setMaxy(Double.parseDouble(values[1]));
                            layerInfo.setLatlonBox(latlonBoundingBox);
                        }else{
                            GridBbox latlonBoundingBox = new GridBbox();
                            latlonBoundingBox.setMinx(Double.parseDouble(XMLUtils.getPropertyValue(bbox, "minx")));
                            latlonBoundingBox.setMiny(Double.parseDouble(XMLUtils.getPropertyValue(bbox, "miny")));
                            latlonBoundingBox.setMaxx(Double.parseDouble(XMLUtils.getPropertyValue(bbox, "maxx")));
                            latlonBoundingBox.setMaxy(Double.parseDouble(XMLUtils.getPropertyValue(bbox, "maxy")));
                            layerInfo.setLatlonBox(latlonBoundingBox);
                        }
                        result.add(layerInfo);
                    }
                    return result;
                }else{
                    return null;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String getWFSAbilities(int executorType, String urlString){
        return getWFSAbilities(executorType, urlString, "UTF-8");
    }

    /**
     * Returns the raw capabilities text read in resultCharset. It returns null for a null URL or
     * when the request fails, and failures are printed rather than thrown.
     */
    public static String getWFSAbilities(int executorType, String urlString, String resultCharset){
        String contents = null;
        if(urlString != null){
            try{
                URL url = new URL(urlString + "?VERSION=1.1.0&service=WFS&request=GetCapabilities");
                contents = XMLUtils.getRequestResult(url, resultCharset);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return contents;
    }

    /**
     * Splits on spaces only, and runs of spaces give no empty tokens. For example, "12.5  40.1"
     * gives ["12.5","40.1"]. A null source throws when the tokens are counted.
     */
    private static String[] splitTokens(String source){
        StringTokenizer st = new StringTokenizer(source, " ");
        String[] result = new String[st.countTokens()];
        int i = 0;
        while(st.hasMoreTokens()){
            result[i] = st.nextToken();
            i++;
        }
        return result;
    }

    /**
     * Returns null when the reader gives null or an empty list. Each element is cast to
     * GeoJsonFeature, so any other element type throws ClassCastException.
     */
    public static GeographyFeature[] getFeaturesByGeoJSON(InputStream jsonIs, String charset){
        List features = GeoJsonReader.readFeatures(jsonIs, true, charset);
        GeographyFeature[] resultFeatures = null;
        if(features != null){
            int size = features.size();
            if(size > 0){
                resultFeatures = new GeoJsonFeature[size];
                for(int i = 0; i < size; i++){
                    resultFeatures[i] = (GeoJsonFeature)features.get(i);
                }
                return resultFeatures;
            }
        }
        return resultFeatures;
    }

    /**
     * Reads one feature for each feature element under layer. Attributes come from the n and v
     * attributes of a elements; for a duplicate name the last value wins. Every l line under each
     * lines element is flattened into one list of points, with a parallel list of 0/1 markers, and
     * the feature's shape data is [points, markers].
     */
    public static List getFeaturesFromTGeoXML(String xml, String charset){
        List result = new ArrayList();
        Document doc = XMLUtils.createDocument(xml, charset);
        Node root = XMLUtils.getChild(doc, "layer");
        List features = XMLUtils.getChildren(root, "feature");
        int size = features.size();
        for(int i = 0; i < size; i++){
            Node featureNode = (Node)features.get(i);
            Node attributeRoot = XMLUtils.getChild(featureNode, "attribute");
            List attributeList = XMLUtils.getChildren(attributeRoot, "a");
            HashMap attributes = new HashMap();
            for(int ai = 0; ai < attributeList.size(); ai++){
                Node aNode = (Node)attributeList.get(ai);
                String key = XMLUtils.getPropertyValue(aNode, "n");
                String value = XMLUtils.getPropertyValue(aNode, "v");
                attributes.put(key, value);
            }
            Node shape = XMLUtils.getChild(featureNode, "shape");
            List surfaces = XMLUtils.getChildren(shape, "lines");
            //特殊处理,解决每个shape下有多个lines的问题
            Vector polygonArray = new Vector();
            Vector segments = new Vector();
            int sc = surfaces.size();
            for(int j = 0; j < sc; j++){
                Node surface = (Node)surfaces.get(j);
                List lines = XMLUtils.getChildren(surface, "l");
                int lc = lines.size();
                for(int lineIdx = 0; lineIdx < lc; lineIdx++){
                    Node lineNode = (Node)lines.get(lineIdx);
                    String cline = (String)XMLUtils.getNodeValue(lineNode);
                    List line = new Vector();
                    // Pairs must be separated by exactly one space. An empty token, for example
                    // from a double space, makes parseDouble throw NumberFormatException.
                    String[] coStrings = cline.split(" ");
                    for(int coindex = 0; coindex < coStrings.length; coindex++){
                        // Marker 0 flags the first point of each l line and 1 flags the points
                        // that continue it. For example, lines "1,2 3,4" and "5,6" give three
                        // points with markers [0,1,0].
                        if(coindex == 0)
                            segments.add(new Integer(0));
                        else{
                            segments.add(new Integer(1));
                        }
                        String cs = coStrings[coindex];
                        String[] co = cs.split(",");
                        // Each pair is "x,y": longitude first, as the constructor takes it.
                        GeoCoordinate geo = new GeoCoordinate(Double.parseDouble(co[0]),
                                                              Double.parseDouble(co[1]));
                        line.add(geo);
                    }
                    // Points from every line and every lines element go into the same list, so
                    // only the markers show where one line ends and the next begins.
                    polygonArray.addAll(line);
                }
            }
            GeoJsonFeature feature = new GeoJsonFeature();
            Vector shapeData = new Vector();
            shapeData.add(polygonArray);
            shapeData.add(segments);
            feature.setShapeData(shapeData);
            // A feature with no a elements keeps whatever attribute map GeoJsonFeature starts
            // with.
            if(attributes.size() > 0)
                feature.setAttributeMap(attributes);
            result.add(feature);
        }
        return result;
    }

    /**
     * Three inserts at index 0 build the head in reverse, so the last insert ends up first: the
     * Transaction head with " xmlns:" and nameSpace, the schemaLocation, the DescribeFeatureType
     * address, then Insert, the features, and the closing tags. nameSpace must carry the prefix,
     * '=' and the quoted namespace URI.
     */
    public static String wrapWFSTransactionInsert(String featuresXml, String nameSpace, String geoserver, String layerName){
        String result = insert(featuresXml, 0, WFS_ADD_HEAD);
        result = insert(result, 0, geoserver + "/DescribeFeatureType?typename=" + layerName + "\">\n");
        result = insert(result, 0, WFS_TRANSACTION_INSERT_HEAD_F + " xmlns:" + nameSpace
                        + WFS_TRANSACTION_SCHEMALLOCATION + "\n");
        result += WFS_INSERT_TAIL;
        result += WFS_TRANSACTION_TAIL;
        return result;
    }

    /**
     * Concatenates the XML of each feature in list order. A null list gives an empty string, and
     * every element must be a GeographyFeature.
     */
    public static String createFeatures(String layerName, List features){
        String result = "";
        if(features != null){
            int length = features.size();
            for(int i = 0; i < length; i++){
                result += buildFeatureXML(layerName, (GeographyFeature)features.get(i));
            }
            return result;
        }else{
            return result;
        }
    }

    /**
     * Unrecognised types yield null. A LinearRing is written as the Polygon it bounds, and a
     * Polygon from its outer ring, the first list of its points. Point uses only the first
     * coordinate, so an empty shape throws.
     */
    private static String buildGeometryGML(List shape, String type, String srs){
        if("LineString".equals(type)){
            return buildLineStringGML((GeoCoordinate[])shape.toArray(new GeoCoordinate[shape.size()]));
        }
        if("LinearRing".equals(type)){
            return buildPolygonGML((GeoCoordinate[])shape.toArray(new GeoCoordinate[shape.size()]));
        }
        if("Polygon".equals(type)){
            List ring = (List)shape.get(0);
            return buildPolygonGML((GeoCoordinate[])ring.toArray(new GeoCoordinate[ring.size()]));
        }else if("Point".equals(type)){
            return buildPointGML((GeoCoordinate)shape.get(0), srs);
        }else if("MultiPoint".equals(type)){
            // Each element of shape must be a GeoCoordinate, and each one becomes a separate
            // pointMember.
            GeoCoordinate[] gs = new GeoCoordinate[shape.size()];
            for(int i = 0; i < gs.length; i++){
                gs[i] = (GeoCoordinate)shape.get(i);
            }
            return buildMultiPointGMLDescribe(gs, srs);
        }else if("MultiLineString".equals(type)){
            return buildMultiLineGML(shape);
        }
        return null;
    }

    /**
     * Always passes DEFAULT_SRS, together with the feature's point list and geometry type.
     */
    private static String buildGeomGML(GeographyFeature feature){
        String type = feature.getGeomType();
        String result = buildGeometryGML(feature.getPoints(), type, DEFAULT_SRS);
        return result;
    }

    /**
     * The feature is written as an element named after the layer. Its geometry goes in a the_geom
     * child, followed by one child per attribute in iterator order with the value escaped. A null
     * attribute value is written as the text null.
     */
    private static String buildFeatureXML(String layerName, GeographyFeature feature){
        String result = "<" + layerName + ">\n<the_geom>\n";
        result += buildGeomGML(feature);
        result += "</the_geom>\n";
        Iterator names = feature.getAttributesNames();
        while(names.hasNext()){
            String name = (String)names.next();
            result += "<" + name + ">" + escapeXml(feature.getAttribute(name)) + "</" + name + ">\n";
        }
        result += "</" + layerName + ">\n";
        return result;
    }

    /**
     * index must be between 0 and source.length(), or substring throws. For example, insert("abc",
     * 1, "X") gives "aXbc".
     */
    public static String insert(String source, int index, String content){
        return source.substring(0, index) + content + source.substring(index, source.length());
    }

    /**
     * The declaration goes in at length - 2 of the common head, before its closing ">\n". With
     * nameSpace ns="u" the head ends in xmlns:ns="u">, and the actions follow, then the closing
     * tag.
     */
    private static String wrapTransaction(String action, String nameSpace){
        String s = insert(WFS_TRANSACTION_COMMON_HEAD,
                          WFS_TRANSACTION_COMMON_HEAD.length() - 2, "\n xmlns:" + nameSpace);
        String result = insert(action, 0, s);
        result += WFS_TRANSACTION_TAIL;
        return result;
    }

    /**
     * wfsServicePath is used twice: as the base of the DescribeFeatureType address in
     * schemaLocation, and by insertFeatures as the address the request is posted to.
     */
    public static String buildInsertAction(String wfsServicePath, String nameSpace, String layerName,
                                           List features){
        String result = createFeatures(layerName, features);
        result = wrapWFSTransactionInsert(result, nameSpace, wfsServicePath, layerName);
        return result;
    }

    /**
     * A null resultFormat becomes "e4x". The insert document is built from the features and posted
     * to server; the server's response is returned and any exception from WFSRequest is passed on.
     */
    public static String insertFeatures(String server, String namespace, String layerName, List features,
                                        String resultFormat) throws Exception{
        if(resultFormat == null){
            resultFormat = "e4x";
        }
        String operation = buildInsertAction(server, namespace, layerName, features);
        return WFSRequest.httpPost(server, operation, resultFormat);
    }

    /**
     * Posts caller-built transaction text unchanged, with "e4x" as the default format. The
     * response is discarded and exceptions are passed on.
     */
    public static void updateFeatures(String server, String statements, String resultFormat) throws Exception{
        if(resultFormat == null){
            resultFormat = "e4x";
        }
        WFSRequest.httpPost(server, statements, resultFormat);
    }

    /**
     * Behaves the same as updateFeatures. The statements must already be a complete Transaction
     * document, because nothing is wrapped around them here.
     */
    public static void deleteFeatures(String server, String statements, String resultFormat) throws Exception{
        if(resultFormat == null){
            resultFormat = "e4x";
        }
        WFSRequest.httpPost(server, statements, resultFormat);
    }

}
