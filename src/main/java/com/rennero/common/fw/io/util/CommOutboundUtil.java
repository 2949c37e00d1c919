/*
 * Builds outbound data files in CSV, XML or HTML form, or an in-memory string, from configuration
 * rows that describe a master, its segments and the fields of each segment. The seven-argument
 * sendOutbound resolves the output path and database connection, writes a log row, runs the
 * pre-migration steps and then walks the top-level segments through the segment-level
 * sendOutbound. For each segment, getOutboundQuery builds the data query, generateRecord turns
 * each row into text, and child segments are visited recursively. After writing, the top-level
 * method runs the post-migration steps, finishes the log row, refreshes the last-trigger record
 * and may queue the file through FileTransactionUtil. Instance fields carry the mandatory flags,
 * record count, transposed values and audit maps through this recursion; of these, only
 * mandatoryDataMissing is reset when a run starts.
 */
package com.rennero.common.fw.io.util;

import bsh.Interpreter;

import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.common.fw.comm.util.ContactDefaults;
import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.ERPUtil;
import com.rennero.raymedi.common.util.FileLogUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.SystemUtil;
import com.rennero.raymedi.common.util.XFWParamGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.webmacro.Context;
import org.webmacro.Template;
import org.webmacro.WM;
import org.webmacro.WebMacro;
import org.webmacro.engine.StringTemplate;

/**
 * Nested outbounds of segment type 2 run on a fresh instance, so their flags, counters and
 * transposed values stay separate from the parent run's state.
 */
public class CommOutboundUtil 

{
    public final static String fs = System.getProperty("file.separator");
    /**
     * Line separator placed between the parts of each record built by generateRecord; the writer
     * calls in the sendOutbound methods use a literal "\n" instead.
     */
    public final static String nl = System.getProperty("line.separator");
    /**
     * Receives the logging of the segment-level code and helpers; the top-level run logs through
     * its FileLogUtil instead.
     */
    private final static Logger logger = Logger.getLogger("CommOutboundUtil.class");
    /**
     * Incremented once per generateRecord call and written to RECORD_COUNT by the final log
     * update; nothing in the class resets it, so repeated runs on one instance keep adding to it.
     */
    public Integer recordCount = new Integer(0);
    /**
     * Set when a segment with IS_MANDATORY "1" returns no rows, or when required segments were
     * configured but none produced data; when set, the file is deleted and the post steps, audit
     * cleanup and last-trigger refresh are skipped.
     */
    private boolean mandatoryDataMissing = false;
    /**
     * Becomes true once any segment with IS_MANDATORY "2" has been processed; together with
     * requiredSegmentSeen it forms an "at least one of" rule across all such segments.
     */
    private boolean hasRequiredSegment = false;
    /**
     * Set by any IS_MANDATORY "2" segment that returned rows, or by any type 3 segment whose file
     * existed. For example, with two required segments where one is empty and one has rows, the
     * run still counts as complete.
     */
    private boolean requiredSegmentSeen = false;
    /**
     * Wrap each column or field expression in the select list built by getParamList; assignKeyWord
     * switches both to square brackets when the configuration database reports type 2.
     */
    private String openDelimiter = "(";
    private String closeDelimiter = ")";
    /**
     * Options of the current top-level run; the segment-level sendOutbound reads is_return_string
     * from it, so the top-level call must have set it first.
     */
    private HashMap<String, String> params = null;
    private HashMap<String,HashMap<String,String>> segmentMaps = null;
    private String pendingKey = null;
    /**
     * Filled only by type 5 segments, keyed "segmentId.firstColumn" with the second column as
     * value, and read by generateRecord for fields whose format holds PARENT_HASH_MAP=. For
     * example, segment 7 returning ("A1","Alpha") stores "7.A1" -> "Alpha", so a field formatted
     * "PARENT_HASH_MAP=7" whose value is A1 writes Alpha. The type 5 segment must therefore run
     * before the segments that use it.
     */
    private HashMap<String,String> transposedValues = null;
    /**
     * Turned on by getOutboundQuery when it copies audit columns into xml_audit_data_info; a
     * complete file-mode run with logging then deletes those rows again.
     */
    private boolean auditUsed = false;
    /**
     * Per top-level segment map of field name to value, filled by generateRecord for top-level
     * records only; because it is keyed by field name, a later record overwrites an earlier
     * record's values.
     */
    public HashMap<String, String> audit = null;
    /**
     * When true, each top-level segment gets a fresh audit map, and all of them are published
     * under "audit_info" in paramObject, keyed by segment name.
     */
    public boolean auditEnable = false;

