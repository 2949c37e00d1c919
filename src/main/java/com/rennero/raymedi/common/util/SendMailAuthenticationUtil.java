/*
 * Sends email through JavaMail. The short postMail splits comma-separated cc and bcc strings and
 * hands off to the full postMail. The full postMail builds session properties from a
 * SendMailConfig and assembles a multipart HTML message with file attachments and inline parts
 * keyed by Content-ID. It may log into a POP3 store before sending, and it logs a diagnostic
 * summary. The static debug flag, set through setDebug, turns on session debugging and captures
 * that output for the log. sendMailViaURL instead posts form fields over HTTP to a mail CGI and
 * returns 'S' or 'F'.
 */
package com.rennero.raymedi.common.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMailAuthenticationUtil {
    /**
     * The logger name is the literal text shown, including the ".class" suffix, rather than a name
     * taken from the class object.
     */
    private static final Logger logger = Logger.getLogger("SendMailAuthenticationUtil.class");
    public static final String NEW_LINE = System.getProperty("line.separator");
    public static int SMTP_MAILS_PER_BULK = 50;
    public static int SMTP_TIME_GAP_MAILS = 50;
    public static String ATTACHMENT_FILE_PATH;
    public static String IMPORTED_FILE_PATH;
    public static double ATTACHMENT_FILE_SIZE = 20.00;
    /**
     * Shared by every postMail call in the JVM. It decides both the "mail.smtp.debug" property and
     * whether session debug output is captured into the log.
     */
    private static boolean debug = false;

    public static void postMail(SendMailConfig config, String[] toAddress, String ccTo, String bccTo, String from, String subject, String message) throws MessagingException {
        String[] cc = null;
        String[] bcc = null;
        if (ccTo != null) {
            ccTo = ccTo.trim();

            if (!("".equals(ccTo))) {
                cc = ccTo.split(",");
            }
        }

        if (bccTo != null) {
            bccTo = bccTo.trim();

            if (!("".equals(bccTo))) {
                bcc = bccTo.split(",");
            }
        }

        SendMailAuthenticationUtil.postMail(config, toAddress, cc, bcc, from, subject, message, null, null);
    }

    /**
     * The to array must be non-null, since its length is read directly. A MessagingException can
     * come from address parsing, the POP3 connect or the send. When the send fails, the diagnostic
     * summary is logged first and the same exception is then rethrown.
     */
    public static void postMail(SendMailConfig config, String[] to, String[] cc, String[] bcc, String from, String subject, String message, String[] attachments,
            HashMap codeNameValue) throws MessagingException {
        // Only the exact empty string is rejected here. A from value of spaces goes on to
        // InternetAddress parsing.
        if ("".equals(from)) {
            throw new AddressException("From address is blank.");
        }

        Properties props = new Properties();
        props.put("mail.smtp.host", config.SMTP_HOST_NAME);
        // JavaMail properties are strings, so the int port is stored as its text, for example
        // "25".
        props.put("mail.smtp.port", String.valueOf(config.SMTP_PORT));

        if (config.SMTP_AUTH_REQUIRED) {
            props.put("mail.smtp.auth", "true");
        }

        // With TLS on, the transport protocol is set to smtps and STARTTLS is enabled. The SSL
        // socket factory is added only when SMTP_SSL_ENABLED is also true.
        if (config.SMTP_TLS_ENABLED) {
            props.put("mail.transport.protocol", "smtps");

            // Both values must be non-null. The config defaults are empty strings, which pass this
            // test, so the properties are still set.
            if ((config.SMTP_AUTH_USER != null) && (config.SMTP_AUTH_PWD != null)) {
                props.put("mail.smtp.user", config.SMTP_AUTH_USER);
                props.put("mail.smtp.password", config.SMTP_AUTH_PWD);
            }

            props.put("mail.smtp.starttls.enable", "true");

            if (config.SMTP_SSL_ENABLED) {
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }

            // A fallback value of false tells JavaMail not to retry with a plain socket when the
            // configured socket factory fails.
            props.put("mail.smtp.socketFactory.fallback", "false");
        }

        if (debug) {
            props.put("mail.smtp.debug", "true");
        }

        // for pop before smtp need this property values also
        if ((config.POP_HOSTNAME != null) && (config.POP_HOSTNAME.length() > 0)) {
            props.put("mail.pop3.host", config.POP_HOSTNAME);

            if (config.POP_AUTH_REQUIRED) {
                // "enable_pop_auth" is not a JavaMail property. In this code it is only read back
                // for the diagnostic summary.
                props.put("enable_pop_auth", "true");
            }
        }

        // The authenticator is built from the configured user and password whether or not SMTP
        // authentication is required.
        Authenticator authenticator = new SMTPAuthenticator(config.SMTP_AUTH_USER, config.SMTP_AUTH_PWD);

        Session session = Session.getInstance(props, authenticator);
        session.setDebug(debug);

        // bout gets session debug output only while debug is true. Otherwise it stays empty, and
        // appending it to the summary adds nothing.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);

        if (debug) {
            session.setDebugOut(out);
        }

        // create a message
        Message msg = new MimeMessage(session);

        // set the from address
        msg.setFrom(new InternetAddress(from));

        // add the to recipients
        InternetAddress[] toadd = new InternetAddress[to.length];

        for (int i = 0; i < to.length; i++) {
            toadd[i] = new InternetAddress(to[i]);
        }

        msg.setRecipients(Message.RecipientType.TO, toadd);

        if (cc != null) {
            InternetAddress[] ccadd = new InternetAddress[cc.length];

            for (int i = 0; i < cc.length; i++) {
                ccadd[i] = new InternetAddress(cc[i]);
            }

            msg.setRecipients(Message.RecipientType.CC, ccadd);
        }

        if (bcc != null) {
            InternetAddress[] bccadd = new InternetAddress[bcc.length];

            for (int i = 0; i < bcc.length; i++) {
                bccadd[i] = new InternetAddress(bcc[i]);
            }

            msg.setRecipients(Message.RecipientType.BCC, bccadd);
        }

        // Wrapping the text in pre keeps its line breaks and spacing inside the HTML body. The
        // wrapped text is also what the summary logs as the message.
        if (config.PRETAGNEEDED) {
            message = "<pre>" + message + "</pre>";
        }

        // Setting the Subject and Content Type
        msg.setSubject(subject);

        BodyPart bodyPart = new MimeBodyPart();
        // The body is always sent as HTML in UTF-8 and is always the first part of the multipart.
        bodyPart.setContent(message, "text/html;charset=UTF-8");

        Multipart multipart = new MimeMultipart();

        multipart.addBodyPart(bodyPart);

        if (attachments == null) {
            // do nothing

        }
        // it is for an attachments.
        else {
            // Each path becomes a FileDataSource. The part's file name is the last component of
            // that path, for example "report.pdf" for "/tmp/out/report.pdf". The file is not
            // opened here; it is read when the message content is written during the send.
            for (int i = 0; i < attachments.length; i++) {
                BodyPart attachmentPart = new MimeBodyPart();
                String attachFile = attachments[i];
                FileDataSource fileDataSource = new FileDataSource(attachFile);
                attachmentPart.setDataHandler(new DataHandler(fileDataSource));
                attachmentPart.setFileName(fileDataSource.getName());
                multipart.addBodyPart(attachmentPart);
            }
        }

        if (codeNameValue == null) {
            // do nothing
        }

        // inline parts, keyed by their Content-ID
        else {
            // codeNameValue maps a Content-ID to a file path. Keys are cast to String, and each
            // value's toString() is used as the path.
            Iterator it;
            Map.Entry<Object, Object> me;
            String key;

            for (it = codeNameValue.entrySet().iterator(); it.hasNext();) {
                me = (Map.Entry<Object, Object>) it.next();
                key = (String) me.getKey();

                BodyPart inlinePart = new MimeBodyPart();
                inlinePart.setDisposition("inline");
                FileDataSource fileDataSource = new FileDataSource(codeNameValue.get(key).toString());
                inlinePart.setDataHandler(new DataHandler(fileDataSource));

                // the Content-ID lets the HTML body reference this part
                inlinePart.setHeader("Content-ID", key);

                multipart.addBodyPart(inlinePart);

                logger.log(Level.INFO, "\nCode Name : " + key);
                logger.log(Level.INFO, "\nFile Path : " + codeNameValue.get(key));
            }
        }

        // ----this is to make our message
        msg.setContent(multipart);
        // The sent date is the time the message is built, not the time the server accepts it.
        msg.setSentDate(new Date());

        // The summary is built whether or not debug is on. It is logged at INFO after a successful
        // send, and also before a failed send's exception is rethrown.
        StringBuilder debugMsgBuff = new StringBuilder(1024);
        debugMsgBuff.append(CommonUtil.nl).append("From id: " + from + " SMTP server: " + config.SMTP_HOST_NAME);

        for (int i = 0; i < to.length; i++){
            debugMsgBuff.append(CommonUtil.nl).append(" To id (" + i + ") = " + to[i]);
        }

        debugMsgBuff.append(CommonUtil.nl).append(" port : " + config.SMTP_PORT);
        debugMsgBuff.append(CommonUtil.nl).append(" TLS :   " + config.SMTP_TLS_ENABLED);
        // This prints "null" when authentication is not required, because the property is then
        // never set.
        debugMsgBuff.append(CommonUtil.nl).append(" mail.smtp.auth:   " + props.get("mail.smtp.auth"));
        debugMsgBuff.append(CommonUtil.nl).append(" pop3.host:   '" + props.getProperty("mail.pop3.host") + "' ");
        debugMsgBuff.append(CommonUtil.nl).append(" enable_pop_auth:   '" + props.getProperty("enable_pop_auth") + "' ");
        debugMsgBuff.append(CommonUtil.nl).append(" debug:   '" + debug + "' ");
        debugMsgBuff.append(CommonUtil.nl).append("The message subject: " + subject);
        debugMsgBuff.append(CommonUtil.nl).append("The message ==================" + message);

        // This is always true here, since authenticator is assigned above. Only the username is
        // logged.
        if (authenticator != null) {
            SMTPAuthenticator smtpAuthenticator = (SMTPAuthenticator) authenticator;
            debugMsgBuff.append(CommonUtil.nl).append("SMTPAuthenticator:  username='" + smtpAuthenticator.username + "'");
        }

        // For POP before SMTP session authentication
        Store st = null;
        // This is the POP-before-SMTP login, using the SMTP user and password. The store stays
        // open during the send and is closed in the finally block.
        if (config.POP_HOSTNAME != null && config.POP_AUTH_REQUIRED) {
            debugMsgBuff.append(CommonUtil.nl).append("POP3 session authentication...");

            // authentication
            st = session.getStore("pop3");

            SMTPAuthenticator smtpAuthenticator = (SMTPAuthenticator) authenticator;
            st.connect(config.POP_HOSTNAME, smtpAuthenticator.username, smtpAuthenticator.password);
        }

        try {
            // Transport.send uses the message's own session and its authenticator. It connects,
            // sends to every recipient and closes the transport.
            Transport.send(msg);
        } catch (MessagingException mex) {
            // Any captured session debug output is attached, so the failure log shows the SMTP
            // exchange.
            debugMsgBuff.append(bout);
            logger.log(Level.INFO, "debug message: " + debugMsgBuff.toString());

            // re-throw the exception
            throw mex;
        } finally {
            // the POP session is closed after the send, whether it succeeded or not
            if (st != null) {
                // A failure to close is only logged. Throwing from finally would hide the send's
                // own result or exception.
                try {
                    st.close();
                } catch (MessagingException e) {
                    logger.log(Level.INFO, "Exception", e);
                }
            }
        }

        // On success, the captured debug output is added only when debug is on.
        if (debug) {
            debugMsgBuff.append(bout);
        }

        logger.log(Level.INFO, "debug message: " + debugMsgBuff.toString());
        logger.log(Level.INFO, "After send message ==================" + msg);
    }

    /**
     * Returns 'F' when the response contains the error heading, or when any exception (the mailer
     * unreachable or answering an HTTP error status) is logged.
     */
    public char sendMailViaURL(String fromName, String fromEmail, String path, String subject, String message) {
        // Holds the whole response body. It is checked only for the error heading at the end.
        StringBuilder data = new StringBuilder(100);

        int ret;

        URL url = null;
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream input = null;

        ret = 0;

        // path becomes the query string unchanged, so the caller must URL-encode it.
        String urlString = "http://mailer.example/cgi-bin/mail?" + path;

        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Form encoding matches the key=value pairs joined by '&' that are written below.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // and data to pass
            // Every value goes through URLEncoder, using the platform default charset.
            StringBuilder mailBody = new StringBuilder().append("require:ignore:from-name=").append(URLEncoder.encode(fromName)).append("&require:ignore:from-email=")
                    .append(URLEncoder.encode(fromEmail))
                    .append("&ignore:require:subject=").append(URLEncoder.encode(subject)).append("&require:message=")
                    .append(URLEncoder.encode(message));

            // The body is turned into bytes with the platform default charset. Writing it sends
            // the POST.
            output = conn.getOutputStream();
            output.write(mailBody.toString().getBytes());
            output.flush();

            // get the returned data
            input = conn.getInputStream();

            // read the response in 512-byte chunks
            byte data_back[] = new byte[512];

            // Reads until read returns -1 at end of stream. Each chunk is decoded on its own with
            // the platform charset, and the heading check below needs only ASCII text.
            do {
                ret = input.read(data_back);

                if (ret > 0) {
                    data.append(new String(data_back, 0, ret));
                }
            } while (ret > 0);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception", e);
            // The finally block still runs before 'F' is returned, so the streams and connection
            // are released.
            return 'F';
        } finally {
            // clean up all resources;
            if (output != null) {
                // Each close is in its own try, so a failure closing output still lets input close
                // and the connection disconnect.
                try {
                    output.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception", e);
                }
            }

            // clean up all resources;
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception", e);
                }
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception", e);
                }
            }
        }

        // The match is exact and case-sensitive. Any other response, including an empty body,
        // counts as success 'S'.
        if (data.toString().contains("<H1>Error!</H1>")) {
            return 'F';
        } else {
            return 'S';
        }

    }

    /**
     * Being static, the value applies to every later postMail call in the JVM. The new value is
     * logged.
     */
    public static void setDebug(boolean d) {
        debug = d;
        logger.log(Level.INFO, "SMTP debug value: " + d);
    }

    public static boolean isDebug() {
        return debug;
    }

}
