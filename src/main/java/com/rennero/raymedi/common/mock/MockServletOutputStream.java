/*
 * ServletOutputStream that forwards each byte to a PrintWriter as one character with that code,
 * always reports ready and ignores write listeners. Its package-private constructor means only
 * this package can create it.
 */
package com.rennero.raymedi.common.mock;

import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Simple Mock implementation of ServletOutputStream
 */
public class MockServletOutputStream extends ServletOutputStream 
{
    private PrintWriter writer;

    MockServletOutputStream(PrintWriter writer) {
        this.writer = writer;
    }

    @Override
    public void write(int i) {
        this.writer.write(i);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setWriteListener(WriteListener wl)  {
       ;
    }
  
    
}
