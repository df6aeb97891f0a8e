// Stands in for the platform geocoder (android.location.Geocoder, backed on a phone by Google's
// location service): a Robolectric shadow that answers name lookups from a small gazetteer of
// Tenerife's municipalities (stubs/gazetteer.csv, name;latitude;longitude, or the file named by the
// system property standins.gazetteer). Registered for every run in robolectric.properties.
package standins;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GazetteerGeocoder {

    /** The gazetteer entries whose whole name equals locationName (case and accents ignored). */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        String wanted = normalize(locationName);
        List<Address> found = new ArrayList<Address>();
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("standins.gazetteer", "stubs/gazetteer.csv")),
                StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size() && found.size() < maxResults; i++) {
            String[] f = lines.get(i).split(";");
            if (normalize(f[0]).equals(wanted)) {
                Address address = new Address(Locale.getDefault());
                address.setFeatureName(f[0]);
                address.setAddressLine(0, f[0]);
                address.setLatitude(Double.parseDouble(f[1]));
                address.setLongitude(Double.parseDouble(f[2]));
                found.add(address);
            }
        }
        return found;
    }

    /** Lower case, accents dropped, blanks collapsed: "San Cristóbal de  La Laguna" -> "san cristobal de la laguna". */
    static String normalize(String name) {
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return plain.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
