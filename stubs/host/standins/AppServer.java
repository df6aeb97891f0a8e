// Stands in for the app's own web server (the PHP pages on www.app-server.example and the other
// *.example hosts): guachinche markers, searches, comments, users' ratings and the ranking,
// computed from a seed CSV file and comments kept in memory, over http and https.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

    public static final double EARTH_RADIUS_KM = 6371;
    /** The PKCS12 key store of the https server and of GreenMail. */
    public static final String KEYSTORE = "stubs/standins-keystore.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private static final String JSON = "application/json; charset=UTF-8";
    private static final String XML = "text/xml; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";

    /** One line of the seed file; coordinates kept as the text of the file. */
    public static final class Guachinche {
        public final String id, name, latitude, longitude, address, phones, specialty, webPage;

        Guachinche(String[] f) {
            id = f[0]; name = f[1]; latitude = f[2]; longitude = f[3];
            address = f[4]; phones = f[5]; specialty = f[6]; webPage = f[7];
        }

        public double lat() { return Double.parseDouble(latitude); }
        public double lng() { return Double.parseDouble(longitude); }
    }

    /** One comment as received from insert_user_comment.php. */
    public static final class Comment {
        public final String idGuachinche, userName, userEmail, date, comment, ratingStars;

        Comment(String idGuachinche, String userName, String userEmail, String date, String comment, String ratingStars) {
            this.idGuachinche = idGuachinche; this.userName = userName; this.userEmail = userEmail;
            this.date = date; this.comment = comment; this.ratingStars = ratingStars;
        }

        public double stars() { return Double.parseDouble(ratingStars); }
    }

    private final List<Guachinche> guachinches = new ArrayList<Guachinche>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private HttpServer http;
    private HttpsServer https;

    /** Reads the guachinches from the seed file (header line, then id;name;latitude;longitude;address;phones;specialty;web_page). */
    public AppServer(Path seed) throws IOException {
        List<String> lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            if (f.length != 8) throw new IOException(seed + " line " + (i + 1) + ": expected 8 fields, got " + f.length);
            Guachinche g = new Guachinche(f);
            g.lat(); g.lng(); // fail early on a bad coordinate
            guachinches.add(g);
        }
    }

    /** Listens on 127.0.0.1 at httpPort, and at httpsPort with TLS. */
    public synchronized void start(int httpPort, int httpsPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException { serve(exchange); }
        };
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", handler);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
        https.start();
    }

    public synchronized void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            char[] password = KEYSTORE_PASSWORD.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + KEYSTORE, e);
        }
    }

    // ---- requests ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = params(exchange);
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/app/show_map.php":
                    send(exchange, 200, XML, markersXml(guachinches));
                    break;
                case "/app/search_markers.php":
                case "/Guachinches_Tenerife/search_tenerife_guachinches_markers.php":
                    send(exchange, 200, XML, markersXml(within(number(p, "lat"), number(p, "lng"), number(p, "radius"))));
                    break;
                case "/Guachinches_Tenerife/getGuachincheNameMatches.php":
                    send(exchange, 200, JSON, jsonArray(nameMatches(required(p, "name_guachinche"))));
                    break;
                case "/Guachinches_Tenerife/getGuachinche.php":
                    send(exchange, 200, JSON, jsonArray(byId(required(p, "id_guachinche"))));
                    break;
                case "/Guachinches_Tenerife/insert_user_comment.php":
                    addComment(p);
                    send(exchange, 200, TEXT, "OK");
                    break;
                case "/Guachinches_Tenerife/retrieve_comments.php":
                    send(exchange, 200, JSON, jsonArray(commentRows(required(p, "id_guachinche"))));
                    break;
                case "/api/retrieve_users_rating.php":
                    send(exchange, 200, TEXT, format(meanStars(commentsOf(required(p, "id_guachinche")))));
                    break;
                case "/Guachinches_Tenerife/ranking_guachinches.php":
                    send(exchange, 200, JSON, jsonArray(ranking(required(p, "option"))));
                    break;
                default:
                    send(exchange, 404, TEXT, "Not found: " + path);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, TEXT, e.getMessage());
        } catch (RuntimeException e) {
            send(exchange, 500, TEXT, e.toString());
        } finally {
            exchange.close();
        }
    }

    /** Parameters of the query string and of an application/x-www-form-urlencoded body (the body wins). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        decodeForm(exchange.getRequestURI().getRawQuery(), p);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decodeForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null) throw new IllegalArgumentException("missing parameter " + key);
        return value.trim();
    }

    private static double number(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(required(p, key));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("parameter " + key + " is not a number: " + p.get(key));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- answers ----

    /** Great-circle (haversine) distance in km. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private List<Guachinche> within(double lat, double lng, double radiusKm) {
        List<Guachinche> found = new ArrayList<Guachinche>();
        for (Guachinche g : guachinches) {
            if (distanceKm(lat, lng, g.lat(), g.lng()) <= radiusKm) found.add(g);
        }
        return found;
    }

    private List<Map<String, String>> nameMatches(String text) {
        String wanted = text.toLowerCase(Locale.ROOT);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Guachinche g : guachinches) {
            if (g.name.toLowerCase(Locale.ROOT).contains(wanted)) rows.add(row(g));
        }
        return rows;
    }

    private List<Map<String, String>> byId(String id) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Guachinche g = find(id);
        if (g != null) rows.add(row(g));
        return rows;
    }

    private Guachinche find(String id) {
        for (Guachinche g : guachinches) {
            if (g.id.equals(id)) return g;
        }
        return null;
    }

    private static Map<String, String> row(Guachinche g) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("id", g.id);
        row.put("name", g.name);
        row.put("longitude", g.longitude);
        row.put("latitude", g.latitude);
        row.put("address", g.address);
        row.put("phones", g.phones);
        row.put("specialty", g.specialty);
        row.put("web_page", g.webPage);
        return row;
    }

    private synchronized void addComment(Map<String, String> p) {
        String id = required(p, "id_guachinche");
        if (find(id) == null) throw new IllegalArgumentException("unknown guachinche " + id);
        String stars = required(p, "rating_stars");
        number(p, "rating_stars");
        comments.add(new Comment(id, required(p, "user_name"), required(p, "user_email"),
                required(p, "date"), required(p, "comment"), stars));
    }

    private synchronized List<Comment> commentsOf(String id) {
        List<Comment> found = new ArrayList<Comment>();
        for (Comment c : comments) {
            if (c.idGuachinche.equals(id)) found.add(c);
        }
        return found;
    }

    private List<Map<String, String>> commentRows(String id) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Comment c : commentsOf(id)) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("user_name", c.userName);
            row.put("user_email", c.userEmail);
            row.put("date", c.date);
            row.put("comment", c.comment);
            row.put("rating_stars", c.ratingStars);
            rows.add(row);
        }
        return rows;
    }

    private static double meanStars(List<Comment> list) {
        double sum = 0;
        for (Comment c : list) sum += c.stars();
        return list.isEmpty() ? 0 : sum / list.size();
    }

    /** A mean as plain text, at most two decimals: 0, 3.5, 4, 3.33. */
    private static String format(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** Option 1: by mean stars, option 2: by number of comments; both descending, ties by name. */
    private List<Map<String, String>> ranking(String option) {
        final Map<Guachinche, Integer> count = new HashMap<Guachinche, Integer>();
        final Map<Guachinche, Double> mean = new HashMap<Guachinche, Double>();
        for (Guachinche g : guachinches) {
            List<Comment> list = commentsOf(g.id);
            count.put(g, list.size());
            mean.put(g, meanStars(list));
        }
        final boolean byRating;
        if (option.equals("1")) byRating = true;
        else if (option.equals("2")) byRating = false;
        else throw new IllegalArgumentException("option must be 1 or 2: " + option);

        List<Guachinche> order = new ArrayList<Guachinche>(guachinches);
        Collections.sort(order, new Comparator<Guachinche>() {
            public int compare(Guachinche a, Guachinche b) {
                int c = byRating ? Double.compare(mean.get(b), mean.get(a)) : Integer.compare(count.get(b), count.get(a));
                return c != 0 ? c : a.name.compareTo(b.name);
            }
        });
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Guachinche g : order) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("id_guachinche", g.id);
            row.put("name_guachinche", g.name);
            row.put("users", String.valueOf(count.get(g)));
            row.put("rating", format(mean.get(g)));
            rows.add(row);
        }
        return rows;
    }

    // ---- writing XML and JSON ----

    private static String markersXml(List<Guachinche> list) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<markers>\n");
        for (Guachinche g : list) {
            xml.append("  <marker id=\"").append(xmlEscape(g.id))
               .append("\" name=\"").append(xmlEscape(g.name))
               .append("\" latitude=\"").append(xmlEscape(g.latitude))
               .append("\" longitude=\"").append(xmlEscape(g.longitude))
               .append("\" address=\"").append(xmlEscape(g.address))
               .append("\" phones=\"").append(xmlEscape(g.phones))
               .append("\" specialty=\"").append(xmlEscape(g.specialty))
               .append("\" web_page=\"").append(xmlEscape(g.webPage))
               .append("\"/>\n");
        }
        return xml.append("</markers>\n").toString();
    }

    static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** A JSON array of objects whose values are all strings; null when there are no rows, as the app reads "none". */
    static String jsonArray(List<Map<String, String>> rows) {
        if (rows.isEmpty()) return "null";
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < rows.size(); i++) {
            json.append(i == 0 ? "{" : ",{");
            boolean first = true;
            for (Map.Entry<String, String> e : rows.get(i).entrySet()) {
                if (!first) json.append(',');
                first = false;
                json.append(jsonString(e.getKey())).append(':').append(jsonString(e.getValue()));
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    static String jsonString(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
