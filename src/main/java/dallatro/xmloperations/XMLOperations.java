package dallatro.xmloperations;

import android.util.Log;
import android.util.Xml;

import dallatro.markers.GuachincheMarker;

import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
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
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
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
		GuachincheMarker.GuachincheMarkerList parsed = new GuachincheMarker.GuachincheMarkerList();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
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
		markers_list.addAll(parsed);
	}
}
