/*
 * Struts action that emails an exported report file and then records the send. It first sets page
 * flags and, outside web-reporter mode, user, role and group recipient lists on the request. If
 * the form lacks a server, sender or user, it fills all five SMTP settings from
 * PROJECT_PROPERTIES. The form's submit button then picks the path: blank just shows the form.
 * "send" validates the recipient and file size, mails the file through SendReportUtil, then writes
 * an audit row and sending history. "close" deletes the processed files. Every path, including
 * caught exceptions, ends at the "default" forward, with request attributes such as "sent" or
 * "errormsg" telling the page the outcome.
 */
package com.rennero.raymedi.commonweb.action;

import com.rennero.raymedi.common.base.CommonCoreAction;
import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.CommonReportUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.ReportDesigner;
import com.rennero.raymedi.common.util.ReportExporterUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.commonweb.forms.EmailConfigForm;
import com.rennero.raymedi.commonweb.util.SendReportUtil;
import com.rennero.raymedi.commonweb.util.SendScheduledEMail;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Used to send email with report as attachement
 */
public class EmailReportAction extends CommonCoreAction {

    /**
     * The logger name is the literal text "EmailReportAction.class", not the class's real name.
     */
    private static final Logger logger = Logger.getLogger("EmailReportAction.class");

    /**
     * Exceptions inside the large try block are logged at INFO and swallowed, so the page still
     * gets the "default" forward, with no errormsg unless one was set before the failure.
     */
    @Override
    public ActionForward executeCoreAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws ServletException {
        request.setAttribute("printHide", "true");
        request.setAttribute("footerHide", "true");
        EmailConfigForm emailForm = (EmailConfigForm) form;
        emailForm.setReportName(request.getParameter("reportName"));

        // The ReportDesigner must already be in the session. The customized name it yields is both
        // shown to the user and used as the base path of the exported file below.
        ReportDesigner reportDesigner = (ReportDesigner) request.getSession().getAttribute("ReportDesigner");
        String customizedFileName = ReportExporterUtil.getCustomizedFileName(reportDesigner);

        request.setAttribute("exportedFileName", customizedFileName);

        String exportType = request.getParameter("exportType");

        // The recipient lists are fetched only when not running as the web reporter. Otherwise the
        // map stays null and no user, role or group attributes are set.
        HashMap map = null;
        if (!CommonReportUtil.isWebReporter) {
            map = CommonReportUtil.getEmailList("mail", request);
        }
        if (map != null) {
            if (map.get("user") != null) {
                request.setAttribute("user", map.get("user"));
            }
            if (map.get("role") != null) {
                request.setAttribute("role", map.get("role"));
            }
            if (map.get("group") != null) {
                request.setAttribute("group", map.get("group"));
            }
        }
        // A missing exportType becomes "pdf", which also sets the file extension used to find the
        // attachment later.
        if (exportType == null) {
            exportType = "pdf";
        }
        request.setAttribute("exportedFileType", exportType);
        String reportId = request.getParameter("reportId");
        emailForm.setReportId(reportId);
        // Boolean.valueOf gives true only for "true" in any case; a missing parameter gives false.
        boolean layerView = Boolean.valueOf(request.getParameter("layerView"));
        if (layerView) {
            request.setAttribute("layerView", String.valueOf(layerView));
            request.setAttribute("printHide", "true");
            request.setAttribute("footerHide", "true");
        }

        try {

            String mailServerName = emailForm.getMailServerName();
            String mailUserName = emailForm.getMailUserName();
            String mailPassword = emailForm.getMailPassword();
            String fromEmailId = emailForm.getFromEmailId();
            String mailPort = emailForm.getMailPort();

            // Defaults load when the server, sender or user name is blank; a blank password or
            // port alone does not trigger them. Once loaded, all five database values replace the
            // form's values, even fields the user filled in.
            boolean setDefaultConfigs = false;
            if (CommonReportUtil.getNullCheckedValue(mailServerName) == null) {
                setDefaultConfigs = true;
            } else if (CommonReportUtil.getNullCheckedValue(fromEmailId) == null) {
                setDefaultConfigs = true;
            } else if (CommonReportUtil.getNullCheckedValue(mailUserName) == null) {
                setDefaultConfigs = true;
            }

            if (setDefaultConfigs) {
                HashMap paramMap = new HashMap();
                ResultSet rs = null;
                try {
                    StringBuilder sqlQry = new StringBuilder();
                    // Pivots the key/value rows into one row with one column per property. max
                    // skips the nulls from rows that don't match, so each column holds that
                    // property's value, or null when the property is absent.
                    sqlQry.append("select max(case when PROP_NAME = 'SMTP_HOST_NAME' then PROP_VALUE end) AS SMTP_HOST_NAME, ");
                    sqlQry.append("max(case when PROP_NAME = 'SMTP_AUTH_USER' then PROP_VALUE end) AS SMTP_AUTH_USER, ");
                    sqlQry.append("max(case when PROP_NAME = 'SMTP_AUTH_PWD' then PROP_VALUE end) AS SMTP_AUTH_PWD, ");
                    sqlQry.append("max(case when PROP_NAME = 'FROM_EMAILID' then PROP_VALUE end) AS FROM_EMAILID, ");
                    sqlQry.append("max(case when PROP_NAME = 'MAIL_PORT_NO' then PROP_VALUE end) AS MAIL_PORT_NO ");
                    sqlQry.append("from PROJECT_PROPERTIES");
                    rs = DatabaseUtil.getResultSet(sqlQry.toString());
                    if (rs.next()) {
                        paramMap.put("smtp_hostname", rs.getString("SMTP_HOST_NAME"));
                        paramMap.put("smtp_username", rs.getString("SMTP_AUTH_USER"));
                        // The stored password is Base64 text of encrypted bytes: it is decoded to
                        // bytes, then decrypted with BlowFishUtil. A blank or null value is passed
                        // on as it is.
                        String authPwd = rs.getString("SMTP_AUTH_PWD");
                        if (authPwd != null && authPwd.trim().length() > 0) {
                            byte[] enpwd = Base64Util.base64ToByteArray(authPwd);
                            authPwd = BlowFishUtil.blowfishDecryption(enpwd, "email_report");
                            paramMap.put("smtp_password", authPwd);
                        } else {
                            paramMap.put("smtp_password", authPwd);
                        }
                        paramMap.put("fromMailId", rs.getString("FROM_EMAILID"));
                        paramMap.put("port_no", rs.getString("MAIL_PORT_NO"));
                    }
                    DatabaseUtil.closeResultSet(rs);
                    // Setting rs to null after the normal close keeps the finally block from
                    // closing it a second time. That block closes it only when an exception cut
                    // the try short.
                    rs = null;
                } catch (Exception e) {
                    logger.log(Level.INFO, "Problem in Default Email Config Values..");
                    logger.log(Level.INFO, "Exception", e);
                    // The rethrown exception reaches the outer catch, which logs it again and
                    // forwards without an error message.
                    throw e;
                } finally {
                    if (rs != null) {
                        DatabaseUtil.closeResultSet(rs);
                    }
                }
                mailServerName = (String) paramMap.get("smtp_hostname");
                mailServerName = CommonReportUtil.getNullCheckedValue(mailServerName) == null ? "" : mailServerName;
                emailForm.setMailServerName(mailServerName);

                mailUserName = (String) paramMap.get("smtp_username");
                mailUserName = CommonReportUtil.getNullCheckedValue(mailUserName) == null ? "" : mailUserName;
                emailForm.setMailUserName(mailUserName);

                mailPassword = (String) paramMap.get("smtp_password");
                mailPassword = CommonReportUtil.getNullCheckedValue(mailPassword) == null ? "" : mailPassword;
                emailForm.setMailPassword(mailPassword);

                fromEmailId = (String) paramMap.get("fromMailId");
                fromEmailId = CommonReportUtil.getNullCheckedValue(fromEmailId) == null ? "" : fromEmailId;
                emailForm.setFromEmailId(fromEmailId);

                mailPort = (String) paramMap.get("port_no");
                // Each loaded value that getNullCheckedValue treats as empty becomes ""; only the
                // port gets a real default, "25".
                mailPort = CommonReportUtil.getNullCheckedValue(mailPort) == null ? "25" : mailPort;
                emailForm.setMailPort(mailPort);
            }

            // host is null for a blank server name, and then "hostAvailable" is left unset for the
            // page.
            String host = CommonReportUtil.getNullCheckedValue(mailServerName);
            if (host != null) {
                emailForm.setMailServerName(host);
                logger.log(Level.INFO, new StringBuilder().append("SMTP Server Name/IpAddress : ").append(host).toString());
                request.setAttribute("hostAvailable", "true");
            }
            String sendBtnStatus = emailForm.getSubmitButton();

            // A blank submit button means the form is being shown for the first time, so nothing
            // is sent.
            if (CommonReportUtil.getNullCheckedValue(sendBtnStatus) == null) {
                return mapping.findForward("default");
            }
            if ("send".equalsIgnoreCase(sendBtnStatus)) {
                String emailTo = emailForm.getToEmailId();
                if (CommonReportUtil.getNullCheckedValue(emailTo) == null) {
                    request.setAttribute("errormsg", "Email id should not be empty!!!");
                    return mapping.findForward("default");
                }
                boolean isValidEmailId = SendReportUtil.emailValidate(emailTo);
                if (!isValidEmailId) {
                    request.setAttribute("errormsg", "Proper Email-id required.");
                    return mapping.findForward("default");
                }

                String emailFrom = emailForm.getFromEmailId();
                String emailSubject = emailForm.getSubject();
                String mailContent = request.getParameter("message");
                request.setAttribute("mailContent", mailContent);

                // For example, customizedFileName "Sales" with exportType "xlsx" gives
                // "Sales.xlsx". java.io.File resolves a relative name against the working
                // directory.
                String exportedFileName = customizedFileName + "." + exportType;

                File file = new File(exportedFileName);
                // File.length returns 0 for a file that does not exist, so the size check below
                // passes. Dividing by 1048576 converts bytes to MB: 3145728 bytes gives 3.0.
                long length = file.length();
                double actualsize = length / 1.048576E06;

                if (actualsize > SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE) {
                    request.setAttribute("errormsg", new StringBuilder().append("File size exceeded. Actual size : ").append(actualsize)
                        .append("(MB), Maximum size : ").append(SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE).append("(MB)").toString());
                    return mapping.findForward("default");
                }
                boolean enableAuth = false;
                // Authentication is used only when the user name is non-blank and not the literal
                // text "null".
                if (mailUserName != null && !"null".equalsIgnoreCase(mailUserName) && mailUserName.trim().length() > 0) {
                    enableAuth = true;
                }
                // TLS is on unless SMTP_TLS_STATUS equals "FALSE" ignoring case. A missing
                // property therefore enables TLS.
                boolean enableTls = !"FALSE".equalsIgnoreCase(DatabaseUtil.getProjectProperty("SMTP_TLS_STATUS"));
                // Integer.parseInt throws on a non-numeric or null port. The outer catch logs that
                // and forwards without setting errormsg.
                boolean mailSuccess = SendReportUtil.sendExportedReport(request, new SendMailConfig(host, mailUserName, mailPassword, Integer
                    .parseInt(mailPort), enableTls, enableAuth), customizedFileName, exportType, emailFrom, emailSubject, mailContent, emailTo);

                if (mailSuccess) {
                    request.setAttribute("sent", "sent");
                    if (layerView) {
                        request.setAttribute("layerViewClose", "true");
                    }
                    StringBuffer loginId = null;

                    // LOGIN_ID must be in the session here. A null makes the StringBuffer
                    // constructor throw, skipping the audit row and history update.
                    loginId = new StringBuffer((String) request.getSession().getAttribute("LOGIN_ID"));
                    String xmlString = CommonReportUtil.getReportSnapShotXML(request, "1", "sendMail", reportId, 1);

                    try {
                        Connection con = ConnectionUtil.getConnection();
                        try {
                            String logedInUserName = (String) request.getSession().getAttribute("LOGIN_ID");

                            if (logedInUserName == null) {
                                logedInUserName = "";
                            }
                            double sizeKB = (double) length / 1024;
                            double sizeMB = length / 1.048576E06;
                            DecimalFormat df = new DecimalFormat("#0.00");
                            String fileSize = "";
                            // Files over 1 MB show in MB, others in KB. For example, 524288 bytes
                            // is 0.50 MB, so it is stored as "512.00 KB".
                            if (sizeMB > 1) {
                                fileSize = df.format(sizeMB) + " MB";
                            } else {
                                fileSize = df.format(sizeKB) + " KB";
                            }

                            StringBuilder query = new StringBuilder();
                            query.append("insert into SEND_REPORT_AUDIT_DTL(");
                            query.append("EMAIL_FROM, EMAIL_TO, EMAIL_SENT_BY, ");
                            query.append("EMAIL_REPORT_NAME, EMAIL_REPORT_SIZE, EMAIL_SMTP_ADDRESS, ");
                            query.append("EMAIL_SUBJECT, EMAIL_MESSAGE, EMAIL_SENT_DATE, EMAIL_STATUS, ");
                            query.append("EMAIL_SNAP_SHOT)").append("values (");
                            // The sent date and status text are fixed in the SQL itself, leaving
                            // nine placeholders for the bound values below.
                            query.append("?,?,?,?,?,?,?,?,NOW(),'Sent Successfully',?)");
                            // Values are bound as parameters; null values are stored as the text "null"
                            try (PreparedStatement stmt = con.prepareStatement(query.toString())) {
                                stmt.setString(1, String.valueOf(emailFrom));
                                stmt.setString(2, String.valueOf(emailTo));
                                stmt.setString(3, logedInUserName);
                                stmt.setString(4, String.valueOf(exportedFileName));
                                stmt.setString(5, fileSize);
                                stmt.setString(6, String.valueOf(host));
                                stmt.setString(7, String.valueOf(emailSubject));
                                stmt.setString(8, String.valueOf(mailContent));
                                stmt.setString(9, String.valueOf(xmlString));
                                stmt.executeUpdate();
                            }
                        } finally {
                            if (con != null) {
                                con.close();
                            }
                        }
                    } catch (Exception exp) {
                        logger.log(Level.INFO, "Exception", exp);
                    }
                    // reportId must parse as an int or this throws into the outer catch. The char
                    // 'M' is passed as given.
                    SendScheduledEMail.updateSendingHistory(emailTo, mailContent, loginId, Integer.parseInt(reportId), 'M');
                } else {
                    request.setAttribute("errormsg", "Problem in mail sending!!!");
                    return mapping.findForward("default");
                }
            } else if ("close".equalsIgnoreCase(sendBtnStatus)) {
                // Closing deletes the processed files for this report name without sending
                // anything.
                SendReportUtil.deleteProcessedFiles(customizedFileName);
                if (layerView) {
                    request.setAttribute("layerViewClose", "true");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception", e);
        }

        return mapping.findForward("default");
    }
}
