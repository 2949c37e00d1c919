/*
 * Holds application-wide settings in static fields, filled by a static initializer and by doInit.
 * When the raymedi.app.path system property is set, loading the class runs doInit on that path's
 * web directory. doInit resolves the application, web, dev_help and sqlscript directories, detects
 * the web server from system properties, and sets catalina.home for servers other than Tomcat. It
 * then fills the debug IP, domain and download lists through loadDebugSettings.
 * updateDefaultMailConfig separately refreshes the shared defaultSendMailConfig from the
 * project_properties table.
 */
package com.rennero.raymedi.common.util;

import com.rennero.raymedi.common.base.InitUserActionInterface;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the application-wide setup configuration, initialized once at startup.
 */
public final class SetupConfig {
	
	public static boolean initStatus = true;
	public static String res_main_title;				   //  page main heading.
	public static String res_full_title;                   //  page title used in top of page.
	public static PrintStream console;
	public static PrintStream console_err;

	// controls printing of the DBCP status
	public static boolean is_enable_dbcpstatus=true;
	
	/**
	 * Used when building the multi-line setup text that doInit logs.
	 */
	private static String lineSeparator = System.getProperty("line.separator");
	
	public static InitUserActionInterface initUserActionInterface = null;
	
	// detected web server type, set by doInit
    private static boolean sunWebAppServer =false;
    private static boolean ibmWebSphere = false;
    private static boolean weblogic = false;
    /**
     * Set only when none of the other server markers is present. Each doInit call that does not
     * throw sets at most one of the four flags.
     */
    private static boolean tomcatWebServer = false;
	
	/**
	 * Captured when the class is initialized, so it marks the first use of SetupConfig.
	 */
	public static Date app_uptime = new Date();
	
	public static String app_short_name = null;
	public static String app_home = null;
	public static String PRODUCT_NAME  = null;
	public static  String APPLICATION_CONTEXT_NAME = null;

	public static boolean httpsEnabled = false;
	
    public static String AUTH_TYPE = "default";
	    
    private static Logger logger = Logger.getLogger("SetupConfig.class");

	public static String appDir = null;
	public static String webDir = null;
	public static String devHelpDir = null;
	public static String sqlScriptDir = null;
	/**
	 * The static block sets this to 25 again. getDefaultRowCount returns it.
	 */
	public static int default_report_numRows = 25;
	
	/**
	 * Filled by loadDebugSettings. These lists stay null until doInit has run.
	 */
	public static String[] debugAllowedIPAddressList = null;
	public static String[] debugAllowedDomainList	= null;
	
	// only when this flag is true , it will check to verify the tenant name
	public static boolean IS_MULTI_TENANT_ENABLED = false;
	
	public static int MULTI_TENANT_TYPE = 0;
	
	public static String ETCD_DISCOVERY_URL = null;

	// host used for the standalone version
	public  static String standalone_tenant_host = "my.host.com";
	
	/**
	 * Holds a "GMT"-prefixed offset string, or null when none is set.
	 */
	private static String standaloneTimezone = null;

	public  static boolean tenant_host_strict = true;
	public  static boolean tenant_allow_localhost = false;
	public  static boolean common_build_xml_exists = false;
	
	public  static String http_proxy_host = "";
	public  static int  http_proxy_port = 0;

    /**
     * A single shared instance. updateDefaultMailConfig changes its fields in place, so code
     * holding this reference sees the new values.
     */
    public static SendMailConfig defaultSendMailConfig = new SendMailConfig();
    public static boolean callSmartReport = false;
    public static boolean isUTCEnabled = false;
    public static boolean isDataSecurityEnabled = false;
    public static String deviceUUID = "";
    public static boolean securityEnforcement = false;

	public static boolean connection_standalone = true;

