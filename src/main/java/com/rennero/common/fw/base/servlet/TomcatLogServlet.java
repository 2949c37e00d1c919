/*
 * Sends the zip file at the shared path as an attachment and then deletes it. GET and POST behave
 * the same and act only when the "downlad" parameter is present and not blank. Any failure is
 * logged and no error status is set.
 */
package com.rennero.common.fw.base.servlet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TomcatLogServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger("TomcatLogServlet.class");

	private void handleDownloadRequest(HttpServletRequest request, HttpServletResponse response) {
		// The parameter is read under this exact spelling. If it is missing or only whitespace,
		// nothing is written and the response is empty.
		String downloadParam = request.getParameter("downlad");
		if (downloadParam != null && downloadParam.trim().length() > 0) {
			filedownload(request, response);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		handleDownloadRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		handleDownloadRequest(request, response);
	}

	public void filedownload(HttpServletRequest request, HttpServletResponse response) {
		try {
			String dateval = request.getParameter("dateval");
			String filePath = System.getProperty("catalina.home") + File.separator + "../logss.zip";
			File file = new File(filePath);
			response.setContentType("application/zip");
			// dateval is used only to build the download file name.
			response.setHeader("Content-Disposition", "attachment; " + "filename=tomcatlog" + dateval + ".zip;");
			int iBufferSize = response.getBufferSize();
			byte[] buffer = new byte[iBufferSize];
			// The length comes from the file on disk. If the zip is missing, this sets 0, and the
			// FileInputStream then throws, which is logged.
			response.setContentLength((int) file.length());
			logger.log(Level.INFO, "file length : " + (int) file.length());
			// The whole file is read into memory, in chunks the size of the response buffer,
			// before anything is written to the client.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
				int len;
				while ((len = input.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
			}
			response.getOutputStream().write(os.toByteArray());
			response.getOutputStream().flush();
			response.getOutputStream().close();
			// The zip is deleted after a successful send, so each one can be downloaded only once.
			// If an exception occurs before this line, the file is kept.
			file.delete();
		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception", exc);
		}
	}
}
