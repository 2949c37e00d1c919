/*
 * Startup servlet that fills shared static settings for the rest of the program, then runs a fixed
 * chain of setup steps. The static block resolves the home, Java home and SQL script directories
 * from SetupConfig when the class loads. init() then reads the version from shop_mast, sets the
 * transaction directory, and loads nt_config values into static fields of CmnlUtil,
 * FileTransactionUtil and BackUpValidator. After that it loads stored-procedure metadata, starts
 * the data and stock sync schedules, reads ports from conf.ini, checks the device UUID, logs the
 * result and starts background log cleanup. Most steps catch and log their own exceptions, so one
 * failure does not stop the later steps.
 */
package com.rennero.nettrade.servlet;

import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.nettrade.util.BackUpValidator;
import com.rennero.nettrade.util.HQItemStockSync;
import com.rennero.nettrade.util.IniUtil;
import com.rennero.nettrade.util.NTCustomProcessDataImpl;
import com.rennero.raymedi.common.nettrade.NetTradeUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SPMetaData;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.WindowsUUIDUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class InitNetTradeServlet extends HttpServlet {

    /**
     * Each resolved directory gets this separator on its end, so callers can append a folder or
     * file name to it directly.
     */
    public static final String fs = System.getProperty("file.separator");
    private static final Logger logger = Logger.getLogger("InitNetTrade servlet");
    /**
     * Set to the parent of appDir and then made canonical: an appDir of /opt/nt/java gives
     * /opt/nt/ with a trailing separator.
     */
    public static String ntHome = null;
    public static String ntJavaHome = null;
    public static String moduleName = "NetTradeJava";
    public static String webDir = "";
    /**
     * Default edition until updateDynamicProperties overwrites it from shop_mast.edition.
     */
    public static String chkEdition = "5";
    public static String dbYear = "";
    public static String ntbuilddate = "00-00-0000";
    public static String sqlScriptDir = "";
 /**
  * Filled by getNTBuildVersion from the first shop_mast row; both stay "" when the table has no
  * row.
  */
 public static String NT_MAIN_VERSION = "", NT_RADICAL_VERSION = "";   
   /**
    * True when ftp_settings has a registered ('R') row of type H or SC.
    */
   public static boolean isHQActive=false;
   /**
    * Filled from conf.ini at init, falling back to 7070 and 6565 when the key reads as "".
    */
   public static String NT_service_port = "", regPort = "";
 
    static {
       logger.log(Level.INFO, "InitNetTradeServlet=================================================");
       // The check runs in a static initializer, so the RuntimeException reaches the caller as an
       // ExceptionInInitializerError and the class cannot be used.
       if(SetupConfig.appDir==null) {
         logger.log(Level.SEVERE, "In InitNetTradeServlet, raymedi.app.path="+System.getProperty("raymedi.app.path"));
            throw new RuntimeException("Common module is not initialized. If you are running from main() - check raymedi.app.path is set properly");
       }
        webDir = SetupConfig.webDir;
        ntJavaHome = SetupConfig.appDir;
        ntHome = SetupConfig.appDir + fs + "..";
        sqlScriptDir = SetupConfig.sqlScriptDir;

        // Set before any connection is requested below.
        ConnectionUtil.moduleName = moduleName;

        // The three paths are resolved in order, so if one throws, it and every path after it keep
        // their raw value with no trailing separator.
        try {
            DatabaseUtil.pos_nt = true; 
            File f = new File(ntHome);
            ntHome = f.getCanonicalPath() + fs;

            f = new File(ntJavaHome);
            ntJavaHome = f.getCanonicalPath() + fs;

            f = new File(sqlScriptDir);
            sqlScriptDir = f.getCanonicalPath() + fs;


        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

      
    }

    /**
     * Builds the metadata file name from the database type name: type "x" loads sqlScriptDir +
     * "output/x_common_procedure_mdata.xml". A load failure is only logged.
     */
    public static void initSPMetaData() {
        try {
            String dbname = ConnectionUtil.getDatabaseTypeName();

            SPMetaData.loadMetaDataXml(sqlScriptDir + "output/" + dbname + "_common_procedure_mdata.xml");
                      
        } catch (Exception e) {

            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Lets the servlet base class keep the config, so getServletConfig works later.
        super.init(config);

        // If the version query throws, proccesGroupID is not set, because that assignment comes
        // after the query inside the same try.
        try {
            getNTBuildVersion();
            ConnectionUtil.proccesGroupID = "0";
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        SetupConfig.PRODUCT_NAME="NETTRADE";

        // ntHome already ends in a separator, so Transactions becomes a subfolder of it.
        String ntTransDir = ntHome + "Transactions";

        NetTradeUtil.setNetTradeTransactionDir(ntTransDir);

        
        // Must run before initDataSync and printNetTradeProperties, which read the edition, schema
        // and year it sets.
        updateDynamicProperties();

        initSPMetaData();

        isVersionUpdated();
        initDataSync();
        initStockSync();
        
        // The ports are read here, before printNetTradeProperties logs them.
        getNTServicePort();
        getregPort();
         WindowsUUIDUtil wu =new WindowsUUIDUtil();
       // Any value that cannot be read arrives as "". The result is only logged, and init carries
       // on whether it is true or false.
       Boolean uuidValidation= wu.checkUUID(getUUIDFromWMIC(),getUUIDFromConfig(),getSAMUrlFromConfig(),CmnlUtil.PEER_LIC_NO);
         wu=null;
       logger.log(Level.INFO, "uuidValidation status : "+uuidValidation.toString());
       
       printNetTradeProperties();
       
       // Runs last; the file deletion itself happens on a separate thread.
       rollOldLogs();
       
    }

    public void getNTBuildVersion() throws Exception {
        ResultSet rs = null;
        try {

            // ifnull turns a NULL ext_verid into '0', and only the first row is read.
            rs = DatabaseUtil.getResultSet("select nt_ver,ifnull(ext_verid,'0') ext_verid from shop_mast");

            if (rs.next()) {
             NT_MAIN_VERSION = rs.getString("nt_ver");
             NT_RADICAL_VERSION = rs.getString("ext_verid");   
            }

        } catch (Exception ex) {
            // Passes the error up to init, which logs it.
            throw ex;
        } finally {
            if (rs != null) {
                DatabaseUtil.closeResultSet(rs);
            }        
        }
    }
    
    /**
     * Reads build.datetime from the classpath build.properties file into ntbuilddate. If the
     * resource cannot be loaded, the error is logged and the default "00-00-0000" is kept.
     */
    public void getBuildVersionNumber() {
        Properties buildProperties = new Properties();
        InputStream ios = null;

        try {

            ios = this.getClass().getResourceAsStream("/com/rennero/nettrade/build.properties");
            buildProperties.load(ios);
            ntbuilddate = buildProperties.getProperty("build.datetime");

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {


            if (ios != null) {
                try {
                    ios.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }

            buildProperties.clear();
            buildProperties = null;

        }

    }

    /**
     * Uses one connection for every query. An exception is logged at INFO and skips all the steps
     * after the one that failed.
     */
    public static void updateDynamicProperties() {
        Connection con = null;
        ResultSet rso = null;
        try {

            con = ConnectionUtil.getConnection();
           CmnlUtil.isProxyEnabled();
           CmnlUtil.setPeerGroupIdentity();
           CmnlUtil.setDirectoryInfo();
           
            // isnull supplies a default host when url is NULL, and only the first transfer_type
            // 'C' row is used.
            rso = DatabaseUtil.getResultSet(con, "select isnull(url,'peer.vendor.example') url from transconfig where transfer_type='C'");

            if (rso.next()) {
                CmnlUtil.PEER_GROUP_SITE = rso.getString("url");
            }

            rso.close();
            rso = null;

            StringBuilder sb = new StringBuilder();

            sb.setLength(0);

            sb.append("select nc_tran_type,isnull(nc_tran_slno,'0') nc_tran_slno,isnull(nc_tran_entry,'') nc_tran_entry from nt_config where nc_tran_type in ");
            sb.append(" ('WEBPORT','HTTP_PROXY_HOST','HTTP_PROXY_PORT','FTPTIMEOUT','FILESPLITCOUNT')");

            rso = DatabaseUtil.getResultSet(con, sb.toString());

            // Each row is handled by its nc_tran_type. Proxy host and port are replaced only by
            // non-empty entries, so otherwise the values already in CmnlUtil stay. A non-numeric
            // nc_tran_slno throws and ends the method.
            while (rso.next()) {
                if ("HTTP_PROXY_HOST".equals(rso.getString("nc_tran_type"))) {
                    if (rso.getString("nc_tran_entry") != null && rso.getString("nc_tran_entry").length() > 0) {
                        CmnlUtil.PROXY_HOST = rso.getString("nc_tran_entry");
                    }
                } else if ("HTTP_PROXY_PORT".equals(rso.getString("nc_tran_type"))) {
                    if (rso.getString("nc_tran_entry") != null && rso.getString("nc_tran_entry").length() > 0) {
                        CmnlUtil.PROXY_PORT = rso.getString("nc_tran_entry");
                    }
                } else if ("WEBPORT".equals(rso.getString("nc_tran_type"))) {

                    // Because of isnull in the query, a NULL slno arrives as "0", so the port is
                    // then set to 0.
                    if (rso.getString("nc_tran_slno") != null) {
                        CmnlUtil.PEER_GROUP_PORT = Integer.parseInt(rso.getString("nc_tran_slno"));
                    }
                } else if ("FTPTIMEOUT".equals(rso.getString("nc_tran_type"))) {
                    // Zero or negative values leave the current timeout unchanged; the
                    // FILESPLITCOUNT branch below does the same for maxFileCount.
                    if ( Integer.parseInt(rso.getString("nc_tran_slno")) > 0) {
                        CmnlUtil.CONNECT_TIMEOUT =  Integer.parseInt(rso.getString("nc_tran_slno"));
                    }
                } else if ("FILESPLITCOUNT".equals(rso.getString("nc_tran_type"))) {
                    if ( Integer.parseInt(rso.getString("nc_tran_slno")) > 0) {
                        FileTransactionUtil.maxFileCount = Integer.parseInt(rso.getString("nc_tran_slno"));
                    }
                }
            }

            rso.close();
            rso = null;

            rso = DatabaseUtil.getResultSet(con, "select sw_ver,edition from shop_mast");

            if (rso.next()) {
               
                dbYear = rso.getString("sw_ver");
                chkEdition = rso.getString("edition");
               // Edition 1 maps to DE, edition 3 to RPOS6, and anything else to RPOS7. For the
               // schema, 5 maps to RPOS7 and any other unknown edition gets the message text.
               BackUpValidator.baseProduct = "1".equalsIgnoreCase(chkEdition) ? "DE" : ("3".equalsIgnoreCase(chkEdition) ? "RPOS6" : "RPOS7");
               BackUpValidator.baseSchema = "1".equalsIgnoreCase(chkEdition) ? "RAYMEDI" : ("3".equalsIgnoreCase(chkEdition) ? "MEDISHOPDB" : "5".equalsIgnoreCase(chkEdition) ? "RPOS7" : "Not Able To Get Base Schema");
                     BackUpValidator.financialyear = dbYear;                                            
            }
            rso.close();
            rso = null;

            // Only edition 1 posts each company. The 'C' is stripped from cmpcode, so "C12" with
            // sw_ver "V1" sends "12_V1" and "12".
            if ("1".equals(chkEdition)) {
              rso = DatabaseUtil.getResultSet(con, "select distinct replace(cmpcode,'C','') cmpcode from raymedi.dbo.companymast");
          
         while(rso.next()){           
               String cmpCode =  rso.getString("cmpcode") ;
               String companyWithTranYear = cmpCode +"_"+dbYear;            
               NTCustomProcessDataImpl.doDNSPost(companyWithTranYear,cmpCode);
         }
         
            rso.close();
            rso = null;
            }
             
             // Uses the same condition as the first check in isVersionUpdated.
             isHQActive = DatabaseUtil.isRecordExists(con, "select CODE from ftp_settings where ptype in ('H','SC') and reg_status='R'");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DatabaseUtil.closeStatement(rso);
            DatabaseUtil.closeConnection(con);           
        }
    }
    /**
     * Fills the validator from the database in order: HQ existence, table version, transaction
     * year, license and process check. Only then does cronInit start the schedule that depends on
     * those values.
     */
    public static void initDataSync() {
        Connection con = null;
     BackUpValidator bv = new BackUpValidator ();
        try {

            con = ConnectionUtil.getConnection();
            bv.isHeadQuartersExists(con);
            bv.setPOSTableVersion(con);
            bv.setTranYear(con);
            bv.setOutletLicense(con);
            bv.isBunProcessCheck(con);
            bv.cronInit();
            con.close();     
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                DatabaseUtil.closeConnection(con);           
               
            } catch (Exception ee) {
                logger.log(Level.SEVERE, ee.getMessage(), ee);
            }
        }
    }
    
    /**
     * Sets only HQ existence and the license on a fresh validator before the stock sync schedule
     * starts.
     */
    public static void initStockSync() {
        Connection con = null;
     BackUpValidator bv = new BackUpValidator ();
     HQItemStockSync stkSync = new HQItemStockSync();
        try {

            con = ConnectionUtil.getConnection();
            bv.isHeadQuartersExists(con);
            bv.setOutletLicense(con);
            stkSync.cronInit();
            con.close();     
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                DatabaseUtil.closeConnection(con);           
               
            } catch (Exception ee) {
                logger.log(Level.SEVERE, ee.getMessage(), ee);
            }
        }
    }
    
    
  /**
   * Runs after every startup step, so it logs the final values, with unset ones shown as their
   * defaults.
   */
  private static void printNetTradeProperties() {
     
        logger.log(Level.INFO, "==============  NetTrade Properties ===============");

        logger.log(Level.INFO, "NetTrade Home : "+ntHome);
        logger.log(Level.INFO, "NetTrade Java Home : "+ntJavaHome);
        logger.log(Level.INFO, "CHKEDITION : "+chkEdition);
        logger.log(Level.INFO, "DBYEAR : "+dbYear);
        logger.log(Level.INFO, "ISHQACTIVE : "+isHQActive);
        logger.log(Level.INFO, "BASE PRODUCT : "+BackUpValidator.baseProduct);
        logger.log(Level.INFO, "BASE SCHEMA : "+BackUpValidator.baseSchema);
        logger.log(Level.INFO, "FINANCIAL YEAR : "+BackUpValidator.financialyear);
        logger.log(Level.INFO, "POS TABLE VERSION : "+BackUpValidator.posTableVersion);
        logger.log(Level.INFO, "NT Service PORT : "+NT_service_port);
        logger.log(Level.INFO, "Reg Port : "+regPort);
        logger.log(Level.INFO, "Device UUID : "+SetupConfig.deviceUUID);
        CmnlUtil.printDetails();       
   
  }
  
    /**
     * When an HQ registration exists and the AFTERERPPATCH flag is 1, sends the outbound
     * transaction and then resets the flag to 0, so a later startup does not send it again. If the
     * send throws, the reset is skipped and the next startup tries again.
     */
    private void isVersionUpdated() {
        Connection con = null;
      
        try {

            con = ConnectionUtil.getConnection();
            
            if(DatabaseUtil.isRecordExists(con, "select code from ftp_settings where ptype in ('H','SC') and reg_status='R'") &&
               DatabaseUtil.isRecordExists(con, "Select nc_tran_slno  from nt_config where nc_tran_type='AFTERERPPATCH' and nc_tran_slno=1" ) ) {  
                new NetTradeConfiguration().sendOutboundTransaction(null,"900418 PARAM_MASTER_ID=900418");
            DatabaseUtil.executeQuery(con,"update nt_config set nc_tran_slno=0 where nc_tran_type='AFTERERPPATCH'" );
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            
           if(con!=null) {
             DatabaseUtil.closeConnection(con);             
           }
            
        }
    }

 /**
  * Returns "" on any exception, and callers treat "" as a missing key.
  */
 private String getValueFromINI(String filename, String key)
  {    
    IniUtil iu = null;
    try
    {      
     iu = new IniUtil();
     return iu.getValue(filename,key);
    }
    catch (Exception ex)
    {   
      logger.log(Level.SEVERE, ex.getMessage(), ex);
     
    }
    finally {
      iu = null;
    }
    
    return "";
  }
 
 private void getNTServicePort()
  {
    NT_service_port = getValueFromINI(ntHome + fs + "conf.ini", "Port");
    if (NT_service_port.equals("")) {
      NT_service_port = "7070";
    }
  }
 
 private void getregPort() {
    
    regPort = getValueFromINI(ntHome + fs + "conf.ini", "RegPort");
    if (regPort.equals("")) {
      regPort = "6565";
    }
  }
 
 /**
  * Reads the retention in days from DELETELOGDAYS, using only the first row. It targets
  * logs/Archive and tomcat/logs under ntHome.
  */
 private void rollOldLogs(){
   Connection con = null;
      ResultSet rso = null;
      
      int noofDays = 0;
      
      try {

            con = ConnectionUtil.getConnection();
          
            rso = DatabaseUtil.getResultSet(con,"select nc_tran_slno from nt_config where nc_tran_type='DELETELOGDAYS'" );
            if(rso.next()){
              noofDays = rso.getInt("nc_tran_slno");
            }
            rso.close();
            logger.log(Level.INFO, String.format("Old roll days : %s",noofDays));
            
            final String[] oldLogDirectories = {ntHome+"logs"+fs+"Archive", ntHome+"tomcat"+fs+"logs"};
            
            // With no DELETELOGDAYS row, or 0, noofDays stays 0 and no log is deleted. A value of
            // 7 days gives 604,800,000 ms. The copy exists because the lambda can capture only an
            // effectively final local.
            final int finalNoofDays = noofDays;
            // log cleanup runs in the background so servlet startup is not delayed
            if (finalNoofDays > 0) {
                new Thread(() -> {
                   deleteOLDLogs(TimeUnit.MILLISECONDS.convert(finalNoofDays , TimeUnit.DAYS),oldLogDirectories);
                  }).start();
            }
            
    } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
             
        } finally {
            
         rso = null;  
         
           if(con!=null) {
             DatabaseUtil.closeConnection(con);             
           }
            
        }
 }
 
 /**
  * Every file is compared against one timestamp taken at the start. Only plain files directly
  * inside each directory are checked; subfolders are not. For example, with 7 days, a file last
  * modified 8 days ago is deleted. A failure on one file is logged and the loop moves on, and a
  * path that is not a directory is skipped.
  */
 private void deleteOLDLogs(long daysinMS, final String[] oldLogDirectories){
   long currentTS = (new Date()).getTime();
   
   for (String dir : oldLogDirectories) {
            logger.log(Level.INFO, String .format("Deleting old logs from  %s",dir));
            File folder = null;
            try {
            folder = new File(dir);
            if (folder.isDirectory()) {
                 for (final File f : folder.listFiles()) {
                     try{
                      if (f.isFile()) {
                          logger.log(Level.INFO, String .format("File name : %s Last Modified %s",f.getName(),new Date(f.lastModified())));
                         if ((currentTS - f.lastModified()) > daysinMS) {
                            if(f.delete()){
                              logger.log(Level.INFO, String .format("Deleted : %s",f.getName())); 
                            } else {
                              logger.log(Level.INFO, String .format("Deletion failed : %s",f.getName()));  
                            }
                        }
                     }
                     }catch(Exception ex){
                        logger.log(Level.SEVERE, ex.getMessage(), ex);
                     }
                     
                   }
                 }
            } catch(Exception ex) {
              logger.log(Level.SEVERE, ex.getMessage(), ex);
              folder = null;
            } finally {
              folder = null;
            }
       } 
 }

    /**
     * Reads the HDDID key from lic_config.ini, or "" when it cannot be read.
     */
    private String getUUIDFromConfig() {
       return getValueFromINI(ntHome + fs + "lic_config.ini", "HDDID");
    }

    private String getSAMUrlFromConfig() {
        return getValueFromINI(ntHome + fs + "localdata.ini", "GFTSERVER");
    }

    /**
     * Returns "" when reading the device UUID throws, so the check in init still runs.
     */
    private String getUUIDFromWMIC() {
        try {
            WindowsUUIDUtil wu = new WindowsUUIDUtil();
            return wu.getUUIDFromDevice();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);        
        }
        
        return "";
        
    }
 
}
