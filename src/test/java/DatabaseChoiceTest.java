/*
 * Checks which database the report servlets read, as chosen by the dbms section of preference.xml.
 * showsRowsOf empties the embedded database and puts four priority 6 events in the database at
 * url. It then writes preferences naming a type and host, and expects the SYSTEM2 page to show
 * those four rows as alert at 100%. The PostgreSQL test also compares the server's connection
 * count before and after, so that connections are seen to be given back. The last test breaks the
 * embedded login and expects 500s, while the server keeps serving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/** connectDatabase(): the server that preference.xml names, or the embedded database when it can't be reached. */
public class DatabaseChoiceTest {
    private static final String QUERY = "/web/report?category=SYSTEM&report=SYSTEM2&begindate=2024-03-01&enddate=2024-03-31&subnet=ALL";

    /** Rows of one priority in the server at url, none in the embedded database; the page shows the rows of url. */
    private void showsRowsOf(String url, String dbmstype, String dbmsip) throws Exception {
        // Recreates the embedded tables empty. When url names another server, the page can show
        // the four rows only by reading that server.
        WebApp.database(WebApp.HSQL).close();
        try (Connection db = WebApp.database(url)) {
            WebApp.insert(db, 4, "event", "type,priority,message", "2024-03-10 12:00:00", "admin", 6, "config changed");
        }
        WebApp web = new WebApp();
        WebApp.preferences(dbmstype, dbmsip, 2);
        web.login();
        String page = web.page(QUERY);
        // The test expects priority 6 to show as alert; four of four rows give 100%.
        assertTrue(page.contains("<tr><td>alert</td><td align=right>4</td><td align=right>100%</td></tr>"));
        assertTrue(WebApp.isPng(web.chart(page)));
    }

    /** The server's connections to database test, but for the one that asks. */
    private int backends(Statement statement) throws Exception {
        // Counts sessions on database test, leaving out the one running this query, so the count
        // reflects only other clients such as the servlets.
        try (ResultSet rows = statement.executeQuery(
            "select count(*) from pg_stat_activity where datname = 'test' and pid <> pg_backend_pid()")) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    public void postgresqlOnLocalhostAndItsConnectionsAreGivenBack() throws Exception {
        try (Connection db = DriverManager.getConnection(WebApp.POSTGRESQL); Statement statement = db.createStatement()) {
            int before = backends(statement);
            showsRowsOf(WebApp.POSTGRESQL, "postgresql", "localhost");
            // Polls up to 50 times, 100 ms apart (about five seconds), giving closed connections
            // time to leave the activity view before the final check.
            for (int i = 0; i < 50 && backends(statement) > before; i++) Thread.sleep(100);
            assertEquals(before, backends(statement));
        }
    }

    @Test
    public void mysqlOnLocalhost() throws Exception {
        showsRowsOf(WebApp.MYSQL, "mysql", "localhost");
    }

    @Test
    public void unreachableServerFallsBackToTheEmbeddedDatabase() throws Exception {
        // Port 1 on localhost is named as the PostgreSQL server; the expected rows are those of
        // the embedded database.
        showsRowsOf(WebApp.HSQL, "postgresql", "localhost:1");
    }

    @Test
    public void withoutADatabaseTypeTheEmbeddedDatabaseServes() throws Exception {
        // A null type leaves the dbmstype element out of preference.xml entirely.
        showsRowsOf(WebApp.HSQL, null, "localhost");
    }

    @Test
    public void embeddedDatabaseThatCannotBeOpenedGivesAnErrorAndTheServerStaysUp() throws Exception {
        WebApp web = new WebApp();
        WebApp.preferences("hsql", "localhost", 2);
        web.login();
        try (Connection db = WebApp.database(WebApp.HSQL)) {
            // Fetched before the password change, so the chart address is at hand while the
            // database can no longer be opened.
            String page = web.page(QUERY);
            try (Statement statement = db.createStatement()) {
                // After this, opening the embedded database with the sa credentials used by
                // WebApp.database fails.
                statement.execute("ALTER USER SA SET PASSWORD 'changed'");
            }
            try {
                assertEquals(500, web.get(WebApp.chartPath(page)).statusCode());
                assertEquals(500, web.get(QUERY).statusCode());
            } finally {
                try (Statement statement = db.createStatement()) {
                    // Restores the password, so that later tests and database() can open the file
                    // again.
                    statement.execute("ALTER USER SA SET PASSWORD 'HSQLDB_PASSWORD'");
                }
            }
        }
        // The session and server outlive the failed requests.
        assertEquals(200, web.get("/web/report?category=portal").statusCode());
    }
}
