import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

public class ChartTest {
    private static final String TIME = "2024-03-10 12:00:00";
    private static final String RANGE = "&begindate=2024-03-01&enddate=2024-03-31&subnet=ALL";

    @Test
    public void chartOnTheEmbeddedDatabaseAnswersAndTheServerStaysUp() throws Exception {
        WebApp web = new WebApp();
        WebApp.preferences("hsql", "localhost", 2);
        try (Connection db = WebApp.database(WebApp.HSQL)) {
            WebApp.insert(db, 2, "event", "type,priority,message", TIME, "admin", 3, "login");
        }
        web.login();
        String page = web.page("/web/report?category=SYSTEM&report=SYSTEM2" + RANGE);
        assertTrue(WebApp.isPng(web.chart(page)));
        assertEquals(200, web.get("/web/report?category=portal").statusCode());
    }
}
