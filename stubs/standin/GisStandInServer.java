/*
 * Stand-in for the public tile servers and the WMS/WFS service the library talks to.
 * It serves the GeoJSON data file standin/features.geojson over HTTP on loopback
 * (127.0.0.1), for the tests and the example.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.*;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Small loopback HTTP server standing in for tile servers and a WMS/WFS service. */
public class GisStandInServer {
    private static final double H = 20037508.342789244;
    private static final double MAX_LAT = 85.05112878;
    private static final double METRES_PER_DEGREE = 111319.49;
    private static final Color POLYGON_COLOR = new Color(0, 160, 0);
    private static final Color LINE_COLOR = new Color(0, 0, 255);
    private static final Color POINT_COLOR = new Color(255, 0, 0);
    private static final Pattern TILE = Pattern.compile("/tiles/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern QUAD = Pattern.compile("/tiles/q/([0-3]*)\\.png");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final List<String> METRES = List.of("m", "meter", "metre", "meters", "metres");
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    private final GeometryFactory gf = new GeometryFactory();
    /** The store; also the lock for all store access. */
    private final List<Feature> features = new ArrayList<>();
    private final List<String> layers = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final HttpServer server;

    /** One feature of the store. */
    private static final class Feature {
        final String id, layer;
        Geometry geom;
        final Map<String, Object> props = new LinkedHashMap<>();

        Feature(String id, String layer, Geometry geom) {
            this.id = id;
            this.layer = layer;
            this.geom = geom;
        }

        Feature copy() {
            Feature c = new Feature(id, layer, geom);
            c.props.putAll(props);
            return c;
        }
    }

    /** Creates the server on 127.0.0.1 (port 0: any free port) with a fresh copy of the data. */
    public GisStandInServer(int port) {
        loadData();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Number of requests so far whose path starts with the prefix. */
    public int countRequests(String pathPrefix) {
        synchronized (requests) {
            return (int) requests.stream().filter(p -> p.startsWith(pathPrefix)).count();
        }
    }

    /** Runs the server on args[0] (default 8089) until killed. */
    public static void main(String[] args) throws Exception {
        GisStandInServer s = new GisStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        s.start();
        System.out.println("Stand-in server at http://127.0.0.1:" + s.getPort() + "/");
        Thread.currentThread().join();
    }

    // ---- data store ----

    private void loadData() {
        try (InputStream in = GisStandInServer.class.getResourceAsStream("/standin/features.geojson")) {
            if (in == null) {
                throw new IllegalStateException("Missing resource /standin/features.geojson");
            }
            JSONArray arr = new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONArray("features");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Feature f = new Feature(String.valueOf(o.get("id")), o.getString("layer"),
                        fromGeoJson(o.getJSONObject("geometry")));
                JSONObject p = o.getJSONObject("properties");
                for (String k : p.keySet()) {
                    f.props.put(k, p.isNull(k) ? null : p.get(k));
                }
                add(f);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Appends a feature, registering its layer. Caller holds the lock (or is the constructor). */
    private void add(Feature f) {
        features.add(f);
        if (!layers.contains(f.layer)) {
            layers.add(f.layer);
        }
    }

    /** Copies of the features of a layer (null: all layers); null if the layer is unknown. */
    private List<Feature> snapshot(String layer) {
        synchronized (features) {
            if (layer != null && !layers.contains(layer)) {
                return null;
            }
            List<Feature> r = new ArrayList<>();
            for (Feature f : features) {
                if (layer == null || f.layer.equals(layer)) {
                    r.add(f.copy());
                }
            }
            return r;
        }
    }

    private List<String> layerNames() {
        synchronized (features) {
            return new ArrayList<>(layers);
        }
    }

    /** Envelope of a layer's features (the whole world when it has none). */
    private Envelope envelope(String layer) {
        Envelope e = new Envelope();
        for (Feature f : snapshot(layer)) {
            if (f.geom != null) {
                e.expandToInclude(f.geom.getEnvelopeInternal());
            }
        }
        return e.isNull() ? new Envelope(-180, 180, -90, 90) : e;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(path);
        }
        try {
            if (path.startsWith("/refuse/")) {
                send(ex, 500, "text/plain", "Refused on purpose".getBytes(UTF_8));
            } else if (path.startsWith("/tiles/")) {
                tile(ex, path);
            } else if (path.equals("/wms")) {
                wms(ex);
            } else if (path.equals("/wfs")) {
                wfs(ex);
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("Error: " + e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static void sendXml(HttpExchange ex, int code, String xml) throws IOException {
        send(ex, code, "text/xml; charset=UTF-8", xml.getBytes(UTF_8));
    }

    private static void sendPng(HttpExchange ex, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** Query parameters with upper-cased names and decoded values. */
    private static Map<String, String> params(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8).toUpperCase(Locale.ROOT), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    // ---- tiles ----

    private void tile(HttpExchange ex, String path) throws IOException {
        Matcher m = TILE.matcher(path);
        Matcher q = QUAD.matcher(path);
        int z;
        int x = 0;
        int y = 0;
        if (m.matches()) {
            z = Integer.parseInt(m.group(1));
            x = Integer.parseInt(m.group(2));
            y = Integer.parseInt(m.group(3));
        } else if (q.matches()) {
            z = q.group(1).length();
            for (char c : q.group(1).toCharArray()) {
                x = x * 2 + ((c - '0') & 1);
                y = y * 2 + (((c - '0') >> 1) & 1);
            }
        } else {
            send(ex, 404, "text/plain", ("No such tile: " + path).getBytes(UTF_8));
            return;
        }
        double s = 2 * H / Math.pow(2, z);
        double minx = x * s - H;
        double maxy = H - y * s;
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(200, 200, 200));
        g.drawRect(0, 0, 255, 255);
        g.setColor(Color.GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.drawString(z + "/" + x + "/" + y, 4, 14);
        draw(g, snapshot(null), true, new double[] {minx, maxy - s, minx + s, maxy}, 256, 256);
        g.dispose();
        sendPng(ex, img);
    }

    // ---- rendering ----

    /** Draws polygons, then lines, then points of the features over the box (lon/lat or metres). */
    private static void draw(Graphics2D g, List<Feature> feats, boolean merc, double[] box, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        List<Geometry> parts = new ArrayList<>();
        for (Feature f : feats) {
            split(f.geom, parts);
        }
        g.setColor(POLYGON_COLOR);
        for (Geometry p : parts) {
            if (p instanceof Polygon) {
                Polygon pg = (Polygon) p;
                Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
                addPath(path, pg.getExteriorRing().getCoordinates(), merc, box, w, h);
                for (int i = 0; i < pg.getNumInteriorRing(); i++) {
                    addPath(path, pg.getInteriorRingN(i).getCoordinates(), merc, box, w, h);
                }
                g.fill(path);
            }
        }
        g.setColor(LINE_COLOR);
        g.setStroke(new BasicStroke(3));
        for (Geometry l : parts) {
            if (l instanceof LineString) {
                Path2D path = new Path2D.Double();
                addPath(path, l.getCoordinates(), merc, box, w, h);
                g.draw(path);
            }
        }
        g.setColor(POINT_COLOR);
        for (Geometry p : parts) {
            if (p instanceof Point) {
                double[] xy = pixel(p.getCoordinate(), merc, box, w, h);
                g.fill(new Ellipse2D.Double(xy[0] - 6, xy[1] - 6, 12, 12));
            }
        }
    }

    /** Adds the simple parts (points, lines, polygons) of a geometry to the list. */
    private static void split(Geometry g, List<Geometry> parts) {
        if (g instanceof GeometryCollection) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                split(g.getGeometryN(i), parts);
            }
        } else if (g != null) {
            parts.add(g);
        }
    }

    private static void addPath(Path2D path, Coordinate[] cs, boolean merc, double[] box, int w, int h) {
        for (int i = 0; i < cs.length; i++) {
            double[] xy = pixel(cs[i], merc, box, w, h);
            if (i == 0) {
                path.moveTo(xy[0], xy[1]);
            } else {
                path.lineTo(xy[0], xy[1]);
            }
        }
    }

    /** Maps lon/lat to image pixels for a lon/lat or Web Mercator box. */
    private static double[] pixel(Coordinate c, boolean merc, double[] box, int w, int h) {
        double x = c.x;
        double y = c.y;
        if (merc) {
            double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, c.y));
            x = c.x * H / 180;
            y = Math.log(Math.tan((90 + lat) * Math.PI / 360)) * 6378137;
        }
        return new double[] {(x - box[0]) / (box[2] - box[0]) * w, (box[3] - y) / (box[3] - box[1]) * h};
    }

    // ---- WMS ----

    private void wms(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String req = p.getOrDefault("REQUEST", "");
        if (req.equalsIgnoreCase("GetCapabilities")) {
            sendXml(ex, 200, wmsCapabilities());
        } else if (req.equalsIgnoreCase("GetMap")) {
            getMap(ex, p);
        } else {
            sendXml(ex, 400, serviceException("OperationNotSupported", "Unsupported request: " + req));
        }
    }

    private String wmsCapabilities() {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<WMT_MS_Capabilities version=\"1.1.1\">")
                .append("<Service><Name>OGC:WMS</Name><Title>Stand-in</Title></Service><Capability><Layer>")
                .append("<Title>Stand-in layers</Title><SRS>EPSG:4326</SRS><SRS>EPSG:900913</SRS>");
        for (String l : layerNames()) {
            Envelope e = envelope(l);
            String box = " minx=\"" + e.getMinX() + "\" miny=\"" + e.getMinY()
                    + "\" maxx=\"" + e.getMaxX() + "\" maxy=\"" + e.getMaxY() + "\"/>";
            sb.append("<Layer queryable=\"1\"><Name>").append(esc(l)).append("</Name><Title>")
                    .append(esc(local(l))).append("</Title><SRS>EPSG:4326</SRS><LatLonBoundingBox").append(box)
                    .append("<BoundingBox SRS=\"EPSG:4326\"").append(box)
                    .append("<Style><Name>default</Name><Title>default</Title></Style></Layer>");
        }
        return sb.append("</Layer></Capability></WMT_MS_Capabilities>").toString();
    }

    private void getMap(HttpExchange ex, Map<String, String> p) throws IOException {
        // Any SRS other than EPSG:900913 or EPSG:3857 is drawn as lon/lat, and a missing BBOX,
        // WIDTH or HEIGHT falls back to the whole world and 256 px; a WMS 1.1.1 server requires
        // these parameters instead, and answers a missing one or an unsupported SRS with a service
        // exception.
        String srs = p.getOrDefault("SRS", p.getOrDefault("CRS", "EPSG:4326"));
        boolean merc = srs.contains("900913") || srs.contains("3857");
        String[] bb = p.getOrDefault("BBOX", "-180,-90,180,90").split(",");
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            box[i] = Double.parseDouble(bb[i].trim());
        }
        int w = Integer.parseInt(p.getOrDefault("WIDTH", "256"));
        int h = Integer.parseInt(p.getOrDefault("HEIGHT", "256"));
        List<Feature> feats = new ArrayList<>();
        for (String name : p.getOrDefault("LAYERS", "").split(",")) {
            // A blank LAYERS value yields an empty map here, while WMS 1.1.1 treats LAYERS as a
            // required parameter.
            List<Feature> lf = name.isBlank() ? List.of() : snapshot(name.trim());
            if (lf == null) {
                sendXml(ex, 400, serviceException("LayerNotDefined", "Unknown layer: " + name));
                return;
            }
            feats.addAll(lf);
        }
        // FORMAT and STYLES are ignored and the answer is always a PNG, whereas a WMS returns the
        // requested FORMAT or a service exception for a format it does not offer.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (!"TRUE".equalsIgnoreCase(p.get("TRANSPARENT"))) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
        }
        draw(g, feats, merc, box, w, h);
        g.dispose();
        sendPng(ex, img);
    }

    private static String serviceException(String code, String msg) {
        return XML_HEAD + "<ServiceExceptionReport version=\"1.1.1\"><ServiceException code=\"" + code + "\">"
                + esc(msg) + "</ServiceException></ServiceExceptionReport>";
    }

    // ---- WFS ----

    private void wfs(HttpExchange ex) throws IOException {
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            wfsPost(ex);
        } else if (params(ex).getOrDefault("REQUEST", "").equalsIgnoreCase("GetCapabilities")) {
            sendXml(ex, 200, wfsCapabilities());
        } else {
            sendXml(ex, 400, exceptionReport("Unsupported request: " + ex.getRequestURI().getQuery()));
        }
    }

