/*
 * Reads and writes the outgoing mail settings kept as name/value rows in the project_properties
 * table, and sends a test message. getMailServerConfig maps the rows into a MailServerConfig and
 * decrypts the stored password. setMailServerConfig writes a submitted config back row by row with
 * the password encrypted, then replaces the shared SetupConfig.defaultSendMailConfig so later mail
 * uses the new settings. sendTestMail builds a one-off SendMailConfig from the submitted values
 * and writes nothing to the table. getDbPrefix supplies the table-name prefix each query builds
 * in.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.rennero.common.webservice.model.WebServiceStatus;
import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.webservice.model.MailServerConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class contains methods to get and set mail server configuration
 * information and to send test mail.
 */
public class MailServerConfigDao {

    private static final Logger LOGGER = Logger.getLogger("MailServerConfigDao.class");

    /**
     * This method is used to get the mailserver configuration information.
     *
     * @param request - HttpServletRequest object.
     *
     * @return - MailServerConfig object ie., to set mail sever value in
     * setXX() method.
     */
    public static MailServerConfig getMailServerConfig(HttpServletRequest request) {

        Connection connection = null;
        ResultSet resultSet = null;
        MailServerConfig mailServerConfig = new MailServerConfig();
        // The data source name comes from the session attribute dsname and selects which database
        // the rows are read from.
        String dsName = (String) request.getSession().getAttribute("dsname");
        String propertyName;
        // Only the six mail properties are fetched, each as its own row, so the loop below
        // dispatches on PROP_NAME.
        String getQuery = "Select PROP_NAME,PROP_VALUE FROM " + getDbPrefix() + "project_properties " // NOI18N
                + "where PROP_NAME in ('SMTP_HOST_NAME','SMTP_AUTH_USER','SMTP_AUTH_PWD',"// NOI18N
                + "'FROM_EMAILID','MAIL_PORT_NO','EMAIL_STATUS')"; // NOI18N

        try {
            connection = ConnectionUtil.getConnection(dsName);
            resultSet = DatabaseUtil.getResultSet(connection, getQuery);

            // Names match case-insensitively and rows may come in any order; a property with no
            // row leaves that field at its MailServerConfig default.
            while (resultSet.next()) {

                propertyName = resultSet.getString("PROP_NAME"); // NOI18N

                if ("SMTP_HOST_NAME".equalsIgnoreCase(propertyName)) { // NOI18N

                    mailServerConfig.setserverName(resultSet.getString("PROP_VALUE")); // NOI18N

                } else if ("MAIL_PORT_NO".equalsIgnoreCase(propertyName)) { // NOI18N

                    // The text value is read with getInt, so a non-numeric port raises an
                    // exception, caught below, and the config is returned only partly filled.
                    mailServerConfig.setportNumber(resultSet.getInt("PROP_VALUE")); // NOI18N

                } else if ("FROM_EMAILID".equalsIgnoreCase(propertyName)) { // NOI18N

                    mailServerConfig.setfromMailId(resultSet.getString("PROP_VALUE")); // NOI18N

                } else if ("SMTP_AUTH_USER".equalsIgnoreCase(propertyName)) { // NOI18N

                    mailServerConfig.setuserName(resultSet.getString("PROP_VALUE")); // NOI18N

                } else if ("EMAIL_STATUS".equalsIgnoreCase(propertyName)) { // NOI18N

                    String emailStatus = resultSet.getString("PROP_VALUE");
                    boolean status = false;
                    // Only ACTIVE, ignoring case and surrounding spaces, enables mail; for example
                    // " active " gives true, while null, INACTIVE or any other text gives false.
                    if (emailStatus != null && "ACTIVE".equalsIgnoreCase(emailStatus.trim())) { // NOI18N
                        status = true;
                    }

                    mailServerConfig.setEmailStatus(status);

                } else if ("SMTP_AUTH_PWD".equalsIgnoreCase(propertyName)) { // NOI18N

                    String mailPassword = resultSet.getString("PROP_VALUE"); // NOI18N
                    // A blank stored password is skipped and the password stays unset; a non-blank
                    // one is Base64-decoded, then Blowfish-decrypted with the fixed key, reversing
                    // the encoding done in setMailServerConfig.
                    if (mailPassword != null && mailPassword.trim().length() > 0) {
                        byte[] password = Base64Util.base64ToByteArray(mailPassword);
                        mailPassword = CommonUtil.blowfishDecryption(password, "<BLOWFISH_KEY>"); // NOI18N
                        mailServerConfig.setpassword(mailPassword);
                    }
                }
            }

            // Authentication is inferred from what was read: both user name and password must be
            // set, so a stored user with a blank password yields isAuthRequired false.
            if (mailServerConfig.getuserName() != null && mailServerConfig.getpassword() != null) {
                mailServerConfig.setisAuthRequired(true);
            } else {
                mailServerConfig.setisAuthRequired(false);
            }
        } catch (Exception exception) {
            // Failures are only logged, and the caller still gets the config as filled so far
            // instead of an error.
            LOGGER.log(Level.INFO, "Exception while fetching mail server config info ", exception); // NOI18N
        } finally {
            // Closing in finally returns the connection even when reading fails part-way.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, "Exception", exception); // NOI18N
            }
        }
        return mailServerConfig;
    }

    /**
     * This method is used to set the mailserver configuration information.
     *
     * @param mailServerConfig - MailServerConfig object ie., set mail sever
     * value in setXX() method
     *
     * @param request - HttpServletRequest object
     *
     * @return - web service status.
     */
    public static WebServiceStatus setMailServerConfig(MailServerConfig mailServerConfig,
            HttpServletRequest request) {

        Connection connection = null;
        ResultSet resultSet = null;
        // One parameterised UPDATE is reused for every property by rebinding both placeholders; it
        // changes nothing when the named row is absent, unlike EMAIL_STATUS below, which is
        // inserted when missing.
        String updateQuery = "Update " + getDbPrefix() + "project_properties set prop_value " // NOI18N
                + "= ? where prop_name = ?"; // NOI18N
        int portNumber = mailServerConfig.getportNumber();
        String serverName = mailServerConfig.getserverName();
        String userName = mailServerConfig.getuserName();
        String password = mailServerConfig.getpassword();
        boolean emailStatus = mailServerConfig.getEmailStatus();
        // Status is stored as the text ACTIVE or INACTIVE, the values getMailServerConfig reads
        // back.
        String emailStatusVal = "INACTIVE"; // NOI18N

        if (emailStatus) {
            emailStatusVal = "ACTIVE"; // NOI18N
        }

        try {

            // With base product DE the session's data source is used, otherwise the default
            // connection.
            if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) { // NOI18N
                String dsName = (String) request.getSession().getAttribute("dsname");
                connection = ConnectionUtil.getConnection(dsName);
            } else {
                connection = ConnectionUtil.getConnection();
            }

            PreparedStatement preparedStatement = connection.prepareStatement(updateQuery);

            // A blank server name writes nothing and returns an error from inside try, so finally
            // still closes the connection.
            if (serverName != null && serverName.trim().length() > 0) {

                preparedStatement.setString(1, serverName);
                preparedStatement.setString(2, "SMTP_HOST_NAME"); // NOI18N
                preparedStatement.executeUpdate();

                preparedStatement.setInt(1, portNumber);
                preparedStatement.setString(2, "MAIL_PORT_NO"); // NOI18N
                preparedStatement.executeUpdate();

                preparedStatement.setString(1, mailServerConfig.getfromMailId());
                preparedStatement.setString(2, "FROM_EMAILID"); // NOI18N
                preparedStatement.executeUpdate();

                if (mailServerConfig.getisAuthRequired()) {

                    preparedStatement.setString(1, userName);
                    preparedStatement.setString(2, "SMTP_AUTH_USER"); // NOI18N
                    preparedStatement.executeUpdate();

                    // A blank password keeps the stored one rather than overwriting it; both
                    // branches leave password holding Base64 ciphertext.
                    if (password != null && password.trim().length() > 0) {
                        // Encoding is Blowfish with the fixed key first, then Base64, so the text
                        // column holds printable ciphertext.
                        byte[] passwordValue = CommonUtil.blowfishEncryption(password, "<BLOWFISH_KEY>"); // NOI18N
                        password = Base64Util.byteArrayToBase64(passwordValue);
                        preparedStatement.setString(1, password);
                        preparedStatement.setString(2, "SMTP_AUTH_PWD"); // NOI18N
                        preparedStatement.executeUpdate();
                    } else {
                        // The shared config below takes the stored password.
                        password = DatabaseUtil.getString(connection, "select PROP_VALUE from " + getDbPrefix() // NOI18N
                                + "project_properties where PROP_NAME = ?", "SMTP_AUTH_PWD"); // NOI18N
                    }
                } else {
                    // With authentication off, user and password rows are set to null, so a later
                    // getMailServerConfig reports isAuthRequired false.
                    preparedStatement.setString(1, null);
                    preparedStatement.setString(2, "SMTP_AUTH_USER"); // NOI18N
                    preparedStatement.executeUpdate();

                    preparedStatement.setString(1, null);
                    preparedStatement.setString(2, "SMTP_AUTH_PWD"); // NOI18N
                    preparedStatement.executeUpdate();
                }

                boolean isAuthRequired = false;

                if (mailServerConfig.getisAuthRequired()) {
                    // Password holds the Base64 ciphertext here, the new one or the stored one, so it
                    // is decrypted back. The in-memory config must carry the plain text.
                    if (userName != null && !"null".equalsIgnoreCase(userName) // NOI18N
                            && userName.trim().length() > 0
                            && password != null && !"null".equalsIgnoreCase(password) // NOI18N
                            && password.trim().length() > 0) {
                        byte[] encryPassword = Base64Util.base64ToByteArray(password);
                        password = CommonUtil.blowfishDecryption(encryPassword, "<BLOWFISH_KEY>"); // NOI18N

                        // The flag stays false when user or password is blank or the literal text
                        // null, even if authentication was requested; the rows written above are
                        // unaffected.
                        isAuthRequired = true;
                    }
                } else {
                    // An empty user name marks the unauthenticated case for the substitution flag
                    // below.
                    userName = ""; // NOI18N
                }

                // True whenever userName is anything but the empty string, a null userName
                // included.
                boolean isMailIdSubStitution = !"".equals(userName); // NOI18N

                // The shared static config is replaced before the EMAIL_STATUS write, so if that
                // write throws, the method returns an error while this config and the earlier rows
                // already hold the new values.
                SetupConfig.defaultSendMailConfig = new SendMailConfig(serverName, userName, password,
                        portNumber, isAuthRequired, isMailIdSubStitution);

                // EMAIL_STATUS is written by UPDATE when its row is found and by INSERT when no
                // row exists.
                int exists = 0;
                String existsQuery = " SELECT PROP_VALUE FROM " + getDbPrefix() // NOI18N
                        + "PROJECT_PROPERTIES WHERE PROP_NAME = 'EMAIL_STATUS'"; // NOI18N
                resultSet = DatabaseUtil.getResultSet(connection, existsQuery);

                if (resultSet.next()) {
                    exists = 1;
                }

                // Closed and nulled at once so finally does not close it a second time.
                resultSet.close();
                resultSet = null;

                if (exists != 0) {

                    String query = " UPDATE " + getDbPrefix() // NOI18N
                            + "PROJECT_PROPERTIES SET PROP_VALUE = '" + emailStatusVal + "'" // NOI18N
                            + " WHERE PROP_NAME = 'EMAIL_STATUS'"; // NOI18N
                    DatabaseUtil.executeQuery(connection, query);
                } else {
                    String query = "INSERT INTO " + getDbPrefix() // NOI18N
                            + "PROJECT_PROPERTIES(PROP_NAME,PROP_VALUE) " // NOI18N
                            + "VALUES('EMAIL_STATUS','" + emailStatusVal + "')"; // NOI18N
                    DatabaseUtil.executeQuery(connection, query);
                }
            } else {
                return WebServiceStatus.error("Mailserver name is empty");
            }
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Exception ", exception); // NOI18N
            // Any exception returns a generic error to the client; the cause is only logged.
            return WebServiceStatus.error("Internal server error");
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception exception) {
                    LOGGER.log(Level.INFO, "Exception while closing resultset ", exception); // NOI18N
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception exception) {
                    LOGGER.log(Level.INFO, "Exception while closing connection ", exception); // NOI18N
                }
            }
        }
        return WebServiceStatus.success("Mail server configuration updated successfully");
    }

    /**
     * This method is used to send testing mail in the mail server.
     *
     * @param mailServerConfig - MailServerConfig object ie., set mail sever
     * value in setXX() method
     *
     * @return web service status.
     */
    public static WebServiceStatus sendTestMail(MailServerConfig mailServerConfig) {

        boolean isAuthRequired = false;
        SendMailConfig sendMailConfig;
        int portNumber = mailServerConfig.getportNumber();
        String serverName = mailServerConfig.getserverName();
        String userName = mailServerConfig.getuserName();

        String password = mailServerConfig.getpassword();
        String fromMailId = mailServerConfig.getfromMailId();
        String toMailId = mailServerConfig.gettoMailId();

        try {

            // A missing or blank sender falls back to the stored FROM_EMAILID property, so the
            // test works without a sender in the request.
            if (fromMailId == null || "".equalsIgnoreCase(fromMailId) || fromMailId.trim().length() <= 0) {

                fromMailId = DatabaseUtil.getProjectProperty("FROM_EMAILID"); // NOI18N
            }

            LOGGER.log(Level.INFO, "fromMailId Value on Mail Sending : " + fromMailId); // NOI18N

            // The same credential check as setMailServerConfig, but here the password is the plain
            // text from the request and is used as is.
            if (mailServerConfig.getisAuthRequired()) {
                if (userName != null && !"null".equalsIgnoreCase(userName) // NOI18N
                        && userName.trim().length() > 0
                        && password != null && !"null".equalsIgnoreCase(password) // NOI18N
                        && password.trim().length() > 0) {

                    isAuthRequired = true;
                }
            } else {
                userName = ""; // NOI18N
            }

            boolean isMailIdSubStitution = !"".equals(userName); // NOI18N

            // Recipients are comma-separated and not trimmed, so "A,B" gives two entries; a null
            // toMailId throws and is reported through the catch below.
            String[] toMailIds = toMailId.split(",");

            String subject = "Test Mail";
            sendMailConfig = new SendMailConfig(serverName, userName, password,
                    portNumber, isAuthRequired, isMailIdSubStitution);

            SendMailAuthenticationUtil.postMail(sendMailConfig, toMailIds, null,
                    null, fromMailId, subject, subject);
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Exception ", exception); // NOI18N

            // The exception's own message becomes the error text, so mail server failures reach
            // the client.
            return WebServiceStatus.error(exception.getMessage());
        }

        return WebServiceStatus.success("Test mail sent successfully");
    }

    /**
     * This method returns db prefix based on base product.
     *
     * @return db prefix
     */
    public static String getDbPrefix() {

        String prefix = "";
        // Tables get the prefix RAYMEDI.. only when ConnectionUtil.baseProduct is DE, giving
        // RAYMEDI..project_properties; otherwise names stay unqualified.
        if ("DE".equalsIgnoreCase(ConnectionUtil.baseProduct)) { // NOI18N
            prefix = "RAYMEDI.."; // NOI18N
        }
        return prefix;
    }
}
