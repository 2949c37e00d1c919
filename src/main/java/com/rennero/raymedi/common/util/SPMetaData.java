package com.rennero.raymedi.common.util;

import java.io.File;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The stored-procedure metadata of the database (sqlscript/output/<dbtype>_common_procedure_mdata.xml):
 * one procedure element per procedure, with its param elements.
 */
public final class SPMetaData {

	private static final Logger logger = Logger.getLogger("SPMetaData.class");

	public static Document metaData = null;

	private SPMetaData() {
	}

	public static void loadMetaDataXml(String path) throws Exception {
		metaData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		logger.info("Stored-procedure metadata " + path + ": " + metaData.getElementsByTagName("procedure").getLength() + " procedures");
	}
}
