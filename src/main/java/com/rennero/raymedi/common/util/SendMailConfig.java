package com.rennero.raymedi.common.util;

public class SendMailConfig {
    public String SMTP_HOST_NAME = "127.0.0.1";
    public String SMTP_AUTH_USER = "";
    public String SMTP_AUTH_PWD = "";
    public int SMTP_PORT = 25;
    public String POP_HOSTNAME = "";
    public boolean POP_AUTH_REQUIRED = false;
    public boolean SMTP_TLS_ENABLED = false;
    public boolean SMTP_AUTH_REQUIRED = false;
    /**
     * This defaults to true, but postMail checks it only when SMTP_TLS_ENABLED is true.
     */
    public boolean SMTP_SSL_ENABLED = true;
    public boolean PRETAGNEEDED = false;

    public SendMailConfig() {
    }

    /**
     * POP settings, SMTP_SSL_ENABLED and PRETAGNEEDED keep their field defaults.
     */
    public SendMailConfig(String smtp_host_name, String smtp_auth_user, String smtp_auth_pwd, int port_no, boolean tls, boolean is_auth_required) {
        SMTP_HOST_NAME = smtp_host_name;
        SMTP_AUTH_USER = smtp_auth_user;
        SMTP_AUTH_PWD = smtp_auth_pwd;
        SMTP_PORT = port_no;
        SMTP_TLS_ENABLED = tls;
        SMTP_AUTH_REQUIRED = is_auth_required;
    }

    // stored passwords are Blowfish-encrypted and Base64-encoded
    public static String getDecryptedPwd(String encString) throws Exception{
        String originalText = "";
        // A null or empty value returns "" without any decoding or decryption.
        if (encString != null && encString.length() > 0) {
            byte[] encryptMsg = Base64Util.base64ToByteArray(encString);

            originalText = BlowFishUtil.blowfishDecryption(encryptMsg, "email_report");
        }

        return originalText;
    }

    public static String getEncryptedPwd(String orgPwd) throws Exception {
        String encryptedPwd = "";
        // A whitespace-only password is treated as empty and gives "". A non-blank password is
        // encrypted untrimmed, so " pw " keeps its spaces.
        if (orgPwd != null && orgPwd.trim().length() > 0) {
            byte[] encPwd = BlowFishUtil.blowfishEncryption(orgPwd, "email_report");
            encryptedPwd = Base64Util.byteArrayToBase64(encPwd);
        }

        return encryptedPwd;
    }

    public static String getSMTPPwdFromDatabase() throws Exception{
        // A null or empty stored value comes back as "", because getDecryptedPwd returns that for
        // such input.
        String encpwd = DatabaseUtil.getProjectProperty("SMTP_AUTH_PWD");

        return getDecryptedPwd(encpwd);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Host=").append(SMTP_HOST_NAME).append(", Port=").append(SMTP_PORT).append(", AUTH_USER=").append(SMTP_AUTH_USER).append(", SMTP_AUTH_PWD=")
                .append(SMTP_AUTH_PWD).append(", TLS=").append(SMTP_TLS_ENABLED).append(", AUTH_REQURED=").append(SMTP_AUTH_REQUIRED);
        return sb.toString();
    }


}
