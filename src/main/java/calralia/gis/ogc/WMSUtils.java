package calralia.gis.ogc;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.WMSLayerInfo;
import calralia.gis.utils.XMLUtils;

public class WMSUtils {

    /**
     * What the WMS capabilities at the URL tell of the named layer: its lat/lon box, bounding box,
     * style and SRS. Null when the source type is not a WMS one (no request is made), when the
     * service has no such layer or when the request fails.
     */
    public static WMSLayerInfo getLayerInfo(String url, String layerName, int sourceType) {
        if (!isWmsSource(sourceType)) {
            return null;
        }
        try {
            String request = url + (url.indexOf('?') < 0 ? "?" : "&") + "SERVICE=WMS&VERSION=1.1.1&REQUEST=GetCapabilities";
            Document doc = XMLUtils.createDocument(XMLUtils.getRequestResult(new URL(request), "UTF-8"), "UTF-8");
            NodeList layers = doc.getElementsByTagName("Layer");
            for (int i = 0; i < layers.getLength(); i++) {
                Node layer = layers.item(i);
                if (layerName != null && layerName.equals(XMLUtils.getSonValue(layer, "Name"))) {
                    return readLayer(layer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The tile sources DefaultTileLayer does not draw from a WMS service are 5 to 9, 11 to 14 and
     * 40; every other type asks a WMS service.
     */
    private static boolean isWmsSource(int sourceType) {
        return !((sourceType >= 5 && sourceType <= 9) || (sourceType >= 11 && sourceType <= 14) || sourceType == 40);
    }

    private static WMSLayerInfo readLayer(Node layer) {
        WMSLayerInfo info = new WMSLayerInfo();
        info.setLayerName(XMLUtils.getSonValue(layer, "Name"));
        info.setLatlonBox(readBox(XMLUtils.getChild(layer, "LatLonBoundingBox")));
        Node boundingBox = XMLUtils.getChild(layer, "BoundingBox");
        info.setBoundingBox(readBox(boundingBox));
        info.setStyleName(XMLUtils.getSonValue(XMLUtils.getChild(layer, "Style"), "Name"));
        // The SRS may be given by the layer or by a layer it is nested in.
        String srs = XMLUtils.getPropertyValue(boundingBox, "SRS");
        for (Node node = layer; srs == null && node != null; node = node.getParentNode()) {
            srs = XMLUtils.getSonValue(node, "SRS");
        }
        info.setSrs(srs);
        return info;
    }

    private static GridBbox readBox(Node box) {
        if (box == null) {
            return null;
        }
        return new GridBbox(Double.parseDouble(XMLUtils.getPropertyValue(box, "minx")),
                Double.parseDouble(XMLUtils.getPropertyValue(box, "miny")),
                Double.parseDouble(XMLUtils.getPropertyValue(box, "maxx")),
                Double.parseDouble(XMLUtils.getPropertyValue(box, "maxy")));
    }
}