    private String wfsCapabilities() {
        StringBuilder sb = new StringBuilder(XML_HEAD)
                .append("<wfs:WFS_Capabilities version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\"")
                .append(" xmlns:ows=\"http://www.opengis.net/ows\" xmlns:ogc=\"http://www.opengis.net/ogc\">")
                .append("<FeatureTypeList><Operations><Operation>Query</Operation><Operation>Insert</Operation>")
                .append("<Operation>Update</Operation><Operation>Delete</Operation></Operations>");
        for (String l : layerNames()) {
            Envelope e = envelope(l);
            sb.append("<FeatureType><Name>").append(esc(l)).append("</Name><Title>").append(esc(local(l)))
                    .append("</Title><DefaultSRS>EPSG:4326</DefaultSRS><ows:WGS84BoundingBox><ows:LowerCorner>")
                    .append(e.getMinX()).append(' ').append(e.getMinY()).append("</ows:LowerCorner><ows:UpperCorner>")
                    .append(e.getMaxX()).append(' ').append(e.getMaxY())
                    .append("</ows:UpperCorner></ows:WGS84BoundingBox></FeatureType>");
        }
        return sb.append("</FeatureTypeList></wfs:WFS_Capabilities>").toString();
    }

    private static String exceptionReport(String msg) {
        return XML_HEAD + "<ows:ExceptionReport version=\"1.1.0\" xmlns:ows=\"http://www.opengis.net/ows\">"
                + "<ows:Exception exceptionCode=\"InvalidParameterValue\"><ows:ExceptionText>" + esc(msg)
                + "</ows:ExceptionText></ows:Exception></ows:ExceptionReport>";
    }

