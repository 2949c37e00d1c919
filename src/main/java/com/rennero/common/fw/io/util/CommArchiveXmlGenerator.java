/*
 * Generates one or more output files for a run from templates configured in erp_ahd_hdr and
 * erp_ahd_dtl, records each pass in erp_ob_bkp_info, and can pack the output into an archive.
 * aXMLGeneration reads the header row, chooses a connection, and then runs one pass per row of an
 * optional iterator query. Each pass inserts a tracking row, builds a file name by evaluating
 * WebMacro template strings, and hands the header, detail and footer master ids to
 * CommOutboundUtil.sendOutbound. The maps mapBkpData and objData are shared across the whole run
 * and are written along the way. When IS_ARCHIVE is 1, output goes to a temporary directory that
 * is compressed into the named file and then emptied, and the finally block writes the status row
 * again.
 */
package com.rennero.common.fw.io.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.FileLogUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.SystemUtil;
import com.rennero.raymedi.common.util.XFWParamGenerator;
import com.rennero.raymedi.common.util.XmlUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import org.webmacro.Context;
import org.webmacro.Template;
import org.webmacro.WM;
import org.webmacro.WebMacro;
import org.webmacro.engine.StringTemplate;

/**
 * fileLog is instance state that each aXMLGeneration call reassigns, so the helpers called from
 * that run log to the same target.
 */
public class CommArchiveXmlGenerator
{
	/**
	 * Used only when OUTBOUND_DIRECTORY does not already end in a slash or backslash.
	 */
	private static final String fileSeparator= System.getProperty("file.separator");
	private FileLogUtil fileLog =null;
	
