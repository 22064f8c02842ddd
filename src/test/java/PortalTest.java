/*
 * Logs in and reads the portal page, then collects each distinct file named by a src attribute,
 * quoted or not. It expects exactly these five files in this order, and each must be served with
 * 200 under /web.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class PortalTest {
    @Test
    public void portalAndEachFileItLoadsAreServed() throws Exception {
        WebApp web = new WebApp();
        WebApp.preferences("hsql", "localhost", 2);
        WebApp.database(WebApp.HSQL).close();
        web.login();
        String portal = web.page("/web/report?category=portal");
        List<String> files = new ArrayList<>();
        Matcher matcher = Pattern.compile("src=\"?([\\w.]+)").matcher(portal);
        while (matcher.find()) {
            // Keeps first-seen order and drops repeats, so the list comparison also checks the
            // order.
            if (!files.contains(matcher.group(1))) files.add(matcher.group(1));
        }
        assertEquals(List.of("CalendarPopup.js", "chainedselects.js", "reports_en.js", "logo.png", "JDateChooserColor32.gif"), files);
        for (String file : files) assertEquals(file, 200, web.get("/web/" + file).statusCode());
    }
}
