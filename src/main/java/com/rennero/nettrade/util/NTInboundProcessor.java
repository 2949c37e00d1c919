/*
 * Imports pending inbound files recorded in comm_recv_trans. processPendingTransactions first
 * checks that no import holds importSyncLock, that the patch view has no row, and, when HQ is
 * active, that a completed .CFG file has arrived. Then, under the lock, it walks the pending rows
 * with process group 0 and hands each .xml or .csv file to CommInboundUtil. A success marks the
 * row 'C' and moves the file to an archive, while a failure marks it 'F' with a trimmed message
 * and the loop goes on. importFiles runs the same path without a report writer.
 */
package com.rennero.nettrade.util;

import com.rennero.common.fw.io.util.CommInboundUtil;
import com.rennero.nettrade.servlet.InitNetTradeServlet;
import com.rennero.raymedi.common.nettrade.NetTradeUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NTInboundProcessor {
    /**
     * Static, so it is shared by every instance; a run started by any caller is visible to
     * isImportInProgress, and the lock is held for the whole pending-row loop.
     */
    public static ReentrantLock importSyncLock = new ReentrantLock();
    private static final Logger logger =
        Logger.getLogger("NTInboundProcessor.class");

    /**
     * Moves a processed file into the per-outlet archive folder, creating the folder on first use
     * and deleting any file of the same name first, so a re-sent file replaces the earlier copy.
     */
    private void moveFileToArchive(String fileName,
                                   String myCustCode) throws Exception {
        File srcFile = new File(fileName);
        // The archive lives under the import folder at Archive\<myCustCode>.
        String archiveDir =
            NetTradeUtil.getImpFileName() + File.separator + "Archive" + File.separator + myCustCode;
        String archiveFile = archiveDir + File.separator + srcFile.getName();
        File destDir = new File(archiveDir);

        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File destFile = new File(archiveFile);
        if (destFile.exists()) {
            destFile.delete();
        }
        srcFile.renameTo(destFile);
    }

    /**
     * Runs a one-parameter update, binding recvId to the single placeholder. When con is null it
     * opens its own connection, recurses with it and closes it, so the failure path can still
     * record status when getConnection itself failed.
     */
    private void updateRecvTrans(Connection con, String sql,
                                 String recvId) throws Exception {
        if (con == null) {
            try (Connection ownCon = ConnectionUtil.getConnection()) {
                updateRecvTrans(ownCon, sql, recvId);
            }
            return;
        }
        try (PreparedStatement ps = con.prepareStatement(ConnectionUtil.queryOptimisation(sql))) {
            ps.setString(1, recvId);
            ps.executeUpdate();
        }
    }

    /**
     * Thin delegate; paramObject carries the per-row metaData map under the key "metaData".
     */
    private void doProcessInboundFile(Connection con, String csvfilename,
                                      String fileType, String recvId,
                                      HashMap<String, Object> paramObject) throws Exception {
        CommInboundUtil.doProcessInboundFile(con, csvfilename, fileType,
                                             recvId, paramObject);
    }

    @SuppressWarnings({ "squid:S2095", "squid:S2068" })
    public void processPendingTransactions(PrintWriter out) {
        Connection con = null;
        ResultSet rs = null;
        // Returns at once while another run holds the lock, so two runs do not pick up the same
        // pending rows.
        if (isImportInProgress()) {
            if (out != null) {
                out.println("Files already being imported");
            }
            return;
        }
        String patch_qry="";
        // Edition "1" reads the patch view from the Raymedi database; any other edition reads it
        // from the schema named by BackUpValidator.baseSchema.
        if (InitNetTradeServlet.chkEdition.equals("1"))
            patch_qry =
                    "SELECT TOP 1 * FROM Raymedi..VU_CONNECTPLUS_SPACK_STATE"; 
        else
            patch_qry =
            "SELECT TOP 1 * FROM " + BackUpValidator.baseSchema +
            "..VU_CONNECTPLUS_SPACK_STATE";
        // A pending product patch blocks the sync
        try (Connection con_tmp = ConnectionUtil.getConnection();) {
            try (ResultSet patchState =
                DatabaseUtil.getResultSet(con_tmp, patch_qry))
              {
                // Any row at all counts as a patch in progress, and the run stops before the lock
                // is taken; a failing query also ends the run.
                if (patchState.next()) {
                    logger.log(Level.SEVERE,
                               "Product patch is still in-progress. So sync process hold till the spack completion");
                    return;
                }
            }
        } catch (SQLException sqlex) {
            logger.log(Level.SEVERE, sqlex.toString());
           return;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.toString());
            return;
        }
        finally{
            patch_qry=null;
        }

        // With HQ active, nothing is imported until at least one row has status 'C' and a name
        // containing .CFG in any case.
        if (InitNetTradeServlet.isHQActive) {
            String qry_cfg =
                "SELECT TOP 1 * FROM NETTRADE..COMM_RECV_TRANS WHERE CHARINDEX('.CFG', UPPER(CRT_F_NAME)) <> 0 AND CRT_STATUS = 'C'";
            try (Connection con_tmp = ConnectionUtil.getConnection();) {
                try (ResultSet rs_cfg =
                    DatabaseUtil.getResultSet(con_tmp, qry_cfg)) {
                    if (!rs_cfg.next()) {
                        logger.log(Level.SEVERE,
                                   "NetTrade Config file not yet received from HQ, So Skipping Inbound transaction");
                        return;
                    }

                }
            } catch (SQLException sqlex) {
                logger.log(Level.SEVERE, sqlex.toString());
                return;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.toString());
                return;
            }
            finally
            {
                qry_cfg = null;
            }
        }

        try {

            // Held across the loop, so isImportInProgress reports true until every pending row has
            // been handled or the loop has failed.
            importSyncLock.lock(); //Aquire lock
            int sno = 0;
            StringBuilder qry = new StringBuilder();
            qry.setLength(0);
            // Selects rows with status 'P' and process group 0, ordered by receive id. The left
            // join matches the contact and the company code with its 'C' removed (e.g. "C12"
            // becomes 12) to an outlet code, which defaults to '1' when no setting matches.
            qry.append("select a.crt_recv_id, a.crt_filename, a.crt_contact_id, a.crt_company_code, ifnull(b.mycustcode,'1') as mycustcode, a.crt_f_name\t from comm_recv_trans a ");
            qry.append(" left join ftp_settings b on b.code=a.crt_contact_id and convert(int,replace(b.company_code,'C',''))=a.crt_company_code");
            qry.append(" where a.crt_status='P' and a.cpgm_process_group_id=0 order by 1");
            logger.log(Level.INFO, qry.toString());
            rs = DatabaseUtil.getResultSet(qry.toString());

            while (rs.next()) {
                String recvId = rs.getString("crt_recv_id");
                String fileName = rs.getString("crt_filename");
                String companyId = rs.getString("crt_company_code");
                String myCustCode = rs.getString("mycustcode");
                String code = rs.getString("crt_contact_id");
                String tracDB = "";
                HashMap<String, Object> paramObject =
                    new HashMap<String, Object>();
                HashMap<String, String> metaData = new HashMap<String, String>();
                metaData.put("LCODE", code);
                metaData.put("OutletId", myCustCode);
                metaData.put("COMPANYCODE", companyId);
                metaData.put("DBYEAR", InitNetTradeServlet.dbYear);

                // Only edition "1" looks up the company's database name; other editions, and
                // companies with no match, pass an empty TRACDBNAME. An exception here falls
                // outside the per-row try and ends the whole run.
                if ("1".equalsIgnoreCase(InitNetTradeServlet.chkEdition)) {
                    try (Connection tracCon = ConnectionUtil.getConnection();
                         PreparedStatement tracPs =
                             tracCon.prepareStatement("select DBName from detrac_master..acccompanygroup where companycode=?")) {
                        tracPs.setString(1, companyId);
                        try (ResultSet tracRs = tracPs.executeQuery()) {
                            if (tracRs.next()) {
                                tracDB = tracRs.getString(1);
                            }
                        }
                    }
                    metaData.put("TRACDBNAME", tracDB);
                } else {
                    metaData.put("TRACDBNAME", tracDB);
                }
                paramObject.put("metaData", metaData);
                try {
                    String fileType = null;
                    // Each row gets a fresh connection. The suffix test is case-sensitive, so a
                    // name ending in ".XML" or any other extension is skipped and its row stays
                    // 'P'.
                    con = ConnectionUtil.getConnection();
                    if (fileName.endsWith(".xml")) {
                        fileType = "xml";
                    } else if (fileName.endsWith(".csv")) {
                        logger.log(Level.INFO, "Importing CSV file");
                        fileType = "csv";
                    }
                    if (fileType != null) {
                        doProcessInboundFile(con, fileName, fileType, recvId,
                                             paramObject);
                        // Status becomes 'C' only after processing succeeds, and the file is moved
                        // only after that update. If processing or the update fails, the file
                        // stays in place and the catch marks the row 'F'.
                        updateRecvTrans(con,
                                        "Update comm_recv_trans set crt_remark='Completed', crt_status='C',crt_tran_comp_time=getdate() where crt_recv_id=?",
                                        recvId);
                        moveFileToArchive(fileName, myCustCode);
                        if (out != null) {
                            sno++;
                            out.println(sno + "] Import successful - " + recvId +
                                        " - " + new File(fileName).getName());
                            out.println("");
                            out.println("");
                            out.println("");
                        }
                    }
                    // Closed and nulled here, so neither finally block closes it a second time.
                    con.close();
                    con = null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                    String crispError;
                    // The message is escaped for use inside the SQL literal and cut to at most 499
                    // characters; e.g. a 620-character message keeps characters 0 to 498.
                    crispError = ConnectionUtil.getEscapeString(e.getMessage());
                    crispError =
                            crispError.length() < 500 ? crispError : crispError.substring(0,
                                                                                          499);
                    // con may still be open here, or be null if getConnection failed;
                    // updateRecvTrans handles both.
                    updateRecvTrans(con,
                                    "Update comm_recv_trans set crt_status='F',crt_remark='" +
                                    crispError +
                                    "' where crt_recv_id=?", recvId);
                    if (out != null) {
                        // For InboundMacroUtil failures the report shows only the text from
                        // "Failure Reason :" up to " at unknown", while the stored remark keeps
                        // the longer trimmed message.
                        if (crispError.contains("util.InboundMacroUtil.throwException") &&
                            crispError.indexOf("Failure Reason :") > 0 &&
                            crispError.indexOf(" at unknown") > 0) {
                            crispError =
                                    crispError.substring(crispError.indexOf("Failure Reason :"),
                                                         crispError.indexOf(" at unknown"));
                        }
                        sno++;
                        out.println(sno + "] Import failed - " + recvId +
                                    " - " + new File(fileName).getName() + " :");
                        // An "Invalid column name" error is shown as a POS/HQ schema mismatch
                        // instead of the raw message.
                        if (crispError.contains("Invalid column name")) {
                            out.println("POS is not compatible with HQ,Kindly apply POS patch");
                        } else {
                            out.println(crispError);
                        }
                        out.println("");
                        out.println("");
                        out.println("");
                    }
                } finally {
                    if (con != null) {
                        DatabaseUtil.closeConnection(con);
                    }
                }
            }
        } catch (Exception e) {
            // Reached when the pending-row query or the edition lookup fails; rows not yet reached
            // stay 'P' for the next run.
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            importSyncLock.unlock(); //Free Up the lock object
            // The lock is released before the result set and any leftover connection are closed.
            if (rs != null) {
                DatabaseUtil.closeResultSet(rs);
            }
            if (con != null) {
                DatabaseUtil.closeConnection(con);
            }
        }
    }

    /**
     * Runs the same import without report output.
     */
    public void importFiles() {
        processPendingTransactions(null);
    }

    /**
     * isLocked is true while any thread holds the lock, not only the calling thread.
     */
    public static boolean isImportInProgress() {
        if (importSyncLock.isLocked()) {
            return true;
        }
        return false;
    }

}
