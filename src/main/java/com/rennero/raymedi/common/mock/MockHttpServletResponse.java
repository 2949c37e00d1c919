/*
 * Fake servlet response that captures the body in memory. The PrintWriter from getWriter and the
 * stream from getOutputStream both feed one StringWriter, and getAsString returns everything
 * written so far through either. The class is abstract, so the remaining HttpServletResponse
 * methods come from subclasses.
 */
package com.rennero.raymedi.common.mock;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * MockHttpServletResponse
 */
public abstract class MockHttpServletResponse implements HttpServletResponse 
{
    private PrintWriter writer;
    private StringWriter stringWriter = new StringWriter();
    private MockServletOutputStream outputStream;
    
    public MockHttpServletResponse()
    {
        this.writer = new PrintWriter(stringWriter);
        outputStream = new MockServletOutputStream(writer);
    }
    
    @Override
    public PrintWriter getWriter() throws IOException
    {
        return this.writer;
    }
    
    public String getAsString(){
      return stringWriter.toString();
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
        return outputStream;
    }

    @Override
    public int getBufferSize() 
    {
        return 1024 ;
    }
    
}