	static {

		// doInit can run here because logger and lineSeparator are declared above this block and
		// are already initialized. The product name is the literal text "null". With
		// raymedi.app.path=/opt/rm, f1 becomes /opt/rm/web/base_product/null/dev_help, with
		// /opt/rm/web/../dev_help as the fallback. If doInit throws, class initialization fails
		// and SetupConfig cannot be used.
		String raymediAppPath = System.getProperty("raymedi.app.path");
		if(raymediAppPath != null) doInit("null", raymediAppPath + File.separator + "web");
		
		
		// The path is relative to the process's working directory, not to the application
		// directories.
		File cbFile = new File("../../RayMedi_common/build.xml");
	
		
		if ( cbFile.exists() ) common_build_xml_exists = true;

		
		connection_standalone=true;
		
		console = System.out;
		console_err = System.err;
		res_main_title = "default";
		res_full_title = "default";
		default_report_numRows = 25;
	}
	
	/*
	 *  Private constructor , all are static methods accessible without object creation.
	 */
	private SetupConfig()
	{					
		
	}

	/**
		Resolves the application directories from the servlet path and detects
		the web server in use. Throws a RuntimeException when no dev_help
		directory can be found.
	 */
	 public static void doInit(String productName, String servletPath) {        
		// collects the setup details that are logged at the end
		
		StringBuilder sb = new StringBuilder(1024);
	
		sb.append(lineSeparator);
		
		// The product-specific location is tried first. When it exists, base_dir is
		// servletPath/base_product/productName.
		File f1 = new File(servletPath + File.separator + "base_product"
				+ File.separator + productName + File.separator
				+ "dev_help");
		
		File f2 = null;
		String base_dir = null;
		
		
		if (f1.exists()) {
			base_dir = servletPath + File.separator 
			+ "base_product"
			+ File.separator + productName; 
		} else {
			// The fallback looks for dev_help one level above servletPath, and base_dir becomes
			// servletPath/..
			f2 = new File(servletPath + File.separator + ".." + File.separator + "dev_help");
			
			if (f2.exists()) {
				base_dir = servletPath  + File.separator + "..";
			} else {
				// Neither dev_help directory exists. Both candidate paths are logged before the
				// RuntimeException stops initialization.
				logger.log(Level.INFO,"SetupConfig  servletPath="+servletPath);
				try{
					logger.log(Level.INFO,"f1 ="+f1.getAbsolutePath());
				}catch(Exception e){
					logger.log(Level.INFO,"Exception",e);
				}
				try{
					logger.log(Level.INFO,"f2 ="+f2.getAbsolutePath());
				}catch(Exception e1){
					logger.log(Level.INFO,"Exception",e1);
				}
				throw new RuntimeException(
						"Could not able to get the base_dir");
			}
		}
		
		// Paths are joined, not normalized. With servletPath /opt/rm/web, appDir is
		// "/opt/rm/web/.." and webDir is "/opt/rm/web".
		webDir = servletPath;
		appDir = servletPath + File.separator + "..";
		// Both directories end with a separator, so callers can append file names directly.
		devHelpDir = base_dir + File.separator + "dev_help" + File.separator;
		sqlScriptDir = base_dir + File.separator + "sqlscript" + File.separator;
        

		// This sets a system property for the whole JVM, not just for this application.
		System.getProperties().setProperty(
				"org.webmacro.LogLevel","ERROR");
		
		// Servers are detected by marker system properties in this order: instance root, WebSphere
		// repository root, WebLogic home, then Tomcat. The first match wins.
		if (System.getProperty("com.sun.aas.instanceRoot") != null) {
			
			// catalina.home is placed next to the instance root, under its parent directory's
			// RayMediHQ/tomcat.
			String catalinaHome = System.getProperty("com.sun.aas.instanceRoot") + File.separator + ".." + File.separator 
				+ "RayMediHQ" + File.separator + "tomcat";
			logger.log(Level.INFO,"SetupConfig - com.sun.aas.instanceRoot="+System.getProperty("com.sun.aas.instanceRoot"));
			logger.log(Level.INFO,"SetupConfig - setting is_sunwebappserver=true");
			logger.log(Level.INFO,"SetupConfig - setting catalina.home="+catalinaHome);

			sunWebAppServer = true ;

			System.setProperty("catalina.home",catalinaHome);
			
			
		} else if (System.getProperty("was.repository.root") != null){
			
			// This relative path resolves against the process's working directory.
			String catalinaHome = "." + File.separator + "base_product" +  File.separator + "tomcat" ;
		
			File thisDir = new File(".");
			
			String tdir = null;
			
			try{
				tdir = thisDir.getAbsolutePath();
			}catch(Exception e){
				logger.log(Level.INFO,"Exception",e);
			}
			
			logger.log(Level.INFO,"SetupConfig - was.repository.root="+System.getProperty("was.repository.root"));
			logger.log(Level.INFO,"SetupConfig - this.dir ="+tdir);
				
			logger.log(Level.INFO,"SetupConfig - setting is_ibmwebsphere=true");
			logger.log(Level.INFO,"SetupConfig - setting catalina.home="+catalinaHome);

			ibmWebSphere = true;

			System.setProperty("catalina.home",catalinaHome);
		}else if(System.getProperty("weblogic.home") != null ) {
			//  Weblogic part
			weblogic=true;
			
			File thisDir = new File(".");
			
			// This stays "." if the absolute path cannot be resolved.
			String catalinaHome = ".";
			
			try {
				catalinaHome = thisDir.getAbsolutePath();
			} catch (Exception e){
				logger.log(Level.INFO, "Exception",e );
			}
			
			System.setProperty("catalina.home", catalinaHome + File.separator 
					+ "base_product" + File.separator + "tomcat");
		}

		else {
			// For Tomcat, catalina.home is left as the container set it and is only reported.
			sb.append("SetupConfig - assumed the web server is tomcat").append(lineSeparator);
			sb.append("SetupConfig - catalina.home value is ").append(System.getProperty("catalina.home")).append(lineSeparator);
			
			tomcatWebServer = true;
		}
		
		sb.append("** appDir=").append(appDir).append(lineSeparator);
		sb.append("** webDir=").append(webDir).append(lineSeparator);
		sb.append("** devHelpDir=").append(devHelpDir).append(lineSeparator);
		sb.append("** sqlScriptDir=").append(sqlScriptDir).append(lineSeparator);
		
		sb.append("** catalina.home=").append(System.getProperty("catalina.home")).append(lineSeparator);
		
		// Logged at FINE, so the text is hidden at the default INFO level.
		logger.log(Level.FINE,sb.toString());
		// This runs last because the default download directory is derived from the catalina.home
		// set above.
		loadDebugSettings();
	}	
	
