// Stand-in for the map servers the embedded map library (de.velravik.*) talks to: the map source
// configuration dispatcher (mapservice.example), the tile servers, the simple geocoder and
// reverse geocoder, the routing service and the MapAPI front controller (oblique catalogue,
// prepareTiles, getTile, getLabel, getIdentifyInfo, writeAccessStatistics) under
// *.geoservice.example. The library's host names are fixed, so it is reached as an HTTP proxy
// (http.proxyHost/http.proxyPort) and sees the full URL of every request. The configuration is
// fetched over https: the https proxy (https.proxyHost/https.proxyPort) is a CONNECT tunnel to an
// https server whose key, made with the JDK's keytool at start, names mapservice.example, and
// which the JVM's https connections trust. Answers are computed from the request and the data
// files in stubs/data/map/.
package standin.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MapServer {

    private static final double R = 6378137.0;
    private static HttpServer server;
    private static int port;
    private static SSLContext ssl;
    private static int httpsPort;

    private final File dataDir;
    /** Routes by id, for drawing them on label tiles. */
    private final Map<String, List<double[]>> routes = new ConcurrentHashMap<>();
    /** Prepared oblique image sets: tile prefix -> {columns, rows}. */
    private final Map<String, int[]> prepared = new ConcurrentHashMap<>();
    private final Map<String, Integer> statistics = new ConcurrentHashMap<>();

    private MapServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts the server once per JVM on a free port of 127.0.0.1 and points the JVM's HTTP and https
     * proxies at it. Returns the port of the HTTP proxy.
     */
    public static synchronized int start() throws IOException {
        if (server == null) {
            String dir = System.getProperty("standin.map.data", "stubs/data/map");
            MapServer handler = new MapServer(new File(dir));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", handler::handle);
            server.setExecutor(Executors.newFixedThreadPool(6, r -> {
                Thread t = new Thread(r, "map-standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            port = server.getAddress().getPort();
            startHttps(handler, server.getExecutor());
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(httpsPort));
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return port;
    }

    private static void startHttps(MapServer handler, Executor executor) throws IOException {
        char[] pass = "standin".toCharArray();
        try {
            File store = new File(Files.createTempDirectory("map-standin").toFile(), "key.p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "map", "-keyalg", "EC", "-dname", "CN=mapservice.example",
                    "-ext", "SAN=dns:mapservice.example", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(pass)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, pass);
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, pass);
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler::handle);
        https.setExecutor(executor);
        https.start();
        ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        httpsPort = tunnel.getLocalPort();
        daemon(() -> {
            while (true) {
                Socket client = tunnel.accept();
                daemon(() -> tunnel(client, https.getAddress().getPort()));
            }
        });
    }

    /** Answers a CONNECT request and then passes the bytes both ways to the https server. */
    private static void tunnel(Socket client, int target) throws IOException {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), target)) {
            InputStream in = c.getInputStream();
            // the request's head ends with an empty line
            for (int n = 0, b; n < 4 && (b = in.read()) != -1; ) {
                n = b == '\r' || b == '\n' ? n + 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                in.transferTo(s.getOutputStream());
                s.shutdownOutput();
            });
            s.getInputStream().transferTo(c.getOutputStream());
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
                // the connection is gone
            }
        }, "map-standin-tunnel");
        t.setDaemon(true);
        t.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() == null ? "" : uri.getHost();
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            if (path.startsWith("/MapCmsDispatcher/dispatcher")) {
                configuration(ex, q);
            } else if (host.endsWith(".tiles.geoservice.example")) {
                regularTile(ex, path);
            } else if (path.equals("/gc_simple/Simple.jsp")) {
                geocode(ex, q);
            } else if (path.equals("/gc_simple/Reverse.jsp")) {
                reverse(ex, q);
            } else if (path.equals("/KartenVerzeichnisAPI/routeDescription.html")) {
                route(ex, q);
            } else if (path.endsWith("/XMLHttpRequestProxy") && q.containsKey("serverURL")) {
                frontController(ex, query(URI.create(q.get("serverURL")).getRawQuery()));
            } else if (path.endsWith("/servlet/FrontController")) {
                frontController(ex, q);
            } else {
                send(ex, 404, "text/plain", "unbekannt".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void frontController(HttpExchange ex, Map<String, String> q) throws IOException {
        String cmd = q.getOrDefault("cmd", "");
        switch (cmd) {
            case "getMapTypes": catalogue(ex, q); break;
            case "prepareTiles": prepareTiles(ex, q); break;
            case "getTile": obliqueTile(ex, q); break;
            case "getLabel": label(ex, q); break;
            case "getIdentifyInfo": identify(ex, q); break;
            case "writeAccessStatistics":
                String type = q.getOrDefault("type", "");
                int n = statistics.merge(type, 1, Integer::sum);
                text(ex, "text/javascript", "callerObject.loadedText = ({\"type\":\"" + type + "\",\"count\":" + n + "});");
                break;
            default: send(ex, 404, "text/plain", ("cmd " + cmd).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- configuration and tiles

    private void configuration(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = q.getOrDefault("key", "");
        if (!key.matches("\\d+-\\d+")) {
            send(ex, 400, "text/plain", "key".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder json = new StringBuilder("{\"key\":\"").append(key).append("\",\"lang\":\"")
                .append(q.getOrDefault("lang", "de")).append("\",\"maptypes\":[");
        List<String[]> sources = rows("mapsources.txt");
        for (int i = 0; i < sources.size(); i++) {
            String[] s = sources.get(i);
            String url = "http://t~SRV4~.tiles.geoservice.example/" + s[7];
            json.append(i > 0 ? "," : "").append("{\"type\":\"").append(s[0]).append("\",\"name\":\"").append(s[1])
                    .append("\",\"tiles\":[{\"minzoom\":").append(s[2]).append(",\"maxzoom\":").append(s[3])
                    .append(",\"url\":\"").append(url).append("\",\"logging\":null,\"copyright\":\"\u00A9 ").append(s[5])
                    .append("\",\"version\":\"").append(s[6]).append("\"}]}");
        }
        text(ex, "application/json", json.append("]}").toString());
    }

    /** /type/lod/x/y.png or /type/q(quadkey).png: a tile in the colour of its map type. */
    private void regularTile(HttpExchange ex, String path) throws IOException {
        String[] p = path.substring(1).split("/");
        String[] source = null;
        for (String[] s : rows("mapsources.txt"))
            if (s[0].equalsIgnoreCase(p[0])) source = s;
        boolean valid = false;
        if (source != null && p.length == 4 && p[3].endsWith(".png")) {
            int lod = Integer.parseInt(p[1]), x = Integer.parseInt(p[2]);
            int y = Integer.parseInt(p[3].substring(0, p[3].length() - 4));
            valid = lod >= Integer.parseInt(source[2]) && lod <= Integer.parseInt(source[3])
                    && x >= 0 && y >= 0 && x < (1 << lod) && y < (1 << lod);
        } else if (source != null && p.length == 2 && p[1].matches("q[0-3]+\\.png")) {
            int lod = p[1].length() - 5;
            valid = lod >= Integer.parseInt(source[2]) && lod <= Integer.parseInt(source[3]);
        }
        if (!valid) {
            send(ex, 404, "text/plain", "tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", solidPng(256, 256, Integer.parseInt(source[4], 16)));
    }

    private static byte[] solidPng(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- oblique view

    private String[] obliqueArea(double x, double y) {
        double lon = lon(x), lat = lat(y);
        for (String[] a : rows("oblique.txt")) {
            if (lon >= d(a[1]) && lat >= d(a[2]) && lon <= d(a[3]) && lat <= d(a[4])) return a;
        }
        return null;
    }

    private void catalogue(HttpExchange ex, Map<String, String> q) throws IOException {
        double cx = d(q.get("mapcx")), cy = d(q.get("mapcy"));
        String[] area = obliqueArea(cx, cy);
        String json;
        if (area == null) {
            json = "{\"available\":false}";
        } else {
            int w = Integer.parseInt(q.get("width")), h = Integer.parseInt(q.get("height"));
            json = String.format(Locale.US, "{\"available\":true,\"area\":\"%s\",\"direction\":\"%s\","
                            + "\"center\":{\"x\":%.2f,\"y\":%.2f},\"meterPerPixel\":{\"x\":%.5f,\"y\":%.5f},"
                            + "\"size\":{\"width\":%d,\"height\":%d},\"camera\":{\"lat\":%.6f,\"lon\":%.6f,\"alt\":%s}}",
                    area[0], q.getOrDefault("direction", "n"), cx, cy, d(q.get("mapdx")) / w, d(q.get("mapdy")) / h,
                    w, h, lat(cy), lon(cx), area[5]);
        }
        text(ex, "text/javascript", "callerObject.loadedText = (" + json + ");");
    }

    private void prepareTiles(HttpExchange ex, Map<String, String> q) throws IOException {
        int n = 0;
        if (obliqueArea(d(q.get("mapcx")), d(q.get("mapcy"))) != null && q.containsKey("tileprefix")) {
            int cols = Integer.parseInt(q.get("tilenx")), rows = Integer.parseInt(q.get("tileny"));
            prepared.put(q.get("tileprefix"), new int[] {cols, rows});
            n = cols * rows;
        }
        text(ex, "text/javascript", "callerObject.loadedText = ({\"prepared\":" + n + "});");
    }

    /** file=prefix_row_col.jpg of a prepared set. */
    private void obliqueTile(HttpExchange ex, Map<String, String> q) throws IOException {
        String file = q.getOrDefault("file", "");
        int col = file.lastIndexOf('_'), row = file.lastIndexOf('_', col - 1);
        int[] size = row > 0 ? prepared.get(file.substring(0, row)) : null;
        if (size != null && file.endsWith(".jpg")) {
            int r = Integer.parseInt(file.substring(row + 1, col));
            int c = Integer.parseInt(file.substring(col + 1, file.length() - 4));
            if (r >= 1 && c >= 1 && r <= size[1] && c <= size[0]) {
                send(ex, 200, "image/png", solidPng(256, 256, Integer.parseInt(rows("oblique.txt").get(0)[6], 16)));
                return;
            }
        }
        send(ex, 404, "text/plain", "file".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- POIs and route overlay

    private List<String[]> poisInBox(Map<String, String> q, List<String> layers) {
        double cx = d(q.get("mapcx")), cy = d(q.get("mapcy"));
        double dx = d(q.get("mapdx")) / 2, dy = d(q.get("mapdy")) / 2;
        List<String[]> found = new ArrayList<>();
        for (String[] p : rows("pois.txt")) {
            double x = mercX(d(p[7])), y = mercY(d(p[8]));
            if (layers.contains(p[0].toLowerCase(Locale.ROOT)) && Math.abs(x - cx) <= dx && Math.abs(y - cy) <= dy)
                found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> Math.hypot(mercX(d(p[7])) - cx, mercY(d(p[8])) - cy)));
        return found;
    }

    /** layers = "1,POITA0,POITA0,Restaurant,5;..." */
    private void identify(HttpExchange ex, Map<String, String> q) throws IOException {
        List<String> layers = new ArrayList<>();
        for (String l : q.getOrDefault("layers", "").split(";")) {
            String[] f = l.split(",");
            if (f.length >= 4) layers.add(f[3].toLowerCase(Locale.ROOT));
        }
        StringBuilder json = new StringBuilder("{\"objects\":[");
        List<String[]> found = poisInBox(q, layers);
        for (int i = 0; i < found.size(); i++) {
            String[] p = found.get(i);
            json.append(i > 0 ? "," : "").append(String.format(Locale.US,
                    "{\"layer\":\"%s\",\"name\":\"%s\",\"street\":\"%s\",\"housenumber\":\"%s\",\"zipcode\":\"%s\","
                            + "\"city\":\"%s\",\"phone\":\"%s\",\"x\":%.2f,\"y\":%.2f}",
                    p[0], p[1], p[2], p[3], p[4], p[5], p[6], mercX(d(p[7])), mercY(d(p[8]))));
        }
        text(ex, "application/json", json.append("]}").toString());
    }

    /** Transparent overlay with the selected POIs (layerPOITAn) or the route (layerRoute). */
    private void label(HttpExchange ex, Map<String, String> q) throws IOException {
        int w = Integer.parseInt(q.get("width")), h = Integer.parseInt(q.get("height"));
        double cx = d(q.get("mapcx")), cy = d(q.get("mapcy"));
        double mppX = d(q.get("mapdx")) / w, mppY = d(q.get("mapdy")) / h;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        List<String> layers = new ArrayList<>();
        for (Map.Entry<String, String> e : q.entrySet())
            if (e.getKey().startsWith("layerPOITA")) layers.add(e.getValue().toLowerCase(Locale.ROOT));
        g.setColor(Color.RED);
        for (String[] p : poisInBox(q, layers)) {
            int px = (int) ((mercX(d(p[7])) - cx) / mppX + w / 2.0), py = (int) ((cy - mercY(d(p[8]))) / mppY + h / 2.0);
            g.fillRect(px - 4, py - 4, 8, 8);
        }
        List<double[]> route = routes.get(q.getOrDefault("layerRoute", ""));
        if (route != null) {
            g.setColor(Color.BLUE);
            for (int i = 1; i < route.size(); i++) {
                double[] a = route.get(i - 1), b = route.get(i);
                g.drawLine((int) ((a[0] - cx) / mppX + w / 2.0), (int) ((cy - a[1]) / mppY + h / 2.0),
                        (int) ((b[0] - cx) / mppX + w / 2.0), (int) ((cy - b[1]) / mppY + h / 2.0));
            }
        }
        g.dispose();
        send(ex, 200, "image/png", png(img));
    }

    // ---------------------------------------------------------------- geocoding

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.GERMAN).replace("ß", "ss").replace("str.", "strasse")
                .replaceAll("[^\\p{L}\\p{Nd}]+", " ").trim();
    }

    /** ADD (free text) or STR/HNR/PLZ/ORT, in country LND (default D). */
    private void geocode(HttpExchange ex, Map<String, String> q) throws IOException {
        String country = q.getOrDefault("LND", "D");
        // Books name Germany with its ISO code; the gazetteer uses the geocoder's "D".
        if (country.equalsIgnoreCase("DE")) country = "D";
        List<String[]> hits = new ArrayList<>();
        Map<String[], Integer> quality = new HashMap<>();
        for (String[] a : rows("gazetteer.txt")) {
            if (!a[0].equalsIgnoreCase(country)) continue;
            int qual;
            if (q.containsKey("ADD")) {
                String add = " " + norm(q.get("ADD")) + " ";
                if (!add.contains(" " + norm(a[4]) + " ") || !(add.contains(" " + norm(a[2]) + " ") || add.contains(" " + a[1] + " ")))
                    continue;
                qual = add.contains(" " + norm(a[5]) + " ") ? 100 : 80;
            } else {
                if (!fieldMatches(q.get("STR"), a[4]) || !fieldMatches(q.get("PLZ"), a[1]) || !fieldMatches(q.get("ORT"), a[2])
                        || (q.get("STR") == null && q.get("PLZ") == null && q.get("ORT") == null))
                    continue;
                qual = q.get("HNR") != null && norm(q.get("HNR")).equals(norm(a[5])) ? 100 : 80;
            }
            hits.add(a);
            quality.put(a, qual);
        }
        hits.sort((a, b) -> quality.get(b) - quality.get(a));
        addressXml(ex, hits, quality);
    }

    private static boolean fieldMatches(String given, String value) {
        return given == null || norm(given).equals(norm(value));
    }

    /** X/Y in PRJ (wgs84, otherwise map meters); OPTION = number of hits, nearest first. */
    private void reverse(HttpExchange ex, Map<String, String> q) throws IOException {
        double x = d(q.get("X")), y = d(q.get("Y"));
        double lon = "wgs84".equals(q.get("PRJ")) ? x : lon(x), lat = "wgs84".equals(q.get("PRJ")) ? y : lat(y);
        List<String[]> all = rows("gazetteer.txt");
        all.sort(Comparator.comparingDouble(a -> distance(lon, lat, d(a[6]), d(a[7]))));
        int n = Math.min(all.size(), Integer.parseInt(q.getOrDefault("OPTION", "1")));
        Map<String[], Integer> quality = new HashMap<>();
        for (String[] a : all.subList(0, n)) quality.put(a, (int) Math.max(0, 100 - distance(lon, lat, d(a[6]), d(a[7])) / 1000));
        addressXml(ex, all.subList(0, n), quality);
    }

    private void addressXml(HttpExchange ex, List<String[]> hits, Map<String[], Integer> quality) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        if (hits.isEmpty()) xml.append("<error>Adresse nicht gefunden</error>");
        for (String[] a : hits) {
            xml.append("<address><street>").append(esc(a[4])).append("</street><housenumber>").append(esc(a[5]))
                    .append("</housenumber><zipcode>").append(a[1]).append("</zipcode><city>").append(esc(a[2]))
                    .append("</city><part>").append(esc(a[3])).append("</part><country>").append(a[0])
                    .append("</country><quality>").append(quality.get(a)).append("</quality>")
                    .append(String.format(Locale.US, "<wgs84><x>%s</x><y>%s</y></wgs84><web_mercator><x>%.2f</x><y>%.2f</y></web_mercator>",
                            a[6], a[7], mercX(d(a[6])), mercY(d(a[7])))).append("</address>");
        }
        text(ex, "text/xml", xml.append("</result>").toString());
    }

    // ---------------------------------------------------------------- routing

    /** start, interstations and destination as "x;y;;;;" in map meters; straight legs. */
    private void route(HttpExchange ex, Map<String, String> q) throws IOException {
        List<double[]> pts = new ArrayList<>();
        List<String> stations = new ArrayList<>();
        stations.add(q.get("start"));
        stations.addAll(multi(ex.getRequestURI().getRawQuery(), "interstations"));
        stations.add(q.get("destination"));
        for (String s : stations) {
            String[] f = s.split(";");
            pts.add(new double[] {d(f[0]), d(f[1])});
        }
        String profile = q.getOrDefault("SPEEDPROFILE", "types.txt");
        double kmh = profile.contains("PEDESTRIAN") ? 5 : profile.contains("slow") ? 50 : 80;
        String id = "route" + (routes.size() + 1);
        routes.put(id, pts);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        StringBuilder entries = new StringBuilder();
        double total = 0;
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]);
            double leg = i == 0 ? 0 : distance(lon(pts.get(i - 1)[0]), lat(pts.get(i - 1)[1]), lon(p[0]), lat(p[1]));
            total += leg;
            String text = i == 0 ? "Start" : (i == pts.size() - 1 ? "Ziel" : "Zwischenziel " + i);
            entries.append(String.format(Locale.US, "<entry><coordinate x=\"%.2f\" y=\"%.2f\"/><symbol>%s</symbol><time>%s</time>"
                            + "<distance>%s</distance><text>%s</text></entry>", p[0], p[1], i == 0 ? "start" : i == pts.size() - 1 ? "destination" : "via",
                    time(leg, kmh), km(leg), i == 0 ? text : "Nach " + km(leg) + " geradeaus: " + text));
        }
        String xml = String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><routing-result><coordinates>"
                        + "<start x=\"%.2f\" y=\"%.2f\"/><destination x=\"%.2f\" y=\"%.2f\"/><extent xmin=\"%.2f\" ymin=\"%.2f\" xmax=\"%.2f\" ymax=\"%.2f\"/>"
                        + "</coordinates><summary><shape>%s</shape><time>%s</time><distance>%s</distance></summary><description>%s</description></routing-result>",
                pts.get(0)[0], pts.get(0)[1], pts.get(pts.size() - 1)[0], pts.get(pts.size() - 1)[1], minX, minY, maxX, maxY,
                id, time(total, kmh), km(total), entries);
        text(ex, "text/xml", xml);
    }

    private static String km(double meters) {
        return String.format(Locale.GERMAN, "%.1f km", meters / 1000);
    }

    private static String time(double meters, double kmh) {
        long min = Math.round(meters / 1000 / kmh * 60);
        return String.format(Locale.US, "%d:%02d h", min / 60, min % 60);
    }

    // ---------------------------------------------------------------- helpers

    /** Great-circle distance in meters. */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * R * Math.asin(Math.sqrt(a));
    }

    private static double mercX(double lon) { return Math.toRadians(lon) * R; }
    private static double mercY(double lat) { return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * R; }
    private static double lon(double x) { return Math.toDegrees(x / R); }
    private static double lat(double y) { return Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2); }
    private static double d(String s) { return Double.parseDouble(s.trim()); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private List<String[]> rows(String file) {
        try {
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(new File(dataDir, file).toPath(), StandardCharsets.UTF_8))
                if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
            return rows;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        return q;
    }

    private static List<String> multi(String raw, String key) {
        List<String> values = new ArrayList<>();
        for (String part : raw.split("&"))
            if (part.startsWith(key + "=")) values.add(decode(part.substring(key.length() + 1)));
        return values;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void text(HttpExchange ex, String type, String body) throws IOException {
        send(ex, 200, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
