/*
 * Checks report tables against figures worked out by hand from the rows inserted. setUp writes
 * preferences with a top of 2, recreates the tables and logs in; tearDown closes the shared
 * connection. Each test inserts rows through WebApp.insert or the traffic and webfilter helpers,
 * then fetches a page through report, which also requires a PNG chart. It then looks for exact
 * table rows. Further tests cover subnet filtering, IPAddr refusing bad CIDRs, empty dates,
 * concurrent requests, and the bundle keys that the servlet sources read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each category's figures on the embedded database, against what the inserted rows give by hand. */
public class ReportsTest {
    /**
     * Inside the MARCH range, so every row using it is counted.
     */
    private static final String TIME = "2024-03-10 12:00:00";
    private static final String MARCH = "&begindate=2024-03-01&enddate=2024-03-31";
    private static final int INSIDE = WebApp.ip("192.168.1.10");
    private static final int DMZ = WebApp.ip("172.16.0.20");
    private static final int OUTSIDE = WebApp.ip("203.0.113.5");

    private WebApp web;
    private Connection db;

    @Before
    public void setUp() throws Exception {
        web = new WebApp();
        WebApp.preferences("hsql", "localhost", 2);
        // database() drops and recreates each table, so every test starts empty; the connection
        // stays open for inserts.
        db = WebApp.database(WebApp.HSQL);
        web.login();
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    /** The report page of the query; its chart must be a PNG image. */
    private String report(String query) throws Exception {
        String page = web.page("/web/report?" + query + MARCH + "&subnet=ALL");
        assertTrue(WebApp.isPng(web.chart(page)));
        return page;
    }

    /**
     * Inserts count rows from INSIDE port 40000 to OUTSIDE at the given port, each with the given
     * sent and rcvd byte counts.
     */
    private void traffic(int count, int port, long sent, long rcvd) throws Exception {
        WebApp.insert(db, count, "firewall", "s_ip,s_port,t_ip,t_port,protocol,duration,type,sent,rcvd",
            TIME, INSIDE, 40000, OUTSIDE, port, 6, 10, 0, sent, rcvd);
    }

    private void webfilter(int count, int source, String hostname, int status) throws Exception {
        WebApp.insert(db, count, "webfilter", "s_ip,s_port,t_ip,hostname,url,status",
            TIME, source, 50000, OUTSIDE, hostname, "/", status);
    }

    @Test
    public void trafficTopPortsBySource() throws Exception {
        // Volumes in units of 1024 bytes: port 80 gives 2 × 25600 = 51200, that is 50; port 443
        // gives 3 × 10240 = 30; port 53 gives 20480, that is 20. Out of 100 these make 50%, 30%
        // and 20%. With a top of 2, port 53 becomes Other(s). The third column counts rows: 2, 3,
        // 1, total 6.
        traffic(2, 80, 20480, 5120);
        traffic(3, 443, 5120, 5120);
        traffic(1, 53, 10240, 10240);
        String page = report("category=Traffic&report=Traffic2");
        assertTrue(page.contains("<tr><td align=right>1</td><td>80</td><td align=right>2</td><td align=right>50</td><td align=right>50%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>2</td><td>443</td><td align=right>3</td><td align=right>30</td><td align=right>30%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>Other(s)</td><td></td><td align=right>1</td><td align=right>20</td><td align=right>20%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>Total</td><td></td><td align=right>6</td><td align=right>100</td><td align=right>100%</td></tr>"));
    }

    @Test
    public void idpTopAttacks() throws Exception {
        String columns = "attack_name,s_ip,s_port,t_ip,t_port,status,priority";
        // Counts 3, 2 and 1 of 6 give 50%, 33.33% and 16.67%. buffer.overflow, third, goes to
        // Other(s). The test expects status 3 to show as dropped and 2 as detected, and the
        // Other(s) and Total rows to show no status.
        WebApp.insert(db, 3, "ips", columns, TIME, "sql.injection", OUTSIDE, 1234, INSIDE, 80, 3, 4);
        WebApp.insert(db, 2, "ips", columns, TIME, "port.scan", OUTSIDE, 1234, DMZ, 22, 2, 2);
        WebApp.insert(db, 1, "ips", columns, TIME, "buffer.overflow", OUTSIDE, 1234, INSIDE, 21, 4, 5);
        String page = report("category=IDP&report=IDP1");
        assertTrue(page.contains("<tr><td align=right>1</td><td>sql.injection</td><td align=right>dropped</td><td align=right>3</td><td align=right>50%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>2</td><td>port.scan</td><td align=right>detected</td><td align=right>2</td><td align=right>33.33%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>Other(s)</td><td></td><td align=right></td><td align=right>1</td><td align=right>16.67%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>Total</td><td></td><td align=right></td><td align=right>6</td><td align=right>100%</td></tr>"));
    }

    @Test
    public void virusTopViruses() throws Exception {
        String columns = "virus,type,status,priority,s_ip,t_ip";
        // Two and one of 3 give 66.67% and 33.33%. Both viruses fit in the top 2, so Other(s) is
        // expected to hold 0 and show n/a instead of a percentage.
        WebApp.insert(db, 2, "av", columns, TIME, "EICAR", 3, 1, 4, OUTSIDE, INSIDE);
        WebApp.insert(db, 1, "av", columns, TIME, "W32.Worm", 3, 2, 4, DMZ, OUTSIDE);
        String page = report("category=VIRUS&report=VIRUS1");
        assertTrue(page.contains("<tr><td align=right>1</td><td>EICAR</td><td>blocked</td><td align=right>2</td><td align=right>66.67%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>2</td><td>W32.Worm</td><td>passthrough</td><td align=right>1</td><td align=right>33.33%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>Other(s)</td><td></td><td></td><td align=right>0</td><td align=right>n/a</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>Total</td><td></td><td></td><td align=right>3</td><td align=right>100%</td></tr>"));
    }

    @Test
    public void spamByService() throws Exception {
        String columns = "type,status,s_ip,t_ip,sender,rcpt,message";
        // Expected names: type 1 as smtp, type 2 as pop3, status 1 as detected; 3 and 1 of 4 give
        // 75% and 25%.
        WebApp.insert(db, 3, "spam", columns, TIME, 1, 1, OUTSIDE, INSIDE, "a@example.com", "b@example.org", "offer");
        WebApp.insert(db, 1, "spam", columns, TIME, 2, 1, OUTSIDE, DMZ, "c@example.com", "d@example.org", "offer");
        String page = report("category=SPAM&report=SPAM1");
        assertTrue(page.contains("<tr><td align=right>1</td><td align=center>smtp</td><td align=center>detected</td><td align=right>3</td><td align=right>75%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>2</td><td align=center>pop3</td><td align=center>detected</td><td align=right>1</td><td align=right>25%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>Total</td><td align=center></td><td align=center></td><td align=right>4</td><td align=right>100%</td></tr>"));
    }

    @Test
    public void webfilterTopBlockedHosts() throws Exception {
        // Only the status 2 rows are expected in this report: 3 + 1 = 4. The two news.example rows
        // with status 1 stay out of the total.
        webfilter(3, INSIDE, "ads.example", 2);
        webfilter(1, INSIDE, "games.example", 2);
        webfilter(2, INSIDE, "news.example", 1);
        String page = report("category=WEBFILTER&report=WEBFILTER1");
        assertTrue(page.contains("<tr><td align=right>1</td><td>ads.example</td><td align=right>3</td><td align=right>75%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>2</td><td>games.example</td><td align=right>1</td><td align=right>25%</td></tr>"));
        assertTrue(page.contains("<tr><td align=right>Total</td><td></td><td align=right>4</td><td align=right>100%</td></tr>"));
    }

    @Test
    public void systemEventsByPriorityInTheDateRange() throws Exception {
        WebApp.insert(db, 3, "event", "type,priority,message", TIME, "admin", 3, "disk almost full");
        WebApp.insert(db, 1, "event", "type,priority,message", TIME, "system", 5, "fan failure");
        // These five April rows fall after enddate. Only 3 warning rows (priority 3) and 1
        // critical row (priority 5) count: 75% and 25%.
        WebApp.insert(db, 5, "event", "type,priority,message", "2024-04-02 08:00:00", "system", 5, "later");
        String page = report("category=SYSTEM&report=SYSTEM2");
        assertTrue(page.contains("<tr><td>warning</td><td align=right>3</td><td align=right>75%</td></tr>"));
        assertTrue(page.contains("<tr><td>critical</td><td align=right>1</td><td align=right>25%</td></tr>"));
        assertTrue(page.contains("<tr><td>Total</td><td align=right>4</td><td align=right>100%</td></tr>"));
    }

    @Test
    public void subnetReportLeavesOutRowsOutsideItAndAllTakesEverySubnet() throws Exception {
        webfilter(3, INSIDE, "ads.example", 2);
        webfilter(2, DMZ, "ads.example", 2);
        webfilter(1, OUTSIDE, "ads.example", 2);
        webfilter(1, WebApp.ip("192.168.0.255"), "ads.example", 2);
        webfilter(1, WebApp.ip("192.168.2.1"), "ads.example", 2);
        String query = "/web/report?category=WEBFILTER&report=WEBFILTER2" + MARCH;
        // A top of 5 lets every counted source appear in the ranking.
        WebApp.preferences("hsql", "localhost", 5);

        // INTERNAL counts only the three INSIDE rows; the neighbouring addresses outside the /24
        // are left out.
        String internal = web.page(query + "&subnet=INTERNAL");
        assertTrue(internal.contains("<tr><td align=right>1</td><td>192.168.1.10</td><td align=right>3</td><td align=right>100%</td></tr>"));
        assertTrue(internal.contains("<tr><td align=right>Total</td><td></td><td align=right>3</td><td align=right>100%</td></tr>"));

        // Under ALL the test expects only the INSIDE and DMZ rows, 3 + 2 = 5, giving 60% and 40.
        String all = web.page(query + "&subnet=ALL");
        assertTrue(all.contains("<tr><td align=right>1</td><td>192.168.1.10</td><td align=right>3</td><td align=right>60%</td></tr>"));
        assertTrue(all.contains("<tr><td align=right>2</td><td>172.16.0.20</td><td align=right>2</td><td align=right>40%</td></tr>"));
        assertTrue(all.contains("<tr><td align=right>Total</td><td></td><td align=right>5</td><td align=right>100%</td></tr>"));
    }

    @Test
    public void subnetWithoutPrefixOrOutOfRangeIsRefused() {
        // No prefix length, a prefix above 32, and an octet above 255.
        for (String cidr : new String[] {"192.168.1.0", "192.168.1.0/33", "192.168.256.0/24"}) {
            try {
                new IPAddr(cidr);
                fail(cidr);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void emptyBeginOrEndDateGivesAnEmptyTable() throws Exception {
        traffic(2, 80, 1024, 1024);
        // One date empty in each case: the table header is still drawn, with no ranked row and a
        // total of 0.
        for (String dates : new String[] {"&begindate=&enddate=2024-03-31", "&begindate=2024-03-01&enddate="}) {
            String page = web.page("/web/report?category=Traffic&report=Traffic2&subnet=ALL" + dates);
            assertTrue(page.contains("<th>#</th><th>Service</th>"));
            assertFalse(page.contains("<tr><td align=right>1</td>"));
            assertTrue(page.contains("<tr><td align=right>Total</td><td></td><td align=right>0</td>"));
        }
    }

    @Test
    public void reportsAndChartsAskedAtTheSameTimeEachGetTheirOwn() throws Exception {
        webfilter(3, INSIDE, "ads.example", 2);
        WebApp.insert(db, 1, "event", "type,priority,message", TIME, "system", 5, "fan failure");
        String[] queries = {"/web/report?category=WEBFILTER&report=WEBFILTER1" + MARCH + "&subnet=ALL",
            "/web/report?category=SYSTEM&report=SYSTEM2" + MARCH + "&subnet=ALL"};
        // Reference pages and charts, fetched one at a time before the concurrent run.
        String[] pages = {web.page(queries[0]), web.page(queries[1])};
        byte[][] charts = {web.chart(pages[0]), web.chart(pages[1])};
        // Sixty runs on six threads alternate between the two queries. Each must match its
        // reference, so no request receives another request's page or chart.
        WebApp.atTheSameTime(60, n -> {
            String page = web.page(queries[n % 2]);
            assertEquals(pages[n % 2], page);
            assertArrayEquals(charts[n % 2], web.chart(page));
        });
    }

    @Test
    public void everyKeyTheServletsReadIsInTheBundle() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("com.isolution.fortigate.resource.i18n.languageBundle");
        TreeSet<String> keys = new TreeSet<>();
        try (Stream<Path> sources = Files.list(WebApp.BASE.resolve("src/main/java"))) {
            // Files.list reads only the files directly in src/main/java, not subfolders.
            for (Path source : (Iterable<Path>) sources::iterator) {
                // Collects keys of the form UI plus digits, passed as a string literal to
                // getString.
                Matcher matcher = Pattern.compile("getString\\(\"(UI\\d+)\"\\)").matcher(Files.readString(source));
                while (matcher.find()) keys.add(matcher.group(1));
            }
        }
        // Exactly 80 distinct keys are expected, so adding or removing a key that a servlet reads
        // changes this count.
        assertEquals(80, keys.size());
        // getString throws when a key is missing, and the assertion also refuses a blank text.
        for (String key : keys) assertFalse(key, bundle.getString(key).isBlank());
    }
}
