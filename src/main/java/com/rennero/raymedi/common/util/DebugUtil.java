/*
 * Static diagnostic helpers that turn servlet requests and sessions, JDBC connection identity,
 * thread dumps, stack traces and SQL with bound values into text or HTML. Most results go to the
 * java.util.logging logger held in `logger`; the thread dumps and HTML request output go to a
 * stream or writer the caller passes in. A static registry of CommonDebugInterface objects is
 * seeded with one CommonDebugLogManager when the class loads, and it rejects names that differ
 * only in case. setLoggerToFile redirects all logging to a file: it strips handlers from the
 * global logger and from the root found by getRootLogger, resets the LogManager, registers a
 * ShutdownHandler at most once and attaches a FileHandler. The println variants log only while
 * DBUtil.getQueryLogStatus() returns true.
 */
package com.rennero.raymedi.common.util;

import java.io.CharConversionException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;

public final class DebugUtil {

    /**
     * The logger name is the literal string "DebugUtil.class", not a class name; getRootLogger
     * starts its walk from this logger's parent.
     */
    private static final Logger logger=Logger.getLogger("DebugUtil.class"); //NOI18N
   
    private static final String lineSeparator =System.getProperty("line.separator"); //NOI18N

    /**
     * Shared registry with an initial capacity of 2. getDebugInterfaceList hands out this same
     * Vector, so callers read and can change the live registry.
     */
    private static Vector<CommonDebugInterface> debugInterfaces = new Vector<CommonDebugInterface>(2);

    public static final PrintStream console = System.out; //NOI18N

    /**
     * Set by the four-argument setLoggerToFile after it registers the ShutdownHandler, so repeated
     * calls add only one hook per class load.
     */
    private static boolean shutdownHookAdded = false;

    static{

        // A failure here is logged at INFO and not rethrown, so class initialisation still
        // succeeds even with an empty registry.
        try {
            addDebugInterface(new CommonDebugLogManager());
        } catch(Exception e) {
            logger.log(Level.INFO,"Exception",e); //NOI18N
        }

    }// eof static

    private DebugUtil() {}


    public static void addDebugInterface(CommonDebugInterface cdi) throws Exception {

        // Names are compared case-insensitively, so "Log" and "LOG" collide; the exception is
        // thrown before addElement, which leaves the registry unchanged.
        CommonDebugInterface tempCdi;
        for (int i=0; i<debugInterfaces.size(); i++) {
            tempCdi = debugInterfaces.elementAt(i);
            if (tempCdi.getDebugManagerName().equalsIgnoreCase(cdi.getDebugManagerName())) {
                throw new Exception("Duplicate name not allowed");
            }// eof if
        }// eof for
        debugInterfaces.addElement(cdi);

    }// eof addDebugInterface


    public static Vector<CommonDebugInterface> getDebugInterfaceList() {
        return debugInterfaces;
    }


    /** Provide request details */
    public static void printRequestDetails(HttpServletRequest request){

        StringBuilder sb = null;

        try {

            // If getRequestDetails throws, sb is never assigned, so the catch block sees null. It
            // sees a built text only when the log call itself failed.
            sb = getRequestDetails(request);
            logger.log(Level.INFO, sb.toString());

        } catch(Exception e) {

            if (sb == null) {
                logger.log(Level.INFO, "sb is null due to execpetion ...");
            } else {
                logger.log(Level.INFO, sb.toString());
            }

            // A null message becomes an empty string so that the indexOf check below cannot fail.
            String exmsg = e.getMessage();
            if (exmsg == null) {
                exmsg = "";
            }// eof if
            // A CharConversionException whose message mentions isHexDigit is logged as a one-line
            // warning without the stack trace; every other exception is logged with its trace.
            if (e instanceof CharConversionException && exmsg.indexOf("isHexDigit")>=0) {
                // Only a warning for hex decoding problems
                logger.log(Level.INFO, "WARNING: "+e); //NOI18N
            } else {
                logger.log(Level.INFO, "Exception",e); //NOI18N
            }// edl

        }// eof try

    }// eof printRequestDetails




