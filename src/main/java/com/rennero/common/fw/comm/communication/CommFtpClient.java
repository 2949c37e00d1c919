/*
 * Uploads one local file to an FTP server with Apache Commons Net, using the URL, DIR, FILEUPLOAD,
 * USERNAME and PASSWORD entries of the map. It connects and checks for reply 220, then logs in and
 * checks for 230, then switches to binary mode and stores the file. Each reply goes both to the
 * java.util.logging logger and to a CommFileLog. The result is "Uploaded Successfully" or "FTP
 * Exception : " plus a message. It stays empty when storeFile returns false.
 */
package com.rennero.common.fw.comm.communication;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.common.fw.comm.util.CommFileLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * This class is used to connect to a FTP server and upload the Files.
 */
public class CommFtpClient {

	private CommFileLog fileLogger = new CommFileLog( CommHttpClient.class );
	private static final Logger ftpLogger = Logger.getLogger("CommFtpClient.class");;
	
	/**
	 * This method is used to connect to a FTP server and upload the Files.
	 * 
	 * @param details 
	 * 			map with the server, login and file details
	 * @return Returns string with messages 
	 */

	public String uploadFilesToServer(HashMap<String,String> details) {
		String result = "";
		String url =  details.get("URL");
		String dir =  details.get("DIR");
		String fileUpload =  details.get("FILEUPLOAD");
		String username =  details.get("USERNAME");
		String password =  details.get("PASSWORD");

		// The remote path is DIR followed directly by whatever extractFileName gives for
		// FILEUPLOAD, with no separator added, so DIR needs its own trailing slash: "/in/" and
		// "a.zip" give "/in/a.zip".
		dir = dir + new CmnlUtil().extractFileName(fileUpload);
		FTPClient ftp;
		try {
			ftp = new FTPClient();
			ftp.connect(url);
			String reply = ftp.getReplyString();
			ftpLogger.log(Level.INFO,"Server Reply : "+reply);
			fileLogger.log(Level.INFO,"Server Reply : "+reply);
			// The first three characters of the reply are the FTP status code; a reply shorter
			// than three characters throws here and lands in the catch below.
			if (reply.substring(0, 3).equals("220")) {
				ftpLogger.log(Level.INFO,"Connect to ftp Server : "+url);
				fileLogger.log(Level.INFO,"Connect to ftp Server : "+url);
				ftp.login(username, password);
				reply = ftp.getReplyString();
				ftpLogger.log(Level.INFO,"Server Reply : "+reply);
				fileLogger.log(Level.INFO,"Server Reply : "+reply);
				// Any code other than 230 after login is treated as a credentials failure.
				if (reply.substring(0, 3).equals("230")) {
					ftpLogger.log(Level.INFO,"Login Sucess.........");
					fileLogger.log(Level.INFO,"Login Sucess.........");
					ftp.setFileType(FTP.BINARY_FILE_TYPE);
					int ftpReplyCode = ftp.getReplyCode();
					ftpLogger.log(Level.INFO,"Received Reply from FTP Connection:" + ftpReplyCode);
					fileLogger.log(Level.INFO,"Received Reply from FTP Connection:" + ftpReplyCode);
					File file = new File(fileUpload);
					boolean isStored;
					try (FileInputStream fileIn = new FileInputStream(file)) {
						isStored = ftp.storeFile(dir, fileIn);
					}
					if (isStored) {
						result = "Uploaded Successfully";
						reply = ftp.getReplyString();
						ftpLogger.log(Level.INFO,"Server Reply : "+reply);
						fileLogger.log(Level.INFO,"Server Reply : "+reply);
					}else{
						ftpLogger.log(Level.INFO,"ftp.storeFile returns false...");
					}
					ftp.logout();
					ftp.disconnect();					
				} else {
					result = "UserName / Password Error";
					ftpLogger.log(Level.INFO,result);
					// The catch below replaces this result, so the caller sees "FTP Exception :
					// UserName / Password Error".
					throw new Exception(result);
				}

			} else {
				throw new Exception("Cant Connect to server");
			}

		} catch (Exception e) {
			fileLogger.log(Level.SEVERE,"  Exception : "+e,e);
			ftpLogger.log(Level.INFO,"Exception",e);
			result = "FTP Exception : "+e.getMessage();
		} 
		return result;
	}
	
	
}
