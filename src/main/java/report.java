/*
 * Serves HTML reports over firewall, intrusion, antivirus, spam, web-filter and event log tables
 * as a servlet, for sessions that carry an authorized attribute. Each GET resets the per-request
 * fields, reads preference.xml into the settings table, opens a JDBC connection from those
 * settings (falling back to an embedded HSQL file database), and calls one render method chosen by
 * the category and report parameters. Each render method builds SQL from the escaped date bounds
 * and the chosen subnet's address range, turns result rows into Vectors of cells, and appends an
 * HTML table to the shared html buffer. buildPage then wraps that buffer beside a parameter form,
 * the page is written to the response, and the connection is closed. The working state lives in
 * instance fields, and doGet is synchronized so only one request at a time uses them.
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

// Report Controller
public final class report extends HttpServlet
{
    /**
     * Opened by connectDatabase and read back from settings under the key dbc. Every render method
     * creates its statements on it, and doGet closes it once the page has been printed, so it
     * belongs to exactly one request.
     */
    Connection connection;
    /**
     * Shared by all render methods; each assigns a fresh statement here before it queries, so the
     * field only ever holds the most recently created one.
     */
    Statement statement;
    /**
     * Latest result set, replaced by every executeQuery; render methods read all the rows they
     * need before they run their next query.
     */
    ResultSet resultSet;

    /**
     * SQL text of the query about to run. Each render method assigns it right before executing, so
     * no report reads a value left by another.
     */
    String sql;

    /**
     * The response and its output stream for the current request. doGet sets both before anything
     * is written, and the whole page is printed to the stream in one call.
     */
    HttpServletResponse response;
    ServletOutputStream outputStream;

    /**
     * Per-request key-value store. loadPreferences adds preference keys such as reportTop,
     * reportDetailMax, subnets and the dbms keys; connectDatabase adds dbc and may rewrite
     * dbmstype; doGet sets reportNetwork just before a report runs. A new table is made for every
     * authorized request, so nothing carries over from earlier requests.
     */
    Hashtable settings;

    /**
     * Localized labels keyed by UI codes. doGet loads it for the JVM default locale before
     * initLookups and before any HTML is built, because both read labels from it.
     */
    ResourceBundle bundle;

    /**
     * HTML fragment filled by one render method; buildPage places it in the right-hand cell of the
     * page. doGet makes a new buffer on each authorized request, so one request's tables never
     * show up in the next.
     */
    StringBuffer html;

    /**
     * params holds the HTML-escaped request values in the order category, report, begindate,
     * enddate, subnet, and is echoed into headings and chart links. dates holds the SQL-escaped
     * lower and upper timestamp bounds that every query places inside quotes.
     */
    String [] params, dates;

    /**
     * Pixel width given to most report tables; renderTrafficSummary and renderTrafficLog build
     * their tables without it.
     */
    int tableWidth = 600;

    /**
     * Code-to-label tables for the integer columns of the log tables, rebuilt by initLookups on
     * each authorized request. Most render methods test containsKey and fall back to the raw
     * number, so adding a code here changes only how it is displayed.
     */
    Hashtable typeNames;
    Hashtable protocolNames;
    Hashtable statusNames;
    Hashtable actionNames;
    Hashtable avTypeNames;
    Hashtable serviceNames;
    Hashtable spamStatusNames;
    Hashtable unusedNames;
    Hashtable priorityNames;

    /**
     * Entry point for every request. It is synchronized because all working state sits in instance
     * fields of the single servlet instance, and overlapping requests would otherwise overwrite
     * each other's params, html, settings and connection. Authorized sessions get a report page;
     * other requests are redirected to the login path.
     */
    public final synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session;

        // getSession creates a session when none exists, so a first-time visitor gets a new
        // session without the authorized attribute and falls through to the redirect below.
        session = request.getSession();

        this.response = response;
        // The stream is obtained before the authorization check; the redirect branch never writes
        // to it.
        outputStream = this.response.getOutputStream();

        // Any non-null value of the attribute counts as authorized; its content is not inspected.
        if (session.getAttribute("authorized") != null)
        {
            // Locale settings
            bundle = ResourceBundle.getBundle("com.isolution.fortigate.resource.i18n.languageBundle",Locale.getDefault());

            // Reset HTML buffer
            html = new StringBuffer();

            // Populate parameters
            params = new String[] {
                escapeHtml(request.getParameter("category")),
                escapeHtml(request.getParameter("report")),
                escapeHtml(request.getParameter("begindate")),
                escapeHtml(request.getParameter("enddate")),
                escapeHtml(request.getParameter("subnet"))
            };

            // Populate datestamps
            dates = new String [] {
                escapeSql(request.getParameter("begindate")) + " 00:00:00",
                escapeSql(request.getParameter("enddate")) + " 23:59:59"
            };

            // Initialize settings
            settings = new Hashtable ();

            // Initialize Lookups
            this.initLookups();

            // Load Preferences to initialize settings
            this.loadPreferences();

            // Initialize database connection
            this.connectDatabase();
            // connectDatabase either stores a connection under dbc or throws ServletException, so
            // from here on connection is set. The order above is required: initLookups reads
            // typeNames labels from the bundle set just before it, and connectDatabase reads
            // dbmstype, dbmsip, dbname, dbuser and dbpass that loadPreferences placed in settings.
            // The dates come from the raw parameters through escapeSql, not from params, so a
            // begindate in the yyyy-MM-dd form the form produces becomes yyyy-MM-dd 00:00:00 and
            // the HTML escaping never reaches SQL.
            connection = (Connection) settings.get("dbc");

            // Portal requested, also when no category is given
            if (request.getParameter("category") == null || request.getParameter("category").equals("portal"))
            {
                // Build HTML page
                this.outputStream.print(this.buildPage());
            }

            // After the portal case, which printed the form with an empty right column, each
            // category block is independent. Categories are compared with the literal on the left,
            // so a missing category skips every block, and an unknown one prints nothing at all.
            // Report names are matched exactly and case-sensitively, and a name that matches none
            // leaves html empty, so the page shows only the form.
            if ("Traffic".equals(request.getParameter("category")))
            {
                // The subnet chosen in the form replaces the defaultsubnet that loadPreferences
                // seeded into reportNetwork. The stored value is the HTML-escaped one, and render
                // methods use it as a key into the subnets table, so names made of plain letters
                // and digits pass through unchanged.
                settings.put("reportNetwork",this.params[4]);

                // Traffic1 to Traffic7 select the summary, the outbound port ranking, the inbound
                // port ranking, per-source usage, denied ports, denied sources and the firewall
                // detail log.
                if (request.getParameter("report").equals("Traffic1"))
                {
                    this.renderTrafficSummary();
                }

                if (request.getParameter("report").equals("Traffic2"))
                {
                    this.renderTrafficTopPorts();
                }

                if (request.getParameter("report").equals("Traffic3"))
                {
                    this.renderTrafficTopDestPorts();
                }

                if (request.getParameter("report").equals("Traffic4"))
                {
                    this.renderTrafficTopSourceIps();
                }

                if (request.getParameter("report").equals("Traffic5"))
                {
                    this.renderTrafficDeniedPorts();
                }

                if (request.getParameter("report").equals("Traffic6"))
                {
                    this.renderTrafficDeniedSources();
                }

                if (request.getParameter("report").equals("Traffic7"))
                {
                    this.renderTrafficLog();
                }

                // Build HTML page
                this.outputStream.print(this.buildPage());
            }

            // IDP1 to IDP6 read the ips table: attacks with status, source addresses, target
            // addresses, priorities, statuses and the detail log.
            if ("IDP".equals(request.getParameter("category")))
            {
                settings.put("reportNetwork",this.params[4]);

                if (request.getParameter("report").equals("IDP1"))
                {
                    this.renderIdpAttacks();
                }

                if (request.getParameter("report").equals("IDP2"))
                {
                    this.renderIdpSourceIps();
                }

                if (request.getParameter("report").equals("IDP3"))
                {
                    this.renderIdpTargetIps();
                }

                if (request.getParameter("report").equals("IDP4"))
                {
                    this.renderIdpPriorities();
                }

                if (request.getParameter("report").equals("IDP5"))
                {
                    this.renderIdpStatus();
                }

                if (request.getParameter("report").equals("IDP6"))
                {
                    this.renderIdpLog();
                }

                // Build HTML page
                this.outputStream.print(this.buildPage());
            }

            // VIRUS1 to VIRUS4 read the av table: virus names with status, types, priorities and
            // the detail log.
            if ("VIRUS".equals(request.getParameter("category")))
            {
                settings.put("reportNetwork",this.params[4]);

                if (request.getParameter("report").equals("VIRUS1"))
                {
                    this.renderVirusNames();
                }

                if (request.getParameter("report").equals("VIRUS2"))
                {
                    this.renderVirusTypes();
                }

                if (request.getParameter("report").equals("VIRUS3"))
                {
                    this.renderVirusPriorities();
                }

                if (request.getParameter("report").equals("VIRUS4"))
                {
                    this.renderVirusLog();
                }

                // Build HTML page
                this.outputStream.print(this.buildPage());
            }

            // SPAM1 to SPAM3 read the spam table: type and status counts, source addresses and the
            // detail log.
            if ("SPAM".equals(request.getParameter("category")))
            {
                settings.put("reportNetwork",this.params[4]);

                if (request.getParameter("report").equals("SPAM1"))
                {
                    this.renderSpamTypes();
                }

                if (request.getParameter("report").equals("SPAM2"))
                {
                    this.renderSpamSources();
                }

                if (request.getParameter("report").equals("SPAM3"))
                {
                    this.renderSpamLog();
                }

                // Build HTML page
                this.outputStream.print(this.buildPage());
            }

            // WEBFILTER1 to WEBFILTER4 list rows filtered on status 2 or status 1 by host or by
            // source address; WEBFILTER5 lists rows of either status.
            if ("WEBFILTER".equals(request.getParameter("category")))
            {
                settings.put("reportNetwork",this.params[4]);

                if (request.getParameter("report").equals("WEBFILTER1"))
                {
                    this.renderWebBlockedHosts();
                }

                if (request.getParameter("report").equals("WEBFILTER2"))
                {
                    this.renderWebBlockedSourceIps();
                }

                if (request.getParameter("report").equals("WEBFILTER3"))
                {
                    this.renderWebAllowedHosts();
                }

                if (request.getParameter("report").equals("WEBFILTER4"))
                {
                    this.renderWebAllowedSourceIps();
                }

                if (request.getParameter("report").equals("WEBFILTER5"))
                {
                    this.renderWebLog();
                }

                // Build HTML page
                this.outputStream.print(this.buildPage());
            }

            // The SYSTEM reports read the event table and filter only on time, so the
            // reportNetwork value stored here changes only the heading and the chart link.
            if ("SYSTEM".equals(request.getParameter("category")))
            {
                settings.put("reportNetwork",this.params[4]);

                if (request.getParameter("report").equals("SYSTEM1"))
                {
                    this.renderEventTypes();
                }

                if (request.getParameter("report").equals("SYSTEM2"))
                {
                    this.renderEventPriorities();
                }

                if (request.getParameter("report").equals("SYSTEM3"))
                {
                    this.renderEventLog();
                }

                // Build HTML page
                this.outputStream.print(this.buildPage());
            }

            // Release the connection that connectDatabase opened, and its statements with it
            try
            {
                // Runs for every authorized request, including one with an unknown category that
                // printed nothing, because connectDatabase opened a new connection for this
                // request.
                connection.close();
            }
            catch (SQLException e)
            {
                // A close failure surfaces as ServletException after the page has already been
                // printed to the stream.
                throw new ServletException(e);
            }
        }
        else
        {
            // Unauthorized requests get a redirect and no database work; the instance fields keep
            // whatever the previous request left in them.
            response.sendRedirect("/web/login");
        }
    }

    // Escapes a value for use inside a quoted SQL literal
    private static String escapeSql(String value)
    {
        // A null input comes back as null, so a missing date parameter turns into the text null
        // followed by the time suffix when doGet concatenates it.
        if (value == null)
        {
            return null;
        }

        // Each backslash is doubled and each single quote becomes two quotes, so a quote in the
        // value is read as a literal quote character inside the quoted literal it lands in; for
        // example it's\x becomes it''s\\x. Doubling backslashes matters for databases such as
        // MySQL that treat a backslash inside a literal as an escape character.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a value for output as HTML text or attribute content
    private static String escapeHtml(String value)
    {
        // A null input comes back as null, and string concatenation later prints it as the text
        // null.
        if (value == null)
        {
            return null;
        }

        // Sized to the input because most characters are copied unchanged; each encoded character
        // grows to a short numeric reference.
        StringBuffer buffer = new StringBuffer(value.length());

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            // Everything at or below the space character (control characters, tab, newline and
            // space itself) plus & < > " ' ` and = is written as a decimal character reference,
            // which covers both element text and unquoted attribute values such as the chart
            // link's src. For example a<b c becomes a&#60;b&#32;c, since < is 60 and space is 32.
            if (c <= ' ' || c == '&' || c == '<' || c == '>' || c == '"' || c == '\'' || c == '`' || c == '=')
            {
                buffer.append("&#").append((int) c).append(';');
            }
            else
            {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    /**
     * Builds the whole page: a left column with the logout link, two date boxes with calendar
     * pickers and the subnet, category and report selectors, and a right column holding whatever a
     * render method appended to html. It must run after the render call, and it reads the subnets
     * table, which loadPreferences sets only when preference.xml exists.
     */
    public final String buildPage()
    {
        StringBuffer page = new StringBuffer();

        // Populate networks here
        Hashtable subnets = (Hashtable) settings.get("subnets");
        StringBuffer subnetOptions = new StringBuffer();
        // Hashtable key order is unspecified, so the option order can differ from the order of the
        // subnet elements in preference.xml.
        Enumeration keys = subnets.keys();
        String subnet;
        while (keys.hasMoreElements())
        {
            subnet = (String) keys.nextElement();
            // ALL is always preselected, whatever subnet the previous submission used.
            if (subnet.equals("ALL"))
            {
                // Option end tags are optional in HTML, so each new option closes the previous
                // one. Subnet names come from XML element names, which cannot contain spaces, so
                // the unquoted value attribute holds the whole name.
                subnetOptions.append("<option value=" + subnet + " selected>" + subnet);
            }
            else
            {
                subnetOptions.append("<option value=" + subnet + ">" + subnet);
            }
        }

        String locale, charset, js;
        // Built from the JVM default locale, the same one the bundle was loaded with, so the
        // charset chosen here matches the labels.
        locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        charset = "iso8859-1";
        js = "reports_en.js";

        // Only the zh_TW locale switches to the big5 charset and reports_cht.js; every other
        // locale, such as en_US, keeps iso8859-1 and reports_en.js.
        if (locale.equals("zh_TW"))
        {
            charset = "big5";
            js = "reports_cht.js";
        }

        // The field names begindate, enddate, subnet, category and report are exactly the
        // parameters doGet reads, and the form submits by GET to /web/report, so submitting
        // re-enters doGet. The calendar popups fill the date boxes as yyyy-MM-dd, the shape doGet
        // extends with a time of day. initListGroup from the loaded scripts fills the category and
        // report selects on load, and the hidden div named calendar must stay in the page because
        // both CalendarPopup objects are created with that id.
        page.append(
          "<html><head><meta http-equiv=Content-Type content=\"text/html; charset=" + charset + "\">" +
          "<title>SA reports for FortiGate</title>" +
          "<script language=\"JavaScript\" src=\"CalendarPopup.js\"></script>" +
          "<script language=\"JavaScript\">document.write(getCalendarStyles());</script>" +
          "<script language=\"JavaScript\" src=\"chainedselects.js\"></script>" +
          "<script language=\"JavaScript\" src=\"" + js + "\"></script>" +
          "</head>" +
          "<body onload=\"initListGroup('Reports', document.forms[0].category, document.forms[0].report);\">" +
          "<table>" +
          "<tr><td colspan=2><img src=logo.png></td></tr>" +
          "<tr><td valign=top>" +
          "<table>" +
          "<tr><td colspan=2><font color=red><b><a href=/web/logout>" + bundle.getString("UI0014") + "</a></font></td></tr>" +
          "<form name=parameters method=get action=/web/report>" +
          "<tr><td valign=middle>" + bundle.getString("UI1215") + ": <input type=text name=begindate size=12></td>" +
          "<td align=left valign=middle>" +
          "<script language=\"JavaScript\">" +
          "\tvar calbegin = new CalendarPopup(\"calendar\");" +
          "</script>" +
          "<a href=# onClick=\"calbegin.select(document.forms['parameters'].begindate,'anchor1','yyyy-MM-dd'); return false;\" name=\"anchor1\" id=\"anchor1\"><img border=0 src=JDateChooserColor32.gif></a>" +
          "</td></tr>" +
          "<tr><td valign=middle>" + bundle.getString("UI1216") + ": <input type=text name=enddate size=12></td>" +
          "<td align=left valign=middle>" +
          "<script language=\"JavaScript\">" +
          "\tvar calend = new CalendarPopup(\"calendar\");" +
          "</script>" +
          "<a href=# onClick=\"calend.select(document.forms['parameters'].enddate,'anchor2','yyyy-MM-dd'); return false;\" name=\"anchor2\" id=\"anchor2\"><img border=0 src=JDateChooserColor32.gif></a>" +
          "</td></tr>" +
          "<tr><td colspan=2 height=15></td></tr>" +
          "<tr><td colspan=2>" + bundle.getString("UI3034") + ":<br><select name=subnet>" + subnetOptions.toString() + "</td></tr>" +
          "<tr><td colspan=2 height=15></td></tr>" +
          "<tr><td colspan=2>" + bundle.getString("UI3027") + ":<br><select name=category></td></tr>" +
          "<tr><td colspan=2>" + bundle.getString("UI3028") + ":<br><select name=report></tr>" +
          "<tr><td colspan=2 height=15></td></tr>" +
          "<tr><td colspan=2 align=center valign=middle><input type=submit value=" + bundle.getString("UI3029") + "></td></tr>" +
          "</form>" +
          "</table>" +
          "</td><td>" + html.toString() + "</td></tr>" +
          "</table>" +
          "<DIV ID=\"calendar\" STYLE=\"position:absolute;visibility:hidden;background-color:white;layer-background-color:white;\"></DIV>" +
          "</body>" +
          "</html>"
        );

        return page.toString();
    }
    /**
     * Fills the code-to-label tables read by the render methods. It runs on each authorized
     * request after bundle is set, since typeNames takes its two labels from the bundle; the other
     * tables hold fixed English text.
     */
    public final void initLookups()
    {
        typeNames = new Hashtable();
        // Labels for the firewall type column: 0 is the code the accepted-traffic figures select
        // and 1 the code the denied figures select.
        typeNames.put(new Integer(0),bundle.getString("UI3051"));
        typeNames.put(new Integer(1),bundle.getString("UI3052"));

        protocolNames = new Hashtable();
        // Keys are IP protocol numbers as assigned by IANA: 1 ICMP, 6 TCP, 17 UDP, 47 GRE, 50 ESP,
        // 51 AH. renderTrafficLog prints any other number as is.
        protocolNames.put(new Integer(1),"ICMP");
        protocolNames.put(new Integer(6),"TCP");
        protocolNames.put(new Integer(17),"UDP");
        protocolNames.put(new Integer(47),"GRE");
        protocolNames.put(new Integer(50),"ESP");
        protocolNames.put(new Integer(51),"AH");

        priorityNames = new Hashtable();
        // Levels 1 to 7 run from information to emergency; the IDP, virus and event priority
        // reports print the number itself for codes outside this range.
        priorityNames.put(new Integer(1),"information");
        priorityNames.put(new Integer(2),"notice");
        priorityNames.put(new Integer(3),"warning");
        priorityNames.put(new Integer(4),"error");
        priorityNames.put(new Integer(5),"critical");
        priorityNames.put(new Integer(6),"alert");
        priorityNames.put(new Integer(7),"emergency");

        statusNames = new Hashtable();
        // Labels for the status column of the ips table, used by renderIdpAttacks, renderIdpStatus
        // and renderIdpLog, which print the raw code when it is missing here.
        statusNames.put(new Integer(1),"clear session");
        statusNames.put(new Integer(2),"detected");
        statusNames.put(new Integer(3),"dropped");
        statusNames.put(new Integer(4),"reset");

        actionNames = new Hashtable();
        // Labels for the av status column, read by renderVirusNames and renderVirusLog with the
        // raw code as fallback.
        actionNames.put(new Integer(1),"blocked");
        actionNames.put(new Integer(2),"passthrough");

        avTypeNames = new Hashtable();
        // Labels for the av type column in renderVirusTypes.
        avTypeNames.put(new Integer(1),"oversize");
        avTypeNames.put(new Integer(2),"filename");
        avTypeNames.put(new Integer(3),"infected");

        spamStatusNames = new Hashtable();
        // Only code 1 has a label; any other spam status is printed as its number.
        spamStatusNames.put(new Integer(1),"detected");

        serviceNames = new Hashtable();
        // Labels for the spam type column, used by renderSpamTypes and renderSpamLog.
        serviceNames.put(new Integer(1),"smtp");
        serviceNames.put(new Integer(2),"pop3");

        unusedNames = new Hashtable();
        unusedNames.put(new Integer(1),"blocked");
        unusedNames.put(new Integer(2),"passthrough");
    }

    /**
     * Opens this request's connection and stores it in settings under dbc. A configured PostgreSQL
     * or MySQL server is tried first; if none is configured or the attempt fails, the embedded
     * HSQL file database is opened instead, and only when that also fails does the method throw.
     * It must run after loadPreferences.
     */
    public final void connectDatabase()
        throws ServletException
    {
        String dbmsType, dbmsIp, dbName, dbUser, dbPass;

        // Any of these may be null when preference.xml is missing or lacks the element. A null or
        // unrecognized dbmstype matches neither server branch and leads straight to the HSQL
        // branch.
        dbmsType = (String) settings.get("dbmstype");
        dbmsIp = (String) settings.get("dbmsip");
        dbName = (String) settings.get("dbname");
        dbUser = (String) settings.get("dbuser");
        dbPass = (String) settings.get("dbpass");

        // Let's try PostgreSQL if it's been stated so
        if ("postgresql".equals(dbmsType))
        {
            int status;

            // status starts at 1 and is cleared by either a driver-load failure or a connect
            // failure, so dbc is stored only when both steps succeed.
            status = 1;

            try
            {
                // Loading the driver class lets it register itself with DriverManager before
                // getConnection looks for a driver that accepts the URL.
                Class.forName("org.postgresql.Driver");
            }
            catch(Exception e)
            {
                status = 0;
            }

            Connection dbConnection;

            // Connect database
            try
            {
                dbConnection = DriverManager.getConnection("jdbc:postgresql://" + dbmsIp + "/" + dbName + "?" + "user=" + dbUser + "&password=" + dbPass);
            }
            catch(Exception e)
            {
                dbConnection = null;
                // A failed connect leaves dbc unset, which sends control into the HSQL branch
                // below.
                status = 0;
            }

            if (status != 0)
            {
                settings.put("dbc",dbConnection);
            }
        }

        // Populate config if MySQL configured
        if ("mysql".equals(dbmsType))
        {
            int status;

            status = 1;

            // Initialize driver
            try
            {
                // Same two-step attempt as the PostgreSQL branch, with the MySQL driver class and
                // URL scheme.
                Class.forName("com.mysql.jdbc.Driver");
            }
            catch(Exception e)
            {
                status = 0;
            }

            Connection dbConnection;

            // Connect database
            try
            {
                // Built the same way as the PostgreSQL URL: host and database name in the path,
                // user and password in the query string.
                dbConnection = DriverManager.getConnection("jdbc:mysql://" + dbmsIp + "/" + dbName + "?user=" + dbUser + "&password=" + dbPass);
            }
            catch(Exception e)
            {
                dbConnection = null;
                status = 0;
            }

            if (status != 0)
            {
                settings.put("dbc",dbConnection);
            }
        }

        // Populate config if HSQL configured or other failed types
        if ("hsql".equals(dbmsType) | !settings.containsKey("dbc"))
        {
            // The single | evaluates both tests, which changes nothing here since neither has side
            // effects. The branch runs when hsql was configured, when no server was configured,
            // and when a server attempt failed, because settings is new for each request and holds
            // dbc only after a success above.
            int status;

            status = 1;

            String hsqldb, hsqluser, hsqlpass;

            // A relative file path, resolved against the process working directory, with fixed
            // user and password.
            hsqldb = "db/safortigate";
            hsqluser = "sa";
            hsqlpass = "HSQLDB_PASSWORD";

            try
            {
                Class.forName("org.hsqldb.jdbcDriver");
            }
            catch(Exception e)
            {
                status = 0;
            }

            Connection dbConnection;

            // Connect database
            try
            {
                // The three-argument getConnection keeps user and password out of the URL, unlike
                // the two server branches.
                dbConnection = DriverManager.getConnection("jdbc:hsqldb:file:" + hsqldb, hsqluser, hsqlpass);
            }
            catch(Exception e)
            {
                status = 0;
                dbConnection = null;
            }

            if (status != 0)
            {
                // dbmstype is rewritten to hsql so settings name the database actually in use
                // after a fallback.
                settings.put("dbmstype","hsql");
                settings.put("dbc",dbConnection);
            }
            else
            {
                // With no connection at all no report can run, so the request ends here with
                // ServletException instead of reaching the cast in doGet.
                throw new ServletException("The embedded database " + hsqldb + " can't be opened");
            }
        }
    }

    /**
     * Reads preference.xml from the working directory into settings. Keys are only added, never
     * removed, and when the file is absent nothing is added at all, so later reads of reportTop,
     * reportDetailMax, subnets and the dbms keys find no value.
     */
    public final void loadPreferences()
        throws ServletException
    {
        // Initialize
        Document doc;
        Element root, elem, subnetsElement;
        Iterator iterator;
        Hashtable hashtable;
        File file;
        SAXBuilder builder;

        // A relative name, resolved against the process working directory rather than the web
        // application's own folder.
        file = new File("preference.xml");
        if (file.exists())
        {
            // Initialize JDOM
            doc = null;
            builder = new SAXBuilder();
            // External general and parameter entities are switched off, so the parser does not
            // fetch or expand outside content while it reads the file.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try
            {
                // Any parse or I/O error is wrapped in ServletException, which ends the request
                // before connectDatabase runs.
                doc = builder.build(file);
            }
            catch(Exception e)
            {
                throw new ServletException(e);
            }

            // Root
            root = doc.getRootElement();

            // General preferences
            elem = root.getChild("general");

            // The general element is used without a null check, so the file must contain it. Each
            // child is stored only when present; numeric ones go through new Integer, which throws
            // NumberFormatException on text that is not a whole number, such as ten, and that
            // exception is not caught in this method.
            if (elem.getChildText("timewindow") != null)
            {
                settings.put("timewindow",new Integer(elem.getChildText("timewindow")));
            }

            if (elem.getChildText("refresh") != null)
            {
                // Stored under reportRefresh, a key that differs from the element name, as do top
                // and detailmax below.
                settings.put("reportRefresh",new Integer(elem.getChildText("refresh")));
            }

            if (elem.getChildText("top") != null)
            {
                // reportTop bounds how many ranked rows the top-N reports list before folding the
                // rest into the other row; with top 10 and 25 result groups, groups 11 to 25 are
                // summed into that row.
                settings.put("reportTop",new Integer(elem.getChildText("top")));
            }

            if (elem.getChildText("detailmax") != null)
            {
                // reportDetailMax caps the firewall, IDP, virus, spam and web-filter detail logs;
                // the event log does not read it.
                settings.put("reportDetailMax",new Integer(elem.getChildText("detailmax")));
            }

            if (elem.getChildText("expandtree") != null)
            {
                // Boolean parsing yields true only for the text true in any letter case; anything
                // else gives false.
                settings.put("expandtree",new Boolean(elem.getChildText("expandtree")));
            }

            // Network preferences
            elem = root.getChild("network");

            if (elem.getChildText("syslog") != null)
            {
                settings.put("syslog",new Integer(elem.getChildText("syslog")));
            }

            if (elem.getChildText("waitsyslog") != null)
            {
                // Same rule as expandtree: only the text true in any letter case gives true.
                settings.put("waitsyslog",new Boolean(elem.getChildText("waitsyslog")));
            }

            if (elem.getChildText("defaultsubnet") != null)
            {
                // defaultsubnet names one of the subnet elements below and is copied to
                // reportNetwork once they are read.
                settings.put("defaultsubnet",elem.getChildText("defaultsubnet"));
            }

            // Subnets
            hashtable = new Hashtable();

            // The network element and its subnets child are used without null checks, so the file
            // must contain both. Each child's element name becomes a subnet name and its CIDR
            // attribute the value; a child without CIDR makes Hashtable.put throw, because
            // Hashtable rejects null values, and a repeated name keeps the later child's CIDR.
            subnetsElement = elem.getChild("subnets");

            for (iterator = subnetsElement.getChildren().iterator(); iterator.hasNext(); )
            {
                Element element;

                element = (Element) iterator.next();

                hashtable.put(element.getName(),element.getAttributeValue("CIDR"));
            }

            // The subnet names stored here are the options buildPage offers and the keys
            // reportNetwork must match. An ALL child is expected: buildPage preselects it, the
            // clause builders skip it, and renderTrafficTopSourceIps parses its CIDR when ALL is
            // reported.
            settings.put("subnets",hashtable);
            if (settings.containsKey("defaultsubnet"))
            {
                // Only seeds reportNetwork; doGet replaces it with the form's subnet before any
                // report runs.
                settings.put("reportNetwork",settings.get("defaultsubnet"));
            }

            // DBMS preferences
            elem = root.getChild("dbms");

            // The dbms element is used without a null check as well; each child it has feeds
            // connectDatabase, and a missing child simply leaves that key absent.
            if (elem.getChildText("dbmstype") != null)
            {
                settings.put("dbmstype",elem.getChildText("dbmstype"));
            }

            if (elem.getChildText("dbmsip") != null)
            {
                settings.put("dbmsip",elem.getChildText("dbmsip"));
            }

            if (elem.getChildText("dbname") != null)
            {
                settings.put("dbname",elem.getChildText("dbname"));
            }

            if (elem.getChildText("dbuser") != null)
            {
                settings.put("dbuser",elem.getChildText("dbuser"));
            }

            if (elem.getChildText("dbpass") != null)
            {
                settings.put("dbpass",elem.getChildText("dbpass"));
            }
        }
    }

    /**
     * Returns an OR of address ranges, one per configured subnet other than ALL, tested on the
     * source column s_ip, for placing inside parentheses when ALL is reported. With subnets DMZ
     * and INTERNAL it yields ( s_ip > A and s_ip < B ) or ( s_ip > C and s_ip < D ), with A and C
     * the network values and B and D the broadcast values, in Hashtable enumeration order.
     */
    public final String buildSourceClause()
    {
        StringBuffer clause;
        Vector vector;
        Hashtable networks;
        Enumeration enumeration;
        IPAddr ipAddr;

        clause = new StringBuffer();
        vector = new Vector();

        String subnet, cidr;

        networks = (Hashtable) settings.get("subnets");

        for (enumeration = networks.keys(); enumeration.hasMoreElements(); )
        {
            subnet = (String) enumeration.nextElement();

            if (!subnet.equals("ALL"))
            {
                cidr = (String) networks.get(subnet);
                // IPAddr parses the CIDR text, and its networkAddress and broadcastAddress values
                // go unquoted into the SQL as the range bounds. The comparisons are strict, so
                // rows whose address equals either bound fall outside the range.
                ipAddr = new IPAddr(cidr);

                vector.add("( s_ip > " + ipAddr.networkAddress() +
                                " and s_ip < " + ipAddr.broadcastAddress() + " )");
            }
        }

        // Puts or between entries but not after the last one; when ALL is the only subnet the loop
        // never runs and the result is an empty string.
        for (int i = 0; i < vector.size(); i++)
        {
            if (i != vector.size() - 1)
            {
                clause.append(vector.get(i) + " or ");
            }
            else
            {
                clause.append(vector.get(i));
            }
        }

        return clause.toString();
    }

    /**
     * Same construction as buildSourceClause on the destination column t_ip. Inbound and denied
     * reports use it alone, and reports that accept either direction join it to the source clause
     * with or.
     */
    public final String buildDestClause()
    {
        StringBuffer clause;
        Vector vector;
        Hashtable networks;
        Enumeration enumeration;
        IPAddr ipAddr;

        clause = new StringBuffer();
        vector = new Vector();

        String subnet, cidr;

        networks = (Hashtable) settings.get("subnets");

        for (enumeration = networks.keys(); enumeration.hasMoreElements(); )
        {
            subnet = (String) enumeration.nextElement();

            if (!subnet.equals("ALL"))
            {
                cidr = (String) networks.get(subnet);
                ipAddr = new IPAddr(cidr);

                vector.add("( t_ip > " + ipAddr.networkAddress() +
                                " and t_ip < " + ipAddr.broadcastAddress() + " )");
            }
        }

        for (int i = 0; i < vector.size(); i++)
        {
            if (i != vector.size() - 1)
            {
                clause.append(vector.get(i) + " or ");
            }
            else
            {
                clause.append(vector.get(i));
            }
        }

        return clause.toString();
    }

    /**
     * Appends a two-column table of firewall totals for the period: denied and accepted session
     * counts, total bytes, and byte sums for traffic from and to the DMZ and INTERNAL subnets and
     * for destination port 80. The first three figures ignore the subnet choice, and the others
     * use the fixed DMZ and INTERNAL ranges, so the chosen subnet appears only in the heading and
     * chart link.
     */
    public final void renderTrafficSummary()
    {
        String dmz, internal;

        // DMZ and INTERNAL must both exist as subnet names in preference.xml; each per-subnet
        // figure below parses their CIDR text again.
        dmz = (String) ((Hashtable) settings.get("subnets")).get("DMZ");
        internal = (String) ((Hashtable) settings.get("subnets")).get("INTERNAL");

        // Initialize Formatter
        DecimalFormat numberFormat;

        // Groups thousands with commas and shows no fraction, so 3417 prints as 3,417.
        numberFormat = new DecimalFormat("#,###,###");

        // Flush HTML
        this.html.append(
                "<table border=1>" +
                "<tr>" +
                "<td colspan=2>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                                   bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                "</tr>" +
                "<tr><td colspan=2 align=center><img src=/web/chart?category=" +
                    this.params[0] + "&report=" + this.params[1] + "&" +
                    "begindate=" + this.params[2] + "&enddate=" + this.params[3] + "&subnet=" + this.params[4] + "></td></tr>" +
                "<tr>" +
                "<td>" + bundle.getString("UI3002") + "</td><td align=right>" + escapeHtml(this.dates[0]) + " ~ " + escapeHtml(this.dates[1]) + "</td>" +
                "</tr>"
                        );

        // All queries run on one statement; executing the next query on it closes the previous
        // result set, so each value is read before moving on. Any exception stops the remaining
        // figures, while rows already appended stay and the table end below is still written.
        try
        {
            // Initialize Statement
            statement = connection.createStatement();

            // type 1 rows are counted first under UI3003 and type 0 rows next under UI3004; every
            // sum that follows uses only type 0.
            sql = "select count(*) from firewall " +
                  "where type=1 and timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            // An aggregate without group by always returns one row, so this branch runs whenever
            // the query succeeds.
            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3003") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)) + "</td></tr>"
                );
            }

            sql = "select count(*) from firewall " +
                  "where type=0 and timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3004") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)) + "</td></tr>"
                );
            }

            // Bytes sent and received are added and shown in kilobytes by integer division, so
            // 3,500,000 bytes shows as 3,417. When no row matches, both sums are SQL NULL, getLong
            // reads NULL as 0, and the cell shows 0.
            sql = "select sum(sent)+sum(rcvd) from firewall " +
                  "where type=0 and timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3005") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)/1024) + "</td></tr>"
                );
            }

            // Get DMZ traffic sent
            IPAddr ipAddr;

            // Bounding s_ip by the DMZ range selects traffic that DMZ hosts sent; the next query
            // bounds t_ip instead for what the DMZ received.
            ipAddr = new IPAddr(dmz);

            sql = "select sum(sent)+sum(rcvd) from firewall " +
                  "where type=0 and s_ip > " + ipAddr.networkAddress() +
                  " and " + "s_ip < " + ipAddr.broadcastAddress() +
                  " and " + "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3006") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)/1024) + "</td></tr>"
                );
            }

            // Get DMZ traffic received
            ipAddr = new IPAddr(dmz);

            // Same sum with the destination column, for traffic addressed into the DMZ.
            sql = "select sum(sent)+sum(rcvd) from firewall " +
                  "where type=0 and t_ip > " + ipAddr.networkAddress() +
                  " and " + "t_ip < " + ipAddr.broadcastAddress() +
                  " and " + "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3007") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)/1024) + "</td></tr>"
                );
            }

            // Get INTERNAL traffic sent
            ipAddr = new IPAddr(internal);

            // The same pair of source-side and destination-side sums is repeated for INTERNAL.
            sql = "select sum(sent)+sum(rcvd) from firewall " +
                  "where type=0 and s_ip > " + ipAddr.networkAddress() +
                  " and " + "s_ip < " + ipAddr.broadcastAddress() +
                  " and " + "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3008") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)/1024) + "</td></tr>"
                );
            }

            // Get INTERNAL traffic received
            ipAddr = new IPAddr(internal);

            sql = "select sum(sent)+sum(rcvd) from firewall " +
                  "where type=0 and t_ip > " + ipAddr.networkAddress() +
                  " and " + "t_ip < " + ipAddr.broadcastAddress() +
                  " and " + "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3009") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)/1024) + "</td></tr>"
                );
            }

            // Get HTTP to DMZ
            ipAddr = new IPAddr(dmz);

            // Web traffic into the DMZ is taken as destination port 80 inside the DMZ range; other
            // ports are not counted.
            sql = "select sum(sent)+sum(rcvd) from firewall " +
                  "where type=0 and t_ip > " + ipAddr.networkAddress() +
                  " and " + "t_ip < " + ipAddr.broadcastAddress() +
                  " and " + "t_port = 80 and " + "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3010") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)/1024) + "</td></tr>"
                );
            }

            // Get HTTP from INTERNAL
            ipAddr = new IPAddr(internal);

            // This figure bounds the source column, so it counts INTERNAL hosts reaching port 80
            // on any destination.
            sql = "select sum(sent)+sum(rcvd) from firewall " +
                  "where type=0 and s_ip > " + ipAddr.networkAddress() +
                  " and " + "s_ip < " + ipAddr.broadcastAddress() +
                  " and " + "t_port =80 and " + "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                this.html.append(
                    "<tr><td>" + bundle.getString("UI3011") + "</td><td align=right>" + numberFormat.format(resultSet.getLong(1)/1024) + "</td></tr>"
                );
            }
        }
        catch (Exception e)
        {
        }

        // Generate table end
        this.html.append("</table>");
    }

    /**
     * Ranks accepted traffic (type 0) by destination port and protocol on bytes transferred, lists
     * the first reportTop groups, folds the rest into an other row and adds a total row. For one
     * subnet it keeps sessions that start inside the subnet and end outside it; for ALL it keeps
     * sessions whose source lies in any configured subnet.
     */
    public final void renderTrafficTopPorts()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        // Unboxing needs reportTop in settings, which loadPreferences adds only when
        // preference.xml has a top element.
        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Declare ResultSet traversal record position
        int i;

        i = 0;

        // Declare counters
        long sessions, otherSessions, bandwidth, otherBandwidth;

        sessions = 0;
        otherSessions = 0;
        bandwidth = 0;
        otherBandwidth = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                // Grouping by port and protocol can list one port twice, for example port 53 once
                // for TCP and once for UDP.
                sql = "select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and (" +
                    this.buildSourceClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by t_port,protocol " +
                    "order by transfered desc";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                // The not clause drops sessions whose destination is also inside the subnet, so
                // traffic that stays within it is left out.
                sql = "select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and ((s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") and " +
                      "not ( t_ip > " + ipAddr.networkAddress() + " and " +
                      "t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by t_port,protocol " +
                      "order by transfered desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            // The result is already sorted by bytes descending, so the first top rows read are the
            // ranked ones.
            while (resultSet.next())
            {
                if (i < top)
                {
                    String port;

                    port = Integer.toString(resultSet.getInt(1));

                    // Row layout before the percentage pass: rank, port, formatted session count,
                    // kilobytes, and the raw byte count as a Long in slot 4.
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));
                    vector1.add(port);
                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(numberFormat.format(resultSet.getLong(3)/1024));
                    vector1.add(new Long(resultSet.getLong(3)));

                    vector.add(vector1);
                }
                else
                {
                    // Groups past the cutoff only add to the other totals.
                    otherBandwidth += resultSet.getLong(3);
                    otherSessions += resultSet.getLong(2);
                }

                // Totals take every group, ranked or not, so ranked plus other equals total.
                bandwidth += resultSet.getLong(3);
                sessions += resultSet.getLong(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float transfer;

        // Process rankings for percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Slot 4 still holds the raw Long here; it is widened to float and replaced by its
            // share of all bytes. With 500,000 of 2,000,000 bytes the cell becomes 25%.
            transfer = (Long) vector1.get(4);
            transfer = transfer/bandwidth * 100;
            // percentFormat keeps up to two decimals and drops trailing zeros, so one third prints
            // as 33.33% and one half as 50%.
            vector1.setElementAt(percentFormat.format(transfer) + "%",4);
        }

        // Add "other(s)"
        vector1 = new Vector();

        /**
         *   [0] Rank  [1] Port   [2] Session   [3] Bandwidth(KB)   [4] Usage
         */

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Port
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        // Bandwidth
        vector1.add(numberFormat.format(otherBandwidth/1024));

        // Usage
        if (otherSessions == 0)
        {
            // No session outside the ranked rows means no other groups, which is shown as n/a
            // instead of a share.
            vector1.add("n/a");
        }
        else
        {
            // The cast makes the division float; long division alone would truncate every share
            // smaller than the whole to 0.
            transfer = (float) otherBandwidth/bandwidth * 100;
            vector1.add(percentFormat.format(transfer) + "%");
        }

        vector.add(vector1);

        // Add "total(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3020"));

        // Port
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(sessions));

        // Bandwidth
        vector1.add(numberFormat.format(bandwidth/1024));

        // Usage
        vector1.add("100%");

        // The total row is appended in every case, even when the query failed and nothing else is
        // listed, and always reads 100%.
        vector.add(vector1);

        // Generate HTML table
        this.html.append(
                "<table>" +
                "<tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                                                       bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                "</tr>" +
                "<tr><td>" + "<img src=/web/chart?category=" +
                    this.params[0] + "&report=" + this.params[1] + "&" +
                    "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                    "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI3022") + "</th><th>" +
                bundle.getString("UI3024") + "</th><th>" + bundle.getString("UI3023") +
                "</th><th>" + bundle.getString("UI3025") + "</th></tr>"
        );

        // Each line ...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            // Every row, including other and total, has five cells, matching the five header
            // columns.
            this.html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td>" +
                    "<td align=right>" + vector1.get(4) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Opposite direction of renderTrafficTopPorts: ranks accepted traffic whose destination lies
     * in the chosen subnet and whose source lies outside it, or, for ALL, whose destination lies
     * in any configured subnet. Ranking, other and total rows and percentages are built the same
     * way.
     */
    public final void renderTrafficTopDestPorts()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        // Read the same way as in the outbound ranking; a missing top element in preference.xml
        // leaves nothing to unbox.
        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Declare ResultSet traversal record position
        int i;

        i = 0;

        // Declare counters
        long sessions, otherSessions, bandwidth, otherBandwidth;

        sessions = 0;
        otherSessions = 0;
        bandwidth = 0;
        otherBandwidth = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and (" +
                    this.buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by t_port,protocol " +
                    "order by transfered desc";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                // Sources inside the subnet are excluded, so traffic between two hosts of the same
                // subnet is not counted as inbound.
                sql = "select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and ((t_ip > " +
                      ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ") and " +
                      "not ( s_ip > " + ipAddr.networkAddress() + " and " +
                      "s_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by t_port,protocol " +
                      "order by transfered desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                // The first top groups by bytes keep their own line; the rest feed the other row.
                if (i < top)
                {
                    String port;

                    port = Integer.toString(resultSet.getInt(1));

                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));
                    vector1.add(port);
                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(numberFormat.format(resultSet.getLong(3)/1024));
                    // Raw bytes in slot 4, replaced by the percentage text once the grand total is
                    // known.
                    vector1.add(new Long(resultSet.getLong(3)));

                    vector.add(vector1);
                }
                else
                {
                    otherBandwidth += resultSet.getLong(3);
                    otherSessions += resultSet.getLong(2);
                }

                bandwidth += resultSet.getLong(3);
                sessions += resultSet.getLong(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float transfer;

        // Process rankings for percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Divides the group's raw bytes by all bytes, other groups included: 1,048,576 of
            // 4,194,304 bytes prints as 25%.
            transfer = (Long) vector1.get(4);
            transfer = transfer/bandwidth * 100;
            vector1.setElementAt(percentFormat.format(transfer) + "%",4);
        }

        // Add "others"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Port
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        // Bandwidth
        vector1.add(numberFormat.format(otherBandwidth/1024));

        // Percentage
        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            // Share of the bytes outside the ranked groups; for 10% of the bytes outside the top
            // list it prints 10%.
            transfer = (float) otherBandwidth/bandwidth * 100;
            vector1.add(percentFormat.format(transfer) + "%");
        }

        vector.add(vector1);

        // Add "totals"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3020"));

        // Port
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(sessions));

        // Bandwidth
        vector1.add(numberFormat.format(bandwidth/1024));

        // Usage
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        this.html.append(
                "<table>" +
                "<tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                                                       bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                "</tr>" +
                "<tr><td>" + "<img src=/web/chart?category=" +
                    this.params[0] + "&report=" + this.params[1] + "&" +
                    "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                    "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI3022") + "</th><th>" +
                bundle.getString("UI3024") + "</th><th>" + bundle.getString("UI3023") +
                "</th><th>" + bundle.getString("UI3025") + "</th></tr>"
                );

        // Each line ...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            this.html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td>" +
                    "<td align=right>" + vector1.get(4) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Lists every source address found in the chosen range during the period with its session
     * count, kilobytes and share of the range's bytes. It runs one query for the range total, one
     * for the distinct addresses, then two more per address, so the query count grows with the
     * number of addresses; there is no top cutoff, no other row and no chart.
     */
    public final void renderTrafficTopSourceIps()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        IPAddr ipAddr;

        // Built before the ALL test, so the subnets table needs a CIDR that IPAddr can parse under
        // whatever name reportNetwork holds, ALL included.
        ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

        // Create internal vector for IP addresses
        Vector vector;

        vector = new Vector();

        // Declare bandwidth
        long bandwidth, usage;

        bandwidth = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                // Unlike the ranked reports, these queries do not filter on type, so denied and
                // accepted rows both count toward the total.
                sql = "select sum(sent)+sum(rcvd) from firewall where (" +
                    buildSourceClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                // Construct SQL
                sql = "select sum(sent)+sum(rcvd) from firewall where (s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            if (resultSet.next())
            {
                // A sum without grouping yields one row; a NULL sum reads as 0.
                bandwidth = resultSet.getLong(1);
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                // Grouping by s_ip yields each address once; there is no order by, so rows come in
                // whatever order the database returns.
                sql = "select s_ip from firewall where (" +
                       buildSourceClause() + ") and " +
                       "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                       "group by s_ip";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                // Construct SQL
                sql = "select s_ip from firewall where (s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by s_ip";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                // Addresses are kept as Integer and written back into the per-address SQL as plain
                // numbers.
                vector.add(new Integer(resultSet.getInt(1)));
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        // Initialize local
        Vector vector1;

        // Collects one finished row per address: address text, session count, kilobytes and share.
        vector1 = new Vector();

        // Kept across addresses when a sum query yields no row
        usage = 0;

        // Process each IP address
        for (int i = 0; (i < vector.size()); i++)
        {
            // Each address has its own try, so a failure drops only that address and the loop
            // continues with the next.
            try
            {
                Vector vector2;

                vector2 = new Vector();
                vector2.add(IPAddr.formatAddress(((Integer) vector.get(i)).intValue()));

                // Per-address queries match on s_ip and time only; the range test is not repeated,
                // since the address came from a query that applied it.
                sql = "select count(*) from firewall where s_ip = " +
                       ((Integer) vector.get(i)).intValue() + " and " +
                       "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

                // Initialize Statement
                statement = connection.createStatement();

                // SQL start
                resultSet = statement.executeQuery(sql);

                if (resultSet.next())
                {
                    vector2.add(numberFormat.format(resultSet.getInt(1)));
                }

                // release
                statement.close();

                sql = "select sum(sent)+sum(rcvd) from firewall where s_ip = " +
                       ((Integer) vector.get(i)).intValue() + " and " +
                       "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'";

                // Initialize Statement
                statement = connection.createStatement();

                // SQL start
                resultSet = statement.executeQuery(sql);

                if (resultSet.next())
                {
                    // usage feeds the percentage, and the kilobyte cell is formed from the same
                    // value.
                    usage = resultSet.getLong(1);

                    vector2.add(numberFormat.format(resultSet.getLong(1)/1024));
                }

                // release
                statement.close();

                // Share of the range's bytes: an address with 262,144 bytes in a range totalling
                // 1,048,576 bytes shows 25%.
                vector2.add(percentFormat.format((float) usage/bandwidth * 100) + "%");

                vector1.add(vector2);
            }
            catch(Exception e)
            {
            }
        }

        // Generate HTML table
        this.html.append(
                "<table><tr><td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td></tr>" +
                "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI3031") + "</th><th>" +
                bundle.getString("UI3024") + "</th><th>" + bundle.getString("UI3023") +
                "</th><th>" + bundle.getString("UI3025") + "</th></tr>"
                );

        // Each line ...
        for (int i = 0; i < vector1.size(); i++)
        {
            Vector vector2;

            vector2 = (Vector) vector1.get(i);

            this.html.append(
                    "<tr><td>" + vector2.get(0) + "</td>" +
                    "<td align=right>" + vector2.get(1) + "</td>" +
                    "<td align=right>" + vector2.get(2) + "</td>" +
                    "<td align=right>" + vector2.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks denied sessions (type 1) heading into the chosen subnet, or into any configured subnet
     * for ALL, by count per destination port and protocol. It shows the top reportTop groups, an
     * other row and a total row, each with its share of all denied sessions; bytes are not
     * reported.
     */
    public final void renderTrafficDeniedPorts()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        Vector vector, vector1;

        vector = new Vector();

        int i;

        i = 0;

        // Obtain Top requested
        int top;

        // Same reportTop setting as the accepted-traffic rankings, so both kinds of report list
        // the same number of groups.
        top = (Integer) settings.get("reportTop");

        // Declare counters
        int sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select t_port,count(*) as counter,protocol from firewall where type=1 and (" +
                    this.buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by t_port,protocol " +
                    "order by counter desc";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                // Only the destination is tested, so denied sessions that come from inside the
                // same subnet are included.
                sql = "select t_port,count(*) as counter,protocol from firewall where type=1 and (t_ip > " +
                      ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ") and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by t_port,protocol " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    String port;

                    port = Integer.toString(resultSet.getInt(1));

                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));
                    vector1.add(port);
                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    // Slot 3 carries the raw count for the percentage pass, which overwrites it
                    // with text.
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // Generate "other(s)" row
            vector1 = new Vector();
            // The other row is added inside the try after the loop, with its raw count in slot 3,
            // so the same percentage pass formats it; if the query fails, no other row appears.
            vector1.add(bundle.getString("UI3019"));
            vector1.add("");
            vector1.add(numberFormat.format(otherSessions));
            vector1.add(new Integer(otherSessions));

            vector.add(vector1);

            // Release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Process rankings for percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // A zero count shows n/a. Grouped rows always count at least one session, so only the
            // other row can reach this branch.
            if (((Integer) vector1.get(3)).intValue() != 0)
            {
                // With 10 of 40 denied sessions the cell becomes 25%.
                percentage = (float) ((Integer) vector1.get(3)).intValue()/sessions * 100;

                vector1.setElementAt(percentFormat.format(percentage) + "%",3);
            }
            else
            {
                vector1.setElementAt("n/a",3);
            }
        }

        // Add total row
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3020"));

        // Port
        vector1.add("");

        // Sessions
        vector1.add(numberFormat.format(sessions));

        // Rate
        vector1.add("100%");

        // The total row has four cells like every other row, matching the four header columns.
        vector.add(vector1);

        // Generate HTML table
        this.html.append(
                "<table>" +
                "<tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                                                       bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                "</tr>" +
                "<tr><td>" + "<img src=/web/chart?category=" +
                    this.params[0] + "&report=" + this.params[1] + "&" +
                    "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                    "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI3022") + "</th><th>" +
                bundle.getString("UI3024") + "</th><th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            this.html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks the sources of denied sessions toward the chosen subnet by count. The top reportTop
     * sources are shown by host name, the rest are summed into an other row, and a total row
     * closes the table.
     */
    public final void renderTrafficDeniedSources()
    {
        // Initialize formatters
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Initialize internal
        Vector vector, vector1;

        int i;

        i = 0;

        vector = new Vector();

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        // Declare counters
        int sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                // Grouped by s_ip alone, so each source appears once whatever ports it tried.
                sql = "select s_ip,count(*) as counter from firewall where type=1 and (" +
                    this.buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by s_ip " +
                    "order by counter desc";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select s_ip,count(*) as counter from firewall where type=1 and (t_ip > " +
                      ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ") and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by s_ip " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    InetAddress addr;

                    // The ranked address is turned back into text and handed to InetAddress;
                    // getHostName then performs a reverse lookup and returns the address text when
                    // no name is found. Only ranked rows are looked up.
                    addr = InetAddress.getByName(IPAddr.formatAddress(resultSet.getInt(1)));

                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));
                    vector1.add(addr.getHostName());
                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // release 
            statement.close();

            // Generate "other(s)" rows
            vector1 = new Vector();
            // Built after the statement is closed but still inside the try, so an exception in the
            // loop also drops this row.
            vector1.add(bundle.getString("UI3019"));
            vector1.add("");
            vector1.add(numberFormat.format(otherSessions));
            vector1.add(new Integer(otherSessions));

            vector.add(vector1);
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Fill in percentage figures
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            // Only the other row can hold 0 here; it shows n/a.
            if (((Integer) vector1.get(3)).intValue() == 0)
            {
                vector1.setElementAt("n/a",3);
            }
            else
            {
                // Share of all denied sessions: 7 of 28 prints 25%.
                percentage = (float) ((Integer) vector1.get(3)).intValue()/sessions * 100;

                vector1.setElementAt(percentFormat.format(percentage) + "%",3);
            }
        }

        // Generate total row
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3020"));

        // Source
        vector1.add("");

        // Sessions
        vector1.add(numberFormat.format(sessions));

        // Rate
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        this.html.append(
                "<table>" +
                "<tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                                                       bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                "</tr>" +
                "<tr><td>" + "<img src=/web/chart?category=" +
                    this.params[0] + "&report=" + this.params[1] + "&" +
                    "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                    "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                "<tr><td>" + "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI3041") +
                "</th><th>" + bundle.getString("UI3024") + "</th><th>" +
                bundle.getString("UI3037") + "</th></tr>"
                );

        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            this.html.append(
                "<tr><td align=right>" + vector1.get(0) + "</td>" +
                "<td>" + vector1.get(1) + "</td>" +
                "<td align=right>" + vector1.get(2) + "</td>" +
                "<td align=right>" + vector1.get(3) + "</td></tr>"
                );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Lists up to reportDetailMax firewall rows, newest first, whose source or destination lies in
     * the chosen subnet, or in any configured subnet for ALL. Protocol and type codes become
     * labels, addresses are written as text, and the table has eight columns.
     */
    public final void renderTrafficLog()
    {
        // Initialize formatters
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Initialize internal
        Vector vector, vector1;

        // ResultSet row
        int i;

        i = 0;

        // Regular expression for timestamp
        Pattern pattern;
        Matcher matcher;

        vector = new Vector();

        // Matches a date, whitespace, a time and a fractional part, capturing all but the
        // fraction, so 1-2-3 4:5:6.7 shows as 1-2-3 4:5:6; text without a fraction does not match
        // and is shown unchanged.
        pattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");

        // Detail Max
        int detailMax;

        // Requires reportDetailMax in settings, which is set only from a detailmax element.
        detailMax = ((Integer) this.settings.get("reportDetailMax")).intValue();

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                // The two clauses are joined by or inside one pair of parentheses, so a row passes
                // when either endpoint lies in any configured subnet.
                sql = "select timestamp,s_ip,s_port,t_ip,t_port,protocol,duration,type from firewall where (" +
                    this.buildSourceClause() + " or " + this.buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "order by timestamp desc";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select timestamp,s_ip,s_port,t_ip,t_port,protocol,duration,type from firewall " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " +
                      ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " +
                      ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "order by timestamp desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            // The single & evaluates both sides, so next() is called once more after the cap is
            // reached, but the body does not run. With detailMax 100 at most 100 rows are kept.
            while ((i < detailMax) & resultSet.next())
            {
                vector1 = new Vector();

                // getString gives the database's text form of the timestamp, which may carry
                // fractional seconds.
                matcher = pattern.matcher(resultSet.getString(1));

                if (matcher.matches())
                {
                    vector1.add(matcher.group(1));
                }
                else
                {
                    vector1.add(resultSet.getString(1));
                }

                // Source IP
                vector1.add(IPAddr.formatAddress(resultSet.getInt(2)));

                // Source port
                vector1.add(new Integer(resultSet.getInt(3)));

                // Target IP
                vector1.add(IPAddr.formatAddress(resultSet.getInt(4)));

                // Target port
                vector1.add(new Integer(resultSet.getInt(5)));

                // Protocol
                if (protocolNames.containsKey(new Integer(resultSet.getInt(6))))
                {
                    // Known protocol numbers show their name; any other number is shown as is.
                    vector1.add(protocolNames.get(new Integer(resultSet.getInt(6))));
                }
                else
                {
                    vector1.add(new Integer(resultSet.getInt(6)));
                }

                // Duration
                vector1.add(new Integer(resultSet.getInt(7)));

                // Type
                vector1.add(typeNames.get(new Integer(resultSet.getInt(8))));
            
                // Eight cells per row, in the order of the eight header columns: time, source
                // address and port, target address and port, protocol, duration and type.
                // typeNames has labels only for 0 and 1, and its get returns null for any other
                // code.
                vector.add(vector1);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        // Generate HTML table
        this.html.append(
                "<table><tr><td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td></tr>" +
                "<tr><td><table border=1>" +
                "<tr><th>" + bundle.getString("UI3044") + "</th><th>" + bundle.getString("UI3045") +
                "</th><th>" + bundle.getString("UI3046") + "</th><th>" + bundle.getString("UI3047") +
                "</th><th>" + bundle.getString("UI3048") + "</th><th>" + bundle.getString("UI3036") +
                "</th><th>" + bundle.getString("UI3049") + "</th><th>" + bundle.getString("UI3050") +
                "</th></tr>"
                );

        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            this.html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td>" +
                    "<td align=right>" + vector1.get(4) + "</td>" +
                    "<td align=right>" + vector1.get(5) + "</td>" +
                    "<td align=right>" + vector1.get(6) + "</td>" +
                    "<td align=right>" + vector1.get(7) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks intrusion events from the ips table by attack name and status, counting rows where
     * either endpoint lies in the chosen range. Rows show rank, name, status, count and share,
     * with an other row past reportTop and a total row.
     */
    public final void renderIdpAttacks()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                // Grouping by name and status gives separate lines for one attack seen with
                // different statuses.
                sql = "select attack_name,count(attack_name) as counter,status from ips where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by attack_name,status " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select attack_name,count(attack_name) as counter,status from ips " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by attack_name,status " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    vector1.add(resultSet.getString(1));

                    // Known status codes become text from statusNames; unknown codes stay numeric.
                    if (statusNames.containsKey(new Integer(resultSet.getInt(3))))
                    {
                        vector1.add(statusNames.get(new Integer(resultSet.getInt(3))));
                    }
                    else
                    {
                        vector1.add(new Integer(resultSet.getInt(3)));
                    }

                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    // Raw count in slot 4 for the percentage pass.
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // The cast to float comes before the division: 30 of 120 events gives 25%.
            percentage = (float) ((Integer) vector1.get(4)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",4);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Attack
        vector1.add("");

        // Status
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        // n/a when every group made the ranked list.
        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        // The total row keeps blank name and status cells so it lines up with the five columns.
        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                "</tr>" +
                "<tr><td>" + 
                    "<img src=/web/chart?category=" +
                    this.params[0] + "&report=" + this.params[1] + "&" +
                    "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                    "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI4002") + "</th><th>" +
                bundle.getString("UI4003") + "</th>" +
                "<th>" + bundle.getString("UI3024") + "</th><th>" + bundle.getString("UI3037")
                + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td>" +
                    "<td align=right>" + vector1.get(4) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks source addresses of intrusion events by count, resolving each ranked address to a host
     * name, with other and total rows. Rows are counted when either endpoint lies in the chosen
     * range, so a source outside the range appears when its target is inside.
     */
    public final void renderIdpSourceIps()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                // count(s_ip) counts only rows whose s_ip is not NULL, which can differ from
                // count(*).
                sql = "select s_ip,count(s_ip) as counter from ips where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by s_ip " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select s_ip,count(s_ip) as counter from ips " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by s_ip " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    InetAddress addr;

                    // One reverse lookup per ranked row; without a name the address text is shown.
                    addr = InetAddress.getByName(IPAddr.formatAddress(resultSet.getInt(1)));

                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    vector1.add(addr.getHostName());

                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Slot 3 holds the raw count here: 5 of 20 gives 25%.
            percentage = (float) ((Integer) vector1.get(3)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",3);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Source IP
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            // Share of events from sources past the cutoff: 4 of 16 gives 25%.
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                "</tr>" +
                "<tr><td>" + 
                    "<img src=/web/chart?category=" +
                    this.params[0] + "&report=" + this.params[1] + "&" +
                    "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                    "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI4005") + "</th><th>" +
                bundle.getString("UI3024") + "</th>" +
                "<th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Same ranking as renderIdpSourceIps but grouped by target address t_ip, still counting rows
     * where either endpoint lies in the range.
     */
    public final void renderIdpTargetIps()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select t_ip,count(t_ip) as counter from ips where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by t_ip " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select t_ip,count(t_ip) as counter from ips " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by t_ip " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    InetAddress addr;

                    // Target addresses are resolved to host names the same way as sources.
                    addr = InetAddress.getByName(IPAddr.formatAddress(resultSet.getInt(1)));

                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    vector1.add(addr.getHostName());

                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Share of all events in the range: 2 of 8 gives 25%.
            percentage = (float) ((Integer) vector1.get(3)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",3);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Target IP
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                        "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI4007") + "</th><th>" +
                bundle.getString("UI3024") + "</th>" +
                "<th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Counts intrusion events per priority and lists every priority found, most frequent first,
     * with its share and a total row. Unlike the other ranked reports it has no cutoff and no
     * other row.
     */
    public final void renderIdpPriorities()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions;

        sessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select priority,count(priority) as counter from ips where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by priority " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select priority,count(priority) as counter from ips " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by priority " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                vector1 = new Vector();

                // Get priority
                if (priorityNames.containsKey(new Integer(resultSet.getInt(1))))
                {
                    // Priorities 1 to 7 are shown by name; any other value stays numeric.
                    vector1.add(priorityNames.get(new Integer(resultSet.getInt(1))));
                }
                else
                {
                    vector1.add( new Integer(resultSet.getInt(1)));
                }

                vector1.add(numberFormat.format(resultSet.getInt(2)));
                vector1.add(new Integer(resultSet.getInt(2)));

                vector.add(vector1);

                // sessions totals all rows for the shares below.
                sessions += resultSet.getInt(2);
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Slot 2 holds the raw count here: 3 of 12 gives 25%.
            percentage = (float) ((Integer) vector1.get(2)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",2);
        }

        // Add total(s)
        vector1 = new Vector();

        // Three cells, matching the three header columns.
        vector1.add(bundle.getString("UI3020"));
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI4009") + "</th><th>" +
                bundle.getString("UI3024") + "</th>" +
                "<th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td align=right>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Counts intrusion events per status code, showing names from statusNames and each status's
     * share of the total, with every status listed and a total row.
     */
    public final void renderIdpStatus()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions;

        sessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select status,count(status) as counter from ips where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by status " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select status,count(status) as counter from ips " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by status " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                vector1 = new Vector();

                // Get status
                if (statusNames.containsKey(new Integer(resultSet.getInt(1))))
                {
                    // Status names come from the same table as the attack ranking, so both reports
                    // label codes alike.
                    vector1.add(statusNames.get(new Integer(resultSet.getInt(1))));
                }
                else
                {
                    vector1.add( new Integer(resultSet.getInt(1)));
                }

                vector1.add(numberFormat.format(resultSet.getInt(2)));
                vector1.add(new Integer(resultSet.getInt(2)));

                vector.add(vector1);

                sessions += resultSet.getInt(2);
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Shares add up to 100% apart from rounding to two decimals.
            percentage = (float) ((Integer) vector1.get(2)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",2);
        }

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI4011") + "</th><th>" +
                bundle.getString("UI3024") + "</th>" +
                "<th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td align=right>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Lists up to reportDetailMax intrusion events, newest first, with time, attack name, source
     * address and port, target address and port, and status.
     */
    public final void renderIdpLog()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        Vector vector, vector1;

        vector = new Vector();

        // Regular expression for timestamp
        Pattern pattern;
        Matcher matcher;

        pattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");

        // Detail Max
        int detailMax, i;

        detailMax = ((Integer) this.settings.get("reportDetailMax")).intValue();

        i = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "order by timestamp desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select timestamp,attack_name,s_ip,s_port,t_ip,t_port,status from ips " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "order by timestamp desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            // Same cap as the other logs, with next() still called once after the cap is reached.
            while ((i < detailMax) & resultSet.next())
            {
                vector1 = new Vector();

                matcher = pattern.matcher(resultSet.getString(1));

                if (matcher.matches())
                {
                    vector1.add(matcher.group(1));
                }
                else
                {
                    vector1.add(resultSet.getString(1));
                }

                vector1.add(resultSet.getString(2));

                // Addresses are held as integers and turned into text by IPAddr.formatAddress;
                // ports stay numeric.
                vector1.add(IPAddr.formatAddress(resultSet.getInt(3)));
                vector1.add(new Integer(resultSet.getInt(4)));
                vector1.add(IPAddr.formatAddress(resultSet.getInt(5)));
                vector1.add(new Integer(resultSet.getInt(6)));

                // Status
                if (statusNames.containsKey(new Integer(resultSet.getInt(7))))
                {
                    // Status names come from statusNames; unknown codes print as numbers.
                    vector1.add(statusNames.get(new Integer(resultSet.getInt(7))));
                }
                else
                {
                    vector1.add(new Integer(resultSet.getInt(7)));
                }

                vector.add(vector1);

                i++;
            }

            // release
            statement.close();
        }
        catch (Exception e)
        {
        }

        // Generate HTML table
        this.html.append(
                "<table><tr><td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td></tr>" +
                "<tr><td><table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI3044") + "</th><th>" + bundle.getString("UI4002") +
                "</th>" + "<th>" + bundle.getString("UI3045") + "</th><th>" + bundle.getString("UI3046") +
                "</th>" + "<th>" + bundle.getString("UI3047") + "</th><th>" + bundle.getString("UI3048") +
                "</th>" + "<th>" + bundle.getString("UI4003") + "</th></tr>"
                );

        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td>" + vector1.get(2) + "</td>" +
                    "<td>" + vector1.get(3) + "</td>" +
                    "<td>" + vector1.get(4) + "</td>" +
                    "<td>" + vector1.get(5) + "</td>" +
                    "<td>" + vector1.get(6) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks antivirus records from the av table by virus name and status, counting rows where
     * either endpoint lies in the range, with an other row past reportTop and a total row.
     */
    public final void renderVirusNames()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                // Grouping by virus and status can list one virus twice, once per status code.
                sql = "select virus,count(virus) as counter,status from av where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by virus,status " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select virus,count(virus) as counter,status from av " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by virus,status " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));
                    vector1.add(resultSet.getString(1));

                    // Action
                    if (actionNames.containsKey(new Integer(resultSet.getInt(3))))
                    {
                        // The av status column is labeled through actionNames, which knows codes 1
                        // and 2.
                        vector1.add(actionNames.get(new Integer(resultSet.getInt(3))));
                    }
                    else
                    {
                        vector1.add(new Integer(resultSet.getInt(3)));
                    }

                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Raw count in slot 4 turned into a share: 9 of 36 gives 25%.
            percentage = (float) ((Integer) vector1.get(4)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",4);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Virus
        vector1.add("");

        // Status
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI6002") + "</th><th>" +
                bundle.getString("UI6003") + "</th>" +
                "<th>" + bundle.getString("UI3024") + "</th><th>" + bundle.getString("UI3037")
                + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td>" +
                    "<td align=right>" + vector1.get(4) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks av records by type code, labeled through avTypeNames, with an other row past reportTop
     * and a total row.
     */
    public final void renderVirusTypes()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select type,count(type) as counter from av where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by type " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select type,count(type) as counter from av " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by type " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    // Type
                    if (avTypeNames.containsKey(new Integer(resultSet.getInt(1))))
                    {
                        // Codes 1 to 3 have names; others are shown as numbers.
                        vector1.add(avTypeNames.get(new Integer(resultSet.getInt(1))));
                    }
                    else
                    {
                        vector1.add(new Integer(resultSet.getInt(1)));
                    }

                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Slot 3 holds the raw count: 6 of 24 gives 25%.
            percentage = (float) ((Integer) vector1.get(3)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",3);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Type
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI6005") + "</th><th>" +
                bundle.getString("UI3024") + "</th>" +
                "<th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Counts av records per priority, named through the same table as the IDP priority report,
     * listing every priority with its share and a total row.
     */
    public final void renderVirusPriorities()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions;

        sessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select priority,count(priority) as counter from av where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by priority " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select priority,count(priority) as counter from av " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by priority " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                vector1 = new Vector();

                // Get priority
                if (priorityNames.containsKey(new Integer(resultSet.getInt(1))))
                {
                    vector1.add(priorityNames.get(new Integer(resultSet.getInt(1))));
                }
                else
                {
                    vector1.add( new Integer(resultSet.getInt(1)));
                }

                vector1.add(numberFormat.format(resultSet.getInt(2)));
                vector1.add(new Integer(resultSet.getInt(2)));

                vector.add(vector1);

                // Running total of all counts, used as the divisor below.
                sessions += resultSet.getInt(2);
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Slot 2 holds the raw count here: 4 of 16 gives 25%.
            percentage = (float) ((Integer) vector1.get(2)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",2);
        }

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI6008") + "</th><th>" +
                bundle.getString("UI3024") + "</th>" +
                "<th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td align=right>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Lists up to reportDetailMax av records, newest first: time, virus, status label, source
     * address, target address and message. The SQL is built before the try, so an exception while
     * building it, such as from a missing subnets table, propagates to doGet.
     */
    public final void renderVirusLog()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        Vector vector, vector1;

        vector = new Vector();

        // Regular expression for timestamp
        Pattern pattern;
        Matcher matcher;

        pattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");

        // Detail Max
        int detailMax, i;

        detailMax = ((Integer) this.settings.get("reportDetailMax")).intValue();

        i = 0;

        // ALL
        if (settings.get("reportNetwork").equals("ALL"))
        {
            sql = "select timestamp,virus,status,s_ip,t_ip,message from av where (" +
                buildSourceClause() + " or " + buildDestClause() + ") and " +
                "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'" +
                "order by timestamp desc";
        }

        // Specific subnet
        else
        {
            IPAddr ipAddr;

            // Construct SQL
            ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

            sql = "select timestamp,virus,status,s_ip,t_ip,message from av " +
                  "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                  "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                  "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'" +
                  "order by timestamp desc";
        }

        try
        {
            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            // Same row cap and evaluation of both sides as the other logs.
            while ((i < detailMax) & resultSet.next())
            {
                vector1 = new Vector();

                matcher = pattern.matcher(resultSet.getString(1));

                if (matcher.matches())
                {
                    vector1.add(matcher.group(1));
                }
                else
                {
                    vector1.add(resultSet.getString(1));
                }

                vector1.add(resultSet.getString(2));

                // Status
                if (actionNames.containsKey(new Integer(resultSet.getInt(3))))
                {
                    // Status is labeled through actionNames, as in renderVirusNames.
                    vector1.add(actionNames.get(new Integer(resultSet.getInt(3))));
                }
                else
                {
                    vector1.add(new Integer(resultSet.getInt(3)));
                }

                vector1.add(IPAddr.formatAddress(resultSet.getInt(4)));
                vector1.add(IPAddr.formatAddress(resultSet.getInt(5)));
                vector1.add(resultSet.getString(6));

                vector.add(vector1);

                i++;
            }
        }
        catch (Exception e)
        {
        }

        // Generate HTML table
        this.html.append(
                "<table><tr><td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td></tr>" +
                "<tr><td>" + "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI5006") + "</th><th>" +
                bundle.getString("UI6002") + "</th>" +
                "<th>" + bundle.getString("UI6003") + "</th><th>" + bundle.getString("UI3045") +
                "</th>" + "<th>" + bundle.getString("UI3047") + "</th><th>" + bundle.getString("UI5007") +
                "</th></tr>"
                );

        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td>" + vector1.get(2) + "</td>" +
                    "<td>" + vector1.get(3) + "</td>" +
                    "<td>" + vector1.get(4) + "</td>" +
                    "<td>" + vector1.get(5) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks spam records by type and status: types are labeled through serviceNames and statuses
     * through spamStatusNames, with an other row past reportTop and a total row.
     */
    public final void renderSpamTypes()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        Vector vector, vector1;

        vector = new Vector();

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select type,count(type) as counter,status from spam where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by type,status " +
                    "order by counter desc";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select type,count(type) as counter,status from spam where ((s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by type,status " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    // SPAM Type
                    if (serviceNames.containsKey(new Integer(resultSet.getInt(1))))
                    {
                        // Types 1 and 2 have names; others stay numeric.
                        vector1.add(serviceNames.get(new Integer(resultSet.getInt(1))));
                    }
                    else
                    {
                        vector1.add(new Integer(resultSet.getInt(1)));
                    }

                    // Status
                    if (spamStatusNames.containsKey(new Integer(resultSet.getInt(3))))
                    {
                        vector1.add(spamStatusNames.get(new Integer(resultSet.getInt(3))));
                    }
                    else
                    {
                        vector1.add(new Integer(resultSet.getInt(3)));
                    }

                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Slot 4 holds the raw count: 12 of 48 gives 25%.
            percentage = (float) ((Integer) vector1.get(4)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",4);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Type
        vector1.add("");

        // Status
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        this.html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI3022") + "</th><th>" +
                bundle.getString("UI4003") + "</th>" +
                "<th>" + bundle.getString("UI3024") + "</th><th>" + bundle.getString("UI3037") +
                "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td align=center>" + vector1.get(1) + "</td>" +
                    "<td align=center>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td>" +
                    "<td align=right>" + vector1.get(4) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks spam records by source address and status. Addresses are shown as text without a
     * host-name lookup, unlike the IDP and denied-source reports.
     */
    public final void renderSpamSources()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select s_ip,count(s_ip) as counter,status from spam where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by s_ip,status " +
                    "order by counter desc";
            }

            // DMZ/INTERNAL/EXTERNAL/VPN
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select s_ip,count(s_ip) as counter,status from spam where ((s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by s_ip,status " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    // Address text only; no reverse lookup is made here.
                    vector1.add(IPAddr.formatAddress(resultSet.getInt(1)));

                    // Status
                    if (spamStatusNames.containsKey(new Integer(resultSet.getInt(3))))
                    {
                        vector1.add(spamStatusNames.get(new Integer(resultSet.getInt(3))));
                    }
                    else
                    {
                        vector1.add(new Integer(resultSet.getInt(3)));
                    }

                    vector1.add(numberFormat.format(resultSet.getInt(2)));
                    vector1.add(new Integer(resultSet.getInt(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getInt(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Share of all spam records in range: 5 of 20 gives 25%.
            percentage = (float) ((Integer) vector1.get(4)).intValue()/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",4);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Source IP
        vector1.add("");

        // Status
        vector1.add("");

        // Session
        vector1.add(numberFormat.format(otherSessions));

        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI3045") + "</th><th>" +
                bundle.getString("UI4003") + "</th>" +
                "<th>" + bundle.getString("UI3024") + "</th><th>" + bundle.getString("UI3037")
                + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td align=center>" + vector1.get(1) + "</td>" +
                    "<td align=center>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td>" +
                    "<td align=right>" + vector1.get(4) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Lists up to reportDetailMax spam records, newest first: time, type, status, sender,
     * recipient and message.
     */
    public final void renderSpamLog()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top, i;

        i = 0;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Regular expression for timestamp
        Pattern pattern;
        Matcher matcher;

        pattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");

        // Detail Max
        int detailMax;

        detailMax = ((Integer) this.settings.get("reportDetailMax")).intValue();

        // ALL
        if (settings.get("reportNetwork").equals("ALL"))
        {
            sql = "select timestamp,type,status,sender,rcpt,message from spam where (" +
                buildSourceClause() + " or " + buildDestClause() + ") and " +
                "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'" +
                "order by timestamp desc";
        }

        // Specific subnet
        else
        {
            IPAddr ipAddr;

            // Construct SQL
            ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

            sql = "select timestamp,type,status,sender,rcpt,message from spam " +
                  "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                  "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                  "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'" +
                  "order by timestamp desc";
        }

        try
        {
            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            // Same row cap and evaluation of both sides as the other logs.
            while ((i < detailMax) & resultSet.next())
            {
                vector1 = new Vector();

                matcher = pattern.matcher(resultSet.getString(1));

                if (matcher.matches())
                {
                    vector1.add(matcher.group(1));
                }
                else
                {
                    vector1.add(resultSet.getString(1));
                }

                // Type
                if (serviceNames.containsKey(new Integer(resultSet.getInt(2))))
                {
                    // Type names come from serviceNames, as in renderSpamTypes.
                    vector1.add(serviceNames.get(new Integer(resultSet.getInt(2))));
                }
                else
                {
                    vector1.add(new Integer(resultSet.getInt(2)));
                }

                // Status
                if (spamStatusNames.containsKey(new Integer(resultSet.getInt(3))))
                {
                    vector1.add(spamStatusNames.get(new Integer(resultSet.getInt(3))));
                }
                else
                {
                    vector1.add(new Integer(resultSet.getInt(3)));
                }

                vector1.add(resultSet.getString(4));
                vector1.add(resultSet.getString(5));
                vector1.add(resultSet.getString(6));

                vector.add(vector1);

                i++;
            }
        }
        catch (Exception e)
        {
        }

        // Generate HTML table
        html.append(
                "<table><tr><td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td></tr>" +
                "<tr><td>" + "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI3044") + "</th><th>" + bundle.getString("UI3022") +
                "</th>" + "<th>" + bundle.getString("UI4003") + "</th><th>" + bundle.getString("UI7004") +
                "</th>" + "<th>" + bundle.getString("UI7005") + "</th><th>" + bundle.getString("UI5007") +
                "</th></tr>"
                );

        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td>" + vector1.get(2) + "</td>" +
                    "<td>" + vector1.get(3) + "</td>" +
                    "<td>" + vector1.get(4) + "</td>" +
                    "<td>" + vector1.get(5) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Ranks web-filter rows with status 2 by host name, counting rows where either endpoint lies
     * in the range, with an other row past reportTop and a total row.
     */
    public final void renderWebBlockedHosts()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select hostname,count(hostname) as counter from webfilter where status=2 and (" +
                      buildSourceClause() + " or " + buildDestClause() + ") and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by hostname " +
                      "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select hostname,count(hostname) as counter from webfilter where status=2 and ((s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by hostname " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    vector1.add(resultSet.getString(1));

                    vector1.add(numberFormat.format(resultSet.getLong(2)));
                    // The raw count is kept as a Long, so the percentage pass casts it through
                    // Long to float.
                    vector1.add(new Long(resultSet.getLong(2)));

                    vector.add(vector1);
                }
                else
                {
                    // The other count reads the same column as an int and adds it to a long total.
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getLong(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // (Long) unboxes and widens to float before the division: 40 of 160 gives 25%.
            percentage = (float) (Long) vector1.get(3)/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",3);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Blocked URL
        vector1.add("");

        // Access
        vector1.add(numberFormat.format(otherSessions));

        // Percentage
        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI8002") + "</th><th>" +
                bundle.getString("UI8003") + "</th>" +
                "<th>" + bundle.getString("UI8004") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Same ranking as renderWebBlockedHosts, grouped by source address and shown as text.
     */
    public final void renderWebBlockedSourceIps()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select s_ip,count(s_ip) as counter from webfilter where status=2 and (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by s_ip " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select s_ip,count(s_ip) as counter from webfilter where status=2 and ((s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by s_ip " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    vector1.add(IPAddr.formatAddress(resultSet.getInt(1)));

                    vector1.add(numberFormat.format(resultSet.getLong(2)));
                    vector1.add(new Long(resultSet.getLong(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getLong(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Share of all status 2 rows: 15 of 60 gives 25%.
            percentage = (float) (Long) vector1.get(3)/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",3);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Source IP
        vector1.add("");

        // Access
        vector1.add(numberFormat.format(otherSessions));

        // Percentage
        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI8007") + "</th><th>" +
                bundle.getString("UI8003") + "</th>" +
                "<th>" + bundle.getString("UI8004") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Same host-name ranking as renderWebBlockedHosts, taken over rows with status 1.
     */
    public final void renderWebAllowedHosts()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select hostname,count(hostname) as counter from webfilter where status=1 and (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by hostname " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select hostname,count(hostname) as counter from webfilter where status=1 and ((s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by hostname " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    vector1.add(resultSet.getString(1));

                    vector1.add(numberFormat.format(resultSet.getLong(2)));
                    vector1.add(new Long(resultSet.getLong(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getLong(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Share of all status 1 rows: 20 of 80 gives 25%.
            percentage = (float) (Long) vector1.get(3)/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",3);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Host
        vector1.add("");

        // Access
        vector1.add(numberFormat.format(otherSessions));

        // Percentage
        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI8002") + "</th><th>" +
                bundle.getString("UI8003") + "</th>" +
                "<th>" + bundle.getString("UI8004") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Source-address ranking over rows with status 1, built like renderWebBlockedSourceIps.
     */
    public final void renderWebAllowedSourceIps()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Records obtained from ResultSet
        int i;

        i = 0;

        // Counters
        long sessions, otherSessions;

        sessions = 0;
        otherSessions = 0;

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select s_ip,count(s_ip) as counter from webfilter where status=1 and (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "group by s_ip " +
                    "order by counter desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select s_ip,count(s_ip) as counter from webfilter where status=1 and ((s_ip > " +
                      ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "group by s_ip " +
                      "order by counter desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                if (i < top)
                {
                    vector1 = new Vector();
                    vector1.add(new Integer(i + 1));

                    vector1.add(IPAddr.formatAddress(resultSet.getInt(1)));

                    vector1.add(numberFormat.format(resultSet.getLong(2)));
                    vector1.add(new Long(resultSet.getLong(2)));

                    vector.add(vector1);
                }
                else
                {
                    otherSessions += resultSet.getInt(2);
                }

                sessions += resultSet.getLong(2);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Share of all status 1 rows for that address: 25 of 100 gives 25%.
            percentage = (float) (Long) vector1.get(3)/sessions * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",3);
        }

        // Add "other(s)"
        vector1 = new Vector();

        // Sequence
        vector1.add(bundle.getString("UI3019"));

        // Source IP
        vector1.add("");

        // Access
        vector1.add(numberFormat.format(otherSessions));

        // Percentage
        if (otherSessions == 0)
        {
            vector1.add("n/a");
        }
        else
        {
            percentage = (float) otherSessions/sessions * 100;
            vector1.add(percentFormat.format(percentage) + "%");
        }

        vector.add(vector1);

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add("");
        vector1.add(numberFormat.format(sessions));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>#</th><th>" + bundle.getString("UI8007") + "</th><th>" +
                bundle.getString("UI8003") + "</th>" +
                "<th>" + bundle.getString("UI8004") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td align=right>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td>" +
                    "<td align=right>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Lists up to reportDetailMax web-filter rows of any status, newest first, with time, source
     * address and port, host, URL and status text.
     */
    public final void renderWebLog()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        Vector vector, vector1;

        vector = new Vector();

        // Regular expression for timestamp
        Pattern pattern;
        Matcher matcher;

        pattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");

        // Define status text
        Hashtable statuses;

        int i;

        i = 0;

        // Labels come from the bundle and exist for codes 1 and 2 only, the two values the ranked
        // web-filter reports filter on; Hashtable.get returns null for any other code.
        statuses = new Hashtable();
        statuses.put(new Integer(1),bundle.getString("UI8015"));
        statuses.put(new Integer(2),bundle.getString("UI8016"));

        // Detail Max
        int detailMax;

        detailMax = ((Integer) this.settings.get("reportDetailMax")).intValue();

        try
        {
            // ALL
            if (settings.get("reportNetwork").equals("ALL"))
            {
                sql = "select timestamp,s_ip,s_port,hostname,url,status from webfilter where (" +
                    buildSourceClause() + " or " + buildDestClause() + ") and " +
                    "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                    "order by timestamp desc";
            }

            // Specific subnet
            else
            {
                IPAddr ipAddr;

                // Construct SQL
                ipAddr = new IPAddr((String) ((Hashtable) settings.get("subnets")).get(settings.get("reportNetwork")));

                sql = "select timestamp,s_ip,s_port,hostname,url,status from webfilter " +
                      "where ((s_ip > " + ipAddr.networkAddress() + " and s_ip < " + ipAddr.broadcastAddress() + ") or " +
                      "(t_ip > " + ipAddr.networkAddress() + " and t_ip < " + ipAddr.broadcastAddress() + ")) and " +
                      "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "' " +
                      "order by timestamp desc";
            }

            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            // Same row cap and evaluation of both sides as the other logs.
            while ((i < detailMax) & resultSet.next())
            {
                vector1 = new Vector();

                matcher = pattern.matcher(resultSet.getString(1));

                if (matcher.matches())
                {
                    vector1.add(matcher.group(1));
                }
                else
                {
                    vector1.add(resultSet.getString(1));
                }

                vector1.add(IPAddr.formatAddress(resultSet.getInt(2)));
                vector1.add(new Integer(resultSet.getInt(3)));
                vector1.add(resultSet.getString(4));
                vector1.add(resultSet.getString(5));
                vector1.add(statuses.get(new Integer(resultSet.getInt(6))));

                vector.add(vector1);

                i++;
            }

            // release 
            statement.close();
        }
        catch (Exception e)
        {
        }

        // Generate HTML table
        html.append(
                "<table><tr><td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td></tr>" +
                "<tr><td><table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI8009") + "</th><th>" + bundle.getString("UI8010") +
                "</th>" + "<th>" + bundle.getString("UI8011") + "</th><th>" + bundle.getString("UI8012") +
                "</th>" + "<th>" + bundle.getString("UI8013") + "</th><th>" + bundle.getString("UI8014") +
                "</th></tr>"
                );

        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td>" + vector1.get(2) + "</td>" +
                    "<td>" + vector1.get(3) + "</td>" +
                    "<td>" + vector1.get(4) + "</td>" +
                    "<td>" + vector1.get(5) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Counts event rows per type across the whole period, with each type's share and a total row.
     * The query has no address filter, so the subnet choice appears only in the heading and chart
     * link.
     */
    public final void renderEventTypes()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Obtain Top requested
        int top;

        top = (Integer) settings.get("reportTop");

        // Native
        int i;

        i = 0;

        Vector vector, vector1;

        vector = new Vector();

        // Without specific restrictions
        // Build SQL
        sql = "select type,count(type) as counter from event where " +
            "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'" +
            "group by type " +
            "order by counter desc";

        try
        {
            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                vector1 = new Vector();

                // Types are read as text and shown as stored, without a lookup table.
                vector1.add(resultSet.getString(1));

                vector1.add(numberFormat.format(resultSet.getInt(2)));
                vector1.add(new Integer(resultSet.getInt(2)));

                vector.add(vector1);

                // i holds the running total here rather than a row index.
                i += resultSet.getInt(2);
            }
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Assign percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Float cast before dividing by the int total: 15 of 60 events gives 25%. With no rows
            // the loop body never runs, so no division takes place.
            percentage = (float) ((Integer) vector1.get(2)).intValue()/i * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",2);
        }

        // Add total(s)
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add(numberFormat.format(i));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI5002") + "</th><th>" +
                bundle.getString("UI3024") + "</th>" +
                "<th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        // Each line...
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td align=right>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Counts events per priority code, named through priorityNames, across the whole period and
     * every subnet, with shares and a total row.
     */
    public final void renderEventPriorities()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        // Native
        int i, top;

        i = 0;

        // Obtain Top requested
        top = (Integer) settings.get("reportTop");

        Vector vector, vector1;

        vector = new Vector();

        // Without specific restrictions
        // Build SQL
        sql = "select priority,count(priority) as counter from event where " +
            "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'" +
            "group by priority " +
            "order by counter desc";

        try
        {
            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                vector1 = new Vector();

                // get priority string
                if (priorityNames.containsKey(new Integer(resultSet.getInt(1))))
                {
                    vector1.add(priorityNames.get(new Integer(resultSet.getInt(1))));
                }
                else
                {
                    vector1.add( new Integer(resultSet.getInt(1)));
                }

                vector1.add(numberFormat.format(resultSet.getInt(2)));
                vector1.add(new Integer(resultSet.getInt(2)));

                vector.add(vector1);

                // i is the running total of all counts, the divisor for the shares below.
                i += resultSet.getInt(2);
            }
        }
        catch (Exception e)
        {
        }

        float percentage;

        // Calculate percentages
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);
            // Share of all events: 6 of 24 gives 25%.
            percentage = (float) ((Integer) vector1.get(2)).intValue()/i * 100;
            vector1.setElementAt(percentFormat.format(percentage) + "%",2);
        }

        // Generate "totals"
        vector1 = new Vector();

        vector1.add(bundle.getString("UI3020"));
        vector1.add(numberFormat.format(i));
        vector1.add("100%");

        vector.add(vector1);

        // Generate HTML table
        html.append(
                "<table><tr>" +
                "<td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td>" +
                        "</tr>" +
                        "<tr><td>" + 
                        "<img src=/web/chart?category=" +
                        this.params[0] + "&report=" + this.params[1] + "&" +
                        "begindate=" + this.params[2] + "&enddate=" + this.params[3] +
                        "&subnet=" + this.params[4] + ">" + "</td></tr>" +
                        "<tr><td>" +
                "<table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI5004") + "</th><th>" +
                bundle.getString("UI3024") + "</th>" +
                "<th>" + bundle.getString("UI3037") + "</th></tr>"
                );

        // Generate line items
        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td align=right>" + vector1.get(1) + "</td>" +
                    "<td align=right>" + vector1.get(2) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }

    /**
     * Lists every event row in the period, newest first, with time, type, priority name and
     * message. Unlike the other log reports it applies no reportDetailMax cap, so the table grows
     * with the number of events.
     */
    public final void renderEventLog()
    {
        // Create formatter
        DecimalFormat numberFormat, percentFormat;

        numberFormat = new DecimalFormat("#,###,###");
        percentFormat = new DecimalFormat("#,###,###.##");

        Vector vector, vector1;

        vector = new Vector();

        // Regular expression for timestamp
        Pattern pattern;
        Matcher matcher;

        pattern = Pattern.compile("(\\d+-\\d+-\\d+\\s+\\d+:\\d+:\\d+)\\.\\d+");

        // Build SQL
        sql = "select timestamp,type,priority,message from event where " +
            "timestamp > '" + this.dates[0] + "' and timestamp < '" + this.dates[1] + "'" +
            "order by timestamp desc";

        try
        {
            // Initialize Statement
            statement = connection.createStatement();

            // SQL start
            resultSet = statement.executeQuery(sql);

            while (resultSet.next())
            {
                vector1 = new Vector();

                // The same pattern as the other logs drops fractional seconds when the timestamp
                // text carries them.
                matcher = pattern.matcher(resultSet.getString(1));

                if (matcher.matches())
                {
                    vector1.add(matcher.group(1));
                }
                else
                {
                    vector1.add(resultSet.getString(1));
                }

                vector1.add(resultSet.getString(2));

                // get priority string
                if (priorityNames.containsKey(new Integer(resultSet.getInt(3))))
                {
                    // Priorities 1 to 7 show their names; other values stay numeric.
                    vector1.add(priorityNames.get(new Integer(resultSet.getInt(3))));
                }
                else
                {
                    vector1.add( new Integer(resultSet.getInt(3)));
                }

                vector1.add(resultSet.getString(4));

                vector.add(vector1);
            }
        }
        catch (Exception e)
        {
        }

        // Generate HTML table
        html.append(
                "<table><tr><td>" + bundle.getString("UI3033") + ": " + this.params[2] + " ~ " + this.params[3] + "<br>" +
                        bundle.getString("UI3034") + ": " + this.params[4] + "</td></tr>" +
                "<tr><td><table border=1 width=" + this.tableWidth + ">" +
                "<tr><th>" + bundle.getString("UI5006") + "</th><th>" +
                bundle.getString("UI5002") + "</th>" +
                "<th>" + bundle.getString("UI5004") + "</th><th>" + bundle.getString("UI5007") +
                "</th></tr>"
                );

        for (int ii = 0; ii < vector.size(); ii++)
        {
            vector1 = (Vector) vector.get(ii);

            html.append(
                    "<tr><td>" + vector1.get(0) + "</td>" +
                    "<td>" + vector1.get(1) + "</td>" +
                    "<td>" + vector1.get(2) + "</td>" +
                    "<td>" + vector1.get(3) + "</td></tr>"
                    );
        }

        // Generate table end
        this.html.append("</table></td></tr></table>");
    }
}
