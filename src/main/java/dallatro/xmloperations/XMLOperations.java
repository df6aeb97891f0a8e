/*
 * Downloads a document with HttpURLConnection into a string, then walks it with Android's pull
 * parser, turning each marker element's attributes into a GuachincheMarker. The two methods chain:
 * a failed download returns null and the parser treats null as nothing to add, so one result can
 * be passed straight to the other.
 */
package dallatro.xmloperations;

import android.util.Log;
import android.util.Xml;

import dallatro.markers.GuachincheMarker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * Downloads and parses the markers XML of the server:
 * <markers><marker id="" name="" latitude="" longitude="" address="" phones="" specialty="" web_page=""/>...</markers>
 */
public class XMLOperations {

	/**
	 * Returns the body of the page, or null when the download fails.
	 */
	public String getXmlFromUrl(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200, such as 404 or 500, returns null just as an exception
			// does.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads up to 8192 bytes at a time until read returns -1; n is the count actually
			// filled, so only those bytes are copied.
			for (int n; (n = is.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			is.close();
			// Decodes as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("ERROR", "Error en la conexión http " + e.toString());
			return null;
		}
	}

	/**
	 * Adds one marker per <marker> element to markers_list. A null or unreadable text adds nothing.
	 */
	public void XMLParser(String xml, GuachincheMarker.GuachincheMarkerList markers_list) {
		if (xml == null) {
			return;
		}
		// Markers collect in a local list first, so an error halfway through leaves markers_list
		// untouched instead of half filled.
		GuachincheMarker.GuachincheMarkerList parsed = new GuachincheMarker.GuachincheMarkerList();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Only start tags named marker count; the enclosing element and any other tags are
				// skipped. An absent attribute comes back as null and is stored as null.
				if (event == XmlPullParser.START_TAG && parser.getName().equals("marker")) {
					GuachincheMarker marker = new GuachincheMarker();
					marker.setIdGuachinche(parser.getAttributeValue(null, "id"));
					marker.setName(parser.getAttributeValue(null, "name"));
					marker.setLatitude(parser.getAttributeValue(null, "latitude"));
					marker.setLongitude(parser.getAttributeValue(null, "longitude"));
					marker.setAddress(parser.getAttributeValue(null, "address"));
					marker.setPhones(parser.getAttributeValue(null, "phones"));
					marker.setSpecialty(parser.getAttributeValue(null, "specialty"));
					marker.setWebPage(parser.getAttributeValue(null, "web_page"));
					parsed.add(marker);
				}
			}
		} catch (Exception e) {
			Log.e("ERROR", "Error al leer el XML " + e.toString());
			return;
		}
		// Appends after any markers the list already holds; nothing is cleared.
		markers_list.addAll(parsed);
	}
}
