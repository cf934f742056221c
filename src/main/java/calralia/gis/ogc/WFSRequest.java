package calralia.gis.ogc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import calralia.gis.GeographyFeature;

/**
 * Sends WFS requests by HTTP POST.
 */
public class WFSRequest {

    /**
     * Posts a GetFeature and reads the GeoJSON answer; null when the request fails or no feature
     * comes back.
     */
    public static GeographyFeature[] requireFeatures(String url, String getFeature) {
        try {
            return WFSUtils.getFeaturesByGeoJSON(post(url, getFeature), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the statements and returns the server's answer as text. resultFormat names the form
     * the caller reads that text in; the text itself is passed on as it comes.
     */
    public static String httpPost(String server, String statements, String resultFormat) throws Exception {
        InputStream in = post(server, statements);
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static InputStream post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        return connection.getInputStream();
    }
}
