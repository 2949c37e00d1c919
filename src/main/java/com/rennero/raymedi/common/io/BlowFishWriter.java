package com.rennero.raymedi.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple encrypted Writer using BlowFish algorithm
 */
public class BlowFishWriter extends OutputStreamWriter
{
     private OutputStream cipherStream;
         
    /**
     * Create encrypted Writer (encrypts before writing to Stream).
     * @param out Stream to write the encrypted data to
     * @param key which has password
     * @throws Exception 
     */    
     public BlowFishWriter(OutputStream out, String key) throws Exception
     {
        this(out, Cipher.ENCRYPT_MODE, key);
     }
     
    /**
     * Create Writer that passes written data through a Blowfish cipher.
     * @param out Stream to write the processed data to
     * @param mode cipher mode
     * @param pass which has password
     * @throws Exception 
     */       
     public BlowFishWriter(OutputStream out,int mode, String pass) throws Exception
     {
        super(out);
        byte[] key = getByteArray (pass);
        SecretKeySpec sk = new SecretKeySpec(key, "Blowfish");
        Cipher c ; 
        c  = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        c.init(mode, sk);
        cipherStream = new CipherOutputStream(out,c);
     }
    
    @Override
     public void write(String aString, int off, int len) throws IOException
    {
        write(aString.substring(off, off + len));
    }
     
    @Override
     public void write(char[] cbuf, int off, int len) throws IOException
    {
        write(new String(cbuf, off, len));
    }

    @Override
     public void write(int c) throws IOException
    {
        write(String.valueOf((char) c));
    }

    @Override
     public void write(String aString) throws IOException
    {
        byte[] bytes = aString.getBytes();
        cipherStream.write(bytes, 0, bytes.length) ;
    }
    
    @Override
    public void close() throws IOException
    {
        cipherStream.close();
    }
     
     public final byte[] getByteArray(String pass) {
        byte[] ret = new byte[pass.length()];
        for( int i = 0; i < pass.length(); i++ ){
            ret[i] = (byte)pass.charAt(i);
        }
        return ret;
    }

    public void write( byte[] buf, int off, int len) throws IOException
    {
        cipherStream.write(buf, off, len) ;
    }
     
}