    /**
     * Builds plain text with the context path, URL, headers, parameters and attributes, each entry
     * written as name=value and ended by the platform line separator. For multi-valued headers and
     * parameters, getHeader and getParameter give only the first value.
     */
    public static StringBuilder getRequestDetails(HttpServletRequest request){

        StringBuilder sb = new StringBuilder(1024);


        // ---------------------------------- //
        // add few defensive code
        // ---------------------------------- //
        if (request == null) {
            // A null request gives a single warning line instead of an exception, so
            // printRequestDetails can still log something.
            sb.append("WARNING:  request parameter is null."); //NOI18N
            return sb;
        }
        // ---------------------------------- //

        sb.append("Context Path=").append(request.getContextPath()); //NOI18N
        sb.append(lineSeparator);

        sb.append("Request URL=").append(request.getRequestURL()); //NOI18N
        sb.append(lineSeparator);

        sb.append("Header Names").append(lineSeparator); //NOI18N
        Enumeration headerNamesEnum = request.getHeaderNames();
        while(headerNamesEnum.hasMoreElements()){
            String name = (String)headerNamesEnum.nextElement();
            String value = request.getHeader(name);
            sb.append(name).append("="); //NOI18N
            sb.append(value).append(lineSeparator);
        }// edl


        sb.append("Parameters").append(lineSeparator); //NOI18N
        Enumeration paramNamesEnum = request.getParameterNames();
        while(paramNamesEnum.hasMoreElements()){
            String name = (String)paramNamesEnum.nextElement();
            String value = request.getParameter(name);
            sb.append(name).append("="); //NOI18N
            sb.append(value).append(lineSeparator);
        }// edl

        sb.append("Attributes").append(lineSeparator); //NOI18N
        Enumeration attnamesEnum = request.getAttributeNames();
        while(attnamesEnum.hasMoreElements()){
            String name = (String)attnamesEnum.nextElement();
            // Attribute values are rendered with toString.
            String value = request.getAttribute(name).toString();
            sb.append(name).append("="); //NOI18N
            sb.append(value).append(lineSeparator);
        }// edl

        return sb;
    }


    /** Prints Request details in HTML format  */
    public static void printRequestDetailsInHtml(HttpServletRequest request, Writer out){

        // Builds two HTML tables, Parameters then Attributes, in memory and writes them with a
        // single write call. Parameter names and values pass through escapeHtml. The writer is
        // neither flushed nor closed, so the caller keeps ownership of it.
        StringBuilder sb = new StringBuilder(1024);
        sb.append("<table><br><tr><td colspan=2>"); //NOI18N
        sb.append("Parameters"); //NOI18N
        sb.append("</td></tr><br>"); //NOI18N

        Enumeration paramNamesEnum = request.getParameterNames();
        while(paramNamesEnum.hasMoreElements()){
            String name = (String)paramNamesEnum.nextElement();
            String value = request.getParameter(name);
            sb.append("<tr><td>").append(StringEscapeUtils.escapeHtml(name)).append("</td>"); //NOI18N
            sb.append("<td>").append(StringEscapeUtils.escapeHtml(value)).append("</td></tr><br>"); //NOI18N
        }// edl
        sb.append("</table>"); //NOI18N


        sb.append("<table><br><tr><td colspan=2>"); //NOI18N
        sb.append("Attributes"); //NOI18N
        sb.append("</td></tr><br>"); //NOI18N
        Enumeration attnamesEnum = request.getAttributeNames();
        while(attnamesEnum.hasMoreElements()){
            String name = (String)attnamesEnum.nextElement();
            String value = request.getAttribute(name).toString();
            sb.append("<tr><td>").append(name).append("</td>"); //NOI18N
            sb.append("<td>").append(value).append("</td></tr><br>"); //NOI18N
        }// edl
        sb.append("</table>"); //NOI18N
        // If the write fails, the built HTML is logged instead, so the details are not lost.
        try {
            out.write(sb.toString());
        } catch(Exception e) {
            logger.log(Level.INFO, sb.toString());
            logger.log(Level.INFO,"Exception",e); //NOI18N
        }// edl

    }// eof printRequestDetailsInHtml


    public static void printSessionDetails(HttpSession session){

        StringBuilder sb = new StringBuilder(1024);

        // The timeout is given in seconds, as returned by HttpSession.getMaxInactiveInterval.
        sb.append("MaxInactiveInterval=").append(session.getMaxInactiveInterval()); //NOI18N
        sb.append(lineSeparator);

        sb.append("Attributes").append(lineSeparator); //NOI18N
        Enumeration attnamesEnum = session.getAttributeNames();
        while(attnamesEnum.hasMoreElements()){
            String name = (String)attnamesEnum.nextElement();
            String value = session.getAttribute(name).toString();
            sb.append(name).append("="); //NOI18N
            sb.append(value).append(lineSeparator);
        }// edl
        // If the first log call throws, the text is logged once more, followed by the exception.
        try {
            logger.log(Level.INFO, sb.toString());
        } catch(Exception e) {
            logger.log(Level.INFO, sb.toString());
            logger.log(Level.INFO,"Exception",e); //NOI18N
        }// edl

    }// eof printSessionDetails



