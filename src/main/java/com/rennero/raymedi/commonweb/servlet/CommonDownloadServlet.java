/*
 * Shows the directories registered in CommonUtil.download_map as browsable HTML listings and
 * streams a chosen file to the client gzip-compressed. GET and POST both go through
 * handleDownload, which applies two access checks and then branches on the request parameters.
 * With no mdir it lists the aliases. With mdir but no fname it lists the mapped directory. With
 * both, it vets fname, and then either lists a subdirectory through listDirectory or sends a file
 * through sendFile. All HTML is written with writeHtml straight to the servlet output stream, and
 * each branch returns as soon as it has written its response.
 */
package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonAuthUtil;
import com.rennero.raymedi.common.util.CommonUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet: Common Download Servlet (Designed for Generic use cases)
 *
 * <p>Lists the configured download directories and their contents, and sends
 * the selected file gzip-compressed.</p>
 */
public class CommonDownloadServlet extends HttpServlet {

	/**
	 * Used only by sendFile, to log an exception from the final flush.
	 */
	private static final Logger logger = Logger.getLogger("CommonDownloadServlet.class");

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleDownload(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleDownload(request, response);
	}

	/**
	 * The output stream is obtained before any check, so every branch, including the refusals,
	 * writes through it; the content type is set inside each branch just before that branch's
	 * first write.
	 */
	private void handleDownload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletOutputStream out = response.getOutputStream();

		//Security Enforcement
		try {
			// The request is refused when isHQ() and isSecurityEnforcement() hold and
			// isHQServiceUser() does not; an exception from any of these calls becomes a
			// ServletException, so nothing else runs.
			if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser() && CommonUtil.isSecurityEnforcement()) {
				writeHtml(out, "Access Denied. You are not authorized to view this page.");
				return;
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}

		// When the IP check returns false, this method writes nothing more and ends the request
		// here.
		if (!CommonAuthUtil.isDebugAllowedForThisIPAddress(request, response)) {
			return;
		}

		//-------------------------------------------------------------------------------
		String mdir = request.getParameter("mdir"); //Main Directory
		if (mdir == null) {
			response.setContentType("text/html");
			// i counts the aliases written, so an empty download_map still produces the closing
			// tags plus an extra notice below the empty list.
			int i = 0;
			writeHtml(out, "<script>function mycall(){ var link;var newlink= location.href;if(newlink.indexOf(\"&fname\")>0){newlink=newlink.substring(0,newlink.indexOf(\"&fname\"));}link = newlink+\"&fname=\"+document.getElementById('inputfile').value; location.href = link;}</script><div id=\"mydiv\" style=\"overflow-x:auto;width:auto;min-height:500px;max-height:500px;overflow-y:scroll;font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;background-color:#e9e9e9;border-color:black;border-width:3px;border-style:solid;\" ><br/><table style=\"font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;\"><tr><td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Click on the Path to Go:</td></tr></table><ul>");
			for (String alias : CommonUtil.download_map.keySet()) {
				i++;
				writeHtml(out, "<li style=\"color:green;list-style-type:square;\"><a style=\"color:green;\" href=commonDownloadServlet.view?mdir=" + alias + ">" + alias + "</a></li>");
			}
			writeHtml(out, "</ul></div>");
			if (i == 0) {
				writeHtml(out, "<div style=\"overflow-x:auto;width:auto;min-height:500px;max-height:500px;overflow-y:scroll;font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;background-color:#e9e9e9;\">Could not able to get the CommonTail list....</div>");
			}
			return;
		}
		// mdir is only an alias; the real directory comes from getDownloadMapDir, and a null
		// result means the alias is unknown.
		String mpath = CommonUtil.getDownloadMapDir(mdir); //resolve the mapped directory
		if (mpath == null) { //invalid Map dir
			response.setContentType("text/html");
			writeHtml(out, "Invalid directory parameter ...");
			return;
		}

		//-------------------------------------------------------------------------------
		String inputfile = request.getParameter("inputfile");
		String fname = request.getParameter("fname");
		if (fname == null) {
			response.setContentType("text/html");
			listDirectory(out, mdir, mpath, null, inputfile);
			return;
		}

		// This rejects fname when it is exactly "..", or when it contains "../" or ".." followed
		// by the platform separator; for example, "logs/../x" is rejected. A trailing form such as
		// "logs/.." passes here and is left to the canonical check below.
		if ("..".equals(fname) || fname.contains("..".concat(File.separator)) || fname.contains("../")) {
			response.setContentType("text/html");
			writeHtml(out, "<div style=\"overflow-x:auto;width:auto;min-height:500px;max-height:500px;overflow-y:scroll;font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;background-color:#ffe5fa;\">Invalid input.</div>");
			return;
		}

