/*
 * Struts action that shows, saves and tests the SMTP settings kept as PROP_NAME/PROP_VALUE rows in
 * project_properties. The form's submit button picks the path. None loads the stored values into
 * the form; "Save" writes each setting and refreshes SetupConfig's default mail config. "TestMail"
 * sends a test message with the entered settings. The loading path never puts the stored password
 * on the form; it sets the placeholder "HIDDENPASSWORD" instead, and Save and TestMail treat that
 * placeholder as "keep or fetch the stored password". Outcomes reach the page through the
 * "updated", "sent" or "failed" request attributes, always via the "default" forward.
 */
package com.rennero.raymedi.commonweb.action;

import com.rennero.raymedi.common.base.CommonCoreAction;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Lang;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.commonweb.forms.EmailConfigForm;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Used to handle SMTP connection configuration
 */
public class MailServerConfigAction extends CommonCoreAction {

    private static final Logger logger = Logger.getLogger("MailServerConfigAction.class");

    @Override
    public ActionForward executeCoreAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        EmailConfigForm emailForm = (EmailConfigForm) form;
        String submitButton = emailForm.getSubmitButton();
        String mailServerName = emailForm.getMailServerName();
        String mailUserName = emailForm.getMailUserName();
        String mailPassword = emailForm.getMailPassword();
        String mailPort = emailForm.getMailPort();
        String fromEmailId = emailForm.getFromEmailId();
        String emailStatus = emailForm.getEmailStatus();
        String tlsStatus = emailForm.getTlsStatus();

        // A blank port means 25. A non-numeric port ends the request with a "failed" message on
        // every path, including the plain load.
        int port = 25;
        if (mailPort != null && mailPort.trim().length() > 0) {
            try {
                port = Integer.parseInt(mailPort);
            } catch (NumberFormatException e) {
                request.setAttribute("failed", "Problem in Mail Port");
                return mapping.findForward("default");
            }
        }
        // These fallbacks matter only for Save and TestMail: a missing status is saved as INACTIVE
        // and a missing TLS flag as TRUE.
        if (mailUserName == null) {
            mailUserName = "";
        }
        if (emailStatus == null) {
            emailStatus = "INACTIVE";
        }
        if (tlsStatus == null) {
            tlsStatus = "TRUE";
        }

        boolean layerView = Boolean.valueOf(request.getParameter("layerView"));
        if (layerView) {
            request.setAttribute("layerView", String.valueOf(layerView));
            request.setAttribute("printHide", "true");
            request.setAttribute("footerHide", "true");
        }

