package com.zenrania.android.gpstrackingapp;

import org.osmdroid.util.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the tracking server's directions service for a route and reads its XML answer:
 * &lt;directions&gt; with &lt;distance&gt;, &lt;end_address&gt; and one &lt;point lat lng&gt; per
 * point of the path.
 */
public class DirectionsHelper {
    /**
     * The tracking server's address (the server_url setting), set by TraccarApplication at start.
     */
    static String serverUrl;

    /**
     * Returns the parsed answer, or null when the request or the parse fails.
     */
    public Document getDocument(GeoPoint start, GeoPoint end, String mode) {
        String url = serverUrl + "/api/v1/directions?origin=" + start.getLatitude() + "," + start.getLongitude()
                + "&destination=" + end.getLatitude() + "," + end.getLongitude() + "&mode=" + mode;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDistanceText(Document doc) {
        return doc.getElementsByTagName("distance").item(0).getTextContent();
    }

    public String getAddress(Document doc) {
        return doc.getElementsByTagName("end_address").item(0).getTextContent();
    }

    public ArrayList<GeoPoint> getPath(Document doc) {
        NodeList points = doc.getElementsByTagName("point");
        ArrayList<GeoPoint> path = new ArrayList<>();
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            path.add(new GeoPoint(Double.parseDouble(point.getAttribute("lat")),
                    Double.parseDouble(point.getAttribute("lng"))));
        }
        return path;
    }
}