	public static boolean isSunWebAppServer() {
		return sunWebAppServer;
	}

	
	public static boolean isIBMWebSphere() {
		return ibmWebSphere;
	}

	
	public static boolean isTomcatWebServer() {
		return tomcatWebServer;
	}

	
	public static int getDefaultRowCount(){
		return default_report_numRows;
	}
	
	public static boolean isWeblogic(){
		return weblogic;
	}

    public static void setInitUserActionInterface(InitUserActionInterface initUserActionInterface) {
       SetupConfig.initUserActionInterface = initUserActionInterface;
    }

    /**
     * For example, "+05:30" becomes "GMT+05:30". A null or empty string clears the value to null.
     */
    public static void setStandaloneTimezone (String timestring ) {

		if (timestring != null  && timestring.length() > 0) {
			standaloneTimezone = "GMT" + timestring ;
		} else {
			standaloneTimezone = null;
		}
	}
	
	public static String  getStandaloneTimezone() {
		return standaloneTimezone ;
	}


/**
 * Either all six fields of defaultSendMailConfig are written or none are. The writes follow the
 * query loop, and any exception from the connection, query, decryption or port parsing is only
 * logged at SEVERE. A property with no row keeps the local default (host "", user "", password "",
 * TLS true, port 465), and that default then replaces the config's value.
 */
public static void updateDefaultMailConfig() {
		
		try (Connection conn = ConnectionUtil.getConnection()) {
			String name, value;
		
			String host = "";
			String uid = "";
			String pwd = "";
			boolean tlsEnabled = true;
			int  portno = 465;
			
			String q = "select PROP_NAME,PROP_VALUE FROM project_properties where  PROP_NAME in ('SMTP_HOST_NAME','SMTP_AUTH_USER','SMTP_AUTH_PWD'," + 
				"'MAIL_PORT_NO','SMTP_TLS_STATUS')";						

			try (ResultSet rs = DatabaseUtil.getResultSet(conn, q)) {
				
				// If a property name appears in more than one row, the last row read wins.
				while (rs.next()) {

					name = rs.getString("PROP_NAME");
					value = rs.getString("PROP_VALUE");

					switch (name) {

						case "SMTP_HOST_NAME":

							host = value;
							break;

						case "SMTP_AUTH_USER":

							uid = value;
							break;

						case "SMTP_AUTH_PWD":

							pwd = SendMailConfig.getDecryptedPwd(value);
							break;

						case "SMTP_TLS_STATUS":

							// Any value other than "true", ignoring case, including null, disables
							// TLS.
							tlsEnabled = Boolean.parseBoolean(value);
							break;

						case "MAIL_PORT_NO":

							// A blank port keeps 465. A non-numeric value throws
							// NumberFormatException, which the outer catch logs, leaving the
							// config unchanged.
							if (value != null && value.trim().length() > 0) {
								portno = Integer.parseInt(value);
							}
								
							break;
					}
				}

				// Authentication is required exactly when the user is not the empty string. A null
				// user value also counts as required.
				boolean authreq = !"".equals(uid);

				SetupConfig.defaultSendMailConfig.SMTP_HOST_NAME = host;
				SetupConfig.defaultSendMailConfig.SMTP_AUTH_USER = uid;
				SetupConfig.defaultSendMailConfig.SMTP_AUTH_PWD = pwd;
				SetupConfig.defaultSendMailConfig.SMTP_AUTH_REQUIRED = authreq;
				SetupConfig.defaultSendMailConfig.SMTP_TLS_ENABLED = tlsEnabled;
				SetupConfig.defaultSendMailConfig.SMTP_PORT = portno;
			}
		
		} catch (Exception e) {
			
			logger.log(Level.SEVERE, "exception", e);
		}
	}
		