        try {
            if (submitButton == null) {
                Connection connection = ConnectionUtil.getConnection();
                try {
                    // The IN list limits rows to the seven names the switch handles. Any other
                    // name reaching the switch throws, and the outer catch reports it as an
                    // unexpected error.
                    ResultSet rst = DatabaseUtil.getResultSet(connection, "select PROP_NAME,PROP_VALUE FROM project_properties where  PROP_NAME in "
                        + "('SMTP_HOST_NAME','SMTP_AUTH_USER','SMTP_AUTH_PWD','FROM_EMAILID','MAIL_PORT_NO','EMAIL_STATUS','SMTP_TLS_STATUS')");
                    try {
                        while (rst.next()) {
                            String property = rst.getString("PROP_NAME");
                            String value = rst.getString("PROP_VALUE");

                            switch (property) {
                                case "SMTP_HOST_NAME":
                                    emailForm.setMailServerName(value);
                                    break;
                                case "FROM_EMAILID":
                                    emailForm.setFromEmailId(value);
                                    break;
                                case "SMTP_AUTH_USER":
                                    emailForm.setMailUserName(value);
                                    break;
                                case "SMTP_AUTH_PWD":
                                    // Only the placeholder is put on the form; the stored value
                                    // itself is not used.
                                    emailForm.setMailPassword("HIDDENPASSWORD");
                                    break;
                                case "MAIL_PORT_NO":
                                    emailForm.setMailPort(value);
                                    break;
                                case "EMAIL_STATUS":
                                    emailForm.setEmailStatus(value);
                                    break;
                                case "SMTP_TLS_STATUS":
                                    emailForm.setTlsStatus(value);
                                    break;
                                default:
                                    throw new IllegalStateException("Unexpected value: " + property);
                            }
                        }
                    } finally {
                        if (rst != null) {
                            rst.close();
                        }
                    }
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            } else if ("Save".equalsIgnoreCase(submitButton)) {
                // Save needs a non-blank host; the other fields are written as they came from the
                // form.
                if (mailServerName != null && mailServerName.trim().length() > 0) {
                    DatabaseUtil.setProjectProperty("SMTP_HOST_NAME", mailServerName);
                    DatabaseUtil.setProjectProperty("FROM_EMAILID", fromEmailId);
                    DatabaseUtil.setProjectProperty("SMTP_AUTH_USER", mailUserName);
                    // An unchanged placeholder means the password was not retyped, so the stored
                    // encrypted one stays. Otherwise the new password is encrypted by
                    // SendMailConfig before it is stored.
                    if (!"HIDDENPASSWORD".equals(mailPassword)) {
                        mailPassword = SendMailConfig.getEncryptedPwd(mailPassword);
                        DatabaseUtil.setProjectProperty("SMTP_AUTH_PWD", mailPassword);
                    }
                    // The raw port text is stored, even when blank; the parsed default of 25 is
                    // not saved.
                    DatabaseUtil.setProjectProperty("MAIL_PORT_NO", mailPort);
                    DatabaseUtil.setProjectProperty("EMAIL_STATUS", emailStatus);
                    DatabaseUtil.setProjectProperty("SMTP_TLS_STATUS", tlsStatus);
                    SetupConfig.updateDefaultMailConfig();
                    request.setAttribute("updated", "updated");
                } else {
                    request.setAttribute("failed", "Problem in Mail Server Name");
                }
            } else if ("TestMail".equalsIgnoreCase(submitButton)) {
                String smtpFrom = fromEmailId;
                String password = mailPassword;
                String to = request.getParameter("toEmailId");
                try {
                    // A blank sender falls back to the stored FROM_EMAILID.
                    if (smtpFrom == null || "".equalsIgnoreCase(smtpFrom) || smtpFrom.trim().length() <= 0) {
                        smtpFrom = DatabaseUtil.getProjectProperty("FROM_EMAILID");
                    }

                    // The stored password is reused only when the entered host equals the stored
                    // host, ignoring case and surrounding spaces. Otherwise the exception becomes
                    // the "failed" message.
                    if ("HIDDENPASSWORD".equals(password)) {
                        String storedHost = DatabaseUtil.getProjectProperty("SMTP_HOST_NAME");
                        if (mailServerName == null || storedHost == null || !mailServerName.trim().equalsIgnoreCase(storedHost.trim())) {
                            throw new IllegalArgumentException("Password required for the given mail server");
                        }
                        password = SendMailConfig.getSMTPPwdFromDatabase();
                    }
                    boolean enableTls = "TRUE".equalsIgnoreCase(tlsStatus);
                    String user = mailUserName;

                    if (user == null) {
                        user = "";
                    }
                    // Authentication is used only when a user name was given; a null user has
                    // already become "" above.
                    boolean useAuth = !"".equals(user);

                    // A missing toEmailId parameter makes split throw NullPointerException. Its
                    // null message is replaced below by the class name.
                    String[] toAddress = to.split(",");
                    String subject = "Test Mail";
                    String body = "Test Mail";
                    SendMailAuthenticationUtil.postMail(new SendMailConfig(mailServerName, user, password, port, enableTls, useAuth), toAddress, null,
                        null, smtpFrom, subject, body);
                    request.setAttribute("sent", "sent");
                } catch (Exception e) {

                    // When an exception has no message, its class text such as "class
                    // java.lang.NullPointerException" serves as the reason.
                    String reason = e.getMessage();
                    if (reason == null) {
                        reason = e.getClass().toString();
                    }

                    request.setAttribute("failed", Lang.getWithArgs("common.mailserver.alert.mail_sending_failed", reason));

                    // Single quotes become double quotes and CR/LF become spaces, so the reason is
                    // one line with no single quotes.
                    reason = reason.replaceAll("'", "\"");
                    reason = reason.replaceAll("\r", " ");
                    reason = reason.replaceAll("\n", " ");
                    request.setAttribute("failed", "Reason: " + reason);
                    logger.log(Level.INFO, "Exception", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, ".......... exception at level 2............");
            logger.log(Level.INFO, "Exception", e);
            request.setAttribute("failed", "Unexpected error:" + e.getMessage());
        }
        return mapping.findForward("default");
    }
}
