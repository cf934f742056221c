/*
 * Turns GeoJSON text into GeoJsonFeature objects. readFeatures reads the whole stream, decodes it
 * with the given charset and parses one JSON object. A lone Feature is wrapped as a one-element
 * array; otherwise the "features" array is used. Each element passes through readFeature, which
 * copies the id, the geometry and, if asked, the properties. readCoordinates recurses through the
 * nested coordinate arrays. Any exception prints its stack trace and makes the whole read return
 * null, not a partial list.
 */
package calralia.internal.gis.data.json;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import calralia.GeoCoordinate;
import calralia.internal.gis.data.feature.GeoJsonFeature;

/**
 * Reads GeoJSON (a FeatureCollection or one Feature) into GeoJsonFeatures.
 */
public class GeoJsonReader {

    /**
     * The features of the stream decoded with the charset, with their properties as attributes
     * when readAttributes is set; null when the text is not GeoJSON. The stream is closed.
     */
    public static List readFeatures(InputStream in, boolean readAttributes, String charset) {
        try {
            byte[] text = in.readAllBytes();
            in.close();
            JSONObject json = new JSONObject(new String(text, charset));
            // An object that is not a Feature and has no "features" array throws here, so the
            // result is null.
            JSONArray features = "Feature".equals(json.optString("type")) ? new JSONArray().put(json) : json.getJSONArray("features");
            List result = new ArrayList();
            for (int i = 0; i < features.length(); i++) {
                result.add(readFeature(features.getJSONObject(i), readAttributes));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static GeoJsonFeature readFeature(JSONObject json, boolean readAttributes) {
        GeoJsonFeature feature = new GeoJsonFeature();
        if (json.has("id")) {
            // A numeric id keeps its string form, so 7 becomes "7".
            feature.setId(String.valueOf(json.get("id")));
        }
        JSONObject geometry = json.optJSONObject("geometry");
        if (geometry != null) {
            Object coordinates = readCoordinates(geometry.get("coordinates"));
            List points = new ArrayList();
            // A Point yields a single GeoCoordinate, which is wrapped so that getPoints always
            // returns a list.
            if (coordinates instanceof GeoCoordinate) {
                points.add(coordinates);
            } else {
                points = (List) coordinates;
            }
            feature.setGeometry(geometry.getString("type"), points);
        }
        JSONObject properties = json.optJSONObject("properties");
        if (readAttributes && properties != null) {
            Map attributes = new LinkedHashMap();
            for (Iterator keys = properties.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                // JSON null is stored as Java null, not as the library's NULL marker.
                attributes.put(key, properties.isNull(key) ? null : properties.get(key));
            }
            feature.setAttributeMap(attributes);
        }
        return feature;
    }

    /**
     * A position becomes a GeoCoordinate, an array of anything else a list.
     */
    private static Object readCoordinates(Object value) {
        JSONArray array = (JSONArray) value;
        // The first element decides the level: [10,20] gives one GeoCoordinate, and
        // [[10,20],[30,40]] gives a list of two. An empty array gives an empty list.
        if (array.length() > 0 && array.get(0) instanceof Number) {
            return new GeoCoordinate(array.getDouble(0), array.getDouble(1));
        }
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(readCoordinates(array.get(i)));
        }
        return list;
    }
}
