/*
 * Works out the inbound and outbound transaction folders for the current process group and stores
 * them in comm_process_group_mast. setTransactionDir opens a connection and derives a root folder
 * from the working directory or SetupConfig.appDir. It then reads the relative transaction folder
 * from comm_properties and appends Import and Export to it. It logs the results and runs one
 * UPDATE. A failed read or update is logged and the method carries on. Any other exception is
 * logged at SEVERE, ends the method and is not rethrown.
 */
package com.rennero.common.fw.base.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommDefaultValuePost {

	private final static Logger postLogger = Logger.getLogger("CommDefaultValuePost.class");

	public void setTransactionDir() {

		String inboundDir = null;
		String outboundDir = null;
		String transDir = null;
		String appDir = null;
		String procesGroupID = null;
		String crntDir;
		try (Connection conn = ConnectionUtil.getConnection()) {
			ConnectionUtil.getConnectionString();
			appDir=SetupConfig.appDir;
			procesGroupID = ConnectionUtil.proccesGroupID;
			crntDir = new File("").getAbsolutePath();
	
			String rawRootDir = "";
			// Runs before DatabaseUtil.pos_nt is read below, where that flag decides whether the
			// update is limited to one process group.
			DatabaseUtil.setPosNt();
			// The root comes from the working directory, cut before "NetTrade", "dev_help" or "PATCHES".
			// Under tomcat it comes from appDir cut before "web". Otherwise the root stays empty.
			// Example: "C:\apps\NetTrade\bin" gives "C:\apps\".
			if (crntDir.contains("NetTrade")) {
				rawRootDir = crntDir.substring(0, crntDir.indexOf("NetTrade"));
			} else if (crntDir.endsWith("dev_help") || crntDir.endsWith("PATCHES")) {
				// indexOf finds the first occurrence, so dev_help wins whenever the path contains
				// it: "D:\work\PATCHES" gives "D:\work\", but "D:\dev_help\x\PATCHES" gives "D:\".
				rawRootDir = crntDir.substring(0, crntDir.indexOf(crntDir.contains("dev_help") ? "dev_help" : "PATCHES"));
			} else {
				if (crntDir.contains("tomcat")) {
					// appDir must be non-null on this path; a null ends in the outer catch and
					// nothing is updated.
					if (appDir.contains("web")) {
						rawRootDir = appDir.substring(0, appDir.indexOf("web"));
					} else {
						rawRootDir = appDir;
					}
				}
			}
			
			// An empty root becomes just the separator, so outside the recognised layouts the
			// paths hang off the filesystem root, e.g. "\NetTrade\Transactions\Import" on Windows.
			if (!rawRootDir.endsWith(File.separator)) {
				rawRootDir += File.separator;
			}
			
			// Rows for group -1 are matched as well as rows for this group.
			String query = new StringBuilder().append( "SELECT PROP_VALUE FROM comm_properties " ) 
											  .append( "WHERE PROP_NAME='RELATIVE_TRANS_DIR' AND CPGM_PROCESS_GROUP_ID in (-1 , ") 
											  .append( procesGroupID )
											  .append( ") " ).toString();										
			
			try {
				transDir = DatabaseUtil.getString( conn, query );
			}
			catch( Exception e){
				postLogger.log( Level.INFO , new StringBuilder().append( " Could not retrive comm properties exception : " )
				                                                 .append( e.getMessage() ).toString() ); 
			}
			
			// Also reached when the read above failed, because transDir is still null then.
			if (transDir == null || "".equals(transDir)) {
				transDir = "NetTrade" + File.separator + "Transactions";
			} else {
				// "###" separates the path segments of the configured directory
				if (transDir.matches("(.*)###(.*)")) {
					// Example on Windows: "NetTrade###Transactions" becomes
					// "NetTrade\Transactions", with no separator after the last segment.
					String[] transDirArray = transDir.split("###");
					transDir="";
					for (int x = 0; x < transDirArray.length; x++) {
						transDir+=transDirArray[x];
						if (x< transDirArray.length -1)
						transDir += File.separator;
					}
				}
			}
			
			// Example: root "C:\apps\" and "NetTrade\Transactions" give
			// "C:\apps\NetTrade\Transactions\Import".
			inboundDir = rawRootDir + transDir + File.separator + "Import";
			outboundDir = rawRootDir + transDir + File.separator + "Export";

			postLogger.log( Level.INFO , "+++++++com.rennero.common.fw.base.util.CommDefaultValuePost ++++++++++" );
			postLogger.log( Level.INFO , new StringBuilder().append( "appDir : " ).append(appDir).toString());
			postLogger.log( Level.INFO , new StringBuilder().append( "Abs.Path appDir : " ).append( new File(appDir).getAbsolutePath() ).toString());
			postLogger.log( Level.INFO , new StringBuilder().append( "Abs.Path crntDir : " ).append( new File("").getAbsolutePath() ).toString());
			postLogger.log( Level.INFO , new StringBuilder().append( "Trans Dir : " ).append( rawRootDir ).append( transDir ).toString());
			postLogger.log( Level.INFO , new StringBuilder().append( "Inbound Dir : " ).append( inboundDir ).toString());
			postLogger.log( Level.INFO , new StringBuilder().append( "Outbound Dir : " ).append( outboundDir ).toString());
			postLogger.log( Level.INFO , new StringBuilder().append( "pos NT : " ).append( DatabaseUtil.pos_nt ).toString());
			postLogger.log( Level.INFO , new StringBuilder().append( "processGroupId : " ).append( procesGroupID ).toString());
			
			String whereClause = new StringBuilder().append( "WHERE CPGM_PROCESS_GROUP_ID=" ).append( procesGroupID ).toString(); 
			// With pos_nt set, the UPDATE has no WHERE clause and writes the same folders into
			// every row of the table.
			if (DatabaseUtil.pos_nt) whereClause = "";
			
			String updateQuery = new StringBuilder().append( "UPDATE comm_process_group_mast " )
													.append( "SET CPGM_INBOUND_DIR='" )
													.append( inboundDir )
													.append( "', CPGM_OUTBOUND_DIR='" )
													.append( outboundDir )
													.append( "' " )
													.append( whereClause ).toString();
				
			// A failed update is logged at INFO only; the caller gets no sign of it.
			try {
				DatabaseUtil.executeQuery(conn, updateQuery);
			}
			catch( Exception e ){
				postLogger.log( Level.INFO , new StringBuilder().append( " Could not update transaction dir for process group id : " )
																.append( procesGroupID )
																.append( " and Exception is : " )
																.append( e.getMessage() ).toString() );
			}

		} catch (Exception dbex) {
			postLogger.log(Level.SEVERE, "Exception", dbex);
		}
	}
}