	/**
	 * mapBkpData supplies the run's keys (OUTLETID, TEMPLATEID, the timestamp ranges and others)
	 * and receives OUTLETID, AHD_TRAN_ID, TIME_STAMP_FORMAT, iterator row values and
	 * ArchivalFilesList. objData must hold OUTBOUND_DIRECTORY and collects per-pass settings for
	 * sendOutbound. The method returns the path of the last named file, or a message string when
	 * IS_ARCHIVE is neither 0 nor 1.
	 */
	public String aXMLGeneration(Connection conn,HashMap<String,String> mapBkpData, HashMap<String, String> objData,FileLogUtil givenFileLog) throws Exception{
		// Gives fourteen digits, from year down to second, so two passes within the same second
		// produce the same file name.
		SimpleDateFormat timeStampFormat= new SimpleDateFormat("yyyyMMddHHmmss");
		String savedToFile =null;
		String zipFileName=null;
		String bkpType="";
		Connection outboundConn=null;
		boolean isOutboundCon = false;
		String bkpInfoSQL, ahdSQL="",endTime="";
		// Stays 0 when a run fails before completing a pass, and the finally block writes that 0.
		long totalTime=0;
		// 0 until the first row is inserted, so the finally block's update then matches no row.
		int bkpSNo = 0;
		// Still "FAILED" after the early return for an invalid archival type, which the finally
		// block maps to status 2 because the comparison ignores case.
		String bkpStatus = "FAILED";
		String ahdFileMasterId,ahdTempId,ahdFileExt,footerMasterId,isFileLog,paramMasterId,itrType, itrQry;
		String ahdFileType, ahdConInfo, isGlobalCon, parentDirName, txnTime;
		String remarks="";
		String oupFileDirTemp="";
		String outFileDirectory="";
		ResultSet rs, rsIterator;
		// objGlobal is passed to every sendOutbound call in the run. objSplIterator stays empty
		// unless a header iterator query is configured, and then the do-while loop runs exactly
		// once.
		HashMap objGlobal = new HashMap(), objSplIterator = new HashMap();
		String ahdFilePatternName=null, ahdFilePatternName2=null;
		// A list of paths, each ending in '#', for example "/out/a.zip#/out/b.xml#".
		String filesListToArchive="";
		SimpleDateFormat bkpFormat= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try{
			
				
				// If AUTO_OUTLET_CODE is also missing, nullReplace writes an unquoted SQL null for
				// OUTLET_ID.
				if(mapBkpData.get("OUTLETID")==null){
					mapBkpData.put("OUTLETID", mapBkpData.get("AUTO_OUTLET_CODE"));
				}
				long startTime = System.currentTimeMillis();
				String startTimeLog = bkpFormat.format(new Date());
				String backupType=mapBkpData.get("TEMPLATEID");
				
				if(givenFileLog==null)
					fileLog=new FileLogUtil("ArchiveXmlGenerator.class",SetupConfig.webDir,"OutBoundLogArchive.html",false); 
				else
					fileLog = givenFileLog;
				// Built once before the loop, so every pass inserts the same values. AHD_FILE_NAME
				// and AHD_FILE_PATH receive the literal text 'null' because a null String
				// concatenates as "null". UPLOAD_ENDTIME becomes SQL null because endTime is still
				// "".
				bkpInfoSQL="INSERT INTO erp_ob_bkp_info  (OUTLET_ID,DB_FROM_TIMESTAMP,DB_TO_TIMESTAMP,AUD_DB_FROM_TIMESTAMP, AUD_DB_TO_TIMESTAMP,TRAC_DB_FROM_TIMESTAMP,TRAC_DB_TO_TIMESTAMP,BKP_STATUS, AHD_FILE_NAME," +
						"AHD_FILE_PATH,AHD_CRT_DT_TIME,SIZE_IN_BYTES,UPLOAD_STARTTIME," +
						"UPLOAD_ENDTIME,TOTAL_TIME_TAKEN,"+
						"BKP_TYPE,DATA_START_TIME,DATA_END_TIME," +
						"AHD_TEMPLATE_ID,UPLOAD_ID,FROM_UPLOAD_ID,TRAN_YEAR,NT_DB_FROM_TIMESTAMP,NT_DB_TO_TIMESTAMP) "+
						" VALUES("+
						nullReplace(mapBkpData.get("OUTLETID"))
						+","+nullReplace(mapBkpData.get("DBFROMTS"))
						+","+nullReplace(mapBkpData.get("DBTOTS"))                        
						+","+nullReplace(mapBkpData.get("AUDFROMTS"))
						+","+nullReplace(mapBkpData.get("AUDTOTS"))                        
						+","+nullReplace(mapBkpData.get("TRACFROMTS"))
						+","+nullReplace(mapBkpData.get("TRACTOTS"))	
						+",0,'"+(String) null+"','"+(String) null+"',now(),0"
						+","+nullReplace(startTimeLog)+","+nullReplace(endTime)
						+",0"
						+",'"+escapeText(mapBkpData.get("B_TYPE"))+"',"+nullReplace(mapBkpData.get("DATA_START_TIME"))+","+nullReplace(mapBkpData.get("DATA_END_TIME"))
						+","+nullReplace(backupType)
						+",'"+escapeText(mapBkpData.get("CURR_UPLOAD_ID"))+"','"+escapeText(mapBkpData.get("UPLOAD_ID"))+"'"
						+",'"+escapeText(mapBkpData.get("TRAN_YEAR"))+"'"
						+",'"+escapeText(mapBkpData.get("NTFROMTS"))+"','"+escapeText(mapBkpData.get("NTTOTS"))+"'"
						+") ";
				// ifnull turns a missing FOOTER_MASTER_ID or PARAM_MASTER_ID into 0, which the
				// later checks treat as "none". Without TEMPLATEID, any active header row may come
				// back first.
				ahdSQL = "SELECT AHD_TEMPLATE_ID,AHD_FILE_PATTERN,CONNECTION_INFO_FILENAME,IS_GLOBAL_CONNECTION,AHD_FILE_TYPE,AHD_MASTER_ID,AHD_EXTN,IS_ARCHIVE,ifnull(FOOTER_MASTER_ID,0) FOOTER_MASTER_ID,PARENT_DIR_NAME,"
						+ "IS_FILE_LOG,ifnull(PARAM_MASTER_ID,0) PARAM_MASTER_ID,AHD_ITR_TYPE,AHD_ITR_qry "
						+ "  from erp_ahd_hdr  where STATUS=1";
				if(mapBkpData.get("TEMPLATEID")!=null){
					ahdSQL=ahdSQL+ " and AHD_TEMPLATE_ID='"+escapeText(mapBkpData.get("TEMPLATEID"))+"'";
				}
				rs = DatabaseUtil.getResultSet(conn, ahdSQL);
				ahdFilePatternName2 = "";
				// Only the first returned row is used.
				if(rs.next()){
					// Expands $name references in the pattern from mapBkpData values.
					ahdFilePatternName = getStringUsingMacro(rs.getString("AHD_FILE_PATTERN"), mapBkpData);
					ahdFilePatternName2 = getStringUsingMacro(ahdFilePatternName, mapBkpData);
					ahdFileType = rs.getString("AHD_FILE_TYPE");
					ahdConInfo = rs.getString("CONNECTION_INFO_FILENAME");
					isGlobalCon =  rs.getString("IS_GLOBAL_CONNECTION");
					ahdFileMasterId = rs.getString("AHD_MASTER_ID");
					ahdTempId = rs.getString("AHD_TEMPLATE_ID");
					ahdFileExt = rs.getString("AHD_EXTN");
					bkpType = rs.getString("IS_ARCHIVE");
					footerMasterId = rs.getString("FOOTER_MASTER_ID");
					parentDirName = rs.getString("PARENT_DIR_NAME");
					isFileLog = rs.getString("IS_FILE_LOG");
					paramMasterId = rs.getString("PARAM_MASTER_ID");
					itrType = rs.getString("AHD_ITR_TYPE");
					itrQry = rs.getString("AHD_ITR_QRY");
				}else{
					// Caught by the outer catch, which sets the status to Failed and rethrows.
					throw new Exception("NO ENTRY IN AHD GENERATION CONFIG");
				}
				
				if(!"0".equalsIgnoreCase(paramMasterId)){
					XFWParamGenerator.paramGeneration(paramMasterId,mapBkpData,conn);
				}
				
				if(ahdFileExt == null || "".equalsIgnoreCase(ahdFileExt))
					ahdFileExt="ahd";
				DatabaseUtil.closeStatement(rs);
				
				// IS_GLOBAL_CONNECTION 1 with a value other than "default" opens a separate
				// connection. A ".ini" value is read from devHelpDir, "dynamic" takes CONN_INFO or
				// getDSInfo depending on DatabaseUtil.pos_nt, and any other value is passed on as
				// connection info. "default" reuses conn, and any other flag leaves outboundConn
				// null.
				if("1".equalsIgnoreCase(isGlobalCon)){
					if(!"default".equalsIgnoreCase(ahdConInfo)){
						if(ahdConInfo.endsWith(".ini")){
							outboundConn=ConnectionUtil.getOutboundConnection(SetupConfig.devHelpDir + File.separator + ahdConInfo);
						}else if("dynamic".equalsIgnoreCase(ahdConInfo)){
							DatabaseUtil.setPosNt();
							if(DatabaseUtil.pos_nt){
								outboundConn=ConnectionUtil.getConnection(objData.get("CONN_INFO"));
							}else{
								String connInfo = ConnectionUtil.getDSInfo(conn,mapBkpData);
								outboundConn=ConnectionUtil.getConnection(connInfo);
							}
						}else{
							outboundConn=ConnectionUtil.getConnection(ahdConInfo);
						}
						// With auto-commit off, each pass on this connection is committed at the
						// end of the pass or rolled back together.
						outboundConn.setAutoCommit(false);
						isOutboundCon = true;
					}else{
						outboundConn = conn;
					}
				}
				
				try{
					
					// Special iterator to loop through list
					rsIterator= null;
					int propCnt;
					// Active only for AHD_ITR_TYPE 1 with a query that is neither empty nor the
					// text "null".
					if("1".equalsIgnoreCase(itrType) && !"null".equalsIgnoreCase(itrQry) && !"".equalsIgnoreCase(itrQry) && itrQry != null){
						rsIterator = DatabaseUtil.getResultSet(outboundConn,itrQry);
						ResultSetMetaData rsmd = rsIterator.getMetaData();
						int cols = rsmd.getColumnCount();
						for(propCnt = 0; propCnt < cols; propCnt++) {
							ahdFilePatternName = ahdFilePatternName + "_ $"+rsmd.getColumnName(propCnt + 1).toUpperCase()+" ";
							
						}
						objSplIterator = XmlUtil.resultSetToHashMap(rsIterator);
						rsIterator.close();
						
					}
				
					// Special iterator function ends
					
					
					propCnt = 0;
					Iterator<Object> listIterator = objSplIterator.keySet().iterator();
					// Runs at least once; with N iterator rows there are N passes, each with its
					// own erp_ob_bkp_info row.
					do{
						// Resets to the placeholder pattern so each pass evaluates it against its
						// own row.
						ahdFilePatternName2 = ahdFilePatternName;
						if(!objSplIterator.isEmpty()){ // Special Iterator
							String rowCnt = listIterator.next().toString();
						
							HashMap<String, String> splBkpData = new HashMap<String, String>();
							// Rows are looked up by an Integer parsed from each key's text, so a
							// key whose text is not an integer throws NumberFormatException.
							if(objSplIterator.get(Integer.parseInt(rowCnt))!= null){
								splBkpData = (HashMap<String, String>) objSplIterator.get(Integer.parseInt(rowCnt));
								// Row values stay in mapBkpData for later passes unless a later
								// row overwrites them.
								mapBkpData.putAll(splBkpData);
							}
							ahdFilePatternName2 = getStringUsingMacro(ahdFilePatternName, splBkpData);
						}
					
					
					// propCnt starts at 0 and only grows, so this test holds on every pass.
					if(propCnt >= 0 || "0".equalsIgnoreCase(itrType)){ // Special Iterator
						// The returned value becomes bkpSNo, which is used as SNO in both updates
						// and is exposed as AHD_TRAN_ID.
						bkpSNo=DatabaseUtil.executeQueryAuto(conn, bkpInfoSQL);
						objData.put("AHD_TRAN_ID", Integer.toString(bkpSNo));
						
						mapBkpData.put("AHD_TRAN_ID",Integer.toString(bkpSNo));
						
						oupFileDirTemp = objData.get("OUTBOUND_DIRECTORY");
						if("0".equalsIgnoreCase(bkpType)){
							outFileDirectory =oupFileDirTemp;
							objData.put("IS_ARCHIVAL", "NO");
						}else if("1".equalsIgnoreCase(bkpType)){
							// OUTBOUND_DIRECTORY must be non-empty here, because charAt(length-1)
							// throws on an empty string. "/out/" gives "/out/tempdir_15" and
							// "/out" gives "/out" + separator + "tempdir_15".
							if("\\".equalsIgnoreCase(Character.toString(oupFileDirTemp.charAt(oupFileDirTemp.length()-1))) || "/".equalsIgnoreCase(Character.toString(oupFileDirTemp.charAt(oupFileDirTemp.length()-1))))
								outFileDirectory = oupFileDirTemp+"tempdir_"+bkpSNo;
							else
								outFileDirectory = oupFileDirTemp+fileSeparator+"tempdir_"+bkpSNo;
							objData.put("IS_ARCHIVAL", "YES");
						}else{
							System.out.println("Invalid archival type *******");
							// The finally blocks still run: the connection is closed and the row
							// is updated with status 2 and remarks "::FAILED". ArchivalFilesList
							// is not set.
							return "Invalid archival type *******";
						}
						
						if("1".equals(isFileLog))
							objData.put("IS_LOG", "TRUE");
						else
							objData.put("IS_LOG", "FALSE");	
						objData.put("FILE_OUTPUT_TYPE", ahdFileType);
						objData.put("FILE_OUT_DIRECTORY", outFileDirectory);
						objData.put("IS_GLOBAL_CONNECTION", isGlobalCon);
						
						
						txnTime=timeStampFormat.format(new Date());
						String zipDataTemp = ahdFilePatternName2.replaceAll(" ", "");
						// The pattern, outlet, timestamp and extension are joined, for example
						// SALES_7_X_O1_<14 digits>.ahd, with the extension lowercased.
						zipFileName = zipDataTemp+"_"+mapBkpData.get("OUTLETID")+"_"+txnTime+"."+ahdFileExt.toLowerCase();
						mapBkpData.put("TIME_STAMP_FORMAT", txnTime);
						// The path lies in OUTBOUND_DIRECTORY, not in the temporary directory;
						// when archiving, it is the archive that compressFile writes.
						savedToFile=objData.get("OUTBOUND_DIRECTORY")+File.separator+zipFileName;
						filesListToArchive = filesListToArchive +savedToFile+"#";
						
						System.out.println("\n---------Zip File Path : "+savedToFile);
						fileLog.log(Level.INFO, "\n---------Zip File Path : "+savedToFile);
						objData.put("outfile", savedToFile);
						
						objData.put("fname", zipFileName);
						
						CommOutboundUtil outUtilObj=new CommOutboundUtil();
		
						// if the directory does not exist, create it
						if(!(new File(outFileDirectory).exists()))
						{
							(new File(outFileDirectory)).mkdir();
						        System.out.println("Directory Created Successfully!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						}
						// The header master is sent before any detail, with mapBkpData rather than
						// a per-detail copy.
						if(!"0".equals(ahdFileMasterId))
							outUtilObj.sendOutbound(conn, outboundConn, ahdFileMasterId, mapBkpData, objGlobal, objData);
		
						ArrayList<String> masterId = new ArrayList<String>();
						
						
						ArrayList<String> list_paramMasterId = new ArrayList<String>();
						ArrayList<String> list_itrQry = new ArrayList<String>();
						ArrayList<String> list_itrType = new ArrayList<String>();
						
						// Each active detail is tested with getchkQry against mapBkpData. Only
						// passing rows are kept, in four parallel lists that share the same index.
						rs = DatabaseUtil.getResultSet(conn,"SELECT OUT_MASTER_ID,ifnull(PARAM_MASTER_ID,0) PARAM_MASTER_ID,CHK_QRY,CHK_TYPE,ITR_QRY,ITR_TYPE " +
								" from erp_ahd_dtl  where STATUS=1 and AHD_TEMPLATE_ID="+ahdTempId+" ");
						int maxCount = 0;
						while(rs.next()){
							boolean isProcess = CommOutboundUtil.getchkQry(conn, rs.getString("CHK_QRY"), rs.getInt("CHK_TYPE"), mapBkpData);
							if(isProcess){
								masterId.add(rs.getString("OUT_MASTER_ID"));
								list_paramMasterId.add(rs.getString("PARAM_MASTER_ID"));
								list_itrQry.add(rs.getString("ITR_QRY"));
								list_itrType.add(rs.getString("ITR_TYPE"));
								maxCount++;
							}
						}
						objData.put("maxCount", maxCount+"");
					
						DatabaseUtil.closeStatement(rs);
						
						
						
						
						int rowCnt=0;
						HashMap<String, String> objTempData = new HashMap<String, String>();
						String crrntMstId= "";
						for(rowCnt=0; rowCnt< masterId.size(); rowCnt++)
						{
							// Refilled from mapBkpData for each detail, so parameter values and
							// iterator rows of one detail do not carry into the next.
							objTempData.clear();
							crrntMstId = masterId.get(rowCnt);
							String tmpParamMstId = list_paramMasterId.get(rowCnt);
							String tmpItrQry = list_itrQry.get(rowCnt);
							String tmpItrType = list_itrType.get(rowCnt);
							
							fileLog.log(Level.INFO, "processing master id==========="+crrntMstId);
							objTempData.putAll(mapBkpData);
							if(!"0".equalsIgnoreCase(tmpParamMstId)){
								XFWParamGenerator.paramGeneration(tmpParamMstId,objTempData,conn);
							}
							objData.put("current_row_count", rowCnt+"");
							objData.put("crntmstid", crrntMstId);
							
							// A detail with ITR_TYPE 1 but an empty or "null" query sends nothing.
							if("1".equalsIgnoreCase(tmpItrType)){
								if(!"null".equalsIgnoreCase(tmpItrQry) && !"".equalsIgnoreCase(tmpItrQry) && tmpItrQry != null){
									
									Connection con = null;
									try{
									// The iterator query runs on a connection from
									// ConnectionUtil.getConnection(), not on outboundConn, and
									// that connection is closed once the rows are read.
									con = ConnectionUtil.getConnection();
									
									ResultSet rsMasterIterator = DatabaseUtil.getResultSet(con, tmpItrQry);
									ResultSetMetaData rsmd = rsMasterIterator.getMetaData();
									int cols = rsmd.getColumnCount();
									
									// The file pattern comes from the detail's erp_outbound_master
									// row, with the same column placeholders added, and reaches
									// sendOutbound through xml_file_pattern.
									String sql = "select OUT_FILENAME_PATTERN from erp_outbound_master where out_master_id='"+crrntMstId+"'";
									ahdFilePatternName2 = DatabaseUtil.getString(sql);
									for(propCnt = 0; propCnt < cols; propCnt++) {
										ahdFilePatternName2 = ahdFilePatternName2 + "_ $"+rsmd.getColumnName(propCnt + 1).toUpperCase()+" ";
										
									}
									HashMap masterRows = XmlUtil.resultSetToHashMap(rsMasterIterator);
									rsMasterIterator.close();
									con.close();
									
									// Special iterator to loop through list
										for(Object masterRowKey : masterRows.keySet()){
											String masterRowCnt = masterRowKey.toString();
										
											HashMap<String, String> splBkpData = new HashMap<String, String>();
											if(masterRows.get(Integer.parseInt(masterRowCnt))!= null){
												splBkpData = (HashMap<String, String>) masterRows.get(Integer.parseInt(masterRowCnt));
												objTempData.putAll(splBkpData);
												
											}
											
											objData.put("xml_file_pattern", ahdFilePatternName2);
											String savedFileName = outUtilObj.sendOutbound(conn, outboundConn, crrntMstId, objTempData, objGlobal, objData,fileLog);
											filesListToArchive = filesListToArchive +savedFileName+"#";
											
										}
									}catch(Exception e){
										throw e;
									}
								}
							}else{
								// Cleared so a pattern left over from an earlier iterating detail
								// is not reused.
								objData.put("xml_file_pattern", null);
								String savedFileName = outUtilObj.sendOutbound(conn, outboundConn, crrntMstId, objTempData, objGlobal, objData,fileLog);
								filesListToArchive = filesListToArchive+savedFileName+"#";
							}
						}
					
						// Commits each pass before the footer. The separate connection stays open for
						// the next pass and is closed in the finally block below; the footer is sent
						// without it.
						if(isOutboundCon)
						{
							outboundConn.commit();
						}
						
						if(!"0".equals(footerMasterId))
							outUtilObj.sendOutbound(conn, isOutboundCon ? null : outboundConn, footerMasterId, mapBkpData, objGlobal, objData);
						if("1".equalsIgnoreCase(bkpType)){
							// Packs the files ending in .xml, .DBA or .dba from the temporary
							// directory into savedToFile under parentDirName, then deletes the
							// directory's entries and the directory itself.
							compressFile(savedToFile,outFileDirectory, "xml,DBA,dba",parentDirName);
							File dir = new File(outFileDirectory);
							if (dir.isDirectory()) { 
						         String[] children = dir.list();
						         for (int i=0;i<children.length; i++) {
						        	 System.out.println("Childrens         : "+children[i]);
							        boolean success = new File(dir, children[i]).delete();
							        System.out.println("Boolean Delete value "+ success);
						         }
						         dir.delete();
						     }
						}
						
						// Always "Completed" at this point, so tempStatus below is 1 and REMARKS
						// becomes "::Completed".
						bkpStatus="Completed";
						endTime = bkpFormat.format(new Date());
						totalTime=System.currentTimeMillis() - startTime;
						System.out.println("\nTotal Time : "+totalTime);
						String tempStatus = "";
						
										
						if("Failed".equalsIgnoreCase(bkpStatus))
							tempStatus = "2";
						else
							tempStatus = "1";
						
						if(remarks == null) remarks = "";
						File zipFile=new File(savedToFile);
						remarks = ConnectionUtil.getEscapeString(remarks);
						// Updates this pass's row; the outer finally updates the last pass's row a
						// second time.
						String bkpUpdateSQL = "UPDATE erp_ob_bkp_info"
								+ " SET BKP_STATUS="+tempStatus
								+ ",UPLOAD_ENDTIME='"+endTime									
								+ "',TOTAL_TIME_TAKEN="+totalTime
								+ ",AHD_FILE_NAME='"+escapeText(zipFileName)
								+ "',SIZE_IN_BYTES='"+zipFile.length()
								+ "',AHD_FILE_PATH='"+escapeText(savedToFile)
								+ "',REMARKS='"+remarks+"::"+bkpStatus
								+ "' WHERE SNO="+bkpSNo;
						fileLog.log(Level.INFO, "\nTotal Time : "+totalTime);
						fileLog.log(Level.INFO, "Status : "+bkpStatus);
						fileLog.log(Level.INFO, "End Date Time : "+endTime);
						DatabaseUtil.executeQuery(conn,bkpUpdateSQL);
						if("1".equalsIgnoreCase(bkpType)){
							File fileDir = new File(outFileDirectory);
							deleteFilesInThisDirectory(fileDir);
							if(fileDir.exists())
								fileDir.delete();
						}
						// Collects the SNOs as a comma-terminated list, for example "15,16,".
						if(objData.get("list_ib_bkp_id")!=null){
							String tempBkpIds = objData.get("list_ib_bkp_id");
							objData.put("list_ib_bkp_id", tempBkpIds+bkpSNo+",");
						}else{
							objData.put("list_ib_bkp_id", bkpSNo+",");
						}
					}
					propCnt++;
					}while(listIterator.hasNext());
					
					
				}catch(Exception e){
					// The finally block closes the separate connection, so what this pass sent
					// through it is rolled back first.
					if(isOutboundCon){
						try{
							outboundConn.rollback();
						}catch(Exception e2){
							e2.printStackTrace();
						}
					}
					throw e;
				}finally{
					if(isOutboundCon && outboundConn !=null){
						outboundConn.close();
						outboundConn = null;
					}
				}
			
		}catch(Exception e){
			// The rollback undoes what was sent through a separate connection that is still
			// open here. The recorded status becomes 2 and the exception is rethrown.
			remarks = e.getMessage();
			if(isOutboundCon && outboundConn != null){
				try{
					outboundConn.rollback();
					outboundConn.close();
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
			bkpStatus="Failed";
			fileLog.log(Level.INFO, "Exception", e);
			throw e;
		}
		finally{
			// On failure, endTime is "" and totalTime is 0, so those are the values written; the
			// remarks hold the exception message followed by "::Failed".
			String tempStatus = "";
			
			if("Failed".equalsIgnoreCase(bkpStatus))
				tempStatus = "2";
			else
				tempStatus = "1";
		
			// savedToFile is still null when the run ended before its first file was named.
			File zipFile=new File(savedToFile == null ? "" : savedToFile);
			String escapeRemarks=ConnectionUtil.getEscapeString(remarks);
			
			String bkpUpdateSQL = "UPDATE erp_ob_bkp_info"
					+ " SET BKP_STATUS="+tempStatus
					+ ",UPLOAD_ENDTIME='"+endTime									
					+ "',TOTAL_TIME_TAKEN="+totalTime
					+ ",AHD_FILE_NAME='"+escapeText(zipFileName)
					+ "',SIZE_IN_BYTES='"+zipFile.length()
					+ "',AHD_FILE_PATH='"+escapeText(savedToFile)
					+ "',REMARKS='"+escapeRemarks+"::"+bkpStatus
					+ "' WHERE SNO="+bkpSNo;
			fileLog.log(Level.INFO, "\nTotal Time : "+totalTime);
			fileLog.log(Level.INFO, "Status : "+bkpStatus);
			fileLog.log(Level.INFO, "End Date Time : "+endTime);
			DatabaseUtil.executeQuery(conn,bkpUpdateSQL);		
			// Runs on failure as well, so temporary files from a failed archiving pass are
			// removed.
			if("1".equalsIgnoreCase(bkpType)){
				File fileDir = new File(outFileDirectory);
				deleteFilesInThisDirectory(fileDir);
				if(fileDir.exists())
					fileDir.delete();
			}
		}
		// Reached only when no exception was thrown and there was no early return.
		mapBkpData.put("ArchivalFilesList", filesListToArchive);
		return savedToFile;
	}

	/**
	 * Accepts names ending in "." plus any of the comma-separated extensions, matched
	 * case-sensitively. With "xml,DBA,dba", "a.xml" and "b.DBA" pass, while "a.XML" does not. A
	 * null list rejects every name.
	 */
	public static class FileListFilter implements FilenameFilter {

		private String extensions;
		
		public FileListFilter(String extensions){
		    this.extensions = extensions;
		}
		
		@Override
		public boolean accept(File dir, String name) {
		    boolean ret = false;
		    if (extensions!=null)
		    {
		    	String[] extension=extensions.split(",");
		    	for (int extCount=0;extCount<extension.length;extCount++)
		    	{
		    		ret = name.endsWith("."+extension[extCount]);
			    	if(ret)
			    		break;
		    	}
		        
		    }
		    return ret;
		}
	}
	
	/**
	 * The filter also applies to subdirectories, so the method recurses only into directories
	 * whose names end in an accepted extension. A missing directory is created instead.
	 */
	public static void deleteFilesInThisDirectory(File fileDir) {
		if(fileDir.exists()) {
			File[] files = fileDir.listFiles(new FileListFilter("xml,DBA,dba"));
			for(File f: files) {
				if(f.isDirectory()) {
					deleteFilesInThisDirectory(f);
				}
				else
					f.delete();
			}
		}else{
			fileDir.mkdirs();
		}
	}
	
	/**
	 * A null or empty value becomes an unquoted SQL null, and anything else becomes a quoted,
	 * escaped literal, for example O1 becomes 'O1'.
	 */
	public static String nullReplace(String value){
		if("".equalsIgnoreCase(value) || value==null)
			value="null";
		else
			value="'"+ConnectionUtil.getEscapeString(value)+"'";
		return value;
	}

	/**
	 * Returns null for null, and callers that wrap the result in quotes then write the text
	 * 'null'.
	 */
	private static String escapeText(String value){
		return value == null ? null : ConnectionUtil.getEscapeString(value);
	}

	
	public static void compressFile(String fileNameToArchive, String filesListToAdd) throws Exception {
		compressFile(fileNameToArchive, filesListToAdd, "xml,DBA,dba");
	}
	
	public static void compressFile(String fileNameToArchive, String filesListToAdd,String extension,String parentDirName) throws Exception {
		SystemUtil.compressFile(fileNameToArchive,filesListToAdd,extension,parentDirName);
	}
	public static void compressFile(String fileNameToArchive, String filesListToAdd,String extension) throws Exception {
		compressFile(fileNameToArchive, filesListToAdd, extension, null);
	}
	
	/**
	 * Uses a new WebMacro instance for each call, with every map entry copied into the context.
	 * The map's keys must be Strings, and "$OUTLETID" with OUTLETID=O1 evaluates to "O1".
	 */
	public String getStringUsingMacro(String macroStr, HashMap inputMap)throws Exception{
		WebMacro wm = new WM();
		Context context = wm.getContext();
		Set<String> set = inputMap.keySet();
		for (String key: set) context.put(key, inputMap.get(key));
		Template t = new StringTemplate(wm.getBroker(), macroStr);
		t.parse();
		return t.evaluateAsString(context);
	}
}