	/**
	 * The debug pages' settings from dev_help/db_config.ini, as comma lists: debug_allowed_ip_list
	 * (default: this machine), debug_allowed_domain_list (default localhost) and download_map
	 * (alias=directory; default logs=the container's logs directory).
	 */
	private static void loadDebugSettings() {
		// A setting that is missing or empty falls back to the default list shown.
		debugAllowedIPAddressList = getDebugSetting("debug_allowed_ip_list", "127.0.0.1,0:0:0:0:0:0:0:1");
		debugAllowedDomainList = getDebugSetting("debug_allowed_domain_list", "localhost");
		// The log directory uses catalina.base, then catalina.home, then "."; for example,
		// catalina.base=/srv/tc gives /srv/tc/logs.
		String logs = System.getProperty("catalina.base", System.getProperty("catalina.home", ".")) + File.separator + "logs";
		for (String entry : getDebugSetting("download_map", "logs=" + logs)) {
			// Entries with no '=' or with '=' first are skipped. The split is at the first '=', so
			// "logs=/a=b" maps "logs" to "/a=b".
			int eq = entry.indexOf('=');
			if (eq > 0) {
				CommonUtil.download_map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
			}
		}
	}

	private static String[] getDebugSetting(String name, String defaultValue) {
		String v = ConnectionUtil.getDBConfigProperty(name);
		return (v == null || v.isEmpty() ? defaultValue : v).split("\\s*,\\s*");
	}
}