    /**
     * Convenience overload: passing a null FileLogUtil makes the full method create its default
     * HTML log writer.
     */
    public String sendOutbound(Connection connection, Connection outboundConnection, String masterId, HashMap<String, String> paramValues, HashMap<String, Object> paramObject, HashMap<String, String> params) throws Exception {
        return sendOutbound(connection,outboundConnection,masterId,paramValues,paramObject,params,null);
    }

   
    /**
     * Runs one outbound master end to end and returns the full output path. If the master's check
     * query fails it returns "", and any failure is rethrown after being logged and recorded. When
     * is_return_string is "yes", the text goes into params under "output_in_string" instead of a
     * file, so the caller must read it from the map it passed in.
     */
    public String sendOutbound(Connection connection, Connection outboundConnection, String masterId, HashMap<String, String> paramValues, HashMap<String, Object> paramObject, HashMap<String, String> params, FileLogUtil fileLogUtil) throws Exception {
        // Fourteen-digit timestamp used in the generated file name; the single Date taken later
        // keeps one value for the whole name.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Only this flag is cleared per run; hasRequiredSegment and requiredSegmentSeen keep
        // whatever earlier runs on this instance set.
        mandatoryDataMissing = false;
        this.params = params;
        String outletId = params.get("DEST_OUTLET_ID");
        // Any value other than "yes" (case ignored), including an absent key, means file mode.
        boolean isFile = !"yes".equalsIgnoreCase(params.get("is_return_string"));
        String isGlobalConnection = params.get("IS_GLOBAL_CONNECTION");
        String processGroupId = params.get("PROCESS_GROUP_ID");
        // Falls back to the process group held in ConnectionUtil when the caller gives none; it
        // selects the outbound directory and is passed to the file transaction queue.
        if(processGroupId ==null){processGroupId = ConnectionUtil.proccesGroupID;}
        // True unless SEND_FTP is exactly "0"; an absent key therefore gives true, and the value
        // reaches the queue as SEND_PENDING.
        boolean sendFTP = !"0".equalsIgnoreCase(params.get("SEND_FTP"));
        // A caller can pass its own FileLogUtil so that nested runs log to the same place;
        // otherwise messages go to OutboundXmlLog.html under the web directory.
        if(fileLogUtil==null){fileLogUtil = new FileLogUtil("OutboundUtil.class",SetupConfig.webDir,"OutboundXmlLog.html",false);}
        String outPath = null;

        String xmlFileName = "";
        // status, remarks, fileSize and xmlTranId are what the finally block writes into the log
        // row, so they start at failure values and are overwritten only as each stage succeeds.
        String status = "FAILURE";
        String remarks="";
        int xmlTranId=0;
        long fileSize = 0;
        int insertLogFlag = 1;
        long processStartTime = 0;
        String csvFilenamePattern = null;
        String outboundType = null;
        String processInbound = null;
        String transactionType = null;
        String transactionId = null;
        boolean sendFileOutputToHO = false;
        try {
                
                // Put in first so that parameter generation, check queries and file name macros
                // can all refer to the master id.
                paramValues.put("out_master_id", masterId);

                
                // Directory resolution applies only to file mode: an explicit FILE_OUT_DIRECTORY
                // wins; otherwise the contact defaults of nt_party_code (or DEST_OUTLET_ID when
                // that is absent) give one directory per process group.
                if(isFile){
                    if(params.get("FILE_OUT_DIRECTORY") == null){
                        // This replaces outletId for the rest of the run, so the last-trigger
                        // lookup and refresh use the party code when one is given.
                        outletId = (params.get("nt_party_code")==null?params.get("DEST_OUTLET_ID"):params.get("nt_party_code"));
                        ContactDefaults defaults = CmnlUtil.getContactDefault(outletId,"1");
                        outPath = defaults.getOutBoundDir().get(processGroupId);
                    }else{
                        outPath = params.get("FILE_OUT_DIRECTORY");
                    }
                    File dir = new File(outPath);
                    // Failing early here keeps the run from creating a log row or writing anything
                    // when the directory is missing or is a file.
                    if(!dir.isDirectory()){ throw new Exception(" '" + outPath + "' is not a directory.");}
                }
                // A master row supplies the file pattern, output type, connection source, base tag
                // and checks; TRANSACTION_TYPE falls back to the master id when no transaction
                // info is joined, and PARAM_MASTER_ID defaults to 0 so that parameter generation
                // is skipped.
                PreparedStatement masterStatement = connection.prepareStatement(ConnectionUtil.queryOptimisation("SELECT a.OUT_FILENAME_PATTERN,"+
                                                                            "a.OUT_TYPE,a.OUT_DESC,"+
                                                                            "a.CONNECTION_INFO_FILENAME,a.BASE_TAG,"+
                                                                            "a.CSV_GEN_TYPE,a.SEND_XML,a.PROCESS_INBOUND_TYPE,"+
                                                                            " ifnull(b.TRANSACTION_TYPE,a.OUT_MASTER_ID) TRANSACTION_TYPE,"+
                                                                            "ifnull(PARAM_MASTER_ID,0) PARAM_MASTER_ID "+                                                                                                                                                        
                                                                            ",a.CHK_QRY,a.CHK_TYPE,a.TRANSACTION_ID "+                                                                            
                                                                            " from erp_outbound_master a left join hq_nt_trans_info b on(a.TRANSACTION_ID=b.TRANSACTION_ID) where a.OUT_MASTER_ID=? "));
                masterStatement.setString(1, masterId);
                ResultSet rs = masterStatement.executeQuery();
                // PROCESS_TIME in the final log update is measured from this point.
                processStartTime = System.currentTimeMillis();
                // Must run before any getParamList call, because the delimiters it picks are baked
                // into every generated select list.
                assignKeyWord(connection);
                // An unknown master id goes to the catch block, which marks the status Failed and
                // rethrows.
                if (!rs.next()) {
                    throw new Exception("Master_id not found in erp_outbound_master:" + masterId + ":");
                }
                    csvFilenamePattern = rs.getString("OUT_FILENAME_PATTERN");
                    outboundType = rs.getString("OUT_TYPE");
                    String outputDesc = rs.getString("OUT_DESC");
                    String connectionInformation = rs.getString("CONNECTION_INFO_FILENAME");
                    String xmlBaseTag = rs.getString("BASE_TAG");
                    paramValues.put("xmlBaseTag",xmlBaseTag);
                    String csvGenType = rs.getString("CSV_GEN_TYPE");
                    processInbound = rs.getString("PROCESS_INBOUND_TYPE");
                    transactionType = rs.getString("TRANSACTION_TYPE");
                    transactionId = rs.getString("TRANSACTION_ID");
                    String sendXML=rs.getString("SEND_XML");
                    String parameterMasterId = rs.getString("PARAM_MASTER_ID");
                    String chkQry=rs.getString("CHK_QRY");
                    int chkType=rs.getInt("CHK_TYPE");
                    rs.close();
                    masterStatement.close();
                    // The master description is exposed to later steps as ob_process_name.
                    params.put("ob_process_name", "" + outputDesc );
                    // SEND_XML=2 keeps the value already present in params
                    if(!"2".equalsIgnoreCase(sendXML))
                    {
                        params.put("SEND_XML", sendXML);
                    }
                    sendXML = params.get("SEND_XML");
                    // Queuing to the file transaction system needs an effective SEND_XML of "1"
                    // and a non-archival run; string mode later turns it off again.
                    sendFileOutputToHO = "1".equals(sendXML)&&!"YES".equals(params.get("IS_ARCHIVAL"));
                    // Fetching the last trg info
                                if(!"1".equals(params.get("SKIP_ERP_LAST_TRG"))){
                                        PreparedStatement lastTrgStatement = connection.prepareStatement(ConnectionUtil.queryOptimisation("     select elt.ERP_ID,elt.ERP_PROCESS_TYPE,elt.UPDATED_DATE_TIME,elt.UPDATED_ID,elt.TSINT from erp_last_trg_info elt inner join erp_outbound_seg_field eos on(eos.out_master_id=elt.ERP_ID and OUT_GEN_TYPE in('PERIOD','TSPERIOD')) " +
                                                " where ERP_PROCESS_TYPE=2 and ERP_ID=? " +
                                                " and OUTLET_ID=?"));
                                        try{
                                                lastTrgStatement.setString(1, masterId);
                                                lastTrgStatement.setString(2, outletId);
                                                ResultSet lastTrgRs = lastTrgStatement.executeQuery();
                                                if(lastTrgRs.next()){
                                                        paramValues.put("last_trg_time", lastTrgRs.getString("UPDATED_DATE_TIME"));
                                                        paramValues.put("last_trg_tsint", lastTrgRs.getString("TSINT"));
                                                }
                                                lastTrgRs.close();
                                        }finally{
                                                lastTrgStatement.close();
                                        }
                                }
                                // A caller-supplied data connection is treated as global, so the
                                // finally block leaves it open. Otherwise CONNECTION_INFO_FILENAME
                                // decides: "default" uses the standard connection, a name ending
                                // in .ini is read from the help directory, "dynamic" uses params
                                // CONN_INFO, and any other value is passed to ConnectionUtil as a
                                // connection name.
                                if(outboundConnection==null){
                if (!("default".equalsIgnoreCase(connectionInformation)))
                    {
                        if(connectionInformation.endsWith(".ini"))
                        {
                            connectionInformation=SetupConfig.devHelpDir+ File.separator+connectionInformation;
                            outboundConnection = ConnectionUtil.getOutboundConnection(connectionInformation);
                        }
                        else if("dynamic".equalsIgnoreCase(connectionInformation))
                            outboundConnection = ConnectionUtil.getConnection(params.get("CONN_INFO"), true, true);
                        else
                            outboundConnection = ConnectionUtil.getConnection(connectionInformation, true, true);
                    }
                    else
                    {
                        outboundConnection = ConnectionUtil.getConnection();
                    }
                }else{
                // Forcing "1" keeps the finally block from closing a connection this method did
                // not open.
                isGlobalConnection = "1";
            }
                    // Any PARAM_MASTER_ID other than "0" lets XFWParamGenerator add generated
                    // values to paramValues before the check query and file name macros are
                    // evaluated.
                    if (!"0".equalsIgnoreCase(parameterMasterId)) {
                        XFWParamGenerator.paramGeneration(parameterMasterId, paramValues, connection);
                    }
                    // Gate for the whole run: the check query is first expanded as a WebMacro
                    // template. Type 1 requires it to return a row, and type 2 requires a true
                    // BeanShell result; on failure the method returns "" without creating a log
                    // row or file, though the finally block still runs and closes a connection
                    // opened here.
                    if ((chkQry != null) && !("null".equalsIgnoreCase(chkQry)) && !("".equalsIgnoreCase(chkQry))) {
                        chkQry = getStringUsingMacro(chkQry, paramValues);
                        if ((chkType == 1) && (!(DatabaseUtil.isRecordExists(connection, chkQry)))) {
                            fileLogUtil.log(Level.INFO, "Data Is not Available for this Query ==============================" + chkQry);
                            return "";
                        } else if ((chkType == 2) && (!(getStringUsingEval(chkQry)))) {
                            fileLogUtil.log(Level.INFO, "Data Is not Available for this Statement ==============================" + chkQry);
                            return "";
                        }
                    }
                    
                    Date d = new Date();

                    String ahdTranId = params.get("AHD_TRAN_ID");
                    
                    // Only the exact text FALSE (case ignored) turns logging off; when logging is
                    // off, no log row is created, and the last-trigger refresh and file queuing
                    // are skipped too.
                    insertLogFlag = !"FALSE".equalsIgnoreCase(params.get("IS_LOG"))?1:0;
                    // An absent AHD_TRAN_ID is stored as "0" in the log row.
                    if(ahdTranId == null) {
                        ahdTranId = "0";
                    }
                    // Creates the log row in state In Progress with an empty name and size 0; its
                    // generated key becomes xmlTranId and outboundlogid, which are used in the
                    // file name, the macro helper and the later updates. A failed insert is only
                    // logged, which leaves xmlTranId at 0.
                    if (insertLogFlag != 0 && isFile)
                    {
                        try{                            
                            PreparedStatement logStatement = connection.prepareStatement("insert into erp_outbound_logs (CALLING_TYPE,FILE_NAME,FILE_OUT_TYPE,FILE_SIZE,AHD_TRAN_ID,OB_MASTER_ID,CRT_BY,CRT_DT_TIME,STATUS,TSINT) "
                                                                                                                                 + " values (?,?,?, 0, ?,?,?,now(),'In Progress' ,"+DatabaseUtil.getTsInt(outboundConnection)+")", Statement.RETURN_GENERATED_KEYS);
                            try{
                                logStatement.setString(1, String.valueOf(params.get("CALLING_TYPE")));
                                logStatement.setString(2, xmlFileName);
                                logStatement.setString(3, String.valueOf(outboundType));
                                logStatement.setString(4, ahdTranId);
                                logStatement.setString(5, masterId);
                                logStatement.setString(6, String.valueOf(params.get("USER_LOGIN")));
                                logStatement.executeUpdate();
                                ResultSet keyRs = logStatement.getGeneratedKeys();
                                try{
                                    if(keyRs.next()){
                                        xmlTranId = keyRs.getInt(1);
                                    }
                                }finally{
                                    keyRs.close();
                                }
                            }finally{
                                logStatement.close();
                            }
                            paramValues.put("outboundlogid",""+xmlTranId);
                        } catch (Exception e) {
                                fileLogUtil.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }

                    // The segment-level method reads CSV_GEN_TYPE from paramValues to decide
                    // whether to write a CSV header line.
                    paramValues.put("CSV_GEN_TYPE",csvGenType);
                    // An explicit xml_file_pattern overrides the configured pattern, and either
                    // one is expanded as a WebMacro template, so it can use values such as
                    // outboundlogid.
                    if(params.get("xml_file_pattern")!=null)
                        csvFilenamePattern = params.get("xml_file_pattern");
                    csvFilenamePattern = getStringUsingMacro(csvFilenamePattern, paramValues);
                    csvFilenamePattern = csvFilenamePattern.trim();
                    fileLogUtil.log(Level.INFO," outbound file name:::: " +  csvFilenamePattern );
                    
                    // Naming rules: archival runs or NO_PREFIX_SUFFIX give pattern.type; PREFIX
                    // gives timestamp_logId_pattern.type; anything else gives
                    // pattern_timestamp_logId.type. For example, pattern SALES, type CSV and log
                    // id 42 give SALES_<timestamp>_42.csv by default.
                    if("YES".equalsIgnoreCase(params.get("IS_ARCHIVAL"))||"NO_PREFIX_SUFFIX".equalsIgnoreCase(params.get("TS_APPEND_PATTERN")))csvFilenamePattern = csvFilenamePattern + "." + outboundType.toLowerCase();
                    else if("PREFIX".equalsIgnoreCase(params.get("TS_APPEND_PATTERN")))csvFilenamePattern = timestampFormat.format(d) + "_"+xmlTranId+ "_" + csvFilenamePattern   + "." + outboundType.toLowerCase();
                    else csvFilenamePattern = csvFilenamePattern + "_" + timestampFormat.format(d) + "_"+xmlTranId + "." + outboundType.toLowerCase();
                    csvFilenamePattern = outPath +File.separator+ csvFilenamePattern ;
                    
                    // Published so that segment queries, post steps and nested runs can refer to
                    // the final path.
                    paramValues.put("xml_file_name", csvFilenamePattern);
                    // Stores the final name on the log row created above.
                    executeBoundUpdate(connection, " update erp_outbound_logs set FILE_NAME=? where OB_TRAN_ID="+xmlTranId, csvFilenamePattern);
                    Writer writer = null;
                    // File mode writes straight to disk; string mode collects everything in a
                    // StringWriter, which is read back after the run.
                    if (isFile) {
                            writer = new BufferedWriter(new FileWriter(csvFilenamePattern));
                    }else{
                    writer = new StringWriter();
                    }
                    

                    // Pre-migration steps run before any segment is read, with paramValues serving
                    // both as the value map and as the macro context.
                    executeMigration(connection,outboundConnection,paramValues,masterId,null,paramValues,"pre");
                    
                    // Only top-level segments are listed here, in id order; children are reached
                    // by recursion from their parents.
                    String segmentQuery = "SELECT OUT_SEGMENT_ID,SEGMENT_NAME "
                                         +" from erp_outbound_segment "                                         
                                         +" where OUT_MASTER_ID=? AND (PARENT_SEGMENT_ID is null or PARENT_SEGMENT_ID=0) order by OUT_SEGMENT_ID ";
                    // paramObject is how the segment-level calls and nested runs receive the
                    // output type and the shared writer.
                    paramObject.put("FILE_OUTPUT_TYPE", outboundType);                    
                    paramObject.put("FILE_WRITER", writer);
                    paramValues.put("out_master_id", masterId);
                    PreparedStatement containerStatement = connection.prepareStatement(ConnectionUtil.queryOptimisation(segmentQuery));
                    containerStatement.setString(1, masterId);
                    ResultSet containerRs = containerStatement.executeQuery();
                    String segmentList = "";
                    // Builds ",id,name" pairs; a segment with id "0" is the base segment, and its
                    // name becomes the base tag.
                    while (containerRs.next()) {
                            String segmentName = containerRs.getString("SEGMENT_NAME");
                            segmentList = segmentList + (","+containerRs.getString("OUT_SEGMENT_ID") + "," + segmentName);
                                if ("0".equals(containerRs.getString("OUT_SEGMENT_ID"))) {
                                        xmlBaseTag = segmentName  ;
                                }
                    }
                    // An explicit xml_base_tag param replaces both the master's BASE_TAG and
                    // segment 0's name.
                    if(params.get("xml_base_tag")!=null)
                        xmlBaseTag = params.get("xml_base_tag");
                    containerRs.close();
                    containerStatement.close();
                    // For example, ",0,ROOT,5,HEADER" becomes "0,ROOT,5,HEADER" and splits into
                    // id/name pairs, which the loop below walks in steps of two.
                    segmentList = segmentList.replaceFirst(",", "");
                    // pairs of segment id and segment name
                    String[] seglist = segmentList.split(",");
                    HashMap<String,HashMap<String,String>> audits=null;
                    if(auditEnable)
                      audits=new HashMap<String,HashMap<String,String>>();
                                        // When the master's WRITE_METADATA is "1", the output is
                                        // wrapped in <xml> and begins with the MetaData block; an
                                        // error here is only logged and generation continues.
                                        String writeMetadata = "0";
                                        try{
                                                PreparedStatement metadataStatement = connection.prepareStatement("select WRITE_METADATA FROM ERP_OUTBOUND_MASTER WHERE OUT_MASTER_ID=?");
                                                try{
                                                        metadataStatement.setString(1, masterId);
                                                        ResultSet metadataRs = metadataStatement.executeQuery();
                                                        try{
                                                                if(metadataRs.next()){
                                                                        writeMetadata = metadataRs.getString(1);
                                                                }
                                                        }finally{
                                                                metadataRs.close();
                                                        }
                                                }finally{
                                                        metadataStatement.close();
                                                }
                                                if("1".equalsIgnoreCase(writeMetadata)){                                                        
                                                        writer.write("<xml>\n");
                                                        generateMetaData(writer,masterId,connection,paramValues);
                                                }
                                        }catch(Exception e){
                        fileLogUtil.log(Level.SEVERE, e.getMessage(), e);
                                        }
                    // Each top-level segment gets its own audit map when auditing is on, and is
                    // rendered through the segment-level method with isOutbound set to true.
                    for (int i = 0; i < seglist.length; i = i+2) {
                      if(auditEnable)audit = new HashMap<String,String>();
                      // When XML output starts with segment 0, nothing is written here, because
                      // segment 0's first record opens the base element itself; the segment-level
                      // method stops after that record and leaves the element open.
                      if ((i == 0) && (("0".equals(seglist[i]))&&("xml".equalsIgnoreCase(outboundType)&&i==0))) {
                        
                      } 
                      else if("xml".equalsIgnoreCase(outboundType)&&i==0){
                          if(xmlBaseTag!=null){
                            writer.write("<"+xmlBaseTag + " MASTER_ID=\"" + masterId + "\">\n");
                            writer.write("<![CDATA[");
                            writer.write("\n");
                            writer.write("paramvalues="+paramValues);
                            writer.write("\n");
                            writer.write("paramObject="+paramObject);
                            writer.write("\n");
                            writer.write("]]>");
                            writer.write("\n");
                          }
                      }else if("html".equalsIgnoreCase(outboundType)&&i==0){
                          if(xmlBaseTag!=null){
                            writer.write("<html>\n");
                          }
                      }
                        sendOutbound(connection, outboundConnection, masterId, seglist[i], paramObject, paramValues, true);
                    if(auditEnable)audits.put(seglist[i+1],audit);
                    }
                    if(auditEnable)paramObject.put("audit_info", audits);
                    // The XML closing tag uses xmlBaseTag, which equals segment 0's name when that
                    // segment exists, so it also closes the element that segment's record opened.
                    if(("html".equalsIgnoreCase(outboundType)&&xmlBaseTag!=null)) {
                 writer.write("</html>");
           }
                    if(("xml".equalsIgnoreCase(outboundType)&&xmlBaseTag!=null)) {
                 writer.write("</"+xmlBaseTag+">");
           }
                                        if("1".equalsIgnoreCase(writeMetadata)){
                                                writer.write("</xml>\n");
                                        }
                    // Closed before the size is read and before the string buffer is read back;
                    // closing a StringWriter leaves its buffer readable.
                    writer.close();
                    // Resolves the "at least one required segment" rule after all segments have
                    // run.
                    if ((this.hasRequiredSegment) && (!(this.requiredSegmentSeen))) {
                       this.mandatoryDataMissing=true;
                    }
                    
                    File file = null;
                    if (isFile) { 
                        // Size is read after close so that buffered output is counted.
                        file = new File(csvFilenamePattern); 
                        fileSize = file.length(); 
                    } 
                    paramValues.put("xml_file_name", csvFilenamePattern);
                    // Complete is set before the post steps, so an exception in them still turns
                    // the status into Failed through the catch block.
                    status="Complete";
                    // Post steps, audit-row cleanup and the post-processing time run only when no
                    // mandatory data was missing.
                    if (!mandatoryDataMissing) {
                        long postStartTime = System.currentTimeMillis();
                        executeMigration(connection,outboundConnection,paramValues,masterId,null,paramValues,"post");
                        if (insertLogFlag != 0 && isFile && auditUsed) {
                                DatabaseUtil.executeQuery(connection,"delete from xml_audit_data_info where XML_TRANS_ID='" + paramValues.get("outboundlogid") + "'");
                        }
                        if (insertLogFlag != 0&&isFile) {
                            DatabaseUtil.executeQuery(connection,"update erp_outbound_logs set POST_PROCESS_TIME=" + (System.currentTimeMillis()-postStartTime)+" where OB_TRAN_ID=" + xmlTranId);
                        }
                    }
                
                // In string mode, the text is handed back through params under output_in_string;
                // the nested segment type 2 reads it from its cloned params. Queuing is disabled
                // because there is no file.
                if(!isFile){
                    StringWriter returnWriter = (StringWriter) writer;
                                        params.put("output_in_string", returnWriter.getBuffer().toString());
                                        sendFileOutputToHO=false;
                                }else if(mandatoryDataMissing&&isFile)
                                {
                                        file.delete();
                                        status="In-Complete";
                                        remarks="mandatory data is not fetched so xml deleted" ;                                          
                                        fileLogUtil.log(Level.INFO,"==mandatory data is not fetched - xml deleted====");
                                }
                } catch (Exception e) {
                        fileLogUtil.log(Level.SEVERE, e.getMessage(), e);
                        status="Failed";
                        remarks = e.getClass().getName()+":"+e.getMessage()+" ; "+remarks;
                        remarks = ConnectionUtil.getEscapeString(remarks);
                        throw e;
                } finally {
                    // Runs on success and on failure, recording elapsed time, status, size,
                    // remarks and the instance's recordCount on this run's log row.
                    if (insertLogFlag != 0 && isFile) {              
                                DatabaseUtil.executeQuery(connection, "update erp_outbound_logs set PROCESS_TIME=" + (System.currentTimeMillis()-processStartTime)+",STATUS='"+status+"',FILE_SIZE="+fileSize+",REMARKS='"+ remarks +"',RECORD_COUNT='"+recordCount+"' where OB_TRAN_ID=" + xmlTranId);
                    }
                    // Connections supplied by the caller, or flagged IS_GLOBAL_CONNECTION "1",
                    // stay open; any connection opened by this method is closed here.
                    if(!"1".equalsIgnoreCase(isGlobalConnection))   {
                        if (outboundConnection != null) {
                            try{
                                outboundConnection.close();
                            }catch(Exception e){
                                fileLogUtil.log(Level.SEVERE, e.getMessage(), e);
                            }
                        }
                    }
                }
                // When PROCESS_INBOUND_TYPE is "1", the generated file is fed straight to
                // CommInboundUtil with the lowercase output type.
                if("1".equals(processInbound)) {
                            CommInboundUtil.doProcessInboundFile(csvFilenamePattern,outPath,outboundType.toLowerCase());
                    }
                // Replaces the last-trigger row with this run's log creation time and TSINT, so
                // the next run's PERIOD/TSPERIOD filters start from here; archival runs, string
                // mode, disabled logging and incomplete files leave the old trigger in place.
                if(!mandatoryDataMissing&&insertLogFlag != 0&&isFile&&!"YES".equalsIgnoreCase(params.get("IS_ARCHIVAL"))){
                    try{
                            executeBoundUpdate(connection, "DELETE FROM  erp_last_trg_info  where ERP_PROCESS_TYPE=2 and ERP_ID=? and OUTLET_ID=?", masterId, outletId);
                            executeBoundUpdate(connection, "INSERT INTO erp_last_trg_info (ERP_ID,ERP_PROCESS_TYPE,UPDATED_DATE_TIME,OB_IB_ID,OUTLET_ID,TSINT) "+
                                                                                                            " select ob_master_id,2,crt_dt_time,ob_tran_id,?,TSINT from erp_outbound_logs where OB_TRAN_ID="+xmlTranId, outletId);
                    }catch (Exception e) {
                            fileLogUtil.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
                // hand the generated file over to the file transaction queue
                if (sendFileOutputToHO&&!mandatoryDataMissing) {
                        try{
                                 
                                 Connection tmp = ConnectionUtil.getConnection();
                                try{
                                 DatabaseUtil.setPosNt();
                                 fileLogUtil.log(Level.INFO,"Gen Info in Out Bound : "+params);
                             FileTransactionUtil ft = new FileTransactionUtil();
                             HashMap<String, String> txnparams = new HashMap<String, String>();
                             // Under pos_nt the branch becomes nt_party_code, or DEST_OUTLET_ID
                             // when that is absent.
                             if(DatabaseUtil.pos_nt){
                             outletId = (params.get("nt_party_code")==null?params.get("DEST_OUTLET_ID"):params.get("nt_party_code"));
                             }
                             txnparams.put("TRANS_TYPE", transactionType);
                             txnparams.put("TRANS_ID", transactionId);
                             txnparams.put("COMPANY_CODE", ConnectionUtil.companyCode);
                             txnparams.put("BRANCH_ID", outletId);
                             txnparams.put("FILE_NAME", csvFilenamePattern);
                             txnparams.put("SEND_PENDING", ""+sendFTP);
                             txnparams.put("PROCESS_GROUP_ID", processGroupId);                             
                             txnparams.put("TRANS_REF_NO", ""+xmlTranId);
                             fileLogUtil.log(Level.INFO,"FileTransaction Params : "+txnparams);
                             ft.putOutbound(txnparams);
                         }finally{if (tmp != null)
                                        tmp.close();
                                }
                    }catch (Exception e) {
                            fileLogUtil.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
                // Drops the entry that CommInboundMacroUtil.param holds under this run's log id;
                // executeMigration builds its macro helper with the same id.
                CommInboundMacroUtil.param.remove(Integer.valueOf(xmlTranId));
            return csvFilenamePattern;
        

    }
     /**
      * Renders one segment into the shared writer and recurses into its children once per record.
      * The segment type picks the path: 2 embeds another master's output, 3 copies files, 4
      * prepares a transpose map, 5 collects lookup values, and anything else writes records. It
      * returns "SUCCESS" and rethrows any exception after logging it.
      */
     public String sendOutbound(Connection connection, Connection outboundConnection, String masterId, String segmentId, HashMap<String, Object> paramObject, HashMap<String, String> paramValues,boolean isOutbound) throws Exception {
        String outboundType = (String) paramObject.get("FILE_OUTPUT_TYPE");
        Writer writer = null;
        // The writer from paramObject is a StringWriter in string mode, so only file mode may cast
        // it to BufferedWriter.
        if (("yes".equalsIgnoreCase(this.params.get("is_return_string")))) {
                writer = (Writer) paramObject.get("FILE_WRITER");
        } else {
                  writer = (BufferedWriter) paramObject.get("FILE_WRITER");
        }
        String sqlStr = "";
        String segmentName = "";
        String isMandatory = "" ;
        String exportCols = "";
        HashMap<String,HashMap<String,String>> processedFields = null;

        // PARENT_PARAM holds the export columns of the current parent record; one map object is
        // reused and overwritten per record, and child segments read it in getOutboundQuery for
        // their PARENT_PARAM fields.
        HashMap<String, Object> parentParamValues = null;
        parentParamValues = (HashMap<String, Object>) paramObject.get("PARENT_PARAM");

        if (parentParamValues == null) {
                parentParamValues = new HashMap<String, Object>();
        }

        try {
            // The left join yields one row per child segment, with child_id 0 when there is none,
            // so the segment's own columns repeat on every row.
            String segmentQuery = "SELECT a.SEG_MAP_KEY_COL,a.SQL_QUERY,a.SEGMENT_NAME,a.PARENT_SEGMENT_ID"+
                  ",a.EXPORT_COLS_LIST "
                  +",nvl(b.OUT_SEGMENT_ID,0) child_id,a.IS_MANDATORY,a.SEGMENT_TYPE"                  
                  +"  from erp_outbound_segment a"
                  + " left join  erp_outbound_segment b on(a.OUT_MASTER_ID=b.OUT_MASTER_ID and b.PARENT_SEGMENT_ID=a.OUT_SEGMENT_ID)"                 
                                         +" where a.OUT_MASTER_ID=?"
                                         +" AND a.OUT_SEGMENT_ID =?"
                                         ;     
   
            PreparedStatement childContainerStatement = connection.prepareStatement(ConnectionUtil.queryOptimisation(segmentQuery));
            childContainerStatement.setString(1, masterId);
            childContainerStatement.setString(2, segmentId);
            ResultSet childContainerRs = childContainerStatement.executeQuery();
            String tmpChildSegList = "";
            String segType="1";
            String segMapKeyCol="";
            // Scalar columns are overwritten with identical values on each row, while child ids
            // accumulate. For example, children 6 and 7 give ",6,7", and no child gives ",0". When
            // no row matches, segType stays "1".
            while (childContainerRs.next()) {
                    sqlStr = childContainerRs.getString("SQL_QUERY");
                    segmentName = childContainerRs.getString("SEGMENT_NAME");
                    tmpChildSegList = tmpChildSegList + ("," + childContainerRs.getString("child_id"));
                    isMandatory = childContainerRs.getString("IS_MANDATORY");
                    exportCols = childContainerRs.getString("EXPORT_COLS_LIST");
                    segType = childContainerRs.getString("SEGMENT_TYPE");
                    segMapKeyCol = childContainerRs.getString("SEG_MAP_KEY_COL");
            }
            childContainerRs.close();
            childContainerStatement.close();
            // Type 2: SQL_QUERY holds another master id, whose whole output is embedded at this
            // point.
            if("2".equalsIgnoreCase(segType)){
                // nested outbound: the segment query holds another master id whose output is embedded here
                CommOutboundUtil cou =new CommOutboundUtil();                
                String isReturnStrg = this.params.get("is_return_string");
                // String mode is switched on in this.params so that the clone below runs as string
                // mode, and it is restored afterwards; parent_out_master_id goes into the shared
                // paramValues before cloning so that the nested run can see its caller.
                this.params.put("is_return_string", "yes");
                paramValues.put("parent_out_master_id",masterId);
                HashMap<String, String> childParamValues =(HashMap<String, String>) paramValues.clone();
                HashMap<String, String> childParams =(HashMap<String, String>) this.params.clone();
                // Removing xml_base_tag lets the nested master use its own base tag instead of
                // inheriting the parent's override.
                childParams.remove("xml_base_tag");
                cou.sendOutbound(connection, outboundConnection, sqlStr, childParamValues, paramObject, childParams);
                String outputStr = childParams.get("output_in_string");
                this.params.put("is_return_string", isReturnStrg);
                // The nested run replaced FILE_WRITER in the shared paramObject with its own
                // StringWriter, so the parent's writer must be put back before more output is
                // written.
                paramObject.put("FILE_WRITER", writer);
                if(outputStr!=null){
                    writer.write("\n");
                    writer.write(outputStr);
                    writer.write("\n");
                }
            } else if("3".equalsIgnoreCase(segType)){
                // copy the content of the files named by the FILE_PATH fields
                HashMap<String,HashMap<String,String>> paramMap = new HashMap<String,HashMap<String,String>>();
                // Type 3: each FILE_PATH field names a paramValues key whose value is a file path;
                // existing files are copied in 1024-character blocks, and missing ones are
                // skipped.
                getParamList(connection, masterId, segmentId,"FILE_PATH", paramMap);
                Iterator<String> colNameIter = paramMap.keySet().iterator();                
                while (colNameIter.hasNext()) {
                    String csvColName = colNameIter.next();
                    HashMap<String,String> csvFileMap = paramMap.get(csvColName);                    
                    File fl = new File(paramValues.get(csvFileMap.get("CSV_COLUMN_NAME")));
                    
                    if(fl.exists()){
                    	// A copied file counts toward the "at least one required segment" rule.
                    	this.requiredSegmentSeen = true;
                        FileReader in = new FileReader(paramValues.get(csvFileMap.get("CSV_COLUMN_NAME")));
                        char[] b = new char[1024];
                        int n;
                        // Read a block. If it gets any chars, append them.
                        while ((n = in.read(b)) != -1) {
                            writer.write(b, 0, n);
                        }
                    }
                }                
                // File segments return here, so the mandatory checks below do not apply to them.
                return "SUCCESS";
            }else{
              
                // Type 4 loads a key-to-name/value map and stores it, together with the segment's
                // key column, in paramObject under names that carry the segment id.
                if("4".equalsIgnoreCase(segType)){
                        HashMap<String,HashMap<String,String>> transposeMap = new HashMap<String,HashMap<String,String>>();
                        CommOutboundUtil.loadTransposeMap(connection,masterId,segmentId,transposeMap,paramValues);
                        paramObject.put("transpose_map_" + segmentId, transposeMap);
                        paramObject.put("transpose_key_map_" + segmentId, segMapKeyCol);
                }
                           // A blank name means no element tags, which every trim check below
                           // relies on.
                           if (segmentName == null) {
                              segmentName = " ";
                           }
                              // a segment name like "a/b/c" wraps the records in the tags a and b
                              String parentTags="";
                              // A name like "a/b/c" makes "a/b" the wrapping tags and "c" the
                              // record tag; indexOf>0 means a leading slash is not split.
                              if(segmentName.indexOf("/")>0){
                                  parentTags = segmentName.substring(0,segmentName.lastIndexOf("/"));
                                  segmentName = segmentName.substring(segmentName.lastIndexOf("/")+1);
                              }
            tmpChildSegList = tmpChildSegList.replaceFirst(",", "");
            processedFields = new HashMap<String,HashMap<String,String>>();
                    // Also fills processedFields with the metadata of each FIELD that passed its
                    // check query; generateRecord later uses that map to decide which columns it
                    // writes.
                    String newSqlStr = getOutboundQuery(connection, sqlStr, masterId + "", segmentId, paramValues, parentParamValues, processedFields);
                    
                            HashMap<String, String> paramMap = new HashMap<String, String>();
                            // Header line for CSV_GEN_TYPE "2": the display names of the FIELD
                            // columns, joined in COLUMN_NO order.
                            if(("2".equalsIgnoreCase(paramValues.get("CSV_GEN_TYPE")))&&("csv".equalsIgnoreCase(outboundType)))
                            {
                                    getParamInfo(connection, masterId, segmentId, paramMap, "DISP_COLUMN_NAME");
                                    writer.write(paramMap.get("FIELD"));
                                    writer.write("\n");
                            }
                            paramMap.clear();
                          String[] exportColumns = null;
                          // First get all the parameters and fields
                          getParamInfo(connection, masterId, segmentId, paramMap, "OUT_COLUMN_NAME");                          
                          String fields = paramMap.get("FIELD");
                          boolean segmentFound = false;
                         // For example, "a/b" writes "<a>\n<b>" before the records.
                         if (!"".equalsIgnoreCase(parentTags) && "xml".equalsIgnoreCase(outboundType)) {
                                writer.write("<" + parentTags.replace("/", ">\n<") + ">");
                          }
                         
                      // Now get the data set to be processed
                      logger.log(Level.INFO, "final_csv_query=" + newSqlStr);
                      // Data rows are read from the outbound data connection, not from the
                      // configuration connection.
                      ResultSet segResultSet = DatabaseUtil.getResultSet(outboundConnection, newSqlStr);
                   	  String innerTag="";
                    	// In XML, a name "ORDER|LINE" writes ORDER as the record element and LINE
                    	// as an inner element around the fields.
                    	if("xml".equalsIgnoreCase(outboundType)){
                                    // "name|inner" writes an extra inner tag around each record's fields
                                    if(!"".equalsIgnoreCase(segmentName.trim())){
                                        String segmentNameParts[] = segmentName.split("\\|");
                                                if(segmentNameParts.length>1){
                                                    segmentName = segmentNameParts[0];
                                                    innerTag=segmentNameParts[1];
                                                }
                                    }
                                }
		        else if("html".equalsIgnoreCase(outboundType)){
                            writer.write("<table>");
                            writer.write("\n");
                        }
                        // Type 5 is checked first, whatever the output type, and stores first
                        // column -> second column under "segmentId.first" without writing
                        // anything.
                        while (segResultSet.next()) {
                                segmentFound = true;
                                 if ("5".equalsIgnoreCase(segType)) {
                                         if (transposedValues == null) {
                                                 transposedValues = new HashMap<String, String>();
                                         }
                                         transposedValues.put(segmentId + "." + segResultSet.getString(1), segResultSet.getString(2));
                                 } else if ("csv".equalsIgnoreCase(outboundType)) {
                                                 writer.write(generateRecord(segResultSet, fields, segmentName, processedFields, "csv",isOutbound,innerTag).toString());
                                 } else if ("xml".equalsIgnoreCase(outboundType)) {
                                                // Export columns are copied before the record is
                                                // written, so the children visited below see this
                                                // record's values.
                                                if (exportCols != null && exportCols.length() > 0) {
                                                        exportColumns = exportCols.split(",");
                                                        for (int count = 0; count < exportColumns.length; count++) {
                                                                parentParamValues.put(exportColumns[count], segResultSet.getString(exportColumns[count]));
                                                        }
                                                        paramObject.put("PARENT_PARAM", parentParamValues);
                                                }
                                                // generateRecord leaves the record element open, so
                                                // the children written next nest inside it; the
                                                // closing tag comes after them.
                                                writer.write(generateRecord(segResultSet, fields, segmentName, processedFields, "xml",isOutbound,innerTag).toString());

                                                // If Base segment records stop processing
                                                if ("0".equals(segmentId)) {
                                                                break;
                                                }
                                                String[] segList = tmpChildSegList.split(",");
                                                for (int count = 0; count < segList.length; count++) {
                                                        // Children are called with isOutbound false, so
                                                        // their fields stay out of the audit map.
                                                        if(!"0".equalsIgnoreCase(segList[count]))sendOutbound(connection, outboundConnection, masterId, segList[count], paramObject, paramValues,false);
                                                }
                                                if(!"".equalsIgnoreCase(segmentName.trim()))writer.write("</" + segmentName + ">\n");
                                } else if ("html".equalsIgnoreCase(outboundType)) {
                                		if (exportCols != null && exportCols.length() > 0) {
                                                        exportColumns = exportCols.split(",");                                                        
                                                        for (int count = 0; count < exportColumns.length; count++) {
                                                                parentParamValues.put(exportColumns[count], segResultSet.getString(exportColumns[count]));
                                                        }
                                                        paramObject.put("PARENT_PARAM", parentParamValues);
                                                }                                                
                                                writer.write(generateRecord(segResultSet, fields, segmentName, processedFields, "html",isOutbound,innerTag).toString());
                                    // If Base segment records stop processing
                                    if ("0".equals(segmentId)) {
                                            break;
                                    }
                                        
                                        String[] segList = tmpChildSegList.split(",");
                                                for (int count = 0; count < segList.length; count++) {
                                                        if(!"0".equalsIgnoreCase(segList[count]))sendOutbound(connection, outboundConnection, masterId, segList[count], paramObject, paramValues,false);
                                                }                                                               
                                }
                        }
                       // If the segment has ended close with "</table>"
                       if ("html".equalsIgnoreCase(outboundType)) {                                                
                                writer.write("</table>");
                                writer.write("\n");         
                        }
                        // IS_MANDATORY "1" requires this segment to have rows; "2" joins the group
                        // of which at least one must have rows.
                        if ("2".equalsIgnoreCase(isMandatory)) {
                                this.hasRequiredSegment = true;
                        }
                        if (!(segmentFound)) {
                                if ("1".equalsIgnoreCase(isMandatory)) {
                                        this.mandatoryDataMissing = true;
                                }
                        } else if ("2".equalsIgnoreCase(isMandatory)) {
                                this.requiredSegmentSeen = true;
                        }
                        // Tags close in reverse order, for example "a/b" writes "</b>\n</a>\n".
                        if (!"".equalsIgnoreCase(parentTags) ) {                                
                                String tags[]=parentTags.split("/");
                                for(int t=tags.length-1;t>=0;t--){
                                    writer.write("</"+tags[t]+">\n");
                                }
                          }
                        DatabaseUtil.closeStatement(segResultSet);
                        return "SUCCESS";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
        // Reached only by the type 2 branch, which does not return on its own.
        return "SUCCESS";
    }
/**
 * Builds a lookup from the segment's transpose columns: select name, value, id and key columns
 * from TRANS_TABLE_MAP where 1=1, plus TRANS_WHERE_CONDITION appended as written, so that
 * condition has to begin with its own connector such as AND. The query is expanded with
 * paramValues, and rows are grouped by the comma-joined key values. For example, key columns "A,B"
 * and a row with A=1, B=2, name color and value red give map["1,2"]["color"]="red". Without a
 * matching segment row the map stays empty.
 */
private static void loadTransposeMap(Connection connection,String masterId, String segmentId, HashMap<String,HashMap<String,String>> transposeMap,HashMap<String,String> paramValues)throws Exception{    PreparedStatement transposeStatement = connection.prepareStatement(ConnectionUtil.queryOptimisation("SELECT TRANS_TABLE_NAME,TRANS_PROP_ID,TRANS_PROP_NAME,"
                                        + "TRANS_COL_ORDER,TRANS_PROP_VALUE,TRANS_TABLE_MAP,TRANS_MAP_KEY_COL,SEG_MAP_KEY_COL,TRANS_WHERE_CONDITION "
                                        + "from erp_outbound_segment "
                                         +" where OUT_MASTER_ID=?"
                                         +" AND OUT_SEGMENT_ID =?"));
            transposeStatement.setString(1, masterId);
            transposeStatement.setString(2, segmentId);
            ResultSet transposeRescordRs = transposeStatement.executeQuery();
            String queryStr =null;
            String keyCol=null;
            if(transposeRescordRs.next()){
                    String whereCond = transposeRescordRs.getString("TRANS_WHERE_CONDITION");
                    keyCol = transposeRescordRs.getString("TRANS_MAP_KEY_COL");
                    queryStr = " select ";
                    queryStr += transposeRescordRs.getString("TRANS_PROP_NAME")+" ," ;
                    queryStr += transposeRescordRs.getString("TRANS_PROP_VALUE")+" ," ;
                    queryStr += transposeRescordRs.getString("TRANS_PROP_ID")+" ," ;   
                    queryStr += transposeRescordRs.getString("TRANS_MAP_KEY_COL")+"   " ;
                    queryStr += "from "+ transposeRescordRs.getString("TRANS_TABLE_MAP");
                    queryStr += " where 1=1 "+(whereCond!=null?whereCond:"");
            }
            transposeRescordRs.close();
            transposeStatement.close();
            if(queryStr!=null){
                transposeRescordRs = DatabaseUtil.getResultSet(connection,getStringUsingMacro(queryStr,paramValues));
                while(transposeRescordRs.next()){
                        // Key values are joined with commas in the order the key columns are
                        // listed.
                        String keytmpCol[] = keyCol.split(",");
                        String keyValues = "";
                        for(int kidx=0;kidx<keytmpCol.length;kidx++){
                                keyValues += ","+transposeRescordRs.getString(keytmpCol[kidx]);
                        }
                        String key = keyValues.replaceFirst(",", "");
                        HashMap<String,String> transposeNames = transposeMap.get(key);
                        if(transposeNames==null){
                            transposeNames = new HashMap<String,String>();
                        }
                        transposeNames.put(transposeRescordRs.getString(1),transposeRescordRs.getString(2));
                        transposeMap.put(key,transposeNames);
                }
                DatabaseUtil.closeStatement(transposeRescordRs);
                transposeRescordRs.close();
            }
    }
    /**
     * Opens its own configuration connection for the lookup and always closes it.
     */
    public static String getMasterId(String filename) throws Exception {
            Connection conn = ConnectionUtil.getConnection();
            try{
                 return getMasterId(conn,filename);
            }
            finally{
                if (conn != null)
                    conn.close();
            }
    }
    /**
     * Finds the master that produced a file: the text after the first dot is matched against
     * OUT_TYPE, so "a_1.csv" gives "csv" while "a.b.xml" gives "b.xml". The first master whose
     * pattern matches wins, and "" means none matched.
     */
    public static String getMasterId(Connection conn,String filename) throws Exception {
        String masterId = "";
                File f = new File(filename);
                String file_name = f.getName();
                String file_type = file_name.substring(file_name.indexOf('.') + 1);
                PreparedStatement masterStatement = conn.prepareStatement("select OUT_MASTER_ID,OUT_FILENAME_PATTERN from erp_outbound_master WHERE OUT_TYPE=?");
                masterStatement.setString(1, file_type);
                ResultSet rs = masterStatement.executeQuery();
                while (rs.next()) {
                        String orginalCsvFilenamePattern = rs.getString("OUT_FILENAME_PATTERN");
                        String csvFilenamePattern = orginalCsvFilenamePattern;
                        // A pattern without a dot gets "(.*)" appended and is then used as a
                        // regular expression, so the pattern SALES matches any file name that
                        // starts with SALES.
                        csvFilenamePattern = (csvFilenamePattern.indexOf(".") > 0) ? csvFilenamePattern : (csvFilenamePattern + "(.*)");
                        if (file_name.matches(csvFilenamePattern)) {
                                logger.log(Level.INFO,"csv_filename_pattern inside  ======"+ csvFilenamePattern+":csv_filename_pattern: "+file_name);
                                masterId = rs.getString("OUT_MASTER_ID");
                                break;
                        } else if (file_name.contains(orginalCsvFilenamePattern + ".xml")) {
                                masterId = rs.getString("OUT_MASTER_ID");
                                break;
                        }
                }
            rs.close();
            masterStatement.close();
        return masterId;
    }

    /**
     * Runs the ordered pre or post steps of a master. Each step may be skipped by its check query,
     * is expanded as a WebMacro template when param is given, and then runs by POSTING_TYPE: 1
     * SQL, 4 Java method call, 5 SQL without expansion, 7 and 8 operating system commands. Each
     * executed step adds a Completed row to erp_outbound_log_info; the first failure adds a Failed
     * row and stops the run with a wrapped exception.
     */
    public void executeMigration(Connection connection, Connection outboundConnection, HashMap<String, String> paramValues, String masterId, String dbname,HashMap<String, String> param, String phase) throws Exception {
        String qryOrder = "";
        String callingType ="";
        int noOfRows = 0;
        String xmlTranId = paramValues.get("outboundlogid");
        if(xmlTranId==null) xmlTranId = "0";
        try {
        String query = "";
        // "post" (case ignored) selects the post table and calling type 2; any other phase selects
        // the pre table and calling type 1.
        if ("post".equalsIgnoreCase(phase)) {
                query = "SELECT SQL_QUERY,DB_TYPE,POSTING_TYPE,CHK_QRY,CHK_TYPE "+
                         "  from erp_ob_post_migration "+
                         "  where OUT_MASTER_ID=? ORDER BY QRY_ORDER";
                callingType = "2";
        }else{
                query = "SELECT SQL_QUERY,DB_TYPE,POSTING_TYPE,CHK_QRY,CHK_TYPE "+
                         "  from erp_ob_pre_migration "+
                         "  where OUT_MASTER_ID=? ORDER BY QRY_ORDER";
                callingType = "1";
        }

        String processType = paramValues.get("processType");
        String targetDB=paramValues.get("PostingDB");
        // Only processType "2" together with PostingDB "2" turns ##DatabaseName## into the dbname
        // followed by a dot; otherwise the placeholder is removed. For example, dbname arch turns
        // "##DatabaseName##t1" into "arch.t1".
        boolean isNTFullDW = ("2".equalsIgnoreCase(processType))&&("2".equalsIgnoreCase(targetDB));
        // database prefix substituted for ##DatabaseName## in the queries
        String compString=""; 
        if(isNTFullDW){compString=dbname+".";}
        PreparedStatement migrationStatement = connection.prepareStatement(ConnectionUtil.queryOptimisation(query));
        migrationStatement.setString(1, masterId);
        ResultSet rs = migrationStatement.executeQuery();
        ArrayList<String> postingQuerys = new ArrayList<String>();
        ArrayList<String> postingType = new ArrayList<String>();
        ArrayList<String> chkQrys = new ArrayList<String>();
        ArrayList<String> chkTypes= new ArrayList<String>();
            // All steps are read before any of them runs, so the configuration result set is
            // closed before steps use the connections.
            while (rs.next()) {
                  postingQuerys.add(rs.getString("SQL_QUERY"));
                  postingType.add(rs.getString("POSTING_TYPE"));
                  chkQrys.add(rs.getString("CHK_QRY"));
                  chkTypes.add(rs.getString("CHK_TYPE"));
            }
            rs.close();
            migrationStatement.close();
            for (int idx = 0; idx < postingQuerys.size(); idx++) {
                    String tmpQry = postingQuerys.get(idx);
                    String type = postingType.get(idx);
                    String chkQry = chkQrys.get(idx);
                    String chkType = chkTypes.get(idx);
                    
                    String postingQry = tmpQry.replaceAll("##DatabaseName##", compString);
                    // Same check rules as the master: type 1 needs a row, type 2 a true BeanShell
                    // result, and a failed check skips the step without logging it.
                    if ((chkQry != null) && !("null".equalsIgnoreCase(chkQry)) && !("".equalsIgnoreCase(chkQry))) {
                        if(param!=null)
                            chkQry = getStringUsingMacro(chkQry,param);
                        if ("1".equalsIgnoreCase(chkType) && (!(DatabaseUtil.isRecordExists(connection, chkQry)))) {
                            logger.log(Level.INFO,"Data Is not Available for this Query ==============================" + chkQry+"\n  \n  \n");
                            continue;
                        } else if ("2".equalsIgnoreCase(chkType) && (!(getStringUsingEval(chkQry)))) {
                             logger.log(Level.INFO,"Data Is not Available for this Statement ==============================" + chkQry+"\n  \n  \n");
                            continue;
                        }
                    }
                    // The template context gets every param entry plus one CommInboundMacroUtil,
                    // tied to this connection and log id, that templates can call as SAPMacroUtil
                    // or IBMacro.
                    if(param!=null){
                        Template t;
                        WebMacro wm = new WM();                       
                        Context webmacro_ctx = wm.getContext();
                        Iterator<String> paramKeyIter = param.keySet().iterator();
                        while (paramKeyIter.hasNext()) {  
                                    String txtKey = paramKeyIter.next();
                                    webmacro_ctx.put(txtKey, param.get(txtKey));
                        }
                            CommInboundMacroUtil comMacroUtil = new CommInboundMacroUtil(connection,1000,xmlTranId);
                            webmacro_ctx.put("SAPMacroUtil", comMacroUtil);
                            webmacro_ctx.put("IBMacro", comMacroUtil);
                            param.put("dump_db", compString);
                            param.put("temp_dump_db", dbname);
                            t= new StringTemplate(wm.getBroker(),postingQry);
                    t.parse();                    
                    postingQry = t.evaluateAsString(webmacro_ctx);
                    }
                    if(postingQry!=null)
                        postingQry = postingQry.trim();     
                    // Type 1 runs the expanded SQL on the outbound connection; the reported row
                    // count goes into the step's log row.
                    if ("1".equalsIgnoreCase(type)) {                
                        noOfRows = DatabaseUtil.executeQuery(outboundConnection, postingQry);
                    } else if ("4".equalsIgnoreCase(type)&&param!=null) {// dynamic java call
                            String className = "";
                            String methodName = "";
                            String[] tmpClassParam = postingQry.split(",");
                            className = tmpClassParam[0];
                            methodName = tmpClassParam[1];
                            
                             Class[] paramArray = null;
                            Object[] parameterArray = null;
                            if (tmpClassParam.length > 2) {                         
                                paramArray = new Class[tmpClassParam.length - 2];
                                parameterArray = new Object[tmpClassParam.length - 2];
                                for (int idx2 = 2; idx2 < tmpClassParam.length; idx2++) {
                                    paramArray[idx2 - 2] = String.class;
                                    parameterArray[idx2 - 2] = new String(tmpClassParam[idx2]);
                                                        
                                }
                                ERPUtil.CalldynamicMethod(className, methodName, paramArray, parameterArray, outboundConnection);
                            }else
                                ERPUtil.CalldynamicMethod(className, methodName, new Class[0], new Object[0], outboundConnection);
                    } else if ("5".equalsIgnoreCase(type)&&param!=null) {// query without macro evaluation
                         noOfRows = DatabaseUtil.executeQuery(outboundConnection, tmpQry.replaceAll("##DatabaseName##", compString));                           
                    }else if ("7".equalsIgnoreCase(type)&&param!=null) {
                            String[] command = null;
                            String[] commandParam = postingQry.split(",");
                            command = new String[(commandParam.length + 3)];
                            command[0] = "cmd.exe";
                            command[1] = "/c";
                            command[2] = "CallDLLfromERP.exe";
                            for (int idx2 = 0; idx2 < commandParam.length; idx2++) {
                                command[idx2 +3 ] = commandParam[idx2];                                                        
                            }
                            String output[] = SystemUtil.executeCommand(command, new File("."));
                            logger.log(Level.INFO, "output=" + output[0]);
                            logger.log(Level.INFO, "error=" + output[1]);
                    }else if ("8".equalsIgnoreCase(type)&&param!=null) {// external command
                            String[] command = null;
                            String[] commandParam = postingQry.split(",");
                            command = new String[(commandParam.length + 2)];
                            command[0] = "cmd.exe";
                            command[1] = "/c";
                            for (int idx2 = 0; idx2 < commandParam.length; idx2++) {
                                command[idx2 +2 ] = commandParam[idx2];                                                        
                            }
                            String output[] = SystemUtil.executeCommand(command, new File("."));
                            logger.log(Level.INFO, "output=" + output[0]);
                            logger.log(Level.INFO, "error=" + output[1]);
                    }
                    // Logged against this run's log id; steps skipped by their check leave no row.
                    executeBoundUpdate(connection,
                                                  "insert into erp_outbound_log_info (OB_TRAN_ID,NO_ROWS_AFFECTED,CALLING_TYPE,OB_MASTER_ID,QRY_ORDER,PROCESS_TIME,STATUS) "
                                                  + " values (?,?,?,?,?,now(),'Completed' )",
                                                  xmlTranId, String.valueOf(noOfRows), callingType, masterId, qryOrder);
            }
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            logger.log(Level.INFO,"problem in " + phase +" migration qry order: " + qryOrder);
            executeBoundUpdate(connection,
                                          "insert into erp_outbound_log_info (OB_TRAN_ID,NO_ROWS_AFFECTED,CALLING_TYPE,OB_MASTER_ID,QRY_ORDER,PROCESS_TIME,STATUS,REMARKS) "
                                          + " values (?,?,?,?,?,now(),'Failed',? )",
                                          xmlTranId, String.valueOf(noOfRows), callingType, masterId, qryOrder, errorMessage);

            throw new Exception("problem in " + phase +
                                         " migration qry order: " +
                                         qryOrder+"\n Exception:"+ e.getMessage());
        }

    }

    /**
     * Expands a WebMacro template with every map entry as a context variable; for example,
     * "FILE_$id" with id=7 gives "FILE_7". A new WebMacro instance is created on each call.
     */
    public static String getStringUsingMacro(String  inputString , HashMap webmacrovalues) throws Exception {
        Template t;
        WebMacro wm = new WM();
        Context webmacro_ctx = wm.getContext();
        Iterator<String> webmacroIter = webmacrovalues.keySet().iterator();
        while (webmacroIter.hasNext()) {
            String txtKey = webmacroIter.next();
            webmacro_ctx.put(txtKey,
                             webmacrovalues.get(txtKey));
        }

        t = new StringTemplate(wm.getBroker(), inputString);
        t.parse();
        return t.evaluateAsString(webmacro_ctx);
    }
    
    /**
     * Builds the final data query for a segment: the FIELD list from getParamList wraps the stored
     * SQL as "select <fields> from (<sql>) a where 1=1", followed by any incremental and condition
     * filters. The result is then expanded as a WebMacro template whose context holds only the
     * segment's PARAM and PARENT_PARAM values. With no FIELD rows the result is an empty string.
     */
    public String getOutboundQuery(Connection connect, String sql, String masterId, String segmentId, HashMap paramValues, HashMap parentParamValues, HashMap<String,HashMap<String,String>> segmentMaps) throws Exception {
        HashMap<String,String> paramInfoMap = new HashMap<String,String>();
        String periodColumns = "";
        // paramInfoMap ends up holding the comma-joined output column names of each OUT_GEN_TYPE,
        // such as PARAM, PERIOD or CONDITION.
        getParamInfo(connect,masterId,segmentId,paramInfoMap);
        String paramStr = paramInfoMap.get("PARAM");     
        
        String parentParamStr = paramInfoMap.get("PARENT_PARAM");
        // Also fills segmentMaps with the metadata of each field whose check query passed against
        // paramValues.
        String transList = getParamList(connect, masterId + "", segmentId, "FIELD",segmentMaps,paramValues); 
        periodColumns = paramInfoMap.get("PERIOD");
        String timeStampColumns = paramInfoMap.get("TSPERIOD");
        String audColumns = paramInfoMap.get("AUD_FIELD");          // audit columns
        String diff_period_columns = paramInfoMap.get("PERIOD1");   // different period columns
        String conditionColumns = paramInfoMap.get("CONDITION");
        String datetimeColumns = paramInfoMap.get("DATETIME");
        String returnSqlStr = "";
        String where_clause = "";
        String where_clause_pass1 = "";
        String lastTrgTime = (String) paramValues.get("last_trg_time");
        String lastTrgTsint = (String) paramValues.get("last_trg_tsint");
        String archCondition = (String) paramValues.get("arch_condition_");
        String last_date_time = (String) paramValues.get("last_date_time");
        // PERIOD columns compare against the quoted last trigger time with ".0" removed. For
        // example, columns c1,c2 and time T.0 give " AND ( c1 >= 'T'  OR c2 >= 'T' )", because
        // replaceFirst drops the leading OR.
        if ((periodColumns != null) && (lastTrgTime != null)) {
             lastTrgTime = "'"+lastTrgTime+"'";
             lastTrgTime =lastTrgTime.replace(".0'", "'");
         if (!("".equalsIgnoreCase(lastTrgTime))) {
             String[] periodColumns_Array = periodColumns.split(",");
             for (int i = 0; i < periodColumns_Array.length; i++) {
                    String colName = periodColumns_Array[i];
                    where_clause = where_clause + (" OR " + colName + " >= " + lastTrgTime + " ");
             }
             where_clause = " AND (" + where_clause.replaceFirst("OR", "") + ")";
         }
      }
      
    
      // TSPERIOD columns get "+0" appended, turning each column into a numeric expression that is
      // compared with the stored TSINT.
      if ((timeStampColumns != null) && (lastTrgTsint != null)) {
            String tmpTrgTsint="'"+lastTrgTsint+"'";
            tmpTrgTsint =tmpTrgTsint.replace(".0'", "'");
            if (!("".equalsIgnoreCase(tmpTrgTsint))) {
                String[] periodColumns_Array = timeStampColumns.split(",");
                for (int i = 0; i < periodColumns_Array.length; i++) {
                        String colName = periodColumns_Array[i];
                        where_clause = where_clause + (" OR " + colName + ("+0 >= " + tmpTrgTsint + " "));
                }
                where_clause = " AND (" + where_clause.replaceFirst("OR", "") + ")";
            }
      }
   
    
      // PERIOD1 columns compare against only the part of the trigger time before the first space.
      if ((diff_period_columns != null) && (lastTrgTime != null)) {
            lastTrgTime=lastTrgTime.split(" ")[0];
            lastTrgTime = "'"+lastTrgTime+"'";
            lastTrgTime = lastTrgTime.replace(".0'", "'");
        if (!("".equalsIgnoreCase(lastTrgTime))) {
              String[] periodColumns_Array = diff_period_columns.split(",");
              for (int i = 0; i < periodColumns_Array.length; i++) {
                        String colName = periodColumns_Array[i];
                        where_clause = where_clause + (" OR " + colName + " >= " + lastTrgTime + " ");
              }
              where_clause = " AND (" + where_clause.replaceFirst("OR", "") + ")";
        }
    }
    
   // CONDITION fields name paramValues entries holding SQL fragments, used only while
   // arch_condition_ is present. For example, " AND x=1" and " AND y=2" become " AND ( x=1 AND
   // y=2)".
   if ((conditionColumns != null) && (archCondition != null)) {
      String[] conditionColumns_Array = conditionColumns.split(",");
      for (int i = 0; i < conditionColumns_Array.length; i++) {                    
                        where_clause_pass1 = where_clause_pass1 + paramValues.get(conditionColumns_Array[i]);
      }
      where_clause_pass1 = " AND (" + where_clause_pass1.replaceFirst("AND", "") + ")";
    }
    
      // DATETIME columns compare against a caller-supplied last_date_time instead of the stored
      // trigger.
      if ((datetimeColumns != null) && (last_date_time != null)) {
        last_date_time = "'"+last_date_time+"'";
        last_date_time = last_date_time.replace(".0'", "'");
        if (!("".equalsIgnoreCase(last_date_time))) {
                String[] periodColumns_Array = datetimeColumns.split(",");
                for (int i = 0; i < periodColumns_Array.length; i++) {
                        String colName = periodColumns_Array[i];
                        where_clause = where_clause + (" OR " + colName + " >= " + last_date_time + " ");
                }
                where_clause = " AND (" + where_clause.replaceFirst("OR", "") + ")";
        }
      }
        // A complete run drops the incremental filters but keeps the CONDITION filter.
        if("complete".equalsIgnoreCase((String) paramValues.get("B_TYPE")))where_clause="";
        if(transList!= null){
                returnSqlStr = "select ";
                returnSqlStr = returnSqlStr + (transList + " from (");
                returnSqlStr = returnSqlStr + sql;
                returnSqlStr = returnSqlStr + ") a where 1=1" + where_clause +where_clause_pass1;
      }
        String paramArray[];
        if(paramStr == null) {
                paramArray = new String[0]; 
        } else if(paramStr.length() == 0) {
                paramArray = new String[0];
        } else {
                paramArray = paramStr.split(",");
        }
        WebMacro wm = new WM();
        Context webMacroCtx = wm.getContext();
        String paramLog = "Param List=";
        // Every PARAM must have a value, otherwise the segment fails; the error message includes
        // all the values for diagnosis.
        if(paramArray.length > 0) {
                for(int i = 0; i < paramArray.length; i++) {             
                          String value = (String)paramValues.get(paramArray[i]);
                          if(value == null) {
                                throw new Exception("Required parameter - " + paramArray[i] + " not found "+paramValues);
                          }
                          webMacroCtx.put(paramArray[i],value); 
                          paramLog = paramLog +"," +paramArray[i] +"=" +  value+" " ;
                    }
              }

        String parentParamArray[];
        if(parentParamStr == null){
                parentParamArray = new String[0];
        } else if(parentParamStr.length() == 0) {
                parentParamArray = new String[0];
        } else {
                parentParamArray = parentParamStr.split(",");
        }
        // Parent parameters come from the export columns of the enclosing record, shared through
        // PARENT_PARAM, so a child that needs them must be reached through its parent.
        if(parentParamArray.length > 0){
            for(int i = 0; i < parentParamArray.length; i++) {
                String value = (String)parentParamValues.get(parentParamArray[i]);
                if(value == null) {
                        throw new Exception("Required parameter from parent segment - " + parentParamArray[i] + " not found "+paramValues);
                }
                webMacroCtx.put(parentParamArray[i], value);
                paramLog = paramLog +"," +parentParamArray[i] +"=" +  value+" " ;
            }
        }
        paramLog = paramLog+";";
        String finalReturnStr = "";
        // These placeholders are replaced before template expansion with user names held by
        // ConnectionUtil.
        if(returnSqlStr.contains("##HqUserName##")){
                returnSqlStr = returnSqlStr.replace("##HqUserName##", ConnectionUtil.hqUserName);
        }
        if(returnSqlStr.contains("##csUserName##")){
                returnSqlStr = returnSqlStr.replace("##csUserName##", ConnectionUtil.csUserName);
        }
        if(returnSqlStr.contains("##AudUserName##")){
                returnSqlStr = returnSqlStr.replace("##AudUserName##", ConnectionUtil.AudUserName);
        }
        Template t = new StringTemplate( wm.getBroker(), returnSqlStr );
        t.parse( );
        finalReturnStr = t.evaluateAsString(webMacroCtx);
        // ##DOLLAR## becomes a literal dollar sign only after expansion, so it survives the
        // WebMacro pass.
        finalReturnStr = finalReturnStr.replace("##DOLLAR##", "$");
        // AUD_FIELD columns are joined with ',' into one text value per row and copied into
        // xml_audit_data_info under this run's log id, using the same final query.
        if(audColumns!=null){
                auditUsed=true;
                audColumns = audColumns.replace(",", "||','||");
                executeBoundUpdate(connect,"insert into xml_audit_data_info (XML_TRANS_ID,MASTER_ID,SEGMENT_ID,COL_VALUE) select ?,?,?,"+audColumns+" from ("+finalReturnStr+") a where 1=1",
                                   String.valueOf(paramValues.get("outboundlogid")), masterId, segmentId);
        }
        return finalReturnStr;
    }
     /**
      * Switches the column delimiters to square brackets for database type 2; any other type keeps
      * whatever the instance already holds, which starts as parentheses.
      */
     public void assignKeyWord(Connection conn) throws Exception
     {
        int databaseType = DatabaseUtil.getDatabaseType(conn);
        if (databaseType == 2) {
            openDelimiter = "[";
            closeDelimiter = "]";
        }
    }

    public String getParamList(Connection connection, String masterId, String segmentId, String name) throws Exception {
        return getParamList(connection, masterId, segmentId, name, null);
    }
    /**
     * Opens and closes its own configuration connection; note that the segment id comes after the
     * name in this signature.
     */
    public String getParamList(String masterId, String name,String segmentId,HashMap<String,HashMap<String,String>> map) throws Exception {
        Connection connection = ConnectionUtil.getConnection();
        try{
                return getParamList(connection, masterId, segmentId, name, map);
        }finally{
                if (connection != null){
                    connection.close();
                }
        }
     } 
    public String getParamList(Connection connection, String masterId, String segmentId, String name, HashMap<String,HashMap<String,String>> map) throws Exception {
        return getParamList(connection, masterId, segmentId, name, map, null);
    }
    
    /**
     * Returns the comma-joined select list of one segment's fields of a given OUT_GEN_TYPE, or
     * null when there are none. Each field is the delimited column name, or "delimited FIELD_QUERY
     * as OUT_COLUMN_NAME" when a distinct expression is set. For example, with "(" and ")", QTY
     * gives "(QTY)", and FIELD_QUERY QTY*2 named DQ gives "(QTY*2) as DQ".
     */
    public String getParamList(Connection connection, String masterId, String segmentId, String name, HashMap<String,HashMap<String,String>> map,HashMap<String,String> paramValues) throws Exception {
        String fields = "";
        boolean isMapRequired = false;
        if(map!=null){isMapRequired = true;}
        try {
            PreparedStatement preparedStatement =
                connection.prepareStatement(ConnectionUtil.queryOptimisation("SELECT OUT_GEN_TYPE,  DISP_COLUMN_NAME,OUT_COLUMN_NAME,IFNULL(FIELD_QUERY,OUT_COLUMN_NAME) FIELD_QUERY,"+
                                                                                     "OUT_DEFAULT_VALUE,XML_GEN_TYPE,OUT_DATA_TYPE,OUT_DATA_FORMAT,CHK_QRY,CHK_TYPE "+
                                                                                     "from erp_outbound_seg_field  where OUT_MASTER_ID= ?"+
                                                                                     " and OUT_GEN_TYPE= ?"+
                                                                                     " and OUT_SEGMENT_ID= ?"));                        
            try {
            // Ids are bound as integers, so a non-numeric master or segment id throws
            // NumberFormatException.
            preparedStatement.setInt(1, masterId != null ? Integer.parseInt(masterId.trim()) : 0);
            preparedStatement.setString(2, name);
            preparedStatement.setInt(3, segmentId != null ? Integer.parseInt(segmentId) : 0);
                ResultSet rs = preparedStatement.executeQuery();
                try {
                   while (rs.next()) {
                                 String fieldQuery = rs.getString("FIELD_QUERY");
                                 if(rs.getString("OUT_COLUMN_NAME").equalsIgnoreCase(rs.getString("FIELD_QUERY")) || fieldQuery == null || "null".equalsIgnoreCase(fieldQuery) || fieldQuery.trim().length() <= 0)
                                         fields = fields + "," + openDelimiter+rs.getString("OUT_COLUMN_NAME")+closeDelimiter;
                                 else
                                         fields = fields + "," + openDelimiter+rs.getString("FIELD_QUERY")+closeDelimiter+" as "+rs.getString("OUT_COLUMN_NAME") ;
                             boolean chk = true;
                             // A field whose check query fails still appears in the select list
                             // but is left out of the map, and generateRecord writes only mapped
                             // fields, so the field disappears from the output.
                             if(isMapRequired) {
                                chk = getchkQry(connection,rs.getString("CHK_QRY"),rs.getInt("CHK_TYPE"),paramValues);
                                 if(chk){
                                     HashMap<String, String> values = new HashMap<String, String>();
                                     values.put("CSV_COLUMN_NAME", rs.getString("OUT_COLUMN_NAME"));
                                     values.put("DISP_COLUMN_NAME", rs.getString("DISP_COLUMN_NAME"));
                                     values.put("CSV_OUT_GEN_TYPE", rs.getString("OUT_GEN_TYPE"));
                                     values.put("XML_GEN_TYPE", rs.getString("XML_GEN_TYPE"));
                                     values.put("CSV_DEFAULT_VALUE", rs.getString("OUT_DEFAULT_VALUE"));
                                     values.put("CSV_DATA_TYPE", rs.getString("OUT_DATA_TYPE"));
                                     values.put("CSV_DATA_FORMAT", rs.getString("OUT_DATA_FORMAT"));
                                     map.put(rs.getString("OUT_COLUMN_NAME"), values);
                                 }
                             }
                            }
                    fields = fields.replaceFirst(",", "");
                } finally {
                    if (rs != null)
                        rs.close();
                }
            } finally {
            if (preparedStatement != null)
                    preparedStatement.close();
            }
        }catch(Exception e) {
          logger.log(Level.INFO,"Exception",e);
          throw e;
        }
       if ("".equalsIgnoreCase(fields)) {
       fields = null;
        }
       return fields;
    }
    /**
     * Returns true when there is no check query (null, empty or the text "null"); type 1 requires
     * a row, type 2 a true BeanShell result, and any other type passes.
     */
    public static boolean getchkQry(Connection connection,String chkQry,int chkType,HashMap<String,String> paramValues) throws Exception{
                boolean result = true;
        if ((chkQry  != null) && !(chkQry.equalsIgnoreCase("")) && !("null".equalsIgnoreCase(chkQry))) {
            if(paramValues!=null){
                chkQry = getStringUsingMacro(chkQry,paramValues);
            }
            if (chkType == 1){ 
                result = (DatabaseUtil.isRecordExists(connection, chkQry));
            }
            if (chkType == 2){
                result = (getStringUsingEval(chkQry));
            }
        }
        return result;
    }
    /**
     * Evaluates the text as a BeanShell script. A null result, a non-Boolean result or any
     * evaluation error is logged and leaves the result true, so such checks pass.
     */
    public static boolean getStringUsingEval(String inputString) throws Exception {
        boolean result = true;

        try {
            Interpreter interpreter = new Interpreter();
            Boolean evalResult = (Boolean) interpreter.eval(inputString);
            if(evalResult==null)
                throw new Exception("\n\n\n  ERROR:  MUST RETURN TRUE/FALSE VALUE IN THE CHECK QUERY  STATEMENT  --------------- "+inputString+"\n\n\n");
            result = evalResult;
        } catch(Exception e) {
            logger.log(Level.SEVERE, e.getMessage(),e);
        } 
        return result;
    }
    /**
     * Fills paramInfo with the requested column's values grouped by OUT_GEN_TYPE in COLUMN_NO
     * order. For example, rows (FIELD,A), (PARAM,p), (FIELD,B) give FIELD="A,B" and PARAM="p". The
     * calls in this class read the map rather than the returned string.
     */
    public String getParamInfo(Connection connection,String masterId,String segmentId,HashMap<String,String> paramInfo,String nameColumn) throws SQLException {  
        String paramList = "";
        paramInfo.clear();
       PreparedStatement preparedStatement =connection.prepareStatement("SELECT OUT_GEN_TYPE, DISP_COLUMN_NAME,OUT_COLUMN_NAME,OUT_DEFAULT_VALUE,OUT_DATA_TYPE,OUT_DATA_FORMAT from erp_outbound_seg_field  where OUT_MASTER_ID= ? and OUT_SEGMENT_ID= ? order by COLUMN_NO");
       try{
           preparedStatement.setInt(1,masterId!=null?Integer.parseInt(masterId.trim()):0);
           preparedStatement.setInt(2, segmentId!=null?Integer.parseInt(segmentId):0);
       
            ResultSet rs = preparedStatement.executeQuery();
            try{
               // values of the requested column grouped by OUT_GEN_TYPE, comma separated
               while (rs.next()) {
                   String type = rs.getString("OUT_GEN_TYPE");
                   paramList = paramInfo.get(type);
                   if(paramList == null) {
                     paramInfo.put(type, rs.getString(nameColumn));
                   } else {
                     paramList = paramList + "," + rs.getString(nameColumn);
                     paramInfo.put(type, paramList);
                   }
              }      
              if ("".equalsIgnoreCase(paramList)) {
                        paramList = null;
              }
            }finally{
                if (rs != null) {
                    rs.close();
                }
            }
        }finally{
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }

        return paramList;
   }
   public String getParamInfo(Connection connection,String masterId,String segmentId,HashMap<String,String> paramValues) throws Exception {  
       return getParamInfo(connection,masterId,segmentId,paramValues,"OUT_COLUMN_NAME");
   }

    /**
     * Builds one record of the given output type from the current row, writing only fields present
     * in csvFieldMap and in the order of paramNames. XML records are left open after their child
     * content so the caller can nest children before closing them; CSV records end with a newline,
     * and HTML records are complete table rows.
     */
    public StringBuilder generateRecord(ResultSet segResultSet, String paramNames, String segmentName, HashMap<String,HashMap<String,String>> csvFieldMap, String outboundType,boolean isOutbound,String innerTag) throws Exception {
        
        StringBuilder record = new StringBuilder(1024);
        StringBuilder childContent = new StringBuilder(1024);
        record.setLength(0);
        String[] columnList = paramNames.split(",");
            recordCount++;
                if ("xml".equalsIgnoreCase(outboundType)) {
                        if(!"".equalsIgnoreCase(segmentName.trim())){
                            // With an inner tag, the record element is closed at once and the
                            // attributes go on the inner element instead.
                            if(!"".equalsIgnoreCase(innerTag.trim())){
                                            record.append("<" + segmentName + ">");
                                            record.append(nl);
                                            record.append("<"+innerTag);
                                    }
                                    else
                                            record.append("<" + segmentName + "");
                            }
                } else if ("html".equalsIgnoreCase(outboundType)) {

                        record.append("<tr>");
                        
                        record.append(nl);
                }        
        String audColValues = "";
        String valStrTemp = "";
        for (int i = 0; i < columnList.length; i++) {                
                String fieldName = columnList[i];
                if(csvFieldMap.get(fieldName)!=null){
                    String displayName = csvFieldMap.get(fieldName).get("DISP_COLUMN_NAME");                
                    String columnType = csvFieldMap.get(fieldName).get("XML_GEN_TYPE");   
                    String datatype = csvFieldMap.get(fieldName).get("CSV_DATA_TYPE");
                    String columnFormat = csvFieldMap.get(fieldName).get("CSV_DATA_FORMAT");
                    String valStr = "";
                    valStr = segResultSet.getString(fieldName);
                    // value looked up in the values collected by a type 5 segment
                    if(columnFormat!=null && columnFormat.contains("PARENT_HASH_MAP=")){
                            valStr = transposedValues.get(columnFormat.replace("PARENT_HASH_MAP=", "")+"."+valStr);
                    }
                    if(audColValues.contains(","+fieldName+",")){
                        valStrTemp+=","+valStr;                        
                    }
                    // Only top-level records are audited, and only when auditing is enabled.
                    if(auditEnable&&isOutbound)audit.put(fieldName,valStr);
                    List dataTypeList = Arrays.asList(new String[]{"varchar","char","string","binary","varchar2","nvarchar","nvarchar2","nchar","text","ntext"});
                    String stringFieldValue = "";
                    if(datatype!=null)
                        datatype = datatype.toLowerCase();
                    // XML_GEN_TYPE "4" goes into CDATA unescaped; string-like or untyped values
                    // are XML-escaped; other types are written as read.
                    if("4".equals(columnType)){
                        stringFieldValue = valStr;
                    }else if(datatype == null || dataTypeList.contains(datatype)|| "".equalsIgnoreCase(datatype) || "null".equalsIgnoreCase(datatype)){
                        if(valStr == null|| "".equalsIgnoreCase(valStr)) {
                        }else {
                                stringFieldValue =  replaceSplChr(valStr);    
                        }
                    }else {
                        stringFieldValue = valStr;
                    }
                    // SQL nulls and the text "null" both become empty output.
                    if("null".equalsIgnoreCase(stringFieldValue)||stringFieldValue == null) stringFieldValue = "";
                    // Date values lose any fractional seconds before formatting. A format of
                    // "target" parses the value as yyyy-MM-dd HH:mm:ss, while "source~~target"
                    // parses with source and writes with target.
                    if("date".equalsIgnoreCase(datatype)){
                                // drop fractional seconds
                                if(stringFieldValue.contains(".")){
                                    String splittedValue[] = stringFieldValue.split("\\.");
                                    if(splittedValue.length>0){
                                        stringFieldValue = splittedValue[0];
                                    }          
                                }
                            // format is either "target" or "source~~target"
                            if(columnFormat!=null && (!"".equalsIgnoreCase(columnFormat)) && (!"".equalsIgnoreCase(stringFieldValue))){
                                String tags[] = columnFormat.split("~~");
                                SimpleDateFormat sdf ;
                                SimpleDateFormat df ;
                                if(tags.length>1){
                                    sdf = new SimpleDateFormat(tags[0],Locale.ENGLISH);
                                    df = new SimpleDateFormat(tags[1], Locale.ENGLISH);
                                }else{
                                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    df = new SimpleDateFormat(tags[0], Locale.ENGLISH);
                                }
                                stringFieldValue = df.format(sdf.parse(stringFieldValue));
                            } 
                        }
                    
                    // A blank display name falls back to the column name.
                    if(displayName==null|| "null".equalsIgnoreCase(displayName) || displayName.trim().length() <= 0) {displayName = fieldName;}
                    if ("xml".equalsIgnoreCase(outboundType)) {
                          // XML_GEN_TYPE 1 writes an attribute, 2 a child element, and 4 a CDATA
                          // child element; other types are not written in XML output.
                          if("1".equals(columnType)) {
                              record.append(" " + displayName + " =\"" + stringFieldValue+ "\"");
                          } else if("2".equals(columnType)) {
                              childContent.append(" <" + displayName + ">" + stringFieldValue + "</" + displayName + ">"); 
                              childContent.append(nl);
                          } else if("4".equals(columnType)) {
                              childContent.append(" <" + displayName + "><![CDATA[" + stringFieldValue+ "]]></" + displayName + ">");
                              childContent.append(nl);
                          }
                    } else if ("csv".equalsIgnoreCase(outboundType)) {
                            if(i!=0)record.append(",");
                                if(stringFieldValue==null)stringFieldValue="";
                                // Values with quotes have them doubled and the whole value quoted;
                                // values with commas are quoted. For example, He said "hi" becomes
                                // "He said ""hi""".
                                if(stringFieldValue.contains("\"")) {
                                        stringFieldValue = stringFieldValue.replaceAll("\"", "\"\"");
                                        record.append("\"");
                                        record.append(stringFieldValue);
                                        record.append("\"");

                                } else  if(stringFieldValue.contains(",")) {
                                        record.append("\"");
                                        record.append(stringFieldValue);
                                        record.append("\"");
                                } else {
                                        record.append(stringFieldValue);
                                }    
                    } else if ("html".equalsIgnoreCase(outboundType)) {
                            childContent.append(" <td" + " id=\"" + displayName + "\""+" name=\"" + displayName + "\">" + stringFieldValue + "</td>"); 
                            childContent.append(nl);                        
                    }
                }
        }
        valStrTemp = valStrTemp.replaceFirst(",", "");
        // The start tag is closed only here, so attributes gathered in the loop stay inside it.
        if ("xml".equalsIgnoreCase(outboundType)) {
                    if(!"".equalsIgnoreCase(segmentName.trim())){
                            record.append(">");
                    }
                    record.append(nl);
                    record.append(childContent.toString());
                    if(!"".equalsIgnoreCase(innerTag.trim())){
                            record.append("</"+innerTag+">");
                            record.append(nl);
                    }
        } else if ("csv".equalsIgnoreCase(outboundType)) {
                    record.append(nl);
        }
        else if ("html".equalsIgnoreCase(outboundType)) {
                          
                    record.append(nl);
                    record.append(childContent.toString());
                    record.append("</tr>");                                          
        record.append(nl);
                    
    }

        return record;
      }
    /**
     * Returns the outbound directory of the outlet and company for the current process group, or
     * null after logging a warning.
     */
    public static String getOutboundFolder(String ou_id,String coid)throws Exception{
        ContactDefaults defaults = CmnlUtil.getContactDefault(ou_id,coid);
        String outputDirectory = defaults.getOutBoundDir().get(ConnectionUtil.proccesGroupID);
        if(outputDirectory ==null){logger.log(Level.WARNING,"Outbound directory for "+ou_id+" not defined");}
        return outputDirectory;
    } 
     /**
      * Prepares the options read by sendOutbound: cloud values overwrite entries in param, and
      * FILE_OUT_DIRECTORY is set from the configured OUTBOUND_DIR. When that is null, sendOutbound
      * falls back to the contact defaults.
      */
     public void setParamForOutbound(Connection connection, HashMap<String, String> param, HashMap<String, String> cloudparam,HashMap<String, String> outboundParams) throws Exception {
        String outputDirectory = "";
        outputDirectory = CmnlUtil.directoryInfo.get("OUTBOUND_DIR");
        if (cloudparam != null) {
              param.putAll(cloudparam);
        } 
          DatabaseUtil.setPosNt();
          logger.log(Level.INFO,",,,,,,,,,,,,Outbound,,,,,,,,,,,,,,"+DatabaseUtil.pos_nt);    
          // Under pos_nt, the company code loses its "C" ("C12" becomes "12", "1" when absent),
          // LCODE becomes nt_party_code, and CONN_INFO is built as jdbc/C<company>_<DBYEAR> for a
          // dynamic connection.
          if(DatabaseUtil.pos_nt){
              String locCode = param.get("LCODE");
              String coid = param.get("COMPANYCODE");
              if(coid!=null){
                coid = coid.replace("C","");
              }else{
                coid = "1";
              }
              param.put("COMPANYCODE", coid);
              outboundParams.put("nt_party_code", locCode);
              String ou_id = param.get("OutletId");
              // Only when no global directory is configured is the outlet's own directory looked
              // up; it is created when missing.
              if(outputDirectory==null){
                    outputDirectory = getOutboundFolder(ou_id,coid);
              }
              File outboundfile = new File(outputDirectory);
              if (!outboundfile.exists()) {
                    outboundfile.mkdirs();
              }
              param.put("COMPANYCODE", coid);
              String dbyear = param.get("DBYEAR");
              param.put("DBYEAR", dbyear);
              param.put("DEST_OUTLET_ID", ou_id);
              outboundParams.put("DEST_OUTLET_ID", ou_id);
              outboundParams.put("CONN_INFO", "jdbc/C"+coid+"_" + dbyear);
          }
        outboundParams.put("OUTBOUND_DIRECTORY", outputDirectory);
        outboundParams.put("FILE_OUT_DIRECTORY", outputDirectory);
    }
    /**
     * Binds each value as a string to the placeholders in order, starting at 1, returns the update
     * count, and always closes the statement.
     */
    private static int executeBoundUpdate(Connection connection, String sql, String... values) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                preparedStatement.setString(i + 1, values[i]);
            }
            return preparedStatement.executeUpdate();
        } finally {
            preparedStatement.close();
        }
    }
    /**
     * Escapes text with Commons Lang escapeXml, for example turning & into &amp;; null passes
     * through.
     */
    public String replaceSplChr(String in_string) throws Exception {
          String out_string = in_string;  
          if (in_string != null) {
                  out_string =  StringEscapeUtils.escapeXml(in_string);
          }
          return out_string; 
      }

/**
 * Writes a MetaData block describing the master, each of its segments and each field with
 * COLUMN_NO above 0. Every non-null attribute is Blowfish-encrypted with one key literal and
 * Base64-encoded, and null columns become empty attributes. Any error is only logged, so the block
 * may end early while the caller carries on.
 */
public static void generateMetaData(Writer writer,String masterId, Connection connection,HashMap<String, String> paramValues){
        ResultSet rs = null;
        ResultSet segmentRs = null;
        ResultSet fieldRs = null;
        try{
                String query = "select OUT_MASTER_ID,OUT_FILENAME_PATTERN,OUT_DESC,BASE_TAG,CONNECTION_INFO_FILENAME,OUT_TYPE,INBOUND_TYPE from ERP_OUTBOUND_MASTER where OUT_MASTER_ID=?";
                writer.write("<MetaData> \n");
                PreparedStatement masterStatement = connection.prepareStatement(query);
                masterStatement.setString(1, masterId);
                rs = masterStatement.executeQuery();
                if (rs.next()) {
                        String encryptedOutMasterId = "";
                        String outMasterId = "";
                        String encrypted_out_filename_pattern = "";
                        String encrypted_out_desc = "";
                        String encrypted_base_tag = "";
                        String encrypted_connection_info_filename = "";
                        String encrypted_type = "";
                        String encrypted_inbound_type = "";
                        String encrypted_op_code = "";
                        if(rs.getString("OUT_MASTER_ID") != null) {
                                outMasterId = rs.getString("OUT_MASTER_ID");
                                encryptedOutMasterId = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(rs.getString("OUT_MASTER_ID"), "<blowfish-key>"));
                        }
                        if(rs.getString("OUT_FILENAME_PATTERN") != null) {
                                encrypted_out_filename_pattern = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(rs.getString("OUT_FILENAME_PATTERN"), "<blowfish-key>"));
                        }
                        if(rs.getString("OUT_DESC") != null) {
                                encrypted_out_desc = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(rs.getString("OUT_DESC"), "<blowfish-key>"));
                        }
                        if(rs.getString("BASE_TAG") != null) {
                                encrypted_base_tag = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(rs.getString("BASE_TAG"), "<blowfish-key>"));
                        }
                        if(rs.getString("CONNECTION_INFO_FILENAME") != null) {
                                encrypted_connection_info_filename = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(rs.getString("CONNECTION_INFO_FILENAME"), "<blowfish-key>"));
                        }
                        if(rs.getString("OUT_TYPE") != null) {
                                encrypted_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(rs.getString("OUT_TYPE"), "<blowfish-key>"));
                        }
                        if(rs.getString("INBOUND_TYPE") != null) {
                                encrypted_inbound_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(rs.getString("INBOUND_TYPE"), "<blowfish-key>"));
                        }
                        // OP_CODE comes from the run's parameters, not from the configuration
                        // tables.
                        String op_code = paramValues.get("OP_CODE");
                        writer.write("<erp_master_info ");
                        writer.write(" MASTER_ID=\""+encryptedOutMasterId+"\"");
                        writer.write(" FILENAME_PATTERN=\""+encrypted_out_filename_pattern+"\"");
                        writer.write(" FILE_DESC=\""+encrypted_out_desc+"\"");
                        writer.write(" BASE_TAG=\""+encrypted_base_tag+"\"");
                        writer.write(" CONNECTION_INFO_FILENAME=\""+encrypted_connection_info_filename+"\"");
                        writer.write(" TYPE=\""+encrypted_type+"\"");
                        if(op_code != null){
                                encrypted_op_code = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(op_code, "<blowfish-key>"));
                                writer.write(" OP_CODE=\""+encrypted_op_code+"\"");
                        } else {
                                writer.write(" OP_CODE=\""+""+"\"");
                        }
                        writer.write(" INBOUND_TYPE=\""+encrypted_inbound_type+"\" >\n");
                        //segment details inserting
                        segmentRs = DatabaseUtil.getResultSet(connection,"select SEGMENT_TYPE,OUT_SEGMENT_ID,SEGMENT_NAME,SEGMENT_DESC,PARENT_SEGMENT_ID,EXPORT_COLS_LIST,IB_POSTING_TYPE,IB_TARGET_TABLE,IB_MIG_TYPE from erp_outbound_segment where out_master_id="+outMasterId);
                        while(segmentRs.next()){
                                writer.write("<erp_segment_info ");
                                String encrypted_segment_type = "";
                                String encrypted_segid = "";
                                String encrypted_segment_name = "";
                                String encrypted_segment_desc = "";
                                String encrypted_parent_segid = "";
                                String encrypted_export_cols_list = "";
                                String encrypted_ib_posting_type = "";
                                String encrypted_ib_target_table = "";
                                String encrypted_ib_mig_type = "";
                                if(segmentRs.getString("OUT_SEGMENT_ID") != null) {
                                        encrypted_segid = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("OUT_SEGMENT_ID"), "<blowfish-key>"));
                                }
                                if(segmentRs.getString("SEGMENT_NAME") != null) {
                                        encrypted_segment_name = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("SEGMENT_NAME"), "<blowfish-key>"));
                                }
                                if(segmentRs.getString("SEGMENT_DESC") != null) {
                                        encrypted_segment_desc = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("SEGMENT_DESC"), "<blowfish-key>"));
                                }
                                if(segmentRs.getString("PARENT_SEGMENT_ID") != null) {
                                        encrypted_parent_segid = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("PARENT_SEGMENT_ID"), "<blowfish-key>"));
                                }
                                if(segmentRs.getString("EXPORT_COLS_LIST") != null) {
                                        encrypted_export_cols_list = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("EXPORT_COLS_LIST"), "<blowfish-key>"));
                                }
                                if(segmentRs.getString("IB_POSTING_TYPE") != null) {
                                        encrypted_ib_posting_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("IB_POSTING_TYPE"), "<blowfish-key>"));
                                }
                                if(segmentRs.getString("IB_TARGET_TABLE") != null) {
                                        encrypted_ib_target_table = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("IB_TARGET_TABLE"), "<blowfish-key>"));
                                }
                                if(segmentRs.getString("IB_MIG_TYPE") != null) {
                                        encrypted_ib_mig_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("IB_MIG_TYPE"), "<blowfish-key>"));
                                }
                                if(segmentRs.getString("SEGMENT_TYPE") != null) {
                                        encrypted_segment_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(segmentRs.getString("SEGMENT_TYPE"), "<blowfish-key>"));
                                }
                                writer.write(" SEGMENT_ID=\""+encrypted_segid+"\"");
                                writer.write(" SEGMENT_NAME=\""+encrypted_segment_name+"\"");
                                writer.write(" SEGMENT_DESC=\""+encrypted_segment_desc+"\"");
                                writer.write(" PARENT_SEGMENT_ID=\""+encrypted_parent_segid+"\"");
                                writer.write(" EXPORT_COLS_LIST=\""+encrypted_export_cols_list+"\"");
                                writer.write(" POSTING_TYPE=\""+encrypted_ib_posting_type+"\"");
                                writer.write(" TARGET_TABLE=\""+encrypted_ib_target_table+"\"");
                                writer.write(" SEGMENT_TYPE=\""+encrypted_segment_type+"\"");
                                writer.write(" MIG_TYPE=\""+encrypted_ib_mig_type+"\" >\n");

                                                //column details inserting
                                                fieldRs = DatabaseUtil.getResultSet(connection ,"select COLUMN_NO,OUT_GEN_TYPE,OUT_COLUMN_NAME,DISP_COLUMN_NAME,OUT_DEFAULT_VALUE,IB_IN_TYPE,OUT_DATA_TYPE,OUT_DATA_SIZE,IS_KEY,CHK_QRY,CHK_TYPE,COLUMN_INPUT_TYPE,OUT_TITLE,OUT_OPT_VALUE,OUT_MAXLENGTH,IS_MANDATORY,MANDATORY_TYPE,MANDATORY_QRY,OUT_CLASSNAME,OUT_ID,AJAX_ID,TEXT_TYPE,HREF_LINK from erp_outbound_seg_field where out_master_id="+outMasterId+" and COLUMN_NO>0 and  out_SEGMENT_ID="+segmentRs.getString("out_SEGMENT_ID"));
                                                while(fieldRs.next()){

                                                                // A field's check query, expanded with paramValues
                                                                // when they are given, can leave it out of the
                                                                // metadata: type 1 needs a row, type 2 a true
                                                                // BeanShell result.
                                                                String chkQry = fieldRs.getString("CHK_QRY");
                                                                boolean chkPassed = true;
                                                                int chkType = fieldRs.getInt("CHK_TYPE");
                                                                if ((chkQry  != null) && !(chkQry.equalsIgnoreCase("")) && !("null".equalsIgnoreCase(chkQry))) {
                                                                        if (paramValues != null) {
                                                                                chkQry = getStringUsingMacro(chkQry, paramValues);
                                                                        }
                                                                        if (chkType == 1) {
                                                                                chkPassed =DatabaseUtil.isRecordExists(connection, chkQry);
                                                                        }
                                                                        if (chkType == 2) {
                                                                                if (chkType == 1) {
                                                                                        chkPassed =DatabaseUtil.isRecordExists(connection, chkQry);
                                                                                }
                                                                                if (chkType == 2) {
                                                                                        chkPassed =getStringUsingEval(chkQry);
                                                                                }
                                                                        }
                                                                }
                                                                if(chkPassed){
                                                                        String enc_out_gen_type = "";
                                                                        String enc_data_size = "";
                                                                        String enc_ib_in_type = "";
                                                                        String enc_col_no = "";
                                                                        String enc_default_value = "";
                                                                        String enc_is_mandatory = "";
                                                                        String enc_disp_column_name = "";
                                                                        String enc_out_column_name = "";
                                                                        String enc_column_input_type = "";
                                                                        String enc_out_title = "";
                                                                        String enc_out_opt_value = "";
                                                                        String enc_out_maxlength = "";
                                                                        String enc_data_type = "";
                                                                        String enc_is_key = "";
                                                                        String enc_mandatory_type = "";
                                                                        String enc_mandatory_qry = "";
                                                                        String enc_out_classname = "";
                                                                        String enc_out_id = "";
                                                                        String enc_ajax_id = "";
                                                                        String enc_text_type = "";
                                                                        String enc_href_link = "";
                                                                        writer.write("<erp_seg_field_info ");
                                                                        if(fieldRs.getString("COLUMN_NO") != null) {
                                                                                enc_col_no = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("COLUMN_NO"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_GEN_TYPE") != null) {
                                                                                enc_out_gen_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_GEN_TYPE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_COLUMN_NAME") != null) {
                                                                                enc_out_column_name = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_COLUMN_NAME"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("DISP_COLUMN_NAME") != null) {
                                                                                enc_disp_column_name = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("DISP_COLUMN_NAME"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_DEFAULT_VALUE") != null) {
                                                                                enc_default_value = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_DEFAULT_VALUE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("IB_IN_TYPE") != null) {
                                                                                enc_ib_in_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("IB_IN_TYPE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_DATA_TYPE") != null) {
                                                                                enc_data_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_DATA_TYPE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_DATA_SIZE") != null) {
                                                                                enc_data_size = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_DATA_SIZE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("IS_KEY") != null) {
                                                                                enc_is_key = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("IS_KEY"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("COLUMN_INPUT_TYPE") != null) {
                                                                                enc_column_input_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("COLUMN_INPUT_TYPE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_TITLE") != null) {
                                                                                enc_out_title = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_TITLE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_OPT_VALUE") != null) {
                                                                                enc_out_opt_value = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_OPT_VALUE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_MAXLENGTH") != null) {
                                                                                enc_out_maxlength = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_MAXLENGTH"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("IS_MANDATORY") != null) {
                                                                                enc_is_mandatory = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("IS_MANDATORY"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("MANDATORY_TYPE") != null) {
                                                                                enc_mandatory_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("MANDATORY_TYPE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("MANDATORY_QRY") != null) {
                                                                                enc_mandatory_qry = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("MANDATORY_QRY"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_CLASSNAME") != null) {
                                                                                enc_out_classname = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_CLASSNAME"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("OUT_ID") != null) {
                                                                                enc_out_id = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("OUT_ID"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("AJAX_ID") != null) {
                                                                                enc_ajax_id = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("AJAX_ID"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("TEXT_TYPE") != null) {
                                                                                enc_text_type = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("TEXT_TYPE"), "<blowfish-key>"));
                                                                        }
                                                                        if(fieldRs.getString("HREF_LINK") != null) {
                                                                                enc_href_link = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(fieldRs.getString("HREF_LINK"), "<blowfish-key>"));
                                                                        }
                                                                        writer.write(" COLUMN_NO=\""+enc_col_no+"\"");
                                                                        writer.write(" GEN_TYPE=\""+enc_out_gen_type+"\"");
                                                                        writer.write(" COLUMN_NAME=\""+enc_out_column_name+"\"");
                                                                        writer.write(" TARGET_COLUMN_NAME=\""+enc_disp_column_name+"\"");
                                                                        writer.write(" DEFAULT_VALUE=\""+enc_default_value+"\"");
                                                                        writer.write(" IN_TYPE=\""+enc_ib_in_type+"\"");
                                                                        writer.write(" DATA_SIZE=\""+ enc_data_size+"\"");
                                                                        writer.write(" DATA_TYPE=\""+ enc_data_type+"\"");
                                                                        writer.write(" IS_KEY=\""+ enc_is_key+"\" ");
                                                                        writer.write(" OUT_TITLE=\""+ enc_out_title+"\"");
                                                                        writer.write(" OUT_OPT_VALUE=\""+ enc_out_opt_value+"\"");
                                                                        writer.write(" OUT_MAXLENGTH=\""+ enc_out_maxlength+"\"");
                                                                        writer.write(" IS_MANDATORY=\""+ enc_is_mandatory+"\"");
                                                                        writer.write(" MANDATORY_TYPE=\""+ enc_mandatory_type+"\"");
                                                                        writer.write(" MANDATORY_QRY=\""+ enc_mandatory_qry+"\"");
                                                                        writer.write(" OUT_CLASSNAME=\""+ enc_out_classname+"\" ");
                                                                        writer.write(" OUT_ID=\""+ enc_out_id+"\" ");
                                                                        writer.write(" AJAX_ID=\""+ enc_ajax_id+"\" ");
                                                                        writer.write(" TEXT_TYPE=\""+ enc_text_type+"\" ");
                                                                        writer.write(" HREF_LINK=\""+ enc_href_link+"\" ");
                                                                        writer.write(" COLUMN_INPUT_TYPE=\""+ enc_column_input_type+"\" />\n");
                                                                        }
                                                        }

                                writer.write("</erp_segment_info> \n");

                        }
                        writer.write("</erp_master_info> \n");
                }
                writer.write("</MetaData> \n");

            if (rs != null)rs.close();
            if (segmentRs != null)segmentRs.close();
            if (fieldRs != null)fieldRs.close();
            masterStatement.close();
                 
        }catch(Exception e){
                logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
}

}
