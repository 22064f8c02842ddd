/*
 * Serves report charts as PNG images built from the firewall, ips, av, spam, webfilter and event
 * tables. On each authorized request, doGet rebuilds the settings table from preference.xml, fills
 * the code-to-label tables, opens a database connection and turns the begindate and enddate
 * parameters into a timestamp range. It then uses the category and report parameters to pick one
 * render method. That method builds SQL from the chosen subnet and the range, fills a JFreeChart
 * pie or bar dataset, draws a 600 by 350 image and writes it as the response body. All of this
 * passes through instance fields, so doGet is synchronized, and it closes the connection once the
 * render method returns.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * The fields below hold per-request state. When a container shares one servlet instance among
 * requests, only the synchronized doGet keeps concurrent requests from overwriting each other's
 * values.
 */
public final class chart
  extends HttpServlet
{
  /**
   * Taken from the settings key dbc after connectDatabase has run. Every render method queries
   * through it, and doGet closes it at the end of the request.
   */
  Connection connection;
  /**
   * Reassigned by each render method. renderTrafficRatioChart runs two queries on the same
   * statement; in JDBC, executing the second query closes the first result set, which has already
   * been read by then.
   */
  Statement statement;
  ResultSet resultSet;
  /**
   * Holds the SQL text most recently built; each render method executes it right after building
   * it.
   */
  String query;
  /**
   * Captured at the start of doGet, before the authorization check, so the output stream is
   * obtained even when the request ends in a redirect.
   */
  HttpServletResponse response;
  ServletOutputStream out;
  /**
   * Rebuilt empty on each authorized request. loadPreferences fills the configuration keys,
   * connectDatabase adds dbc and may overwrite dbmstype, and doGet sets reportNetwork.
   */
  Hashtable settings;
  /**
   * Supplies chart titles and axis labels by key. It is looked up with the JVM default locale, not
   * the locale of the request.
   */
  ResourceBundle bundle;
  /**
   * Only a hand-off between drawing and PNG encoding within a single render method.
   */
  BufferedImage chartImage;
  /**
   * Pixel size of every image drawn by the render methods.
   */
  int chartWidth=600;
  int chartHeight=350;
  /**
   * Index 0 is the start of the range with time 00:00:00 and index 1 the end with 23:59:59. Every
   * query compares timestamps with strict > and <, so a row stamped exactly on either bound is
   * left out.
   */
  String[] dateRange;
  /**
   * These four tables map integer codes read from result sets to slice labels; a code absent from
   * its table is charted by its number. initLabels must run before any render method that reads
   * them.
   */
  Hashtable statusLabels;
  Hashtable avTypeLabels;
  Hashtable protocolLabels;
  Hashtable priorityLabels;

  /**
   * Runs the whole pipeline for one request: authorization, preferences, labels, connection, date
   * range, report dispatch and connection close, in that order.
   */
  public final synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    // getSession creates a session when none exists; a new session has no authorized attribute, so
    // it is redirected below.
    HttpSession session=request.getSession();
    this.response=response;
    out=this.response.getOutputStream();

    if(session.getAttribute("authorized")!=null)
    {
      bundle=ResourceBundle.getBundle("com.isolution.fortigate.resource.i18n.languageBundle",Locale.getDefault());
      // A fresh table each time, so values from an earlier request never leak into this one.
      settings=new Hashtable();
      // loadPreferences must run before connectDatabase, which reads the dbms keys it stores. If
      // preference.xml is absent, those keys stay null and the embedded database is used.
      loadPreferences();
      initLabels();
      connectDatabase();
      // connectDatabase either stores dbc or throws, so connection is set from this point on.
      connection=(Connection)settings.get("dbc");

      // quotes and backslashes are dropped so the dates cannot leave the SQL string literals
      dateRange = new String[]{(request.getParameter("begindate")+" 00:00:00").replaceAll("['\\\\]",""),(request.getParameter("enddate")+" 23:59:59").replaceAll("['\\\\]","")};

      // For example, begindate D becomes the text "D 00:00:00", and a missing parameter is
      // concatenated as the text null. Both category and report must be present, because equals is
      // called on them. Each category block copies subnet into reportNetwork, replacing the
      // defaultsubnet that loadPreferences set; Hashtable.put rejects a null value, so the subnet
      // parameter is required too.
      if(request.getParameter("category").equals("Traffic"))
      {
        settings.put("reportNetwork",request.getParameter("subnet"));
        // The report tests are separate ifs, but the report values differ, so at most one render
        // method runs and writes the response. An unknown report leaves the body empty.
        if(request.getParameter("report").equals("Traffic1"))
          renderTrafficRatioChart();
        if(request.getParameter("report").equals("Traffic2"))
          renderTopPortsBySource();
        if(request.getParameter("report").equals("Traffic3"))
          renderTopPortsByDestination();
        if(request.getParameter("report").equals("Traffic5"))
          renderTopDeniedPorts();
        if(request.getParameter("report").equals("Traffic6"))
          renderTopSourceHosts();
      }

      if(request.getParameter("category").equals("IDP"))
      {
        settings.put("reportNetwork",request.getParameter("subnet"));
        if(request.getParameter("report").equals("IDP1"))
          renderTopIpsAttacks();
        if(request.getParameter("report").equals("IDP2"))
          renderTopIpsSources();
        if(request.getParameter("report").equals("IDP3"))
          renderTopIpsTargets();
        if(request.getParameter("report").equals("IDP4"))
          renderIpsPriorityChart();
        if(request.getParameter("report").equals("IDP5"))
          renderIpsStatusChart();
      }

      if(request.getParameter("category").equals("VIRUS"))
      {
        settings.put("reportNetwork",request.getParameter("subnet"));
        if(request.getParameter("report").equals("VIRUS1"))
          renderTopAvVirus();
        if(request.getParameter("report").equals("VIRUS2"))
          renderAvTypeChart();
        if(request.getParameter("report").equals("VIRUS3"))
          renderAvPriorityChart();
      }

      if(request.getParameter("category").equals("SPAM"))
      {
        settings.put("reportNetwork",request.getParameter("subnet"));
        if(request.getParameter("report").equals("SPAM1"))
          renderSpamTypeChart();
        if(request.getParameter("report").equals("SPAM2"))
          renderTopSpamSources();
      }

      if(request.getParameter("category").equals("WEBFILTER"))
      {
        settings.put("reportNetwork",request.getParameter("subnet"));
        if(request.getParameter("report").equals("WEBFILTER1"))
          renderTopWebfilterHostsBlocked();
        if(request.getParameter("report").equals("WEBFILTER2"))
          renderTopWebfilterSourcesBlocked();
        if(request.getParameter("report").equals("WEBFILTER3"))
          renderTopWebfilterHostsWarned();
        if(request.getParameter("report").equals("WEBFILTER4"))
          renderTopWebfilterSourcesWarned();
      }

      // Both SYSTEM charts query the event table by time only, so the subnet stored here has no
      // effect on them.
      if(request.getParameter("category").equals("SYSTEM"))
      {
        settings.put("reportNetwork",request.getParameter("subnet"));
        if(request.getParameter("report").equals("SYSTEM1"))
          renderEventTypeChart();
        if(request.getParameter("report").equals("SYSTEM2"))
          renderEventPriorityChart();
      }

      // give back the connection that connectDatabase opened, and its statements with it
      try
      {
        // Reached only after the render method has returned; if connectDatabase threw, no
        // connection was made.
        connection.close();
      }
      catch(SQLException e)
      {
        throw new ServletException(e);
      }
    }
    else
    {
      // Sessions without the authorized attribute get a redirect and no chart.
      response.sendRedirect("/web/login");
    }
  }

  /**
   * Rebuilds all four tables on every request. Keys are Integer objects, so the render methods box
   * each column value with new Integer before lookup to get equal keys.
   */
  public final void initLabels()
  {
    priorityLabels = new Hashtable();
    // Priority codes 1 to 7; any other priority value falls back to its number as the slice key.
    priorityLabels.put(new Integer(1),"information");
    priorityLabels.put(new Integer(2),"notice");
    priorityLabels.put(new Integer(3),"warning");
    priorityLabels.put(new Integer(4),"error");
    priorityLabels.put(new Integer(5),"critical");
    priorityLabels.put(new Integer(6),"alert");
    priorityLabels.put(new Integer(7),"emergency");

    statusLabels = new Hashtable();
    statusLabels.put(new Integer(1),"clear session");
    statusLabels.put(new Integer(2),"detected");
    statusLabels.put(new Integer(3),"dropped");
    statusLabels.put(new Integer(4),"reset");

    avTypeLabels = new Hashtable();
    avTypeLabels.put(new Integer(1),"oversize");
    avTypeLabels.put(new Integer(2),"filename");
    avTypeLabels.put(new Integer(3),"infected");

    protocolLabels = new Hashtable();
    protocolLabels.put(new Integer(1),"smtp");
    protocolLabels.put(new Integer(2),"pop3");
  }

  /**
   * Tries the configured server database first and stores the connection under dbc only when both
   * driver loading and connecting succeed. Any failure leaves dbc unset, which sends control into
   * the embedded-database branch below.
   */
  public final void connectDatabase()
    throws ServletException
  {
    boolean status;
    String user;
    String password;
    Connection dbConnection;

    // Any of these values may be null when preference.xml lacks it or is absent; string
    // concatenation then puts the text null into the URL.
    String dbType=(String)settings.get("dbmstype");
    String dbHost=(String)settings.get("dbmsip");
    String dbName=(String)settings.get("dbname");
    String dbUser=(String)settings.get("dbuser");
    String dbPass=(String)settings.get("dbpass");

    // The constant comes first in equals, so a null dbmstype simply matches no branch.
    if("postgresql".equals(dbType))
    {
      status=true;
      try{
        // Loading the driver class registers it with DriverManager. A failure here only clears
        // status; the connect attempt still runs.
        Class.forName("org.postgresql.Driver");
      }catch(Exception e){
        status=false;
      }
      try
      {
        dbConnection=DriverManager.getConnection("jdbc:postgresql://"+dbHost+"/"+dbName+"?user="+dbUser+"&password="+dbPass);
      }
      catch(Exception e)
      {
        dbConnection=null;
        status=false;
      }
      if(status) settings.put("dbc",dbConnection);
    }

    // Same sequence as the postgresql branch, using the MySQL driver class and URL scheme.
    if("mysql".equals(dbType))
    {
      status=true;
      try
      {
        Class.forName("com.mysql.jdbc.Driver");
      }
      catch(Exception e)
      {
        status=false;
      }
      try
      {
        dbConnection=DriverManager.getConnection("jdbc:mysql://"+dbHost+"/"+dbName+"?user="+dbUser+"&password="+dbPass);
      }
      catch(Exception e)
      {
        dbConnection=null;
        status=false;
      }
      if(status) settings.put("dbc",dbConnection);
    }

    // the embedded database is the fallback when no other connection could be made
    if("hsql".equals(dbType)|!settings.containsKey("dbc"))
    {
      // The non-short-circuit | evaluates both tests; neither has side effects. The branch runs
      // when hsql is configured, or when nothing above stored dbc, which includes a failed server
      // connection and an unknown or missing dbmstype.
      status=true;
      user="sa";
      password="HSQLDB_PASSWORD";
      try
      {
        Class.forName("org.hsqldb.jdbcDriver");
      }
      catch(Exception e) {
        status=false;
      }
      try
      {
        // Opens the file-based database db/safortigate, relative to the JVM working directory,
        // with the fixed user and password set above.
        dbConnection=DriverManager.getConnection("jdbc:hsqldb:file:db/safortigate",user,password);
      }
      catch(Exception e)
      {
        status=false;
        dbConnection=null;
      }
      if(status)
      {
        // dbmstype is rewritten to hsql so settings names the database that was actually opened.
        settings.put("dbmstype","hsql");
        settings.put("dbc",dbConnection);
      }
      else
      {
        // Unlike the server branches, a failure here ends the request, because no further fallback
        // exists.
        throw new ServletException("The embedded database db/safortigate can't be opened");
      }
    }
  }

  /**
   * Reads preference.xml from the working directory into settings. A missing file is not an error
   * and leaves settings empty. Every render method except renderEventPriorityChart then fails when
   * it reads reportTop, because that read happens before any try block.
   */
  public final void loadPreferences()
    throws ServletException
  {
    File file;
    Document document;
    Element root;
    Element general;
    Element network;
    Element subnets;
    Element dbms;
    SAXBuilder builder;
    Hashtable subnetHash;

    file=new File("preference.xml");
    if(file.exists())
    {
      document=null;
      builder=new SAXBuilder();
      // External general and parameter entities are switched off before parsing, so the parser
      // does not pull entity content from outside the file.
      builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      try
      {
        document=builder.build(file);
      }
      catch(Exception e)
      {
        // Parse errors, including an unreadable file, are rethrown wrapped, so the request fails
        // instead of continuing with no settings.
        throw new ServletException(e);
      }
      // The general, network, subnets and dbms elements must exist. getChild returns null for a
      // missing child, and the next call on that null throws.
      root=document.getRootElement();
      general=root.getChild("general");
      // Each numeric child is parsed with new Integer, so the text 10 stores 10, while non-numeric
      // text throws NumberFormatException out of doGet.
      if(general.getChildText("timewindow")!=null)
        settings.put("timewindow",new Integer(general.getChildText("timewindow")));

      if(general.getChildText("refresh")!=null)
        settings.put("reportRefresh",new Integer(general.getChildText("refresh")));

      if(general.getChildText("top")!=null)
        settings.put("reportTop",new Integer(general.getChildText("top")));

      if(general.getChildText("detailmax")!=null)
        settings.put("reportDetailMax",new Integer(general.getChildText("detailmax")));

      // new Boolean yields true only for the text true, in any letter case; any other text gives
      // false.
      if(general.getChildText("expandtree")!=null)
        settings.put("expandtree",new Boolean(general.getChildText("expandtree")));

      network=root.getChild("network");

      if(network.getChildText("syslog")!=null)
        settings.put("syslog",new Integer(network.getChildText("syslog")));

      if(network.getChildText("waitsyslog")!=null)
        settings.put("waitsyslog",new Boolean(network.getChildText("waitsyslog")));

      if(network.getChildText("defaultsubnet")!=null)
        settings.put("defaultsubnet",network.getChildText("defaultsubnet"));

      // Each subnet element is stored by its element name, with its CIDR attribute as the value.
      // The subnet request parameter must name one of these elements, or ALL. A missing CIDR
      // attribute makes Hashtable.put throw.
      subnetHash=new Hashtable();
      subnets=network.getChild("subnets");
      for(Iterator i=subnets.getChildren().iterator();i.hasNext();) {
        Element subnet=(Element)i.next();
        subnetHash.put(subnet.getName(),subnet.getAttributeValue("CIDR"));
      }
      settings.put("subnets",subnetHash);
      // defaultsubnet becomes the initial reportNetwork; every category block in doGet then
      // replaces it with the subnet from the request.
      if(settings.containsKey("defaultsubnet"))
        settings.put("reportNetwork",settings.get("defaultsubnet"));

      dbms=root.getChild("dbms");

      // These dbms values feed connectDatabase; the password is held as plain text in settings.
      if(dbms.getChildText("dbmstype")!=null)
        settings.put("dbmstype",dbms.getChildText("dbmstype"));

      if(dbms.getChildText("dbmsip")!=null)
        settings.put("dbmsip",dbms.getChildText("dbmsip"));

      if(dbms.getChildText("dbname")!=null)
        settings.put("dbname",dbms.getChildText("dbname"));

      if(dbms.getChildText("dbuser")!=null)
        settings.put("dbuser",dbms.getChildText("dbuser"));

      if(dbms.getChildText("dbpass")!=null)
        settings.put("dbpass",dbms.getChildText("dbpass"));
    }
  }

  // the queries group by status too, so one key can come in several rows: its slice is their sum
  public final void addValue(DefaultPieDataset dataset,Comparable key,int value)
  {
    // getIndex returns a negative index for a key not yet in the dataset, so the first row sets
    // the slice and later rows add to it. For example, rows (A,5) and (A,3) give A a slice of 8.
    // Because callers count rows, not keys, against top, a pie can show fewer than top slices.
    if(dataset.getIndex(key)>=0)
      value+=dataset.getValue(key).intValue();
    dataset.setValue(key,new Integer(value));
  }

  /**
   * Builds an SQL disjunction of s_ip ranges, one for each configured subnet other than ALL, for
   * reports covering all networks. With two subnets the result is "( s_ip > a and s_ip < b ) or (
   * s_ip > c and s_ip < d )", where each bound comes from networkAddress and broadcastAddress.
   * Hashtable enumeration order sets the order of the parts, which does not change the result.
   * With no subnet besides ALL, it returns an empty string.
   */
  public final String buildSourceIpCondition()
  {
    String network;
    IPAddr ipAddr;
    StringBuffer condition;
    Vector conditionParts;
    Hashtable subnets;
    Enumeration subnetNames;

    condition=new StringBuffer();
    conditionParts=new Vector();

    subnets=(Hashtable)settings.get("subnets");
    for(subnetNames=subnets.keys();subnetNames.hasMoreElements();)
    {
      String name=(String)subnetNames.nextElement();
      // ALL names the all-networks choice, not an address range, so it adds no part.
      if(name.equals("ALL")) continue;
      network=(String)subnets.get(name);
      ipAddr=new IPAddr(network);
      // Strict comparisons leave out rows whose address equals either bound.
      conditionParts.add("( s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+" )");
    }

    for(int i=0;i<conditionParts.size();i++)
    {
      // Every part except the last is followed by " or ", so the joined text has no trailing
      // operator.
      if(i!=(conditionParts.size()-1))
        condition.append(conditionParts.get(i)+" or ");
      else
        condition.append(conditionParts.get(i));
    }
    return condition.toString();
  }

  /**
   * Same construction as buildSourceIpCondition, applied to the t_ip column. Callers that want
   * rows touching any subnet join the two results with or.
   */
  public final String buildDestIpCondition()
  {
    String network;
    IPAddr ipAddr;
    StringBuffer condition;
    Vector conditionParts;
    Hashtable subnets;
    Enumeration subnetNames;

    condition=new StringBuffer();
    conditionParts=new Vector();

    subnets=(Hashtable)settings.get("subnets");
    for(subnetNames=subnets.keys();subnetNames.hasMoreElements();)
    {
      String name=(String)subnetNames.nextElement();
      if(name.equals("ALL")) continue;
      network=(String)subnets.get(name);
      ipAddr=new IPAddr(network);
      conditionParts.add("( t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+" )");
    }

    for(int i=0;i<conditionParts.size();i++)
    {
      if(i!=(conditionParts.size()-1))
        condition.append(conditionParts.get(i)+" or ");
      else
        condition.append(conditionParts.get(i));
    }
    return condition.toString();
  }

  /**
   * Draws a pie of two percentages: the count of type 1 rows in the range against the count of
   * type 0 rows, each taken as a share of their sum. Unlike the other firewall reports, it applies
   * no subnet filter.
   */
  public final void renderTrafficRatioChart()
  {
    long sent=0;
    long received=0;

    Hashtable subnets;
    String dmzSubnet;
    IPAddr dmz;
    String lanSubnet;
    IPAddr lan;

    subnets=(Hashtable)settings.get("subnets");
    dmzSubnet=(String)subnets.get("DMZ");
    dmz=null;
    lanSubnet=(String)subnets.get("INTERNAL");
    lan=null;

    try
    {
      // Both counts run on one statement. The first result set is read completely before the
      // second query replaces it.
      statement=connection.createStatement();
      query="select count(*) from firewall where type=1 and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"'";
      resultSet=statement.executeQuery(query);
      if(resultSet.next())
      {
        sent=resultSet.getLong(1);
      }
      query="select count(*) from firewall where type=0 and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"'";
      resultSet=statement.executeQuery(query);
      if(resultSet.next())
      {
        received=resultSet.getLong(1);
      }
    }
    catch(Exception exception){}

    // A failed query leaves its count at zero and the chart is still drawn. Percentages are
    // truncated to int: sent 1 and received 2 give 33 and 66. With both counts zero, the float
    // division 0/0 is NaN and the cast yields 0 for each slice.
    DefaultPieDataset dataset=new DefaultPieDataset();
    dataset.setValue(bundle.getString("UI3012"),new Integer(
      (int)(((float)sent/(sent+received))*100)
    ));
    dataset.setValue(bundle.getString("UI3013"),new Integer(
      (int)(((float)received/(sent+received))*100)
    ));

    // The three false arguments turn off the legend, tooltips and URLs.
    chartImage=ChartFactory.createPieChart3D(bundle.getString("UI3014"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      // Encoding to a byte array first lets Content-Length be set exactly before the body is
      // written. Any failure while writing is swallowed, so the client may receive a partial or
      // empty image.
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception e){}
  }

  /**
   * Bar chart of target ports for type 0 rows, ranked by bytes sent plus received. For ALL, the
   * source must lie in any configured subnet; for a single subnet, the source must lie inside it
   * and the target outside it.
   */
  public final void renderTopPortsBySource()
  {
    String portName;
    int i=0;
    int top;

    // reportTop must be present in settings; casting and unboxing a missing value throws here,
    // before the try.
    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and ("+buildSourceIpCondition() +") and " +
        "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by t_port,protocol "+
        "order by transfered desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;

        subnets=(Hashtable)settings.get("subnets");
        // reportNetwork holds a subnet name; its CIDR text comes from the subnets map that
        // loadPreferences built.
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and (" +
        "(s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") and " +
        "not ( t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and " +
        "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by t_port,protocol "+
        "order by transfered desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        // Rows past top are still read but skipped. The query orders by total descending, so the
        // rows kept are the largest.
        if(i<top)
        {
          portName=Integer.toString(resultSet.getInt(1));
          // Bytes become whole kilobytes by integer division, so 5000 bytes gives 4. Each port is
          // its own series under one empty category, so all bars stand side by side in a single
          // group.
          dataset.setValue(new Long(resultSet.getLong(3)/1024),portName,"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    // The title prefix is built from top: a top of 10 gives "Top 10 " followed by the bundle text.
    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI3021"),bundle.getString("UI3022"),bundle.getString("UI3023"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception e){}
  }

  /**
   * Mirror of renderTopPortsBySource with the roles of s_ip and t_ip swapped. It ranks ports of
   * type 0 rows whose target lies in the chosen network and, for a single subnet, whose source
   * lies outside it.
   */
  public final void renderTopPortsByDestination()
  {
    String portName;
    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and ("+ buildDestIpCondition() +") and " +
        "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by t_port,protocol "+
        "order by transfered desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;

        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select t_port,count(*),sum(sent)+sum(rcvd) as transfered,protocol from firewall where type=0 and (" +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+") and " +
        "not ( s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+")) and " +
        "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by t_port,protocol "+
        "order by transfered desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          portName=Integer.toString(resultSet.getInt(1));
          dataset.setValue(new Long(resultSet.getLong(3)/1024),portName,"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI3026"),bundle.getString("UI3022"),bundle.getString("UI3023"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception e){}
  }

  /**
   * Counts type 1 rows per target port and protocol, ranked by row count rather than bytes. Both
   * branches filter on the target address only.
   */
  public final void renderTopDeniedPorts()
  {
    String portName;
    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select t_port,count(*) as counter,protocol from firewall where type=1 and ("+ buildDestIpCondition() +") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by t_port,protocol "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select t_port,count(*) as counter,protocol from firewall where type=1 and (t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+") and " +
        "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by t_port,protocol "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          portName=Integer.toString(resultSet.getInt(1));
          // The bar height is the row count from column 2, not a byte total.
          dataset.setValue(new Integer(resultSet.getInt(2)),portName,"");
        }
        i++;
      }
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI3039"),bundle.getString("UI3022"),bundle.getString("UI3024"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);
    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception e){}
  }

  /**
   * Ranks the source addresses of type 1 rows whose target is in the chosen network, and labels
   * each bar with a host name.
   */
  public final void renderTopSourceHosts()
  {
    InetAddress address;

    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select s_ip,count(*) as counter from firewall where type=1 and ("+ buildDestIpCondition() +") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select s_ip,count(*) as counter from firewall where type=1 and (t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+") and " +
        "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          // IPAddr.formatAddress turns the stored int into address text. getByName on a literal
          // address does no lookup, and getHostName then attempts a reverse lookup, returning the
          // literal text when none is found. An exception here ends the loop, and the chart shows
          // only the bars added so far.
          address=InetAddress.getByName(IPAddr.formatAddress(resultSet.getInt(1)));
          dataset.setValue(new Integer(resultSet.getInt(2)),address.getHostName(),"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI3042"),bundle.getString("UI3041"),bundle.getString("UI3024"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Pie of attack names from ips rows where either endpoint is in the chosen network. Rows are
   * grouped by name and status, and addValue merges the status rows of one name into a single
   * slice.
   */
  public final void renderTopIpsAttacks()
  {
    int top;
    int rowcount=0;

    top = ((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        // For ALL, the source and destination conditions are joined with or, so a row matches when
        // either address falls in any configured subnet.
        query="select attack_name,count(attack_name) as counter,status from ips where ("+ buildSourceIpCondition() +" or "+ buildDestIpCondition() +") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by attack_name,status "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select attack_name,count(attack_name) as counter,status from ips where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by attack_name,status "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(rowcount<top)
        {
          addValue(dataset,resultSet.getString(1),resultSet.getInt(2));
        }
        rowcount++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createPieChart3D("Top "+top+" "+bundle.getString("UI4002"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Bar chart of source addresses in ips rows with either endpoint in the chosen network, ranked
   * by row count. Labels are resolved host names, obtained as in renderTopSourceHosts.
   */
  public final void renderTopIpsSources()
  {
    InetAddress address;

    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select s_ip,count(s_ip) as counter from ips where ("+
        buildSourceIpCondition()+" or "+buildDestIpCondition()+") and "+
        "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select s_ip,count(s_ip) as counter from ips where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          address=InetAddress.getByName(IPAddr.formatAddress(resultSet.getInt(1)));
          dataset.setValue(new Integer(resultSet.getInt(2)),address.getHostName(),"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    // The bundle text UI4005 serves as both the title suffix and the category axis label.
    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI4005"),bundle.getString("UI4005"),bundle.getString("UI3024"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Same as renderTopIpsSources, but grouped and ranked by target address.
   */
  public final void renderTopIpsTargets()
  {
    InetAddress address;

    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select t_ip,count(t_ip) as counter from ips where ("+
        buildSourceIpCondition()+" or "+buildDestIpCondition()+") and "+
        "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by t_ip "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select t_ip,count(t_ip) as counter from ips where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by t_ip "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          address=InetAddress.getByName(IPAddr.formatAddress(resultSet.getInt(1)));
          dataset.setValue(new Integer(resultSet.getInt(2)),address.getHostName(),"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI4007"),bundle.getString("UI4007"),bundle.getString("UI3024"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Pie of ips rows per priority code. Every returned code gets a slice, with no top limit, and
   * codes 1 to 7 take their names from priorityLabels.
   */
  public final void renderIpsPriorityChart()
  {
    int top;
    int rowcount=0;

    top = ((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select priority,count(priority) as counter from ips where ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by priority "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select priority,count(priority) as counter from ips where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by priority "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        // Grouping by priority alone gives one row per code, so setValue never has to merge rows.
        // An unknown code is keyed by the Integer itself.
        if(priorityLabels.containsKey(new Integer(resultSet.getInt(1))))
          dataset.setValue((String)priorityLabels.get(new Integer(resultSet.getInt(1))),new Integer(resultSet.getInt(2)));
        else
          dataset.setValue(new Integer(resultSet.getInt(1)),new Integer(resultSet.getInt(2)));
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createPieChart3D(bundle.getString("UI4009"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Same shape as renderIpsPriorityChart, applied to the status column and labelled through
   * statusLabels for codes 1 to 4.
   */
  public final void renderIpsStatusChart()
  {
    int top;
    int rowcount=0;

    top = ((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select status,count(status) as counter from ips where ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by status "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select status,count(status) as counter from ips where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by status "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(statusLabels.containsKey(new Integer(resultSet.getInt(1))))
          dataset.setValue((String)statusLabels.get(new Integer(resultSet.getInt(1))),new Integer(resultSet.getInt(2)));
        else
          dataset.setValue(new Integer(resultSet.getInt(1)),new Integer(resultSet.getInt(2)));
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createPieChart3D(bundle.getString("UI4011"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Pie of virus names in av rows with either endpoint in the chosen network, grouped by name and
   * status. As in renderTopIpsAttacks, top limits the rows read and addValue sums the statuses of
   * each name.
   */
  public final void renderTopAvVirus()
  {
    int top;
    int rowcount=0;

    top = ((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select virus,count(virus) as counter,status from av where ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by virus,status "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select virus,count(virus) as counter,status from av where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by virus,status "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(rowcount<top)
        {
          addValue(dataset,resultSet.getString(1),resultSet.getInt(2));
        }
        rowcount++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createPieChart3D("Top "+top+" "+bundle.getString("UI6002"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Pie of av rows per type code, labelled through avTypeLabels. Unlike the priority charts, it
   * stops adding slices after top rows.
   */
  public final void renderAvTypeChart()
  {
    int rowcount=0;
    int top = ((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select type,count(type) as counter from av where ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by type "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");

        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));

        ipAddr=new IPAddr(selectedSubnet);
        query="select type,count(type) as counter from av where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by type "+
        "order by counter desc";
      }
      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(rowcount<top)
        {
          if(avTypeLabels.containsKey(new Integer(resultSet.getInt(1))))
            dataset.setValue((String)avTypeLabels.get(new Integer(resultSet.getInt(1))),new Integer(resultSet.getInt(2)));
          else
            dataset.setValue(new Integer(resultSet.getInt(1)),new Integer(resultSet.getInt(2)));
        }
        rowcount++;
      }
      statement.close();
    }
    catch(Exception exception) {}

    chartImage=ChartFactory.createPieChart3D("Top "+top+" "+bundle.getString("UI6006"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Pie of av rows per priority code, labelled through priorityLabels, with every returned code
   * shown.
   */
  public final void renderAvPriorityChart()
  {
    int top;
    int rowcount=0;

    top = ((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select priority,count(priority) as counter from av where ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by priority "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select priority,count(priority) as counter from av where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by priority "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(priorityLabels.containsKey(new Integer(resultSet.getInt(1))))
          dataset.setValue((String)priorityLabels.get(new Integer(resultSet.getInt(1))),new Integer(resultSet.getInt(2)));
        else
          dataset.setValue(new Integer(resultSet.getInt(1)),new Integer(resultSet.getInt(2)));
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createPieChart3D(bundle.getString("UI6008"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Pie of spam rows per type code and status. protocolLabels names codes 1 and 2, and addValue
   * merges the status rows of each type; for example, type 1 with status counts 4 and 6 gives one
   * smtp slice of 10.
   */
  public final void renderSpamTypeChart()
  {
    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select type,count(type) as counter,status from spam where ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by type,status "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select type,count(type) as counter,status from spam where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by type,status "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          // Unlabelled types are keyed by their Integer code, since addValue accepts any
          // Comparable key.
          if(protocolLabels.containsKey(new Integer(resultSet.getInt(1))))
            addValue(dataset,(String)protocolLabels.get(new Integer(resultSet.getInt(1))),resultSet.getInt(2));
          else
            addValue(dataset,new Integer(resultSet.getInt(1)),resultSet.getInt(2));
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createPieChart3D(bundle.getString("UI7002"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Pie of source addresses in spam rows with either endpoint in the chosen network. Slices are
   * keyed by address text without any name lookup.
   */
  public final void renderTopSpamSources()
  {
    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select s_ip,count(s_ip) as counter,status from spam where ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip,status "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select s_ip,count(s_ip) as counter,status from spam where ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip,status "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          // Because the key is the address text, rows for one address with different status values
          // merge into one slice.
          addValue(dataset,IPAddr.formatAddress(resultSet.getInt(1)),resultSet.getInt(2));
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createPieChart3D(bundle.getString("UI7007"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Bar chart of host names in webfilter rows with status 2 and either endpoint in the chosen
   * network, ranked by row count.
   */
  public final void renderTopWebfilterHostsBlocked()
  {
    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select hostname,count(hostname) as counter from webfilter where status=2 and ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by hostname "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select hostname,count(hostname) as counter from webfilter where status=2 and ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by hostname "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          // The long count widens to double for DefaultCategoryDataset.setValue. The host name is
          // the series key, and grouping by hostname gives each name a single row.
          dataset.setValue(resultSet.getLong(2),resultSet.getString(1),"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI8005"),bundle.getString("UI8002"),bundle.getString("UI8003"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Same filter as renderTopWebfilterHostsBlocked, but ranked by source address, shown as text
   * from IPAddr.formatAddress.
   */
  public final void renderTopWebfilterSourcesBlocked()
  {
    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select s_ip,count(s_ip) as counter from webfilter where status=2 and ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select s_ip,count(s_ip) as counter from webfilter where status=2 and ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          dataset.setValue(resultSet.getLong(2),IPAddr.formatAddress(resultSet.getInt(1)),"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI8007"),bundle.getString("UI8007"),bundle.getString("UI8003"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Counterpart of renderTopWebfilterHostsBlocked for rows with status 1.
   */
  public final void renderTopWebfilterHostsWarned()
  {
    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select hostname,count(hostname) as counter from webfilter where status=1 and ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by hostname "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select hostname,count(hostname) as counter from webfilter where status=1 and ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by hostname "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          dataset.setValue(resultSet.getLong(2),resultSet.getString(1),"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI8018"),bundle.getString("UI8002"),bundle.getString("UI8003"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Counterpart of renderTopWebfilterSourcesBlocked for rows with status 1.
   */
  public final void renderTopWebfilterSourcesWarned()
  {
    int i=0;
    int top;

    top=((Integer)settings.get("reportTop")).intValue();
    DefaultCategoryDataset dataset=new DefaultCategoryDataset();
    try
    {
      if(settings.get("reportNetwork").equals("ALL"))
      {
        query="select s_ip,count(s_ip) as counter from webfilter where status=1 and ("+buildSourceIpCondition()+" or "+buildDestIpCondition()+") and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip "+
        "order by counter desc";
      }
      else
      {
        String selectedSubnet;
        IPAddr ipAddr;
        Hashtable subnets;
        subnets=(Hashtable)settings.get("subnets");
        selectedSubnet=(String)subnets.get(settings.get("reportNetwork"));
        ipAddr=new IPAddr(selectedSubnet);
        query="select s_ip,count(s_ip) as counter from webfilter where status=1 and ((s_ip > "+ipAddr.networkAddress()+" and s_ip < "+ipAddr.broadcastAddress()+") or " +
        "(t_ip > "+ipAddr.networkAddress()+" and t_ip < "+ipAddr.broadcastAddress()+")) and timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"' "+
        "group by s_ip "+
        "order by counter desc";
      }

      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        if(i<top)
        {
          dataset.setValue(resultSet.getLong(2),IPAddr.formatAddress(resultSet.getInt(1)),"");
        }
        i++;
      }
      statement.close();
    }
    catch(Exception exception){}

    chartImage=ChartFactory.createBarChart3D("Top "+top+" "+bundle.getString("UI8020"),bundle.getString("UI8007"),bundle.getString("UI8003"),dataset,PlotOrientation.VERTICAL,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception){}
  }

  /**
   * Pie of event rows per type over the date range only. Every returned type gets a slice, with no
   * top limit.
   */
  public final void renderEventTypeChart()
  {
    int top=((Integer)settings.get("reportTop")).intValue();
    DefaultPieDataset dataset=new DefaultPieDataset();
    // The query is built before the try; only the statement and query calls inside it can fail and
    // be swallowed.
    query="select type,count(type) as counter from event where "+
    "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"'"+
    "group by type "+
    "order by counter desc";
    try
    {
      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);
      while(resultSet.next())
      {
        // The type is read as text here, so no label table is involved.
        dataset.setValue(resultSet.getString(1),new Integer(resultSet.getInt(2)));
      }
    }
    catch(Exception exception) {}

    chartImage=ChartFactory.createPieChart3D(bundle.getString("UI5002"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception) {}
  }

  /**
   * Pie of event rows per priority code, labelled through priorityLabels. Unlike the other render
   * methods, it never reads reportTop, so it runs even when preference.xml lacks a top value.
   */
  public final void renderEventPriorityChart()
  {
    query="select priority,count(priority) as counter from event where "+
    "timestamp > '"+dateRange[0]+"' and timestamp < '"+dateRange[1]+"'"+
    "group by priority "+
    "order by counter desc";

    DefaultPieDataset dataset=new DefaultPieDataset();
    try
    {
      statement=connection.createStatement();
      resultSet=statement.executeQuery(query);

      while(resultSet.next())
      {
        if(priorityLabels.containsKey(new Integer(resultSet.getInt(1))))
          dataset.setValue((String)priorityLabels.get(new Integer(resultSet.getInt(1))),new Integer(resultSet.getInt(2)));
        else
          dataset.setValue(new Integer(resultSet.getInt(1)),new Integer(resultSet.getInt(2)));
      }

    }
    catch(Exception exception) {}

    chartImage=ChartFactory.createPieChart3D(bundle.getString("UI5004"),dataset,false,false,false).createBufferedImage(chartWidth,chartHeight);

    try
    {
      byte[] bytes=ChartUtilities.encodeAsPNG(chartImage);
      this.response.setContentType("image/png");
      this.response.setContentLength(bytes.length);
      out.write(bytes);
      out.flush();
      out.close();
    }
    catch(Exception exception) {}
  }
}
