import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The app as a browser sees it: one embedded Jetty for the test run, serving src/main/webapp and stubs/ at /web,
 * and a client that keeps its cookies. The tests run in a folder under target/, where they write preference.xml
 * and the embedded database db/safortigate that the servlets read.
 */
final class WebApp {
    static final String PASSWORD = "secret";
    static final Path BASE = Paths.get(System.getProperty("basedir", "../.."));
    static final String HSQL = "jdbc:hsqldb:file:db/safortigate";
    static final String POSTGRESQL = "jdbc:postgresql://localhost/test?user=root";
    static final String MYSQL = "jdbc:mysql://localhost/test?user=root&password=";
    private static final String[] TABLES = {"firewall", "ips", "av", "spam", "webfilter", "event"};
    private static String root;

    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();

    WebApp() throws Exception {
        start();
    }

    private static synchronized void start() throws Exception {
        if (root != null) return;
        Server server = new Server(new InetSocketAddress("localhost", 0));
        WebAppContext context = new WebAppContext();
        context.setContextPath("/web");
        context.setDescriptor(BASE.resolve("src/main/webapp/WEB-INF/web.xml").toString());
        context.setBaseResource(new ResourceCollection(Resource.newResource(BASE.resolve("src/main/webapp").toFile()),
            Resource.newResource(BASE.resolve("stubs").toFile())));
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    HttpResponse<byte[]> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(root + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Sends a form as the login page does. */
    HttpResponse<byte[]> post(String path, String form) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(root + path))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form))
            .build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    String page(String path) throws Exception {
        return new String(get(path).body(), StandardCharsets.ISO_8859_1);
    }

    void login() throws Exception {
        post("/web/login", "submit=true&password=" + PASSWORD);
    }

    /** The address of the chart that a report page embeds. */
    static String chartPath(String page) {
        Matcher matcher = Pattern.compile("<img src=(/web/chart\\?[^>]*)>").matcher(page);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The chart that a report page embeds, asked for after the page as a browser does. */
    byte[] chart(String page) throws Exception {
        String path = chartPath(page);
        return path == null ? null : get(path).body();
    }

    /** preference.xml for the servlets; a null dbmstype leaves its element out. */
    static void preferences(String dbmstype, String dbmsip, int top) throws Exception {
        Files.writeString(Paths.get("preference.xml"), "<preference>"
            + "<general><timewindow>7</timewindow><refresh>60</refresh><top>" + top + "</top><detailmax>50</detailmax>"
            + "<expandtree>false</expandtree></general>"
            + "<network><syslog>514</syslog><waitsyslog>false</waitsyslog><defaultsubnet>ALL</defaultsubnet><subnets>"
            + "<ALL CIDR=\"0.0.0.0/0\"/><DMZ CIDR=\"172.16.0.0/24\"/><INTERNAL CIDR=\"192.168.1.0/24\"/></subnets></network>"
            + "<dbms>" + (dbmstype == null ? "" : "<dbmstype>" + dbmstype + "</dbmstype>")
            + "<dbmsip>" + dbmsip + "</dbmsip><dbname>test</dbname>"
            + "<dbuser>root</dbuser><dbpass></dbpass></dbms>"
            + "<advance><wap>" + PASSWORD + "</wap></advance></preference>");
    }

    interface Task {
        void run(int n) throws Exception;
    }

    /** Runs task count times, n from 0, on six threads at once; throws the first failure. */
    static void atTheSameTime(int count, Task task) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Future<?>> runs = new ArrayList<>();
            for (int n = 0; n < count; n++) {
                int i = n;
                runs.add(pool.submit(() -> {
                    task.run(i);
                    return null;
                }));
            }
            for (Future<?> run : runs) run.get();
        } finally {
            pool.shutdownNow();
        }
    }

    /** Empty tables from schema.sql in the database at url. */
    static Connection database(String url) throws Exception {
        Connection connection = url.equals(HSQL) ? DriverManager.getConnection(url, "sa", "HSQLDB_PASSWORD")
            : DriverManager.getConnection(url);
        try (Statement statement = connection.createStatement()) {
            for (String table : TABLES) statement.execute("DROP TABLE IF EXISTS " + table);
            String schema = Files.readString(BASE.resolve("schema.sql")).replaceAll("--[^\n]*", "");
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) statement.execute(sql);
            }
        }
        return connection;
    }

    /** Inserts one row per count into table: the time, then the values of the columns named. */
    static void insert(Connection connection, int count, String table, String columns, String time, Object... values)
        throws SQLException {
        String marks = "?" + ",?".repeat(values.length);
        try (PreparedStatement statement = connection.prepareStatement(
            "insert into " + table + " (timestamp," + columns + ") values (" + marks + ")")) {
            statement.setTimestamp(1, Timestamp.valueOf(time));
            for (int i = 0; i < values.length; i++) statement.setObject(i + 2, values[i]);
            for (int i = 0; i < count; i++) statement.executeUpdate();
        }
    }

    /** The signed int that the tables hold for a dotted address. */
    static int ip(String address) {
        int value = 0;
        for (String part : address.split("\\.")) value = value << 8 | Integer.parseInt(part);
        return value;
    }

    static boolean isPng(byte[] bytes) {
        return bytes != null && bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    }
}
