/*
 * Serves a one-field password login page and, on submission, compares the typed password with the
 * wap value read from preference.xml. A match moves the caller into a fresh session that carries
 * over the old session's attributes, marks it authorized and redirects to the portal report; a
 * mismatch redirects back to the login page. doPost hands form posts to doGet, which reloads the
 * password on every request.
 */
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class login extends HttpServlet {

    /**
     * These per-request fields live on the single servlet instance, and doGet's synchronization
     * keeps a concurrent request from swapping them mid-use.
     */
    HttpServletResponse response;
    ServletOutputStream out;
    /**
     * Holds the last value loadPassword found; it stays null until a wap value has been read, and
     * no login can match while it is null.
     */
    String password;
    
    public final synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        StringBuffer output = new StringBuffer();
        ResourceBundle SAREngineMessage = ResourceBundle.getBundle("com.isolution.fortigate.resource.i18n.languageBundle", Locale.getDefault());
        // Only the zh_TW default locale switches the page charset to big5; every other locale
        // declares iso8859-1.
        String charSet = "iso8859-1";
        String locale = Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry();
        if (locale.equals("zh_TW"))
            charSet = "big5";
       
        loadPassword();
        this.response = response;
        out = this.response.getOutputStream();
        
        // The hidden submit field in the form marks a request as a login attempt; without it the
        // form is rendered instead.
        if (request.getParameter("submit") != null) {
           if (password != null && password.equals(request.getParameter("password"))) {
                // Copies the attributes of any existing session, invalidates it and re-adds them
                // to a newly created one, so the authorized session gets a new id while keeping
                // earlier state.
                HttpSession session = request.getSession(false);
                Map attributes = new HashMap();
                if (session != null) {
                    Enumeration names = session.getAttributeNames();
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        attributes.put(name, session.getAttribute(name));
                    }
                    session.invalidate();
                }
                session = request.getSession(true);
                for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    session.setAttribute((String) entry.getKey(), entry.getValue());
                }
                // An authorized value already carried over from the old session is kept rather
                // than replaced.
                if (session.getAttribute("authorized") == null)
                    session.setAttribute("authorized",password);
                response.sendRedirect("/web/report?category=portal");
           }
           else {
                response.sendRedirect("/web/login");
           }
           // After sendRedirect the response is committed, so nothing is printed here.
           if (!response.isCommitted()) out.print(output.toString());
           return;
        }
        
        output.append("<html><head><meta http-equiv=Content-Type content=\"text/html; charset="+charSet+"\">")
              .append("<title>SA reports for FortiGate</title>")
              .append("</head>")
              .append("<body>")
              .append("<table width=100%>")
              .append("<tr><td align=center valing=middle>")
              .append("<table>")
              .append("<tr><td align=center><img src=logo.png></td></tr>")
              .append("<form method=post action=/web/login>")
              .append("<input type=hidden name=submit value=true>")
              .append("<tr><td align=center><b>"+SAREngineMessage.getString("UI0015")+"</b></td></tr>")
              .append("<tr><td align=center><input type=password size=20 name=password></td></tr>")
              .append("<tr><td align=center><input type=submit value="+SAREngineMessage.getString("UI0013")+"></td></tr>")
              .append("</table>")
              .append("</td></tr>")
              .append("</table>")
              .append("</body>")
              .append("</html>");
        
        out.print(output.toString());
    }

    // the login form posts, so the password stays out of the address
    public final void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        doGet(request, response);
    }
    
    public final void loadPassword() throws ServletException {
        // The path is resolved against the process working directory; if the file is absent,
        // password keeps whatever value it already had.
        File preferenceFile = new File("preference.xml");
        if (preferenceFile.exists()) {
            Document preferenceDoc = null;
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try {
                preferenceDoc = builder.build(preferenceFile);
            } catch (Exception e) {
                // Any parse or I/O failure is rethrown as a ServletException, which ends the
                // request.
                throw new ServletException(e);
            }
            if (preferenceDoc == null) {
                return;
            }
            Element preferenceElement = preferenceDoc.getRootElement();
            Element advanceElement;
            if ((advanceElement=preferenceElement.getChild("advance"))!=null) {
                // A missing advance element or wap child likewise leaves password unchanged.
                if (advanceElement.getChildText("wap")!=null) {
                    password = advanceElement.getChildText("wap");
                }
            }
        }
    }
    
}
