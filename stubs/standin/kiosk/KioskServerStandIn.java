/*
 * Stand-in for the book publisher's kiosk server, which the app reaches through KioskServer
 * (base address from the setting KioskServer.SETTING_SERVER_URL). It binds 127.0.0.1 on a free
 * port and answers from the plain-text files in stubs/data/kiosk: catalogue.txt (the books
 * offered per profile and type) and users.txt (logins with their profiles). Book zips are built
 * on first use from the sample books in stubs/data/books through BookFolderBuilder, which needs
 * android.database.sqlite (Robolectric).
 *
 *   GET <TYPE>/dl.php?dir=<profile>     books of that type offered to the profile
 *   GET profile/<profile>/buchliste.xml all books offered to the profile
 *   GET profile/buchliste.xml           all books of the profiles that no user owns
 *   GET login/benutzer.xml              the user that HTTP basic authentication names
 *   GET download/<id>.zip               the book's folder as zip, with Content-Length
 *
 * A user's profile without type (his own book list) is only listed with his basic
 * authentication.
 */
package standin.kiosk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class KioskServerStandIn {

    /** Group elements of the book list, in the order the app reads them; OETB books stand in OE. */
    private static final String[] GROUPS = {"GS", "GSR", "OETB", "TB", "POD_GS", "POD_TB", "POD_OE", "POD_ML", "POD_MCD"};

    private static final Pattern TYPE_LIST = Pattern.compile("/([A-Z_]+)/dl\\.php");
    private static final Pattern PROFILE_LIST = Pattern.compile("/profile/(?:([^/]+)/)?buchliste\\.xml");
    private static final Pattern ZIP = Pattern.compile("/download/([^/]+)\\.zip");

    /** One line of catalogue.txt. */
    private static final class Book {
        String profile, type, id, title, year, validTill, version, country, sample, places;
    }

    /** One line of users.txt. */
    private static final class User {
        String name, password;
        List<String[]> profiles = new ArrayList<>(); // {name, type or ""}
    }

    private final File dataDir;
    private final File zipDir;
    private final List<Book> catalogue = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final String baseUrl;
    private final HttpServer server;

    /** Running servers by base URL, for {@link #stop(String)}. */
    private static final Map<String, HttpServer> RUNNING = new java.util.concurrent.ConcurrentHashMap<>();

    private KioskServerStandIn(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.zipDir = Files.createTempDirectory("kiosk-zips").toFile();
        for (String[] f : readTable(new File(dataDir, "kiosk/catalogue.txt"), 10)) {
            Book b = new Book();
            b.profile = f[0]; b.type = f[1]; b.id = f[2]; b.title = f[3]; b.year = f[4];
            b.validTill = f[5]; b.version = f[6]; b.country = f[7]; b.sample = f[8]; b.places = f[9];
            catalogue.add(b);
        }
        for (String[] f : readTable(new File(dataDir, "kiosk/users.txt"), 3)) {
            User u = new User();
            u.name = f[0]; u.password = f[1];
            for (String p : f[2].split(",")) {
                String[] nameType = p.trim().split(":");
                u.profiles.add(new String[] {nameType[0], nameType.length > 1 ? nameType[1] : ""});
            }
            users.put(u.name, u);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A download is first opened only for its length, so a blocked answer must not stop others.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kiosk-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), false);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts a server on the data in stubs/data and returns its base URL, ending with '/'. */
    public static String start() throws IOException {
        return start(new File("stubs/data"));
    }

    public static String start(File dataDir) throws IOException {
        KioskServerStandIn standIn = new KioskServerStandIn(dataDir);
        RUNNING.put(standIn.baseUrl, standIn.server);
        return standIn.baseUrl;
    }

    /** Stops the server with that base URL, so the app finds its kiosk gone. */
    public static void stop(String baseUrl) {
        HttpServer server = RUNNING.remove(baseUrl);
        if (server != null) {
            server.stop(0);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher m;
        if ((m = TYPE_LIST.matcher(path)).matches()) {
            String profile = query.getOrDefault("dir", "");
            if (!allowed(exchange, profile)) {
                return;
            }
            sendBookList(exchange, profile, m.group(1));
        } else if ((m = PROFILE_LIST.matcher(path)).matches()) {
            String profile = m.group(1);
            if (profile != null && !allowed(exchange, profile)) {
                return;
            }
            sendBookList(exchange, profile, null);
        } else if (path.equals("/login/benutzer.xml")) {
            User user = authenticatedUser(exchange);
            if (user == null) {
                challenge(exchange);
                return;
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<login><benutzer name=\"")
                    .append(escape(user.name)).append("\">");
            for (String[] p : user.profiles) {
                xml.append("<profil typ=\"").append(escape(p[1])).append("\">").append(escape(p[0])).append("</profil>");
            }
            xml.append("</benutzer></login>\n");
            sendXml(exchange, xml.toString());
        } else if ((m = ZIP.matcher(path)).matches() && findBook(m.group(1)) != null) {
            byte[] zip = Files.readAllBytes(zipFor(findBook(m.group(1))).toPath());
            send(exchange, 200, "application/zip", zip, false);
        } else {
            send(exchange, 404, "text/plain", ("Nicht gefunden: " + path).getBytes(StandardCharsets.UTF_8), false);
        }
    }

    /**
     * Lists the books of a profile (null: of all profiles no user owns), of one type or all types,
     * grouped by type.
     */
    private void sendBookList(HttpExchange exchange, String profile, String type) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<buchliste>\n");
        for (String group : GROUPS) {
            if (type != null && !type.equals(group)) {
                continue;
            }
            StringBuilder books = new StringBuilder();
            for (Book b : catalogue) {
                boolean listed = profile != null ? b.profile.equals(profile) : owner(b.profile) == null;
                if (listed && b.type.equals(group)) {
                    appendBook(books, b);
                }
            }
            if (books.length() > 0) {
                String element = group.equals("OETB") ? "OE" : group;
                xml.append("<").append(element).append(">\n").append(books).append("</").append(element).append(">\n");
            }
        }
        xml.append("</buchliste>\n");
        sendXml(exchange, xml.toString());
    }

    private void appendBook(StringBuilder xml, Book b) throws IOException {
        xml.append("<buch><id>").append(escape(b.id)).append("</id>")
                .append("<titel>").append(escape(b.title)).append("</titel>")
                .append("<jahr>").append(escape(b.year)).append("</jahr>")
                .append("<gueltig_bis>").append(escape(b.validTill)).append("</gueltig_bis>")
                .append("<groesse>").append(zipFor(b).length()).append("</groesse>")
                .append("<version>").append(escape(b.version)).append("</version>")
                .append("<url>").append(baseUrl).append("download/").append(escape(b.id)).append(".zip</url>")
                .append("<land>").append(escape(b.country)).append("</land><orte>");
        // Places are written as name@latitude,longitude separated by ';'.
        for (String place : b.places.split(";")) {
            if (place.trim().isEmpty()) {
                continue;
            }
            String[] nameGeo = place.split("@");
            String[] latLon = nameGeo.length > 1 ? nameGeo[1].split(",") : new String[] {"", ""};
            xml.append("<ort><name>").append(escape(nameGeo[0].trim())).append("</name><lat>")
                    .append(latLon[0].trim()).append("</lat><lon>").append(latLon[1].trim()).append("</lon></ort>");
        }
        xml.append("</orte></buch>\n");
    }

    private Book findBook(String id) {
        for (Book b : catalogue) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    /**
     * The book's folder, built once per sample book, zipped once per book with the database
     * named <book id>.db.
     */
    private synchronized File zipFor(Book b) throws IOException {
        File zip = new File(zipDir, b.id + ".zip");
        if (zip.exists()) {
            return zip;
        }
        File folder = new File(zipDir, "samples/" + b.sample);
        if (!folder.isDirectory()) {
            folder = BookFolderBuilder.build(new File(dataDir, "books/" + b.sample + ".txt"),
                    new File(zipDir, "samples"));
        }
        File tmp = new File(zipDir, b.id + ".part");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            File[] files = folder.listFiles();
            java.util.Arrays.sort(files);
            for (File f : files) {
                addToZip(out, f, f.getName().equals(b.sample + ".db") ? b.id + ".db" : f.getName());
            }
        }
        if (!tmp.renameTo(zip)) {
            throw new IOException("Cannot write " + zip);
        }
        return zip;
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] files = file.listFiles();
            java.util.Arrays.sort(files);
            for (File f : files) {
                addToZip(out, f, name + "/" + f.getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                in.transferTo(out);
            }
            out.closeEntry();
        }
    }

    /** The user whose own book list the profile is, or null. */
    private User owner(String profile) {
        for (User u : users.values()) {
            for (String[] p : u.profiles) {
                if (p[0].equals(profile) && p[1].isEmpty()) {
                    return u;
                }
            }
        }
        return null;
    }

    /** A profile of a user is only listed for that user; otherwise the client is challenged. */
    private boolean allowed(HttpExchange exchange, String profile) throws IOException {
        User owner = owner(profile);
        if (owner == null || owner == authenticatedUser(exchange)) {
            return true;
        }
        challenge(exchange);
        return false;
    }

    private User authenticatedUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] namePassword = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        User user = users.get(namePassword[0]);
        return user != null && namePassword.length == 2 && user.password.equals(namePassword[1]) ? user : null;
    }

    private static void challenge(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Kiosk\"");
        send(exchange, 401, "text/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<login><fehler>Anmeldung fehlgeschlagen</fehler></login>\n"
                        .getBytes(StandardCharsets.UTF_8), false);
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8),
                accept != null && accept.contains("gzip"));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, boolean gzip)
            throws IOException {
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> ret = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                ret.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return ret;
    }

    /** Lines split at '|'; empty lines and lines starting with '#' are skipped. */
    private static List<String[]> readTable(File file, int columns) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            if (fields.length != columns) {
                throw new IOException(file + ": expected " + columns + " fields: " + line);
            }
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i].trim();
            }
            rows.add(fields);
        }
        return rows;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
