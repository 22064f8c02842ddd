/*
 * Checks the chart images that report pages embed, using the embedded database. Each test writes
 * preference.xml through WebApp.preferences, logs in, and fills a table with rows whose time lies
 * inside RANGE. It then fetches the report page and, through WebApp.chart, the image that page
 * points to. Two tests compare chart bytes before and after an SQL change that keeps the drawn
 * figures the same. Identical PNGs then show that the chart merges an attack's statuses into one
 * slice, and that it leaves out types beyond the top setting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

public class ChartTest {
    /**
     * Lies between begindate and enddate of RANGE, so every row inserted at this time is counted.
     */
    private static final String TIME = "2024-03-10 12:00:00";
    private static final String RANGE = "&begindate=2024-03-01&enddate=2024-03-31&subnet=ALL";

    @Test
    public void chartOnTheEmbeddedDatabaseAnswersAndTheServerStaysUp() throws Exception {
        WebApp web = new WebApp();
        WebApp.preferences("hsql", "localhost", 2);
        try (Connection db = WebApp.database(WebApp.HSQL)) {
            // database() has just recreated the tables, so this single event is the only row the
            // SYSTEM2 chart can draw.
            WebApp.insert(db, 2, "event", "type,priority,message", TIME, "admin", 3, "login");
        }
        web.login();
        String page = web.page("/web/report?category=SYSTEM&report=SYSTEM2" + RANGE);
        assertTrue(WebApp.isPng(web.chart(page)));
        // A plain page must still answer 200 after a chart has been drawn.
        assertEquals(200, web.get("/web/report?category=portal").statusCode());
    }

    @Test
    public void attackSeenWithSeveralStatusesIsOneSliceOfTheirSum() throws Exception {
        WebApp web = new WebApp();
        WebApp.preferences("hsql", "localhost", 3);
        web.login();
        String query = "/web/report?category=IDP&report=IDP1" + RANGE;
        String columns = "attack_name,s_ip,s_port,t_ip,t_port,status,priority";
        int outside = WebApp.ip("203.0.113.5");
        int inside = WebApp.ip("192.168.1.10");
        try (Connection db = WebApp.database(WebApp.HSQL); Statement statement = db.createStatement()) {
            // Four sql.injection rows split over statuses 3 and 2, plus two port.scan rows; with a
            // top of 3 both attacks get a slice of their own.
            WebApp.insert(db, 3, "ips", columns, TIME, "sql.injection", outside, 1234, inside, 80, 3, 4);
            WebApp.insert(db, 2, "ips", columns, TIME, "port.scan", outside, 1234, inside, 22, 2, 2);
            WebApp.insert(db, 1, "ips", columns, TIME, "sql.injection", outside, 1234, inside, 80, 2, 4);
            byte[] twoStatuses = web.chart(web.page(query));
            // All four sql.injection rows now share one status and keep their count. Equal images
            // then mean the first chart drew a single slice of the summed count, not one slice per
            // status.
            statement.execute("update ips set status=3 where attack_name='sql.injection'");
            byte[] oneStatus = web.chart(web.page(query));
            assertTrue(WebApp.isPng(twoStatuses));
            assertArrayEquals(oneStatus, twoStatuses);
        }
    }

    @Test
    public void virusTypeChartDrawsOnlyTheTopTypes() throws Exception {
        WebApp web = new WebApp();
        WebApp.preferences("hsql", "localhost", 2);
        web.login();
        String query = "/web/report?category=VIRUS&report=VIRUS2" + RANGE;
        try (Connection db = WebApp.database(WebApp.HSQL); Statement statement = db.createStatement()) {
            int inside = WebApp.ip("192.168.1.10");
            // Counts 3, 2 and 1 for types 3, 1 and 2; with a top of 2 the single type 2 row falls
            // outside the top.
            WebApp.insert(db, 3, "av", "virus,type,status,priority,s_ip,t_ip", TIME, "EICAR", 3, 1, 4, inside, inside);
            WebApp.insert(db, 2, "av", "virus,type,status,priority,s_ip,t_ip", TIME, "big.zip", 1, 1, 3, inside, inside);
            WebApp.insert(db, 1, "av", "virus,type,status,priority,s_ip,t_ip", TIME, "run.exe", 2, 1, 3, inside, inside);
            String page = web.page(query);
            // The table lists that third type as an Other(s) row with a count of 1.
            assertTrue(page.contains("<tr><td align=right>Other(s)</td><td></td><td align=right>1</td>"));
            byte[] threeTypes = web.chart(page);
            // The chart is unchanged after this delete only if it drew just the top two types,
            // with no Other(s) slice.
            statement.execute("delete from av where type=2");
            byte[] twoTypes = web.chart(web.page(query));
            assertTrue(WebApp.isPng(threeTypes));
            assertArrayEquals(twoTypes, threeTypes);
        }
    }
}
