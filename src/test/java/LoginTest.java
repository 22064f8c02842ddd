/*
 * Checks the login flow: the form, the redirects after a right, wrong or empty password, logout,
 * and that reports and charts redirect without a session. Each test gets a fresh WebApp, whose
 * cookie manager holds the session. It also writes preferences whose wap element holds the
 * password and empties the embedded database.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;

public class LoginTest {
    /**
     * Fresh per test, so no session cookie carries over from another test.
     */
    private WebApp web;

    @Before
    public void setUp() throws Exception {
        web = new WebApp();
        WebApp.preferences("hsql", "localhost", 2);
        WebApp.database(WebApp.HSQL).close();
    }

    private String location(HttpResponse<?> response) {
        assertEquals(302, response.statusCode());
        // Asserts a 302 first, so a page served without a redirect fails here. It then strips
        // scheme and host from Location so it can be compared with a bare path.
        return response.headers().firstValue("Location").get().replaceFirst("^http://[^/]*", "");
    }

    @Test
    public void loginPageShowsThePasswordForm() throws Exception {
        String page = web.page("/web/login");
        assertTrue(page.contains("<form method=post action=/web/login>"));
        assertTrue(page.contains("<b>Password</b>"));
        assertTrue(page.contains("<input type=password size=20 name=password>"));
        assertTrue(page.contains("<input type=submit value=Login>"));
    }

    @Test
    public void loginPagesAskedAtTheSameTimeEachGetOne() throws Exception {
        String page = web.page("/web/login");
        // 600 requests on six threads must each return exactly the page a single request gave.
        WebApp.atTheSameTime(600, n -> assertEquals(page, web.page("/web/login")));
    }

    @Test
    public void rightPasswordOpensThePortal() throws Exception {
        assertEquals("/web/report?category=portal", location(web.post("/web/login", "submit=true&password=secret")));
        String portal = web.page("/web/report?category=portal");
        assertTrue(portal.contains("<form name=parameters method=get action=/web/report>"));
        assertTrue(portal.contains("<a href=/web/logout>Logout</a>"));
    }

    @Test
    public void wrongOrEmptyPasswordLeadsBackToLogin() throws Exception {
        // Each of a hundred wrong tries must still redirect to login.
        for (int i = 0; i < 100; i++) {
            assertEquals("/web/login", location(web.post("/web/login", "submit=true&password=wrong")));
        }
        assertEquals("/web/login", location(web.post("/web/login", "submit=true&password=")));
        // None of the posts above opened a session, so the portal redirects as well.
        assertEquals("/web/login", location(web.get("/web/report?category=portal")));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        web.login();
        assertEquals(200, web.get("/web/report?category=portal").statusCode());
        assertEquals("/web/login", location(web.get("/web/logout")));
        assertEquals("/web/login", location(web.get("/web/report?category=portal")));
    }

    @Test
    public void reportsAndChartsNeedALogin() throws Exception {
        String query = "category=Traffic&report=Traffic2&begindate=2024-03-01&enddate=2024-03-31&subnet=ALL";
        assertEquals("/web/login", location(web.get("/web/report?" + query)));
        // The chart address needs the same session as the report page.
        assertEquals("/web/login", location(web.get("/web/chart?" + query)));
    }
}
