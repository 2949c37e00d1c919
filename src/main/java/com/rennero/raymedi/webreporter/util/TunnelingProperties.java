/*
 * Writes a gateway INI file from database values. main flags the connection as standalone, makes
 * sure a folder two levels above the working directory exists, then writes one [CONFIG] section
 * with order number, customer id, product, local server path and peer group path. The queries take
 * their table prefix from getDbPrefix, which depends on the BaseProduct value read once at class
 * load. Any exception is logged and the process exits with status 1; otherwise it exits with 0.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TunnelingProperties {

    private static final Logger LOGGER = Logger.getLogger("TunnelingProperties.class");
    /**
     * Read once during class initialisation; both the prefix choice and the PRODUCT line use this
     * value.
     */
    private static final String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");

    public static String getDbPrefix() {
        LOGGER.info("Getting the dbprefix");
        String dbPrefix = "";
        // Calling equalsIgnoreCase on the literal means a null BaseProduct gives false, so the
        // prefix stays empty.
        if ("DE".equalsIgnoreCase(baseProduct)) {
            dbPrefix = "RAYMEDI..";
        }
        return dbPrefix;
    }

    public static void main(String[] args) {
        TunnelingProperties tunneling = new TunnelingProperties();
        try {
            SetupConfig.connection_standalone = true;

            File gftGatewayFile;
            File gftGatewayFolder = new File("../../gft_gateway");

            if (!gftGatewayFolder.exists()) {
                // If the folder cannot be created, the FileWriter below throws and the catch exits
                // with status 1.
                gftGatewayFolder.mkdir();
            }

            gftGatewayFile = new File(gftGatewayFolder + "/gft_gateway.ini");
            LOGGER.info("Created the new file");
            String orderNo;
            // FileWriter truncates any existing file, and try-with-resources closes it before the
            // completion log line.
            try (FileWriter fileWriter = new FileWriter(gftGatewayFile.getAbsoluteFile())) {
                fileWriter.write("[CONFIG]" + "\n");
                LOGGER.info("Getting the pos order no");

                orderNo = DatabaseUtil.getString("select MSM_RAD_LIC_NO as orderNo from " + tunneling.getDbPrefix() + "med_shop_mast");
                // For example, orderNo "1234" writes ORDERNO=1234-WR; a null result writes
                // null-WR.
                fileWriter.write("ORDERNO=" + String.format("%s-WR", orderNo) + "\n");
                
                LOGGER.info("Getting the customer id");
                fileWriter.write("CUSTOMERID="
                        + DatabaseUtil.getString("select MSM_CUSTOMERID as customerId from " + tunneling.getDbPrefix() + "med_shop_mast") + "\n");
                
                LOGGER.info("Getting the base product");
                fileWriter.write("PRODUCT=" + baseProduct + "\n");

                LOGGER.info("Getting the server path");
                LOGGER.info("Getting the port value");
                fileWriter.write("SERVERPATH=" + "http://localhost:" + DatabaseUtil.getString("select prop_value as portValue from " + tunneling.getDbPrefix() + "project_properties where prop_name = 'WR_PEER_GROUP_PORT'") + "\n");

                fileWriter.write("PEERGROUPSERVERPATH=" + "http://" + DatabaseUtil.getProjectProperty("PEER_GROUP_SITE") + "\n");
            }
            LOGGER.info("Completed the file writing");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Exception in main function of Tunneling properties ", ex);
            System.exit(1);
        }
        System.exit(0);
    }
}
