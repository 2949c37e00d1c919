/*
 * Generates Tomcat configuration from db_config.ini in a base directory. dbconfigProcess reads
 * database settings through DatabaseConfigGen and, unless the local flag is set, fills
 * placeholders in the server.xml template. It then regenerates the WebReporter context file and
 * the ROOT index page, copies quartz.properties into the web application's classes folder, and
 * writes a batch file. Templates are looked for first under ../package/tomcat and then under
 * ../../tomcat, while outputs always go under ../../tomcat. main sets basedir and the local flag
 * from the command-line arguments.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.DatabaseConfigGen;

import java.io.File;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbconfigGenerator {

	private static final Logger LOGGER = Logger.getLogger("DbconfigGenerator.class");
	/**
	 * Set for a local run; the DB connection values in server.xml are then
	 * not replaced.
	 */
	private boolean local = false;

	public void dbconfigProcess(String basedir) throws Exception {
		String dbname = "raymedi",webappname = "##app.webappname##";
		String appWebappname = "WebReporter";
		String dbConfigPath = "db_config.ini";
		DatabaseConfigGen g = new DatabaseConfigGen();
		g.loadConfigFile(basedir + File.separator + dbConfigPath);

		// ds_enabled switches which property names supply the database user and password: the
		// secured_ ones when it is "true", in any case, and the plain ones otherwise.
		boolean isDataSecurityEnabled = "true".equalsIgnoreCase(g.getProperty("ds_enabled"));

		// No config ids are passed to the template conversion.
		String[] configidlist = new String[0];

		File f = new File(basedir + File.separator + "../package/tomcat/conf/server.xml.template");
		if (!local) {
			if (!f.exists()) {
				f = new File(basedir + File.separator + "../../tomcat/conf/server.xml.template");
			}

			String passwordProperty = isDataSecurityEnabled ? "secured_password" : "Password";
			String databasePasswordValue = g.getProperty(passwordProperty);
			// The literal checked here, a null value and an empty value all become an empty
			// password.
			if ("Fiduciary".equals(databasePasswordValue) || databasePasswordValue == null
					|| "".equals(databasePasswordValue)) {
				databasePasswordValue = "";
			}

			String userNameProperty = isDataSecurityEnabled ? "secured_user_name" : "User_Name";
			String databaseUsernameValue = g.getProperty(userNameProperty);
			// Only an empty user name falls back to "sa"; a missing property stays null.
			if ("".equals(databaseUsernameValue)) {
				databaseUsernameValue = "sa";
			}


	        String baseProduct = g.getProperty("BaseProduct");
	        String portNo = g.getProperty("PortNo");
	        String instanceName = g.getProperty("InstanceName");
	        String tempWeborder = g.getProperty("Is_weborder");
	        String isWebOrder = "false";
	        // Only the exact value "1" enables web order; anything else, including null, gives
	        // "false".
	        if ("1".equals(tempWeborder)) {
	            isWebOrder = "true";
	        }
	        String baseDBName = g.getProperty("Database_Name");
	
	        // For the DE base product the database name is always forced to the fixed dbname.
	        if ("DE".equalsIgnoreCase(baseProduct)) {
	            if (!dbname.equalsIgnoreCase(baseDBName)) {
	                baseDBName = dbname;
	            }
	        }
			// Parts are joined by commas in a fixed order, e.g. "DE,raymedi,SQL1,true,1433"; a
			// missing property appears as the text "null".
			String tempDatabaseConfigValue = baseProduct + "," + baseDBName + "," + instanceName + "," + isWebOrder
					+ "," + portNo;

            Vector vec = new Vector();
            g.addVecProperty(vec, "##databaseConfigValue##", tempDatabaseConfigValue);
            g.addVecProperty(vec, "##databasePasswordValue##", databasePasswordValue);
            g.addVecProperty(vec, "##databaseUsernameValue##", databaseUsernameValue);
            g.dbConfigConversion(f.getPath(), basedir + File.separator + "../../tomcat/conf/server.xml", vec, configidlist);

		}

		// The index template switches to the fallback path only when the context template is
		// missing from the package folder; its own existence is not checked.
		File rootIndexFile = new File(basedir + File.separator + "../package/tomcat/webapps/ROOT/index.html.template");
		f = new File(basedir + File.separator + "../package/tomcat/conf/Catalina/localhost/WebReporter.xml.template");
		if (!f.exists()) {
			f = new File(basedir + File.separator + "../../tomcat/conf/Catalina/localhost/WebReporter.xml.template");
			rootIndexFile = new File(basedir + File.separator + "../../tomcat/webapps/ROOT/index.html.template");
		}

		// Existing WebReporter.xml and WebOrder.xml are removed first, so only the freshly
		// generated context file remains.
		File f2 = new File(basedir + File.separator + "../../tomcat/conf/Catalina/localhost/WebReporter.xml");
		if (f2.exists()) {
			f2.delete();
		}

		f2 = new File(basedir + File.separator + "../../tomcat/conf/Catalina/localhost/WebOrder.xml");
		if (f2.exists()) {
			f2.delete();
		}

		Vector vec = new Vector();
        g.addVecProperty(vec, webappname, appWebappname);
        g.dbConfigConversion(f.getPath(), basedir + File.separator + "../../tomcat/conf/Catalina/localhost/"+appWebappname+".xml", vec, configidlist);
        
        Vector rootIndexVec = new Vector();
        g.addVecProperty(rootIndexVec, webappname, appWebappname);
        g.dbConfigConversion(rootIndexFile.getPath(), basedir + File.separator + "../../tomcat/webapps/ROOT/index.html", rootIndexVec, configidlist);
        
        g.dbConfigQuartzProperties(basedir + File.separator + "quartz.properties", 
        		basedir + File.separator + "../../WebReporter/web/WEB-INF/classes"+"/quartz.properties");
        g.generateDBConfigBatchFile(basedir);
	}

	/**
	 * The first argument is always taken as basedir, default "."; later arguments set local when
	 * equal to "local" and otherwise just log the usage text. The process exits with 1 on any
	 * exception and 0 otherwise.
	 */
	public static void main(String[] args) {
		String usage = "java DbConfigGenerator [<basedir>] [local]";
		String basedir = null;
		if (args.length == 0) {
			basedir = ".";
		} else {
			basedir = args[0];
		}
		DbconfigGenerator dcg = new DbconfigGenerator();
		for (int i = 1; i < args.length; i++) {
			if ("local".equals(args[i])) {
				dcg.local = true;
			} else {
				LOGGER.log(Level.INFO,"java DbConfigGenerator [<basedir>] [local] is===:"+usage);
			}
		}

		try {
			dcg.dbconfigProcess(basedir);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while processing my",ex);

			System.exit(1);
		}
		System.exit(0);
	}

}
