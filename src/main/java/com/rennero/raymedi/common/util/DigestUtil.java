/*
 * Hashes strings and file contents with a MessageDigest algorithm named by the caller and returns
 * the hash as hex text; main uses MD5. getDigest and getMD5 hash the default-charset bytes of a
 * string and upper-case the hex, while getFileDigest streams the file through a DigestInputStream
 * and returns lower-case hex. toHex and hexDigit convert the bytes to hex. Failures are logged;
 * getDigest and getFileDigest then return null, and getMD5 returns its input unchanged.
 */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DigestUtil { //NOI18N

    private static final Logger logger=Logger.getLogger("DigestUtil.class"); //NOI18N


    private DigestUtil() {}

    public static String Digest(String clearPassword,String type){
        return getDigest(clearPassword,type);
    }


    public final static String getDigest(String clearPassword,String digestType ) {

        try {
            // An unknown algorithm name throws NoSuchAlgorithmException, which is caught and
            // turned into null. getBytes uses the platform default charset, so non-ASCII input can
            // hash differently on different JVMs.
            MessageDigest md = (MessageDigest)MessageDigest.getInstance(digestType).clone();
            md.update(clearPassword.getBytes());
            return toHex(md.digest()).toUpperCase();
        }catch(Exception nsae) {
            logger.log(Level.INFO,"Exception",nsae); //NOI18N
            return null;
        }// eof try ...

    }// eof getDigest

    public final static String getMD5( String clearPassword ) {
        
        try {
            MessageDigest md = (MessageDigest)MessageDigest.getInstance("MD5").clone(); //NOI18N
            md.update(clearPassword.getBytes());
            return toHex(md.digest()).toUpperCase();
        }catch(Exception nsae) {
            logger.log(Level.INFO,"Exception",nsae); //NOI18N
            // On failure the cleartext itself is returned, not null, so callers cannot tell a hash
            // from the input by checking for null.
            return clearPassword;
        }// eof try ...
        
    }// eof getMD5

    /** Lower case hex string of the bytes, high nibble first */
    private static String toHex(byte[] buf) {

        // Produces two characters per byte, so the builder is presized to twice the byte count.
        StringBuilder sb = new StringBuilder(buf.length<<1);
        for (int i = 0; i < buf.length; i++) {
            // buf[i] >> 4 sign-extends negative bytes, but hexDigit masks to the low nibble. For
            // example, byte 0xAF (-81) shifts to -6, which masks to 10 and gives 'a', and the low
            // nibble 15 gives 'f', so the pair is "af".
            sb.append(hexDigit(buf[i] >> 4));
            sb.append(hexDigit(buf[i]));
        }// eof for
        return sb.toString();

    }// eof toHex

    /** Hex digit of the low nibble */
    private final static char hexDigit(int x) {

        // The mask keeps 0 to 15; values 10 to 15 map to 'a' to 'f' and values 0 to 9 map to '0'
        // to '9'.
        x &= 0xf;
        if (x >= 10) {
            return (char)(x - 10 + 'a');
        } else {
            return (char)(x + '0');
        }// edl

    }// eof hexDigit




    /** Creates digest for file */
    public static String getFileDigest(File file, String type) {

        try {

            MessageDigest messagedigest = (MessageDigest)MessageDigest.getInstance(type).clone();
            try (DigestInputStream digestinputstream = new DigestInputStream(new FileInputStream(file), messagedigest)) {
                byte buffer[] = new byte[4096];
                // The loop only drains the file; each byte read also passes through the digest.
                // Try-with-resources closes the stream before digest() is called.
                while (digestinputstream.read(buffer) != -1) {}
            }
            return toHex(messagedigest.digest());

        } catch(Exception e) {
            logger.log(Level.INFO,"Exception",e); //NOI18N
            return null;
        }// edl

    }// eof getFileDigest(type)


    public static void main(String args[]){

        StringBuilder help_message = new StringBuilder(1024);
        help_message.append("Usage: java DigesetUtil <cleartext> "); //NOI18N
        help_message.append("\n       java DigesetUtil -f filename "); //NOI18N
        help_message.append("\n"); //NOI18N
        String help = help_message.toString();
        // No arguments exits with status 1. One argument logs its MD5 hash, "-f file" logs that
        // file's MD5 hash, and any other input logs the help text and returns normally.
        if (args.length == 0) {
            logger.log(Level.INFO,"Invalid argument"); //NOI18N
            logger.log(Level.INFO,help);
            System.exit(1);
        }// eof if
        if (args.length == 1) {
            String dig = Digest(args[0],"MD5");
            logger.log(Level.INFO,"Encoded password= "+dig); //NOI18N
            return;
        } // eof if
        if (args.length == 2) {
            if (args[0].equals("-f")) { //NOI18N
                File file = new File(args[1]);
                String enc=getFileDigest(file, "MD5");
                logger.log(Level.INFO,"Enc="+enc); //NOI18N
                return;
            } else {
                logger.log(Level.INFO,"Now supports only -f"); //NOI18N
                logger.log(Level.INFO,help);
                return;
            }// edl
        }
        logger.log(Level.INFO,"Invalid number of arguments..." );
        logger.log(Level.INFO,help);


    }// eof main

}// eof DigestUtil
