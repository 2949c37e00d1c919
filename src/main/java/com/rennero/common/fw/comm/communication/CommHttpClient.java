/*
 * Sends data over HTTP POST with Commons HttpClient 3. uploadFilesToServer builds a multipart form
 * from the map: TYPE "P" or "C" picks the text fields, and the ZIP_FILE file is attached. For
 * https URLs it first registers TrustAllSSLSocketFactory as the global https handler. It then
 * applies the timeout and proxy settings from CmnlUtil. urlRequest posts caller-supplied parts or
 * a string body with retries turned off. Both methods return the response body on status 200, or
 * an "HTTP Error" text on any other status. When an exception is thrown they return a message
 * instead.
 */
package com.rennero.common.fw.comm.communication;

import com.rennero.common.fw.comm.util.CmnlUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * This class is used to connect to a server using HTTP and send the Files.
 */

public class CommHttpClient {
  
  private static final Logger httpLogger = Logger.getLogger("CommHttpClient.class");
  
  /**
   * This method is used to connect to a server using HTTP and send the Files.
   *  
   * @param details 
   * 		map with the server and upload details
   * @return Returns string with messages 
   */
  public String uploadFilesToServer(HashMap<String,String> details) {
    
    String result = "Unable to connect to host";
    String url = details.get("URL");
    String fileSize = details.get("FSIZE");
    String zipFile = details.get("ZIP_FILE");
    String type = details.get("TYPE");
    String destDir = details.get("DIR");
    PostMethod filePost = new PostMethod(url);
    CmnlUtil util = new CmnlUtil();
    Protocol protocol;

    // request params
    Part[] parts = null;

    httpLogger.log(Level.INFO,"Upload form params:"+details);  
    // A null DIR would be posted as a null part value, so it is replaced by an empty string.
    if(destDir == null){
      httpLogger.log(Level.INFO,"Destn dir is null");
      destDir = "";
    }
    
    try {
      File file = new File(zipFile);
      
      file.length();
      FilePartSource fps = new FilePartSource(file.getName(),file);
      // The file is sent under the form field "filename" with content type "text/gft" and charset
      // UTF-8.
      FilePart file_fragment = new FilePart("filename", fps, "text/gft", "UTF-8");
      // A null transfer encoding means no Content-Transfer-Encoding header is written for the file
      // part.
      file_fragment.setTransferEncoding(null);
      
      // Any TYPE other than "P" or "C" sets no request entity, so the POST goes out without the
      // form.
      if ("P".equalsIgnoreCase(type)) {
        parts = new Part[] {
                new StringPart("CHALL", details.get("CHALL"), "text"),
                new StringPart("DIR", destDir, "text"),
                new StringPart("FSIZE",fileSize,"text"),
                file_fragment
        };
        filePost.setRequestEntity(
                new MultipartRequestEntity(parts, filePost.getParams()));
      } else if ("C".equalsIgnoreCase(type)) {
        parts = new Part[] {
                new StringPart("SRC_IDENTITY", details.get("SRC_IDENTITY")),
                new StringPart("SRC_LICNO", details.get("SRC_LICNO")),
                new StringPart("DESTN_IDENTITY", details.get("DESTN_IDENTITY")),
                new StringPart("PRIORITY", details.get("PRIORITY")),
                new StringPart("FSIZE",fileSize), 
                file_fragment
        };
        filePost.setRequestEntity(
                new MultipartRequestEntity(parts, filePost
                        .getParams()));
      }
      
      //Connecting to SSL server
      if (url.startsWith("https")) {
          // registerProtocol is JVM-wide, so every later HttpClient request to an https URL uses
          // this socket factory; 443 applies when the URL names no port.
          protocol = new Protocol("https", new TrustAllSSLSocketFactory(), 443);
          Protocol.registerProtocol("https", protocol);
      }
      
      // Create a new HttpClient with default configuration
      HttpClient client = new HttpClient();
      
      //set timeout
      HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
      // CONNECT_TIMEOUT is taken in seconds: 30 becomes 30000 ms for both the connect and the read
      // timeout.
      params.setConnectionTimeout(CmnlUtil.CONNECT_TIMEOUT*1000);
      params.setSoTimeout(CmnlUtil.CONNECT_TIMEOUT*1000);
      
      //set proxy 
      if(CmnlUtil.PROXY_HOST!=null && CmnlUtil.PROXY_HOST.length()>0 && CmnlUtil.PROXY_PORT!=null && CmnlUtil.PROXY_PORT.length()>0)
      client.getHostConfiguration().setProxy(CmnlUtil.PROXY_HOST, Integer.parseInt(CmnlUtil.PROXY_PORT));

      // Execute the request
      int statusCode = client.executeMethod(filePost);
      // Only 200 counts as success; redirects and other 2xx codes produce the "HTTP Error" text.
      if (statusCode == HttpStatus.SC_OK) {
          httpLogger.log(Level.INFO,"HTTP 200 OK");
        result = util.getResponseAsString(filePost.getResponseBodyAsStream());
      } else {
        result = "HTTP Error : " + statusCode + ", " + HttpStatus.getStatusText(statusCode);
        httpLogger.log(Level.WARNING,"HTTP Error Response code : " + statusCode);
      }
    } catch (MalformedURLException e) {
      // The catches go from specific to general; ConnectTimeoutException is itself an IOException,
      // so it must stay above the IOException catch to get its own message.
      httpLogger.log(Level.SEVERE,e.getMessage());
      result = "Invalid URL";
    } catch (UnknownHostException e) {
        httpLogger.log(Level.SEVERE,e.getMessage());
      result = "Invalid Host. Unable to connect to host";
    } catch(SocketTimeoutException e){
        httpLogger.log(Level.SEVERE,e.getMessage());
        result = "Socket Connection timeout - Check Internet connection.";
    } catch(ConnectTimeoutException e){
        httpLogger.log(Level.SEVERE,e.getMessage());
        result = "Connection timeout - Check Internet connection.";
    } catch (IOException e) {
        httpLogger.log(Level.SEVERE,e.getMessage());
      result = "Unable to connect to host";
    }catch (Exception e) {
        httpLogger.log(Level.SEVERE,e.getMessage());
	      result = "Unable to connect to host";
	  } finally {
      // Release the connection.
      filePost.releaseConnection();
    }
    return result;

  }
  
  
  /**
   * This method is used to connect to a server using HTTP and post the given parts.
   *  
   * @param url 
   * 		target URL
   * @param parts 
   * 		multipart request parts
   * @param withFile 
   * 		not used; the parts are always sent as multipart
   * @return Returns string with messages 
   */
  public String urlRequest(String url,Part[] parts, boolean withFile) {
     // Always forces multipart mode, so the null request body passed on is never read.
     return urlRequest(url, parts, true, null);
  }
  /**
   * Posts parts as multipart when withFile is true, otherwise requestBody as a plain string
   * entity. It uses the same timeout and proxy rules as uploadFilesToServer and registers no https
   * protocol of its own.
   */
  public String urlRequest(String url,Part[] parts, boolean withFile,String requestBody) {
     String result = "";
    try {
      		HttpClient client = new HttpClient();
	      PostMethod	filePost = new PostMethod(url);
	      HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
	      params.setConnectionTimeout(CmnlUtil.CONNECT_TIMEOUT*1000);
	      params.setSoTimeout(CmnlUtil.CONNECT_TIMEOUT*1000);
	      // 512 * 1024 gives a receive buffer of 524288 bytes.
	      params.setReceiveBufferSize(512 * 1024);
	      if(CmnlUtil.PROXY_HOST!=null && CmnlUtil.PROXY_HOST.length()>0 && CmnlUtil.PROXY_PORT!=null && CmnlUtil.PROXY_PORT.length()>0)
	      client.getHostConfiguration().setProxy(CmnlUtil.PROXY_HOST, Integer.parseInt(CmnlUtil.PROXY_PORT));
        if(withFile){
	      filePost.setRequestEntity(new MultipartRequestEntity(parts,filePost.getParams()));
        }else{
          filePost.setRequestEntity(new StringRequestEntity(requestBody));
        }
		// Zero retries with requestSentRetryEnabled false means a failed request is never resent,
		// so the server sees it at most once.
		filePost.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
		int statusCode = client.executeMethod(filePost);                            
         
		if(statusCode == HttpStatus.SC_OK){
			// Leading and trailing whitespace of the response body is trimmed before it is
			// returned.
			result = filePost.getResponseBodyAsString().trim();
		} else {
			result = "HTTP Error : " + statusCode + ", " + HttpStatus.getStatusText(statusCode);
		}
    } catch (Exception e) {
      // The caller gets the raw exception message, which can be null.
      result = e.getMessage(); 
      httpLogger.log(Level.SEVERE,e.getMessage());
    }
    return result;  
  }
  
}