    private void wfsPost(HttpExchange ex) throws IOException {
        Element root;
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            root = b.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
        } catch (Exception e) {
            sendXml(ex, 400, exceptionReport("Malformed XML: " + e.getMessage()));
            return;
        }
        try {
            if (ln(root).equals("GetFeature")) {
                // Features go back as GeoJSON whatever outputFormat asks for, while a WFS 1.1
                // service answers GetFeature with GML 3.1.1 unless another format is requested.
                send(ex, 200, "application/json", getFeature(root).getBytes(UTF_8));
            } else if (ln(root).equals("Transaction")) {
                sendXml(ex, 200, transaction(root));
            } else {
                sendXml(ex, 400, exceptionReport("Unsupported request: " + root.getNodeName()));
            }
        } catch (RuntimeException e) {
            sendXml(ex, 400, exceptionReport(e.toString()));
        }
    }

    private String getFeature(Element root) {
        JSONArray out = new JSONArray();
        for (Element q : kids(root)) {
            List<Feature> fs = ln(q).equals("Query") ? snapshot(q.getAttribute("typeName")) : null;
            if (fs == null) {
                continue;
            }
            Element filter = child(q, "Filter");
            List<String> names = new ArrayList<>();
            for (Element c : kids(q)) {
                if (ln(c).equals("PropertyName")) {
                    names.add(local(text(c)));
                }
            }
            // maxFeatures is not read, so every matching feature is returned, unlike a WFS, which
            // stops at maxFeatures.
            for (Feature f : fs) {
                if (matches(filter, f)) {
                    JSONObject props = new JSONObject();
                    for (Map.Entry<String, Object> e : f.props.entrySet()) {
                        if (names.isEmpty() || names.contains(e.getKey())) {
                            props.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
                        }
                    }
                    out.put(new JSONObject().put("type", "Feature").put("id", f.id)
                            .put("geometry", toGeoJson(f.geom)).put("properties", props));
                }
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", out).toString();
    }

    private String transaction(Element root) {
        int updated = 0;
        int deleted = 0;
        List<String> fids = new ArrayList<>();
        synchronized (features) {
            for (Element op : kids(root)) {
                String type = op.getAttribute("typeName");
                Element filter = child(op, "Filter");
                switch (ln(op)) {
                    case "Insert" -> kids(op).forEach(fe -> fids.add(insert(fe)));
                    case "Update" -> updated += update(op, type, filter);
                    case "Delete" -> {
                        int before = features.size();
                        features.removeIf(f -> f.layer.equals(type) && matches(filter, f));
                        deleted += before - features.size();
                    }
                    default -> throw new IllegalArgumentException("Unsupported: " + op.getNodeName());
                }
            }
        }
        StringBuilder sb = new StringBuilder(XML_HEAD)
                .append("<wfs:TransactionResponse version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\"")
                .append(" xmlns:ogc=\"http://www.opengis.net/ogc\"><wfs:TransactionSummary><wfs:totalInserted>")
                .append(fids.size()).append("</wfs:totalInserted><wfs:totalUpdated>").append(updated)
                .append("</wfs:totalUpdated><wfs:totalDeleted>").append(deleted)
                .append("</wfs:totalDeleted></wfs:TransactionSummary><wfs:InsertResults>");
        for (String fid : fids) {
            sb.append("<wfs:Feature><ogc:FeatureId fid=\"").append(esc(fid)).append("\"/></wfs:Feature>");
        }
        return sb.append("</wfs:InsertResults></wfs:TransactionResponse>").toString();
    }

    /** Adds one feature (element named by its layer); returns its new id. Caller holds the lock. */
    private String insert(Element fe) {
        String layer = fe.getNodeName();
        int max = 0;
        for (Feature f : features) {
            String suffix = f.id.substring(f.id.lastIndexOf('.') + 1);
            if (f.layer.equals(layer) && suffix.matches("\\d{1,9}")) {
                max = Math.max(max, Integer.parseInt(suffix));
            }
        }
        Feature f = new Feature(local(layer) + "." + (max + 1), layer, null);
        for (Element c : kids(fe)) {
            if (first(c) != null) {
                f.geom = gml(first(c));
            } else {
                // Any child that has a child element is taken as the geometry, and other values
                // get their type from their text through value(), not from the feature type's
                // schema as in a WFS.
                f.props.put(ln(c), value(text(c)));
            }
        }
        add(f);
        return f.id;
    }

    /** Sets properties on the matching features of a layer; returns their count. Caller holds the lock. */
    private int update(Element op, String type, Element filter) {
        Map<String, Object> values = new LinkedHashMap<>();
        Geometry geom = null;
        for (Element p : kids(op)) {
            String name = ln(p).equals("Property") ? local(text(child(p, "Name"))) : null;
            Element v = child(p, "Value");
            // Only a property named the_geom is taken as the geometry; a WFS finds the geometry
            // property from the feature type's schema, whereas here a GML value under any other
            // name is stored as its trimmed text.
            if ("the_geom".equals(name)) {
                geom = v == null || first(v) == null ? null : gml(first(v));
            } else if (name != null) {
                values.put(name, v == null ? null : value(text(v)));
            }
        }
        int n = 0;
        for (Feature f : features) {
            if (f.layer.equals(type) && matches(filter, f)) {
                f.props.putAll(values);
                f.geom = geom != null ? geom : f.geom;
                n++;
            }
        }
        return n;
    }

    // ---- filters ----

    private boolean matches(Element filter, Feature f) {
        return filter == null || !conds(filter, f).contains(false);
    }

    /** Results of the conditions among the children; all FeatureIds together count as one (any of). */
    private List<Boolean> conds(Element e, Feature f) {
        List<Boolean> r = new ArrayList<>();
        List<Element> k = kids(e);
        Boolean fid = null;
        for (int i = 0; i < k.size(); i++) {
            Element c = k.get(i);
            String n = ln(c);
            if (n.equals("FeatureId")) {
                fid = (fid != null && fid) || f.id.equals(c.getAttribute("fid"));
            } else if (n.equals("PropertyName") && i + 1 < k.size() && ln(k.get(i + 1)).equals("Literal")) {
                Integer cmp = compare(f, text(c), text(k.get(++i)));
                r.add(cmp != null && cmp == 0);
            } else {
                r.add(eval(c, f));
            }
        }
        if (fid != null) {
            r.add(fid);
        }
        return r;
    }

    private boolean eval(Element c, Feature f) {
        String n = ln(c);
        return switch (n) {
            case "And" -> !conds(c, f).contains(false);
            case "Or" -> conds(c, f).contains(true);
            case "Not" -> conds(c, f).contains(false);
            case "PropertyIsEqualTo" -> test(c, f, r -> r == 0);
            case "PropertyIsNotEqualTo" -> test(c, f, r -> r != 0);
            case "PropertyIsLessThan" -> test(c, f, r -> r < 0);
            case "PropertyIsGreaterThan" -> test(c, f, r -> r > 0);
            case "PropertyIsLessThanOrEqualTo" -> test(c, f, r -> r <= 0);
            case "PropertyIsGreaterThanOrEqualTo" -> test(c, f, r -> r >= 0);
            case "PropertyIsLike" -> like(c, f);
            case "PropertyIsBetween" -> {
                String name = text(child(c, "PropertyName"));
                Integer lo = compare(f, name, text(child(child(c, "LowerBoundary"), "Literal")));
                Integer hi = compare(f, name, text(child(child(c, "UpperBoundary"), "Literal")));
                yield lo != null && hi != null && lo >= 0 && hi <= 0;
            }
            case "BBOX", "Disjoint", "Equals", "DWithin", "Intersects", "Touches", "Crosses", "Within", "Contains",
                    "Overlaps" -> spatial(n, c, f);
            default -> throw new IllegalArgumentException("Unsupported filter element: " + c.getNodeName());
        };
    }

    /** Applies a test to the comparison of the element's PropertyName and Literal; false if missing. */
    private static boolean test(Element c, Feature f, IntPredicate t) {
        Integer r = compare(f, text(child(c, "PropertyName")), text(child(c, "Literal")));
        return r != null && t.test(r);
    }

    /** Compares a property with a literal, numerically when both are numbers; null if the property is missing. */
    private static Integer compare(Feature f, String name, String literal) {
        // matchCase is not read, so a string comparison stays case-sensitive even where a Filter
        // Encoding 1.1 comparison sets matchCase="false".
        Object v = name == null ? null : f.props.get(local(name));
        if (v == null || literal == null) {
            return null;
        }
        Double a = number(v.toString());
        Double b = number(literal);
        return a != null && b != null ? Double.compare(a, b) : v.toString().compareTo(literal);
    }

    private static boolean like(Element c, Feature f) {
        String name = text(child(c, "PropertyName"));
        String pat = text(child(c, "Literal"));
        Object v = name == null ? null : f.props.get(local(name));
        if (v == null || pat == null) {
            return false;
        }
        String wild = attr(c, "wildCard", "*");
        String single = attr(c, "singleChar", "#");
        String escape = attr(c, "escapeChar", "!");
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pat.length(); i++) {
            String ch = pat.substring(i, i + 1);
            if (ch.equals(escape) && i + 1 < pat.length()) {
                i++;
                re.append(Pattern.quote(pat.substring(i, i + 1)));
            } else {
                re.append(ch.equals(wild) ? ".*" : ch.equals(single) ? "." : Pattern.quote(ch));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private boolean spatial(String op, Element c, Feature f) {
        Geometry q = null;
        double dist = 0;
        for (Element k : kids(c)) {
            if (ln(k).equals("Distance")) {
                boolean metres = METRES.contains(k.getAttribute("units").toLowerCase(Locale.ROOT));
                dist = Double.parseDouble(text(k)) / (metres ? METRES_PER_DEGREE : 1);
            } else if (!ln(k).equals("PropertyName")) {
                q = gml(k);
            }
        }
        Geometry g = f.geom;
        if (g == null || q == null) {
            return false;
        }
        return switch (op) {
            case "Disjoint" -> g.disjoint(q);
            case "Equals" -> g.equalsTopo(q);
            case "DWithin" -> g.isWithinDistance(q, dist);
            case "Touches" -> g.touches(q);
            case "Crosses" -> g.crosses(q);
            case "Within" -> g.within(q);
            case "Contains" -> g.contains(q);
            case "Overlaps" -> g.overlaps(q);
            default -> g.intersects(q);
        };
    }

    // ---- GML ----

    /** Reads a GML geometry; an unknown element is taken as a wrapper of one. */
    private Geometry gml(Element e) {
        return switch (ln(e)) {
            case "Point" -> {
                Coordinate[] cs = coords(e);
                // A Point holding several positions becomes a MultiPoint here, whereas in GML a
                // Point has exactly one position.
                yield cs.length == 1 ? gf.createPoint(cs[0]) : gf.createMultiPointFromCoords(cs);
            }
            case "LineString" -> gf.createLineString(coords(e));
            case "LinearRing" -> ring(e);
            case "Box", "Envelope" -> {
                Coordinate[] cs = coords(e);
                yield gf.toGeometry(new Envelope(cs[0], cs[cs.length - 1]));
            }
            // Only the GML 2 outerBoundaryIs ring is read, so holes in innerBoundaryIs are
            // dropped; a GML 3 polygon, whose rings sit in exterior and interior, has no
            // outerBoundaryIs and ends in an exception report.
            case "Polygon" -> gf.createPolygon(ring(child(child(e, "outerBoundaryIs"), "LinearRing")));
            case "MultiPoint", "MultiLineString" -> {
                // as GML 2 has it, each part stands in a pointMember or lineStringMember
                String member = ln(e).equals("MultiPoint") ? "pointMember" : "lineStringMember";
                List<Geometry> parts = new ArrayList<>();
                for (Element m : kids(e)) {
                    if (!ln(m).equals(member)) {
                        throw new IllegalArgumentException("Not a " + member + ": " + m.getNodeName());
                    }
                    parts.add(gml(first(m)));
                }
                yield member.equals("pointMember") ? gf.createMultiPoint(parts.toArray(new Point[0]))
                        : gf.createMultiLineString(parts.toArray(new LineString[0]));
            }
            // Names not listed here, such as MultiPolygon, are read through their first child
            // element only, so a MultiPolygon keeps just its first polygonMember, where GML keeps
            // them all.
            default -> {
                if (first(e) == null) {
                    throw new IllegalArgumentException("Unsupported geometry: " + e.getNodeName());
                }
                yield gml(first(e));
            }
        };
    }

    /** A closed ring from the coordinates below the element. */
    private LinearRing ring(Element e) {
        List<Coordinate> cs = new ArrayList<>(List.of(coords(e)));
        if (!cs.get(0).equals2D(cs.get(cs.size() - 1))) {
            cs.add(new Coordinate(cs.get(0)));
        }
        return gf.createLinearRing(cs.toArray(new Coordinate[0]));
    }

    /** All coordinates below the element, from coordinates, pos, posList and corner elements. */
    private static Coordinate[] coords(Element e) {
        List<Coordinate> r = new ArrayList<>();
        NodeList all = e.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            String n = ln(all.item(i));
            String t = all.item(i).getTextContent().trim();
            if (n.equals("coordinates")) {
                for (String pair : t.split("\\s+")) {
                    String[] xy = pair.split(",");
                    if (xy.length >= 2) {
                        r.add(new Coordinate(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
                    }
                }
            } else if (List.of("pos", "posList", "lowerCorner", "upperCorner").contains(n)) {
                String[] v = t.split("\\s+");
                for (int j = 0; j + 1 < v.length; j += 2) {
                    r.add(new Coordinate(Double.parseDouble(v[j]), Double.parseDouble(v[j + 1])));
                }
            }
        }
        return r.toArray(new Coordinate[0]);
    }

    // ---- GeoJSON ----

    private Geometry fromGeoJson(JSONObject g) {
        JSONArray c = g.getJSONArray("coordinates");
        return switch (g.getString("type")) {
            case "Point" -> gf.createPoint(new Coordinate(c.getDouble(0), c.getDouble(1)));
            case "LineString" -> gf.createLineString(coordArray(c));
            case "Polygon" -> {
                LinearRing[] holes = new LinearRing[c.length() - 1];
                for (int i = 1; i < c.length(); i++) {
                    holes[i - 1] = gf.createLinearRing(coordArray(c.getJSONArray(i)));
                }
                yield gf.createPolygon(gf.createLinearRing(coordArray(c.getJSONArray(0))), holes);
            }
            default -> throw new IllegalArgumentException("Unsupported GeoJSON type: " + g.getString("type"));
        };
    }

    private static Coordinate[] coordArray(JSONArray a) {
        Coordinate[] cs = new Coordinate[a.length()];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = new Coordinate(a.getJSONArray(i).getDouble(0), a.getJSONArray(i).getDouble(1));
        }
        return cs;
    }

    private static Object toGeoJson(Geometry g) {
        if (g == null) {
            return JSONObject.NULL;
        }
        String type = g instanceof LineString ? "LineString" : g.getGeometryType();
        return new JSONObject().put("type", type).put("coordinates", coordsJson(g));
    }

    private static JSONArray coordsJson(Geometry g) {
        if (g instanceof Point) {
            return new JSONArray().put(g.getCoordinate().x).put(g.getCoordinate().y);
        }
        JSONArray a = new JSONArray();
        if (g instanceof LineString) {
            for (Coordinate c : g.getCoordinates()) {
                a.put(new JSONArray().put(c.x).put(c.y));
            }
        } else if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            a.put(coordsJson(p.getExteriorRing()));
            for (int i = 0; i < p.getNumInteriorRing(); i++) {
                a.put(coordsJson(p.getInteriorRingN(i)));
            }
        } else {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                a.put(coordsJson(g.getGeometryN(i)));
            }
        }
        return a;
    }

    // ---- small helpers ----

    /** Local part of a possibly prefixed name. */
    private static String local(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private static String ln(Node n) {
        return local(n.getNodeName());
    }

    private static List<Element> kids(Element e) {
        List<Element> r = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                r.add((Element) n);
            }
        }
        return r;
    }

    private static Element first(Element e) {
        List<Element> k = kids(e);
        return k.isEmpty() ? null : k.get(0);
    }

    /** First child element with the local name, or null (also for a null parent). */
    private static Element child(Element e, String local) {
        for (Element k : e == null ? List.<Element>of() : kids(e)) {
            if (ln(k).equals(local)) {
                return k;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    private static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    private static Double number(String s) {
        return NUMBER.matcher(s.trim()).matches() ? Double.valueOf(s.trim()) : null;
    }

    /** A Long or Double when the text is a number, else the text. */
    private static Object value(String s) {
        if (number(s) == null) {
            return s;
        }
        return s.matches("[-+]?\\d{1,18}") ? (Object) Long.parseLong(s) : (Object) Double.parseDouble(s);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
