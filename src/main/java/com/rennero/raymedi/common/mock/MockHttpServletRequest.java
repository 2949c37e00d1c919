/*
 * Fake servlet request that is filled from a URL and then read through the standard
 * HttpServletRequest getters. The constructor registers the instance with CurrentThreadUtil. init
 * then replaces the parameters and attributes from the URL's query and derives the context path
 * and path info from the URL's path. setParameters and addParameter add to whatever init left. The
 * method, headers, URI and port are fixed, and the session is created on first request and reused
 * after that.
 */
package com.rennero.raymedi.common.mock;

import com.rennero.raymedi.common.util.CurrentThreadUtil;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Mock HttpServletRequest
 */
public abstract class MockHttpServletRequest implements HttpServletRequest 
{
	private  Map<String, Object> attributes = new LinkedHashMap<String, Object>();
  private 	Map<String, String> parameters = new LinkedHashMap<>();
  private 	String pathInfo;
  private String contextPath;
  private String requestURI = "default.do";
  private int port = 8181;
  private String remoteUser = "admin";
  private MockHttpSession session = null;
  private String contentType;
    
  /**
   * Registration happens at construction, before init has run, so the registered request has no
   * parameters until init or the setters fill it.
   */
  public MockHttpServletRequest()
	{
     CurrentThreadUtil.setHttpServletRequest(this);
  }

  public void init(URL u)
  {
     parameters.clear();
     attributes.clear();
     String q = null;
     if( (q=u.getQuery()) != null){
      // Each query pair is split at its first '=': "a=b=c" gives name a and value "b=c", and a
      // bare "flag" gives value "". A repeated name keeps the last value, and values are stored as
      // they appear in the URL, without decoding.
      for( String p : q.split("&") ){
        String n = p.split("=")[0];
        String v = p.indexOf('=') < 0 ? "" : p.substring(p.indexOf('=') + 1);
        this.parameters.put(n,v);
      }
     }
     contextPath = u.getPath();
     // For "/app/api/users" the index of "/api/" is 4, and 4 plus 4 gives 8, so pathInfo is
     // "/users". A path without "/api/" is used whole.
     if(contextPath.indexOf("/api/") >= 0)
     	pathInfo = contextPath.substring(contextPath.indexOf("/api/")+4);//path info keeps the leading slash
     else pathInfo = contextPath;
  }
  
  public void setParameters(Map<String, String> parameters)
  {
      // Merges into the current map instead of replacing it, so init, which clears the map, must
      // run first or it discards these entries.
      this.parameters.putAll(parameters);
  }

  public Object getAttribute(String name){
      return attributes.get(name);
  }

  public void setAttribute(String name, Object value)
	{
      attributes.put(name,value);
  }

  public Enumeration<String> getAttributeNames()
	{
      return Collections.enumeration(attributes.keySet());
  }

  public String getMethod()
	{
      return "GET";
  }

  public Enumeration<String> getHeaders(String headerName)
	{
      return Collections.enumeration(Collections.emptySet());
  }

  public Enumeration<String> getHeaderNames()
	{
      return Collections.enumeration(Collections.emptySet());
  }

  public String getParameter(String name)
	{
      return parameters.get(name);
  }

  public Enumeration<String> getParameterNames()
	{
      return Collections.enumeration(parameters.keySet());
  }

  public String[] getParameterValues(String name)
	{
      return null;
  }

  public Cookie[] getCookies()
	{
      return null;
  }

  public String getContextPath()
	{
      return contextPath;
  }

  public String getPathInfo()
	{
      return pathInfo;
  }

  public String getRequestURI()
	{
      return requestURI;
  }

  public StringBuffer getRequestURL()
	{
      String scheme = "http";
      String host = "localhost";
      String uri = getRequestURI();
      
      StringBuffer url = new StringBuffer(scheme);
      url.append("://");
      url.append(host);
      if (port > 0)
      {
          url.append(':').append(port);
      }
      url.append(uri);
      return url;
  }

  public String getRemoteUser()
	{
      return this.remoteUser;
  }

  public HttpSession getSession() 
	{
      if(session == null)
          session = new MockHttpSession();
      return session;
  }

  public String getContentType() 
	{
      return contentType;
  }

  public void setContentType(String contentType) 
	{
      this.contentType = contentType;
  }
  
  public MockHttpServletRequest addParameter(String name, String value)
  {
      parameters.put(name, value);
      return this;
  }
}