		// fname is joined under mpath, and both paths are compared in canonical form, so any
		// relative segments that remain are resolved before the containment test.
		File file = new File(mpath + File.separator + fname);
		if (!isWithinDirectory(new File(mpath), file)) {
			response.setContentType("text/html");
			writeHtml(out, "<div style=\"overflow-x:auto;width:auto;min-height:500px;max-height:500px;overflow-y:scroll;font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;background-color:#ffe5fa;\">Invalid input.</div>");
			return;
		}
		// An existing directory is listed with fname as its path relative to mpath; any other
		// existing entry is streamed by sendFile.
		if (file.exists()) {
			if (file.isDirectory()) {
				response.setContentType("text/html");
				listDirectory(out, mdir, mpath, fname, inputfile);
			} else {
				sendFile(response, out, file.getPath(), fname);
			}
		} else {
			response.setContentType("text/html");
			writeHtml(out, "<div style=\"overflow-x:auto;width:auto;min-height:500px;max-height:500px;overflow-y:scroll;font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;background-color:#ffe5fa;\">Unexpected error: file not found</div>");
		}
	}

	/**
	 * This returns true when the target's canonical path equals the base or starts with the base
	 * plus a separator. For example, with base /data/logs and target /data/logs2/a.txt, the prefix
	 * is "/data/logs/", so the result is false; a bare startsWith("/data/logs") would have
	 * matched. An IOException from getCanonicalPath propagates out of handleDownload.
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Bytes are encoded with the platform default charset and flushed after each piece, which
	 * commits the response on the first call; this is why every caller sets the content type
	 * before its first writeHtml.
	 */
	private static void writeHtml(ServletOutputStream out, String s) throws IOException {
		out.write(s.getBytes());
		out.flush();
	}

	/**
	 * filename is a path relative to mpath, or null for the mapped directory itself; the page adds
	 * Search, Home and Back buttons whose script rewrites the fname query parameter in the current
	 * URL.
	 */
	private void listDirectory(ServletOutputStream out, String mdir, String mpath, String filename, String inputFile) throws IOException {
		int inputFileGiven = 0;
		String linkSuffix = "";
		if (inputFile != null && !"".equalsIgnoreCase(inputFile)) {
			inputFileGiven = 1;
		}
		String dirname = mpath;
		String displaypath = "";

		// A non-empty inputFile discards filename, so the listing falls back to the top of the
		// mapped directory whatever fname was.
		if (inputFileGiven == 1) {
			filename = null;
		}
		// displaypath keeps the relative path with a trailing separator, and it is prefixed to
		// each entry to build that entry's link.
		if (filename != null) {
			dirname += File.separator + filename;
			displaypath = filename + File.separator;
		}

		File file = new File(dirname);
		if (!file.isDirectory()) {
			writeHtml(out, "<div style=\"overflow-x:auto;width:auto;min-height:500px;max-height:500px;overflow-y:scroll;font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;background-color:#ffe5fa;\">Unexpected error: The dirname '" + dirname + "' is not a directory.");
			writeHtml(out, "\n");
			writeHtml(out, "Absoulute Path=" + file.getAbsolutePath() + "</div>");
			return;
		}

		// File.list returns null when the directory cannot be read; the names are sorted in
		// natural String order, which is case-sensitive.
		String[] list = file.list();
		if (list != null) {
			Arrays.sort(list);

			writeHtml(out, "<script>function mycall(){ var link;var newlink= location.href;if(newlink.indexOf(\"&fname\")>0){newlink=newlink.substring(0,newlink.indexOf(\"&fname\"));}link = newlink+\"&fname=\"+document.getElementById('inputfile').value; location.href = link;}function myhome(){ var link;var newlink= location.href;if(newlink.indexOf(\"?mdir\")>0){newlink=newlink.substring(0,newlink.indexOf(\"?mdir\"));}link = newlink; location.href = link;}function mybcall(){ var link;var link1;var link2=\"\";var newlink= location.href;if(newlink.indexOf(\"&fname\")>0){link1=newlink.substring(newlink.indexOf(\"&fname\"));newlink=newlink.substring(0,newlink.indexOf(\"&fname\"));if(link1.lastIndexOf(\"/\")>0){link2=link1.substring(0,link1.lastIndexOf(\"/\"));}else if(link1.lastIndexOf(\"\\\\\")>0){link2=link1.substring(0,link1.lastIndexOf(\"\\\\\"));}}link = newlink+link2; location.href = link;}</script><div id=\"mydiv\" style=\"overflow-x:auto;width:auto;min-height:500px;max-height:500px;overflow-y:scroll;font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;background-color:#e9e9e9;border-color:black;border-width:3px;border-style:solid;\" ><br/><table style=\"font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;\"><tr><td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Enter Path to Go:</td><td><input type=\"text\" id=\"inputfile\" /></td><td><input type=\"submit\" id=\"inputbutton\" value=\"Search\" onclick=\"javascript:mycall();\" /></td><td><input type=\"submit\" id=\"inputbutton\" value=\"Home\" onclick=\"javascript:myhome();\" /></td><td><input type=\"submit\" id=\"inputbutton\" value=\"Back\" onclick=\"javascript:mybcall();\" /></td></tr></table><ul>");

			String dirPath = "";
			StringBuilder directoryListBuffer = new StringBuilder();
			StringBuilder fileListBuffer = new StringBuilder();
			StringBuilder hiddenDirListBuffer = new StringBuilder();

			for (int i = 0; i < list.length; i++) {

				// The prefix is kept up to and including the last separator. For example, with a
				// "/" separator, "app/" + "a.log" gives lastIndexOf 3, which becomes 4 after the
				// increment, so dirPath is "app/". At the top level lastIndexOf is -1, which
				// becomes 0, so dirPath is "".
				dirPath = displaypath + list[i];
				int indexOf = dirPath.lastIndexOf(File.separator);
				indexOf++;
				dirPath = dirPath.substring(0, indexOf);
				// list[i] holds a bare name with no separator, so this always ends up equal to
				// list[i].
				String entryName = displaypath + list[i];
				entryName = entryName.substring(entryName.lastIndexOf(File.separator) + 1);

				File fsub = new File(mpath + File.separator + displaypath + list[i] + File.separator);
				String linkPath = displaypath + list[i];
				// replaceAll takes a regex, and "\\\\" matches one backslash, so Windows paths
				// become forward-slash paths in the links.
				if (CommonUtil.isWindows) {
					linkPath = linkPath.replaceAll("\\\\", "/");
				}
				// Entries are grouped by kind: directories are green, regular files are orange,
				// and entries that are neither go to red if hidden, otherwise to black in the
				// directory group.
				if (fsub.isDirectory()) {
					directoryListBuffer.append("<li style=\"color:green;list-style-type:square;\"><a style=\"color:green;\" href=commonDownloadServlet.view?mdir=" + mdir + "&fname=" + linkPath + linkSuffix + ">" + entryName +
											   "</a></li>");
				} else if (fsub.isFile()) {
						fileListBuffer.append("<li style=\"color:#f28500; list-style-type:circle;\"><a style=\"color:#f28500;\" href=commonDownloadServlet.view?mdir=" + mdir + "&fname=" + linkPath +
											  linkSuffix + ">" + entryName + "</a></li>");
				} else {
					if (fsub.isHidden()) {
						hiddenDirListBuffer.append("<li style=\"color:red;list-style-type:square;\" ><a style=\"color:red;\" href=commonDownloadServlet.view?mdir=" + mdir + "&fname=" + linkPath + linkSuffix + ">" +
												   entryName + "</a></li>");
					} else {
						directoryListBuffer.append("<li style=\"color:black;list-style-type:square;\"><a style=\"color:black;\" href=commonDownloadServlet.view?mdir=" + mdir + "&fname=" + linkPath + linkSuffix + ">" +
												   entryName + "</a></li>");
					}
				}
			}
			// dirPath still holds the value computed for the last entry, which equals displaypath;
			// it stays "" at the top level or when the directory is empty.
			writeHtml(out, "<p style=\"font-weight:bold;font-size=\"20px;\"\">Main Directory     : " + mdir
					+ File.separator + "</p><p style=\"font-weight:bold;font-size=\"20px;\"\">Path     : " + dirPath + "</p>");
			writeHtml(out, "<p style=\"font-weight:bold;font-size=\"20px;\"\">File List:</p>");
			// The groups are written in a fixed order: directories, then files, then hidden
			// entries.
			writeHtml(out, directoryListBuffer.toString());
			writeHtml(out, fileListBuffer.toString());
			writeHtml(out, hiddenDirListBuffer.toString());

			writeHtml(out, "</ul></div>");
		} else {
			writeHtml(out, "list is null");
		}
	}

	@SuppressWarnings("resource")
	private void sendFile(HttpServletResponse response, ServletOutputStream out, String path, String fname) throws IOException {
		int b;
		File f = new File(path);
		ServletContext cntx = getServletConfig().getServletContext();
		// The download name always gets ".gz" appended, and the MIME type is looked up for that
		// name; for example, "app.log" is sent as "app.log.gz", and octet-stream is used when the
		// container knows no type.
		fname = fname + ".gz";
		String mime = cntx.getMimeType(fname);

		if (mime == null) {
			mime = "application/octet-stream";
		}
		response.setContentType(mime);
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fname + "\"");
		byte[] buffer = new byte[4096];
		// The file is copied in 4096-byte chunks. Closing the GZIPOutputStream at the end of the
		// block writes the gzip trailer and also closes the servlet output stream it wraps.
		try (GZIPOutputStream gzipOut = new GZIPOutputStream(out); DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			while ((b = in.read(buffer)) != -1) {
				gzipOut.write(buffer, 0, b);
			}
		}
		// out has already been closed through the gzip stream, so any exception from this flush is
		// logged at INFO and does not reach the caller.
		try{
			out.flush();
		}catch(Exception e){
			logger.log(Level.INFO, "Exception", e);
		}
	}
}