    /** Find username for a connection */
    public static String getConnectionDetails(Connection conn){

        // A null connection gives a fixed message with a leading space instead of an exception.
        if (conn==null){
            return " connection is null";
        }

        String username = null;
        ResultSet rs = null;

        try {

            // When the database type is nonzero, the user name comes from the JDBC metadata and is
            // returned at once; rs stays null, so the finally block has nothing to close.
            if (ConnectionUtil.databaseType != 0) {
                DatabaseMetaData meta = conn.getMetaData();
                return meta.getUserName();
            }// eof if


            // This will work only in mysql server
            rs = DatabaseUtil.getResultSet(conn, "SELECT DATABASE() FROM DUAL"); //NOI18N
            // For database type 0, the first column of the single row is the current database name
            // reported by DATABASE(); an empty result gives the placeholder text.
            if (rs.next()) {
                username = rs.getString(1);
            } else {
                username="Invalid ...";
            }// else


        } catch (Exception e){

            // Any exception is replaced by fixed text and is not logged, so callers always get a
            // string back.
            username = "Error in getting the username for the connetion"; //NOI18N

        }finally{

            // Only the result set is closed here; a failure to close it is logged and not thrown.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e){
                    logger.log(Level.INFO,"Exception",e); //NOI18N
                }// edl
            }// eof if

        }// eof try

        return username;

    }// eof getConnectionDetails



    /** Mainly for jsp pages printing string arrays */
    public static void printData(String msg,String[] strarray){
        // Formats the array as msg followed by a bracketed list: for msg "ids" and {"1","2"} the
        // output is "ids [ 1 , 2] ", an empty array gives "ids [] ", and a null array gives "ids
        // strarray is null".
        StringBuilder sb = new StringBuilder(1024);
        if (strarray !=null){
            sb.append(msg);
            sb.append(" [" ); //NOI18N
            for(int i=0;i<strarray.length;i++){
                if (i != 0){
                    sb.append(" ,"); //NOI18N
                }// eof if
                sb.append(" ").append(strarray[i]); //NOI18N
            }// eof for
            sb.append("] "); //NOI18N
        }else{
            sb.append(msg).append(" strarray is null"); //NOI18N
        }
        //----------
        logger.log(Level.INFO, sb.toString());
    }// eof printData


    public static void println(String msg,String[] strarray){

        // Same query-log switch as the one-argument println; when it is off, nothing is built or
        // logged.
        if (DBUtil.getQueryLogStatus()){
            printData(msg, strarray);
        }
    }// eof println



    public static void println(String msg){
        if (DBUtil.getQueryLogStatus()) {
            logger.log(Level.INFO, msg);
        }
    }




    /** Returns the keys of the map as a comma separated list */
    public static String getKeyListString(Map map) {

        // Keys appear in the map's own iteration order, joined by commas with no spaces: keys a
        // and b give "a,b", and an empty map gives "".
        Set set = map.keySet();
        Object[] arr = set.toArray();
        StringBuilder sb = new StringBuilder(1024);
        for (int i=0; i<arr.length; i++) {
            if (i!=0) {
                sb.append(",");
            }// edl
            sb.append(arr[i]);
        }// edl
        return sb.toString();
    }// eof


    /**
       Sort order is on thread name. Threads with same name sorted on threadID.
    **/
    private final static Comparator<Thread> threadComparator = new Comparator<Thread> () {

            public int compare(Thread o1, Thread o2) {

                int r = 0;
                // Names are ordered first, with ties broken by thread id. Because the comparator
                // is used as a TreeMap ordering, two threads that compare equal would collapse
                // into one entry, so the id tie-break keeps same-named threads distinct.
                if ((r=o1.getName().compareTo(o2.getName())) == 0) {
                    return Long.valueOf(o1.getId()).compareTo(o2.getId());
                }
                return r;

            }// eof method compare

        };// eof threadComparator





    public static void printThreadDumpInText(PrintStream out) {

        Map<Thread, StackTraceElement[]> threadStackMap =
            new TreeMap<Thread, StackTraceElement[]> (threadComparator);
        // Takes one snapshot of all stack traces into a name-sorted map, so the summary and the
        // trace sections list the same threads in the same order.
        threadStackMap.putAll(Thread.getAllStackTraces());

        // Dump thread summary
        out.println("   Thread Summary:");
        out.println(lineSeparator);

        // The summary is numbered from 1. println plus lineSeparator leaves a blank line after
        // every entry.
        int i=1;
        for (Thread thread: threadStackMap.keySet()){
            out.println(" " + i + " "
                        + "ID: " + thread.getId()+ " "
                        + "Name: " + thread.getName()+ " "
                        + "State:" + thread.getState() + " "
                        + "Priority:" + thread.getPriority() + " "
                        + "Daemon:" + thread.isDaemon() + "   "
                        );
            out.println(lineSeparator);
            i++;
        }// edl
        out.println(lineSeparator);

        // dump thread stacktrace
        out.println(" Stack Trace of JVM:");
        out.println(lineSeparator);
        for (Thread thread: threadStackMap.keySet()){
            out.println(" id:" + thread.getId() +" name:" + thread.getName());
            out.println(lineSeparator);

            // The array comes from the snapshot; it may be empty for a thread that had no frames
            // at that moment, in which case only the header lines print.
            StackTraceElement[] stes = threadStackMap.get(thread);
            for (StackTraceElement ste : stes){
                out.println(" at "  +  ste +" "  + lineSeparator );
            }// EOF FOR
            out.println(lineSeparator);
        }// edl
        out.println(lineSeparator);

    }// eof



    public static void printThreadDumpInHtml(PrintWriter out) {

        Map<Thread, StackTraceElement[]> threadStackMap =
            new TreeMap<Thread, StackTraceElement[]> (threadComparator);
        // Same sorted snapshot as the text dump. Each name in the summary links to an anchor named
        // by the thread id in the trace section below.
        threadStackMap.putAll(Thread.getAllStackTraces());

        // Dump thread summary
        out.write(""
                  +"     <HTML> \t"
                  +"     <BODY> \t"
                  +"     <h2>Thread Summary:</h2>\t"
                  +"     <table border=\"1\" cellpadding=\"5\" cellspacing=\"5\">\t"
                  +"       <tr>\t"
                  +"         <th>Thread</th>\t"
                  +"         <th>State</th>\t"
                  +"         <th>Priority</th>\t"
                  +"         <th>Daemon</th>\t"
                  +"       </tr>"
                  );
        out.write (lineSeparator);


        int i=1;
        for (Thread thread: threadStackMap.keySet()){
            // Rows alternate in colour: odd counts (1, 3, …) get the blue row and even counts get
            // the white row.
            if (i%2 == 0) {
                out.write("\n"+"<tr bgcolor=#FFFFFF >");
            } else {
                out.write("\n"+"<tr bgcolor=#99CCFF>");
            }
            out.write(
                      ""
                      +"     <td   valign=top>"
                      +"<a href=\"#"+thread.getId()+"\">"+thread.getName()+"</a>"
                      +"</td>\t"
                      +"           <td>" +thread.getState()+"</td>\t"
                      +"           <td>" +thread.getPriority()+"</td>\t"
                      +"           <td>" +thread.isDaemon()+"</td>"
                      +"   </tr>"
                      );
            out.write (lineSeparator);
            i++;
        }// edl
        out.write("     </table>");
        out.write (lineSeparator);


        // dump thread stacktrace
        out.write(" <h2>Stack Trace of JVM:</h2>");
        out.write (lineSeparator);
        for (Thread thread: threadStackMap.keySet()){
            // The anchor name is the thread id, which matches the "#id" link written in the
            // summary row.
            out.write ("<h4><a name=\""+thread.getId()+"\">"
                       + thread.getName()
                       +"</a></h4>");
            out.write (lineSeparator);
            out.write ("<pre>");
            StackTraceElement[] stes = threadStackMap.get(thread);
            for (StackTraceElement ste : stes){
                out.write (" at "  +  ste +"<br>"  + lineSeparator );
            }// EOF FOR
            out.write ("</pre>");
        }// edl
        out.write(""
                  +"</BODY>"
                  +"     </HTML>"
                  );
        out.write (lineSeparator);

    }// eof



    /** Take Exception information in form of String */
    public static String getStacktraceAsString(Throwable tr) {
        StackTraceElement [] arr = tr.getStackTrace();

        StringBuilder sb = new StringBuilder(2048);
        // A null message is appended as the text "null", then the throwable's toString, then the
        // frames one per line.
        sb.append(tr.getMessage());
        sb.append("\n");
        sb.append(tr.toString());
        sb.append(": at\n"); //NOI18N
        // Only the first level details are shown, the last frames are skipped for long traces
        int end = (arr.length<9)? (arr.length - 1): (arr.length - 5);
        if (end > arr.length) {
            end = arr.length;
        }// eof if
        for (int i=0; i<=end; i++) {
            // A failure while formatting one frame is logged, and the loop still writes the
            // newline and moves on to the next frame.
            try {


                if (arr[i] != null) {
                    sb.append(arr[i].toString());
                } else {
                    sb.append("...null..."); //NOI18N
                }// eof if
            } catch(Exception e) {
                logger.log(Level.INFO,"Exception while taking the stacktrce..."); //NOI18N
            }// edl
            sb.append("\n");
        }// eof for
        if (arr.length > end) {
            sb.append("..."); //NOI18N
        }// edl

        return sb.toString();
    }// eof




    public static Logger getRootLogger() {
        Logger logger= DebugUtil.logger.getParent();
        Logger parent_logger=null;

        // Climbs from this logger's parent to the first ancestor with no parent, which is the
        // LogManager root in a standard setup.
        while (logger != null && (parent_logger = logger.getParent()) != null) {
            logger=parent_logger;
        }// edl
        // If this logger has no parent, it is returned itself, so the result is never null.
        if (logger == null) {
            logger = DebugUtil.logger;
        }
        return logger;
    }// eof getRootLogger

    public static void setLoggerToFile(String pattern) {

        // Following FileHandler semantics, limit 0 means no size limit, a count of 1 means a
        // single file, and append false truncates any existing file.
        int limit = 0; // unlimited size
        int count = 1;
        boolean append=false;
        setLoggerToFile(pattern,limit,count,append);

    }// eof setLoggerToFile



    /**
       Removes all handlers of the global and root loggers, resets the
       log manager and logs to the given file pattern.
    **/
    public static void setLoggerToFile(String pattern,int limit,int count,boolean append) {

        // Delete global logger handlers
        Logger globallogger=Logger.getLogger("global");
        // Handlers are removed from the logger named "global" as well as from the root.
        Handler arr[] = globallogger.getHandlers();
        for (int i=0;i<arr.length;i++) {
            globallogger.removeHandler(arr[i]);
        }// edl

        Logger root_logger = DebugUtil.getRootLogger();

        // close all existing handler. This is done as we are going to reset
        Handler [] handlerArray = root_logger.getHandlers();
        // Root handlers are closed before they are removed, so that open log files are released.
        for (int i=0; i<handlerArray.length; i++) {
            handlerArray[i].close();
        }// edl

        // Remove all handlers that are already there

        handlerArray = root_logger.getHandlers();
        for (int i=0; i<handlerArray.length; i++) {
            root_logger.removeHandler(handlerArray[i]);
        }// edl


        // Reset the LogManager
        LogManager logMgr = LogManager.getLogManager();
        // LogManager.reset removes and closes the handlers of every logger and restores the
        // default levels before the new file handler is attached.
        logMgr.reset();

        //  Add this shutdown handler only if shutdown hook is not added
        if (!DebugUtil.shutdownHookAdded) {
            Runtime.getRuntime().addShutdownHook(new ShutdownHandler());
            DebugUtil.shutdownHookAdded = true;
        }// eof if


        Handler handler;
        try {

            // The pattern follows FileHandler pattern syntax, and records are formatted with
            // SimpleFormatter.
            handler = new FileHandler(pattern,limit,count,append);
            handler.setFormatter(new SimpleFormatter());
            root_logger.addHandler(handler);

        } catch(Exception e) {
            // The error is also printed to System.out, because after the reset the root may have
            // no handler left to show the SEVERE record.
            console.println("SEVERE exception .... " + e.getMessage()); //NOI18N
            logger.log(Level.SEVERE, "Exception",e); //NOI18N
        }// edl

    }// eof setLoggerToFile



    public static void printQuery(String query,Object[] arr) {
        // Null elements stay null in the String array, so they are substituted as 'null' in the
        // logged SQL.
        String values[] = new String[arr.length];
        for (int i=0; i<values.length; i++) {
            if (arr[i] != null) {
                values[i]=arr[i].toString();
            }
        }// edl
        printQuery(query, values);
    }// eof printQuery


    public static void printQuery(String query,String[] arr){
        String sql=query;
        try {


            for (String s : arr) {
                // Each value replaces the next ? in order, wrapped in single quotes: "a=? and b=?"
                // with {"1","x"} gives "a='1' and b='x'". replaceFirst reads $ and \ in the
                // replacement specially, so such a value can throw; that exception is caught below
                // and logged instead of the SQL.
                sql = sql.replaceFirst("\\?", "'" + s + "'"); //NOI18N
            }// edl
            logger.log(Level.INFO, sql);
        } catch(Exception e) {
            // Defensive code
            logger.log(Level.INFO,"Exception",e); //NOI18N
        }// edl

    }// eof


}// eof DebugUtil
