/*
 * main runs as a standalone program. checkIsDevMode classifies the server names in localdata.ini,
 * and the matching fixed map from getdevProperties or getPreProdProperties goes to
 * updateDevConfiguration, which writes each value over the project_properties row of the same
 * name. The process then exits with a code that reports the outcome, and prod leaves the table
 * untouched.
 */
package com.rennero.raymedi.webreporter.util.preReqCheck;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Environment Check identifies the environment (prod/preprod/dev) from the
 * server entries in 'localdata.ini' and, for non-prod environments, updates
 * the project_properties table accordingly.
 */
public class EnvironmentCheck {

	private static final Logger LOGGER = Logger.getLogger("EnvironmentCheck.class");	
	
	/**
	 * Missing keys become empty strings, and values are lowercased so that matching ignores case.
	 * The dev test runs first, so a GFTSERVER of preprod-labtest yields dev rather than preprod.
	 * Anything matching neither test yields prod.
	 */
	public static String checkIsDevMode() throws Exception {
		Properties properties = new Properties();
		// The relative path resolves against the JVM working directory, so the file is found only
		// when the program starts from a folder three levels below it.
		properties.load(new FileInputStream("../../../localdata.ini"));
		String gftPROVServerPath = properties.getProperty("GFTPROV_SERVERPATH") == null ? "" : properties.getProperty("GFTPROV_SERVERPATH").toLowerCase();
		String gftStoreServerPath = properties.getProperty("GFTSTORESERVER") == null ? "" : properties.getProperty("GFTSTORESERVER").toLowerCase();
		String gftServer = properties.getProperty("GFTSERVER") == null ? "" : properties.getProperty("GFTSERVER").toLowerCase();

		if (gftPROVServerPath.contains("labtest") || gftPROVServerPath.contains("samtest")	|| gftStoreServerPath.contains("storetest")
				|| gftServer.contains("labtest") || gftServer.contains("samtest")) {
			return "dev";
		} else if(gftServer.contains("preprod")) {
			return "preprod";
		} else {
			return "prod";
		}
	}
    
    /**
     * Runs one UPDATE per map entry, setting prop_value where prop_name equals the key. A key with
     * no matching row changes nothing and is not inserted. Exceptions propagate to main.
     */
    public static void updateDevConfiguration(Map<String,String> devMap) throws Exception {
        Connection con = null;
        PreparedStatement ps = null;
		try {
			con = DatabaseUtil.getConnection();
			for (Map.Entry<String,String> entry : devMap.entrySet()){
				LOGGER.info("Key:::::::::"+entry.getKey());
				LOGGER.info("val:::::::::"+entry.getValue());
				String sql = "update project_properties set prop_value=? where prop_name=?";
				ps = con.prepareStatement(sql);
				ps.setString(1, entry.getValue());
				ps.setString(2, entry.getKey());
				ps.executeUpdate();
			}
			
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} finally {
				if (con != null) {
					con.close();
				}
			}
		}
    }
    
    /**
     * Dev values for the project_properties table.
     * @return	Map<String, String>
     */
	public static Map<String, String> getdevProperties() {
		Map<String, String> devPropMap = new HashMap<String, String>();
		devPropMap.put("SAM_URL", "http://labtest.vendor.example");
		devPropMap.put("PEER_GROUP_SITE", "mysqldb:7373");
		devPropMap.put("TRUEALERT_BASE_URL", "https://sites1.vendor.example/");
		devPropMap.put("TRUEALERTS_URL", "https://sites1.vendor.example/Alert");
		devPropMap.put("ECOMMERCE_SAM_URL","http://labtest.vendor.example/license_module/addonActivation.php?req=plugin");
		// GOSECURE_URL is the only entry that differs from the preprod map.
		devPropMap.put("GOSECURE_URL", "http://stats-qa.vendor.example");
		return devPropMap;
	}
	
	/**
	 * Preprod values for the project_properties table.
	 * @return	Map<String, String>
	 */
	public static Map<String, String> getPreProdProperties() {
		Map<String, String> preProdPropMap = new HashMap<String, String>();
		preProdPropMap.put("SAM_URL", "http://labtest.vendor.example");
		preProdPropMap.put("PEER_GROUP_SITE", "mysqldb:7373");
		preProdPropMap.put("TRUEALERT_BASE_URL", "https://sites1.vendor.example/");
		preProdPropMap.put("TRUEALERTS_URL", "https://sites1.vendor.example/Alert");
		preProdPropMap.put("ECOMMERCE_SAM_URL","http://labtest.vendor.example/license_module/addonActivation.php?req=plugin");
		preProdPropMap.put("GOSECURE_URL", "http://stats.vendor.example");
		return preProdPropMap;
	}
    
        
    public static void main(String[] args) {
        // The flag is set before checkIsDevMode runs and before any DatabaseUtil.getConnection
        // call is reached.
        SetupConfig.connection_standalone = true;
        try {
            String environment = checkIsDevMode();

            if(environment.equalsIgnoreCase("dev")){
                Map<String, String> devPropMap = getdevProperties();
                updateDevConfiguration(devPropMap);
                System.exit(0);
            }else if(environment.equalsIgnoreCase("preprod")){
            	Map<String, String> preProdPropMap = getPreProdProperties();
                updateDevConfiguration(preProdPropMap);
                System.exit(0);
            } else {
                // Exit code 11 marks prod, where no properties change; exit code 0 above means an
                // update ran.
                System.exit(11);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException must be caught before IOException, its superclass. The exit
            // codes are 1 for a missing localdata.ini, 2 for a null pointer, 3 for other I/O, 4
            // for SQL and 5 for anything else.
            LOGGER.log(Level.SEVERE, "FileNotFoundException ::::", ex);
            System.exit(1);
        } catch (NullPointerException  ex) {
            LOGGER.log(Level.SEVERE, "NullPointerException ::::", ex);
            System.exit(2);
        } catch (IOException  ex) {
            LOGGER.log(Level.SEVERE, "IOException ::::", ex);
            System.exit(3);
        } catch (SQLException  ex) {
            LOGGER.log(Level.SEVERE, "SQLException ::::", ex);
            System.exit(4);
        } catch (Exception  ex) {
            LOGGER.log(Level.SEVERE, "Exception ::::", ex);
            System.exit(5);
        }      
    }
}
