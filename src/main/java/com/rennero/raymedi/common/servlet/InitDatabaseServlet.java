/*
 * On startup the servlet logs JVM properties and memory figures, passes the app name and web root
 * path to SetupConfig.doInit, and then, unless the "skip-db-check" init parameter is "true",
 * blocks until a database connection can be opened through ConnectionUtil. Connection failures
 * whose messages match known transient patterns are retried every 30 seconds. Any other failure,
 * or more than 50 retries, throws UnavailableException, and init then sets SetupConfig.initStatus
 * to false before rethrowing. GET and POST requests only close the response writer, so they return
 * an empty HTML body.
 */
package com.rennero.raymedi.common.servlet;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InitDatabaseServlet extends HttpServlet {

    /**
     * The logger name is the literal string shown rather than one derived from the class, so
     * logging configuration must target that exact text.
     */
    private static final Logger logger = Logger.getLogger("InitDatabaseServlet.class");

    /**
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // This must run first because getServletContext below reads the config that the base class
        // stores here.
        super.init(config);
        // print jvm properties and VM memory statistics...

        Properties p = System.getProperties();
        String nl = System.getProperty("line.separator");
        Runtime r = Runtime.getRuntime();
        StringBuilder logStr = new StringBuilder();
        logStr.append(" Printing System Properties....").append(nl);
        logStr.append("==============================").append(nl
                );
        logStr.append(p).append(nl);
        logStr.append("Available Processors=").append(r.availableProcessors()).append(nl);
        logStr.append("Max Memory =").append(r.maxMemory()).append(nl);
        logStr.append("Total Memory now = ").append(r.totalMemory()).append(nl);
        logStr.append("Free memory now = ").append(r.freeMemory()).append(nl);
        // Used memory is total minus free; for example, 512 MB total with 200 MB free logs 312 MB,
        // expressed in bytes.
        logStr.append("Used memory now =").append((r.totalMemory() - r.freeMemory())).append(nl);
        logStr.append("==============================").append(nl);
        logger.log(Level.INFO, logStr.toString());
        ServletContext ctx = this.getServletContext();
        String webRootPath = ctx.getRealPath("/");
        String appName = config.getInitParameter("appname");
        // A missing appname does not stop startup: the literal string "null" is passed on to
        // doInit, and the exception is only logged at INFO with its stack trace.
        if (appName == null) {
            appName = "null";
            Exception e = new Exception("appname paramter is not available");
            logger.log(Level.INFO, "Exception", e);
        }
        SetupConfig.doInit(appName, webRootPath);
        boolean skipCheck = false;
        String skipCheckStr = config.getInitParameter("skip-db-check");
        // Only the exact lowercase value "true" skips the check; "TRUE", any other value or an
        // absent parameter runs it.
        if ("true".equals(skipCheckStr)) {
            skipCheck = true;
        }
        try {
            if (!skipCheck) {
                ensureConnectionIsProper();
            }
        } catch (ServletException e) {
            SetupConfig.initStatus = false;
            throw (e);
        }
    }

    /**
     * Loops until ConnectionUtil.getConnection succeeds. It uses the exception message text to
     * decide between retrying and failing at once, and it opens the connection only to log driver
     * and database details before closing it.
     */
    public void ensureConnectionIsProper() throws UnavailableException {
        boolean doRetry = true;
        String errorMsg = "Sorry. Problem occured during  Database Initialization. Contact System Administrator.";
        String excStr = null;
        Connection con = null;
        int totRetries = 0;
        while (doRetry) {
            try {
                con = ConnectionUtil.getConnection();
                doRetry = false;
            } catch (Exception e) {
                // Matching is case-insensitive because the message is lowercased. "oracle
                // initialization", "tns:listener" and "poolableconnectionfactory" are treated as
                // temporary conditions.
                String excMsg = e.getMessage().toLowerCase();
                if (excMsg.contains("oracle initialization") || excMsg.contains("tns:listener")) {
                    // retry
                    totRetries++;
                    try {
                        // Each retry blocks the init thread for 30 seconds, so the worst case
                        // before giving up is 51 sleeps, about 25.5 minutes.
                        Thread.sleep(30000); // sleep for 30 seconds we will retry...
                    } catch (Exception e2) {
                        logger.log(Level.INFO, "Exception", e2);
                    }
                    logger.log(Level.INFO, ".");
                } else if (excMsg.contains("poolableconnectionfactory")) {
                    // retry 
                    totRetries++;
                    try {
                        Thread.sleep(30000); // sleep for 30 seconds we will retry...
                    } catch (Exception e2) {
                        logger.log(Level.INFO, "SQL server exception", e2);
                    }
                    logger.log(Level.INFO, ".");
                } else {
                    logger.log(Level.INFO, "Exception", e);
                    logger.log(Level.INFO, "Breaking the ensureConnectionIsProper ....");
                    // This path ends the loop without throwing, and the exception is raised after
                    // the loop so its message carries the cause text.
                    excStr = errorMsg + "\n" + e.getMessage();
                    doRetry = false;
                }
            }
            // This test runs after every attempt, but only retryable failures increase the
            // counter, so the 51st such failure throws once its sleep has finished.
            if (totRetries > 50) {
                // give up after too many retries
                logger.log(Level.INFO, "Maximum retries exceeds.............");
                throw new UnavailableException(errorMsg + "\n" + "Maximum retries exceeds....");
            }
        }
        // The loop exits only with excStr set or with getConnection having returned normally.
        if (excStr != null) {
            throw new UnavailableException(excStr);
        } else {
            // Errors while reading metadata are logged and do not fail init, and the finally block
            // closes the connection in either case.
            if (con != null) {
                try {
                    DatabaseMetaData dbmd = con.getMetaData();
                    String nl = System.getProperty("line.separator");

                    StringBuilder msgStr = new StringBuilder();
                    msgStr.append("Connection Properties: ").append(nl);
                    msgStr.append("Connection Prop: catalog = ").append(con.getCatalog()).append(nl);
                    msgStr.append("Connection Prop: driver name = ").append(dbmd.getDriverName()).append(nl);
                    msgStr.append("Connection Prop: driver version = ").append(dbmd.getDriverVersion()).append(nl);
                    msgStr.append("Connection Prop: driver major version = ").append(dbmd.getDriverMajorVersion()).append(nl);
                    msgStr.append("Connection Prop: driver minor version = ").append(dbmd.getDriverMinorVersion()).append(nl);
                    msgStr.append("Connection Prop: database product name = ").append(dbmd.getDatabaseProductName()).append(nl);
                    msgStr.append("Connection Prop: database product version = ").append(dbmd.getDatabaseProductVersion()).append(nl);
                    msgStr.append("Connection Prop: database product major version = ").append(dbmd.getDatabaseMajorVersion()).append(nl);
                    msgStr.append("Connection Prop: database product minor version = ").append(dbmd.getDatabaseMinorVersion()).append(nl);
                    logger.log(Level.INFO, msgStr.toString());
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception", e);
                } finally {
                    try {
                        con.close();
                    } catch (Exception e1) {
                        logger.log(Level.INFO, "Exception", e1);

                    }
                }

            }

        }
        // This line is reached only on success and reports how many retryable failures came before
        // the connection opened, which is zero on the first try.
        logger.log(Level.INFO, "     Total retries = " + totRetries);

    }

    /**
     * Destroys the servlet.
     */
    @Override
    public void destroy() {
    }

    /**
     * Every GET and POST ends here, so the client receives an empty text/html response. Any
     * failure is logged rather than thrown.
     */
    private static void closeResponseWriter(HttpServletResponse response) {
        try {
            response.setContentType("text/html");

            PrintWriter out = response.getWriter();
            out.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception", e);

        }
    }

    /**
     *
     *
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        closeResponseWriter(response);
    }

    /**
     *
     *
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        closeResponseWriter(response);
    }

    /**
     *
     *
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
