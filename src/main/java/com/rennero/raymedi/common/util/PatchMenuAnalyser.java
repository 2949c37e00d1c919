/*
 * Gathers menu definitions spread across layer and module XML files into one consolidated XML
 * file, then loads that file into a staging table and reconciles the live menu table against it.
 * loadLayers walks layers.xml and, through loadModules, fills menuFiles. consolidateMenus then
 * streams each file through writeMenuFile or writeTrueBooksMenus, which share menuSourceById,
 * duplicateMenus, submenuSources and parentChildMap while writing every menu as a flat element.
 * After closing the output, consolidateMenus logs tab menus without children and throws on invalid
 * links or duplicate ids. genMenuQueries is a separate step: given a JDBC connection, it rereads
 * the consolidated file, stages rows for the installed vertical, and then deletes, updates and
 * inserts rows of product_menu_master for product id 5.
 */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *Main class to read menu files and generate xml and sql for con_product_menu_master
 *Parameters are path of installed folder, and the file name in which
 * we have modified the menu entries
 *Sample usage: PatchMenuAnalyser -prod_dir <install dir> -menu_name product_menu_master.xml
 *
 */
public class PatchMenuAnalyser {

    /**
     * Install root from which every path is built. It starts from SetupConfig.appDir plus a
     * separator and is replaced by the -prod_dir argument in main; being static, it is shared by
     * every instance.
     */
    private static String baseDir = SetupConfig.appDir + File.separator;
    /**
     * File name looked up under each module's sqlscript folder. Only main sets it, from
     * -menu_name, and passes it to loadLayers.
     */
    private static String menuName = "";
    private static final Logger logger = Logger.getLogger("PatchMenuAnalyser.class");
    /**
     * Created in loadLayers and again in genMenuQueries. loadModules, writeMenuFile and
     * writeTrueBooksMenus reuse it, so they work only after one of those two has run.
     */
    private DocumentBuilderFactory documentBuilderFactory = null;
    private DocumentBuilder documentBuilder = null;
    //menu xml files collected from the layers and modules
    private ArrayList<File> menuFiles = new ArrayList<File>();
    /**
     * Menu ids whose MENU_LINK equals a tab placeholder, mapped to the file they came from.
     * consolidateMenus subtracts the ids in parentChildMap from these to find tab menus with no
     * children.
     */
    private HashMap<Integer, String> submenuSources = new HashMap<Integer, String>(100);
    //parent , child map
    private HashMap<Integer, Integer> parentChildMap = new HashMap<Integer, Integer>(100);
    /**
     * Placeholder link values, filled by the constructor, that mark a menu as a tab holding other
     * menus.
     */
    private ArrayList<String> tabLinks = new ArrayList<String>();
    //true books maps colummn from xml to product_menu_master table
    private static final HashMap<String, String> trueBooksColumnMap = new HashMap<String, String>();
    //default values for columns missing in true books
    private static final HashMap<String, String> trueBooksDefaults = new HashMap<String, String>();
    //menu id to source file, and menu ids found in more than one file
    private HashMap<Integer, String> menuSourceById = new HashMap<Integer, String>(2000);
    /**
     * Filled by both writers. For an id seen more than once, it holds the first file that declared
     * the id followed by each later file; any entry makes consolidateMenus throw.
     */
    private HashMap<Integer, ArrayList<String>> duplicateMenus = new HashMap<Integer, ArrayList<String>>(2000);
    /**
     * Column names and java.sql.Types codes of every menu attribute besides PRODUCT_ID and
     * MENU_ID. The order matters: writeMenuFile copies attributes in this order, and
     * genMenuQueries binds entry ii to insert parameter 3 + ii (CATEGORY at index 0 to parameter
     * 3, VERT_LIST at index 37 to parameter 40). compareMenusSql must also select R1_ and R2_
     * aliases for every name here.
     */
    private final MenuField[] menuFields = {new MenuField("CATEGORY", Types.VARCHAR),
        new MenuField("FORM_NAME", Types.VARCHAR),
        new MenuField("IMAGE_PATH", Types.VARCHAR),
        new MenuField("KEYCODE", Types.VARCHAR),
        new MenuField("MENU_CAPTION", Types.VARCHAR),
        new MenuField("MENU_CODE_NAME", Types.VARCHAR),
        new MenuField("MENU_INTERNALID", Types.VARCHAR),
        new MenuField("MENU_NAME", Types.VARCHAR),
        new MenuField("MENU_SEP", Types.FLOAT),
        new MenuField("MENU_TYPE", Types.VARCHAR),
        new MenuField("PARENT_ID", Types.INTEGER),
        new MenuField("PASSWORD", Types.VARCHAR),
        new MenuField("PASSWORD_ENABLED", Types.VARCHAR),
        new MenuField("SCREEN_ENABLED", Types.INTEGER),
        new MenuField("MENU_SEQUENCE", Types.FLOAT),
        new MenuField("SHIFT_CONSTANT", Types.INTEGER),
        new MenuField("SCREEN_CODE", Types.INTEGER),
        new MenuField("ISPOPUP", Types.INTEGER),
        new MenuField("IS_DEFAULT_MENU", Types.INTEGER),
        new MenuField("TSID", Types.INTEGER),
        new MenuField("IP_SELL", Types.INTEGER),
        new MenuField("HAS_SELL", Types.INTEGER),
        new MenuField("IP_MANAGE", Types.INTEGER),
        new MenuField("PROFESSIONAL", Types.INTEGER),
        new MenuField("HAS_MANAGE", Types.INTEGER),
        new MenuField("PRIME", Types.INTEGER),
        new MenuField("DATA_WH", Types.INTEGER),
        new MenuField("SERVICE", Types.INTEGER),
        new MenuField("MOBILE_PARENT_ID", Types.INTEGER),
        new MenuField("MOBILE_SEQ", Types.INTEGER),
        new MenuField("IS_MOBILE", Types.INTEGER),
        new MenuField("IS_OFFLINE", Types.INTEGER),
        new MenuField("MENU_LINK", Types.VARCHAR),
        new MenuField("IS_DIALOG", Types.INTEGER),
	new MenuField("CPGM_PROCESS_GROUP_LST", Types.VARCHAR),
        new MenuField("POPUP_GROUP", Types.VARCHAR),
        new MenuField("GO_SEARCH", Types.INTEGER),
        new MenuField("VERT_LIST", Types.VARCHAR)
	};
    /**
     * Number of menuFields entries (38); it bounds both the binding loop and the comparison loop
     * in genMenuQueries.
     */
    private final int fieldCount = menuFields.length;
    /**
     * Product id placed into every SQL statement of genMenuQueries and bound as the first insert
     * parameter. Only rows of this product are deleted or compared in the live table.
     */
    private static int productId = 5;
    /**
     * These three SQL fragments are built at the start of genMenuQueries from productId.
     * compareMenusSql is left open after LIKE '% and receives the vertical short name and a
     * closing %' when it runs.
     */
    private static String menuIdWhereClause = null;
    private static String deleteUnwantedSql = null;
    private static String compareMenusSql = null;
    /**
     * Absolute form of baseDir, set by consolidateMenus before any file is written so that
     * writeMenuFile can shorten file paths against it.
     */
    private String rootPath = null;


    static {
        // these entries map the raymedi master table columns to the corresponding columns in true book's master
        // where a true books column is empty, the value is taken from trueBooksDefaults HashMap if present
        trueBooksColumnMap.put("PRODUCT_ID", "RSM_PRODUCT_ID");
        // Keys are the consolidated attribute names written by writeTrueBooksMenus, and values are
        // the attribute names read from each row. Every key is written, so a row without the
        // source attribute yields an empty value unless trueBooksDefaults supplies one.
        trueBooksColumnMap.put("MENU_ID", "RSM_MENU_ID");
        trueBooksColumnMap.put("CATEGORY", "RSM_CATEGORY");
        trueBooksColumnMap.put("FORM_NAME", "RSM_FORM_NAME");
        trueBooksColumnMap.put("IMAGE_PATH", "RSM_IMAGE_PATH");
        trueBooksColumnMap.put("KEYCODE", "RSM_KEYCODE");
        trueBooksColumnMap.put("MENU_CAPTION", "RSM_MENU_CAPTION");
        trueBooksColumnMap.put("MENU_CODE_NAME", "RSM_MENU_CODE_NAME");
        trueBooksColumnMap.put("MENU_INTERNALID", "RSM_MENU_INTERNALID");
        trueBooksColumnMap.put("MENU_NAME", "RSM_MENU_NAME");
        trueBooksColumnMap.put("MENU_SEP", "RSM_MENU_SEP");
        trueBooksColumnMap.put("MENU_TYPE", "RSM_MENU_TYPE");
        trueBooksColumnMap.put("PARENT_ID", "RSM_PARENT_ID");
        trueBooksColumnMap.put("PASSWORD", "RSM_PASSWORD");
        trueBooksColumnMap.put("PASSWORD_ENABLED", "RSM_PASSWORD_ENABLED");
        trueBooksColumnMap.put("SCREEN_ENABLED", "RSM_SCREEN_ENABLED");
        trueBooksColumnMap.put("MENU_SEQUENCE", "RSM_SEQUENCE");
        trueBooksColumnMap.put("SHIFT_CONSTANT", "RSM_SHIFT_CONSTANT");
        trueBooksColumnMap.put("SCREEN_CODE", "RMM_SCREEN_CODE");
        trueBooksColumnMap.put("ISPOPUP", "ISPOPUP");
        trueBooksColumnMap.put("IS_DEFAULT_MENU", "RSM_IS_DEFAULT_MENU");
        trueBooksColumnMap.put("TSID", "TSID");
        trueBooksColumnMap.put("CPGM_PROCESS_GROUP_LST", "CPGM_PROCESS_GROUP_LST");
        trueBooksColumnMap.put("IP_SELL", "IP_SELL");
        trueBooksColumnMap.put("HAS_SELL", "HAS_SELL");
        trueBooksColumnMap.put("IP_MANAGE", "IP_MANAGE");
        trueBooksColumnMap.put("PROFESSIONAL", "PROFESSIONAL");
        trueBooksColumnMap.put("HAS_MANAGE", "HAS_MANAGE");
        trueBooksColumnMap.put("PRIME", "PRIME");
        trueBooksColumnMap.put("DATA_WH", "DATA_WH");
        trueBooksColumnMap.put("SERVICE", "SERVICE");
        trueBooksColumnMap.put("MOBILE_PARENT_ID", "RSM_MOBILE_PARENT_ID");
        trueBooksColumnMap.put("MOBILE_SEQ", "RSM_MOBILE_SEQ");
        trueBooksColumnMap.put("IS_MOBILE", "RSM_IS_MOBILE");
        trueBooksColumnMap.put("IS_OFFLINE", "RSM_IS_OFFLINE");
        trueBooksColumnMap.put("MENU_LINK", "RSM_MENU_LINK");
        trueBooksColumnMap.put("IS_DIALOG", "RSM_IS_DIALOG");
	trueBooksColumnMap.put("POPUP_GROUP", "RSM_POPUP_GROU");
        trueBooksColumnMap.put("GO_SEARCH", "GO_SEARCH");
        trueBooksColumnMap.put("VERT_LIST", "VERT_LIST");

        //default values for truebooks
        trueBooksDefaults.put("IP_SELL", "1");
        // Defaults replace only blank or missing values. A row with an empty IP_SELL is written
        // with 1 and one with an empty VERT_LIST with ALL, while a blank key absent from this map,
        // such as CATEGORY, stays empty.
        trueBooksDefaults.put("HAS_SELL", "1");
        trueBooksDefaults.put("IP_MANAGE", "1");
        trueBooksDefaults.put("PROFESSIONAL", "1");
        trueBooksDefaults.put("HAS_MANAGE", "1");
        trueBooksDefaults.put("PRIME", "1");
        trueBooksDefaults.put("DATA_WH", "1");
        trueBooksDefaults.put("SERVICE", "1");
        trueBooksDefaults.put("GO_SEARCH", "0");
        trueBooksDefaults.put("VERT_LIST", "ALL");
    }

   

    /**
     * initialize tab links, this is required to find menus that doesnt have sub items / not leaf nodes
     *
     */
    public PatchMenuAnalyser() {
        // Both writers compare MENU_LINK against these exact strings, so case and the surrounding
        // # characters must match.
        tabLinks.add("#firsttab#");
        tabLinks.add("#secondtab#");
        tabLinks.add("#thirdtab#");
        tabLinks.add("#fourthtab#");
        tabLinks.add("#fifthtab#");
    }

    /**
     *Reads web/WEB-INF/layers.xml and for each layer calls loadModules or adds 'externalapp' type xml files
     *
     * @param scriptName name of the menu xml to be readed
     * @throws Exception
     */
    private void loadLayers(String scriptName) throws Exception {
        // The builder made here is kept in a field and reused by loadModules and by both writers
        // during consolidateMenus.
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // Each layer element's id names a folder under web/WEB-INF, and its type decides how menu
        // files are found in that folder.
        String layersXMLFile = baseDir + "/web/WEB-INF/layers.xml";
        Document document = documentBuilder.parse(layersXMLFile);
        NodeList layerNodes = document.getElementsByTagName("layer");
        int layerCount = layerNodes.getLength();
        for (int i = 0; i < layerCount; i++) {
            Element layerElt = (Element) layerNodes.item(i);
            String layerId = layerElt.getAttribute("id");
            String type = layerElt.getAttribute("type");

            File layerFolder = new File(baseDir + "/web/WEB-INF/" + layerId);

            String layerdir = layerFolder.getAbsolutePath();
            // A listed layer whose folder is missing stops the whole run with an exception, unlike
            // a missing module file, which only logs a warning.
            if (!layerFolder.exists()) {
                throw new Exception("Layer with id " + layerId + " does not have any such directory [" + layerdir + "] f="
                        + layerFolder.getAbsolutePath());
            }
            // DOM getAttribute returns an empty string for an absent attribute, so a layer without
            // a type attribute is scanned module by module. Layers of any type other than
            // externalapp add no files.
            if ("".equals(type) || type == null) {
                loadModules(layerdir, scriptName);
            } else if ("externalapp".equals(type)) {
                // An externalapp layer names its single menu file directly in the menufile
                // attribute, relative to the layer folder, and that file joins menuFiles in layer
                // order.
                String eMenuFile = layerElt.getAttribute("menufile");
                File menuFile = new File(baseDir + "/web/WEB-INF/"
                        + layerId + '/' + eMenuFile);
                if (menuFile.exists()) {
                    menuFiles.add(menuFile);
                } else {
                    logger.log(Level.WARNING, "File  " + menuFile.getAbsolutePath()
                            + " does not exists");
                }
            }
            logger.log(Level.INFO, "Layer with id " + layerId + " successfully processed");
        }//for
    }//method loadLayers

    /**
     * For a layer, reads modules.xml and adds each module's sqlscript/scriptName file
     * @param layerdir
     * @param scriptName
     * @throws Exception
     */
    private void loadModules(String layerdir, String scriptName) throws Exception {
        // modules.xml lives in the layer folder, and each module's menu file is expected at
        // <module id>/sqlscript/<scriptName> beneath it.
        String moduleXMLFile = layerdir + '/' + "modules.xml";
        Document document = documentBuilder.parse(moduleXMLFile);
        NodeList moduleNodes = document.getElementsByTagName("module");
        int moduleCount = moduleNodes.getLength();
        for (int j = 0; j < moduleCount; j++) {
            Element moduleElt = (Element) moduleNodes.item(j);
            String id = moduleElt.getAttribute("id");
            File moduleMenuFile = new File(layerdir + '/' + id + '/' + "sqlscript/" + scriptName);


            // Modules without the file are skipped with a warning, so a layer may contribute no
            // files. Files are collected in module order, which later decides which file counts as
            // the first source of a duplicate id.
            if (!moduleMenuFile.exists()) {
                String moduleMenuPath = moduleMenuFile.getAbsolutePath();
                logger.log(Level.WARNING, "Module with id " + id + " does not have any such directory [" + moduleMenuPath + "]");

            } else {
                menuFiles.add(moduleMenuFile);
            }
        }//inner for
    }//loadModules

    /**
     * all the entries mentioned in XML files are consolidated and written to the file sqlscript/output/consolidated_menus.xml
     */
    private void consolidateMenus() throws Exception {
        // The output file is written and closed before any validation error is thrown, so it
        // exists even after a failing run.
        XMLStreamWriter xmlWriter = null;
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        // Keyed by shortened source path (or TrueBooks); each entry lists the menu ids whose link
        // starts with ../.
        Map<String, List<String>> invalidLinks = new HashMap<String, List<String>>();
        try {
            logger.log(Level.SEVERE, "menu files count" + menuFiles.size());

            // The output folder must already exist: FileOutputStream does not create directories,
            // and the resulting IOException is logged and rethrown to main.
            xmlWriter = factory.createXMLStreamWriter(new FileOutputStream(baseDir
                    + "/web/WEB-INF/RenneRoHQ/sqlscript/output/consolidated_menus.xml"), "UTF-8");
            xmlWriter.writeStartDocument("UTF-8", "1.0");

            xmlWriter.writeStartElement("allmenus");
            // Set before the loop because writeMenuFile strips this prefix from each file path.
            rootPath = new File(baseDir).getAbsolutePath();
            for (File menuFile : menuFiles) {
                // Files whose path contains TrueBooks use a row layout with differently named
                // attributes, so they go through the mapping writer. Every other file already has
                // menu elements in the target layout.
                if (menuFile.getAbsolutePath().contains("TrueBooks")) {
                    writeTrueBooksMenus(xmlWriter, menuFile, menuSourceById, duplicateMenus, invalidLinks);
                } else {
                    writeMenuFile(xmlWriter, menuFile, menuSourceById, duplicateMenus, invalidLinks);
                }
            }

            // Closes the allmenus root; the flush pushes buffered output before the finally block
            // closes the writer.
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            xmlWriter.flush();
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "exception", ioe);
            throw ioe;
        } finally {
            if (xmlWriter != null) {
                xmlWriter.close();
            }
        }
        // The keys of parentChildMap are all ids that appeared as a numeric PARENT_ID, that is,
        // ids with at least one child.
        Set<Integer> parentIds = parentChildMap.keySet();
        Set<Integer> submenuIds = submenuSources.keySet();
        logger.log(Level.INFO, " submenu ids are " + submenuIds);
        logger.log(Level.INFO, " submenu with child are " + parentIds);
        // removeAll works on the key-set view, so ids with children are removed from
        // submenuSources itself. Only tab menus without children remain for the loop below.
        logger.log(Level.INFO, " submenus without child " + submenuIds.removeAll(parentIds)); //converts submanu to set of submenu without child

        logger.log(Level.INFO, " Following menu ids in respective file does not have any child ");
        // These childless tab menus are only logged; they do not fail the run.
        for (Iterator iterator = submenuIds.iterator(); iterator.hasNext();) {
            int submenuId = (Integer) iterator.next();
            logger.log(Level.INFO, submenuId + " in " + submenuSources.get(submenuId) + " has no child");
        }
        // Link errors are checked before duplicates, so a run that has both reports only the
        // links.
        if (!invalidLinks.isEmpty()) {
            throw new Exception("Invalid menu links found (Menu links should not start with '../')\n" + invalidLinks);
        }
        if (!duplicateMenus.isEmpty()) {
            throw new Exception("Duplicate entries available are\n" + duplicateMenus);

        }

    }

    /**
     * writes the menu elements of a module menu file to the consolidated xml and records duplicates, invalid links and parent child pairs
     * @param xmlWriter
     * @param menuFile
     * @param menuSourceById
     * @param duplicateMenus
     */
    private void writeMenuFile(XMLStreamWriter xmlWriter, File menuFile,
            HashMap<Integer, String> menuSourceById, HashMap<Integer, ArrayList<String>> duplicateMenus, Map<String, List<String>> invalidLinks) throws Exception {
        //parse menu files and write to a output file
        Document menuDocument = documentBuilder.parse(menuFile);
        // Every menu element at any depth is taken, in document order.
        NodeList nodeList = menuDocument.getElementsByTagName("menu");
        int menuCount = nodeList.getLength();
        String menuFilePath = menuFile.getAbsolutePath();
        // Paths under the install root are shortened. With root /opt/app, the file
        // /opt/app/web/WEB-INF/core/sales/sqlscript/m.xml becomes
        // /web/WEB-INF/core/sales/sqlscript/m.xml; other paths stay absolute. The shortened path
        // labels the comments, the duplicate reports and the link reports.
        int index = menuFilePath.indexOf(rootPath);
        if (index == 0) {
            menuFilePath = menuFilePath.substring(rootPath.length());
        }

        logger.log(Level.INFO, " parse menu count =" + menuCount);

        // XML comments around each file's menus let a reader trace entries in the consolidated
        // file back to their source.
        xmlWriter.writeComment(menuFilePath + " menu start");
        for (int i = 0; i < menuCount; i++) {
            Element menuElement = (Element) nodeList.item(i);
            xmlWriter.writeStartElement("menu");
            String menuId = menuElement.getAttribute("MENU_ID");
            String productId = menuElement.getAttribute("PRODUCT_ID");
            String menuLink = menuElement.getAttribute("MENU_LINK");
            String parentId = menuElement.getAttribute("PARENT_ID");
            // MENU_ID and PRODUCT_ID are copied first, then each menuFields column, so an absent
            // attribute appears as an empty string in the output.
            xmlWriter.writeAttribute("MENU_ID", menuId);
            xmlWriter.writeAttribute("PRODUCT_ID", productId);
            // A link starting with ../ is recorded under this file's path. The menu is still
            // written, and consolidateMenus fails only after all files are processed.
            if (menuLink != null && menuLink.startsWith("../")) {
                List<String> moduleList = invalidLinks.get(menuFilePath);
                if (moduleList != null) {
                    moduleList.add(menuId);
                } else {
                    moduleList = new ArrayList<String>();
                    moduleList.add(menuId);
                    invalidLinks.put(menuFilePath, moduleList);
                }

            }




            // start writing other attributes
            for (MenuField menuField : menuFields) {
                String colName = menuField.columnName;
                xmlWriter.writeAttribute(colName, menuElement.getAttribute(colName));
            }
            //apply rules, check if duplicate menu id  available
            int menuIdInt = Integer.parseInt(menuId);
            // The first file to declare an id owns it in menuSourceById. On the first repeat, a
            // list is started with that owner, and each repeating file is appended: id 101 in
            // files A, B and C yields 101 -> [A, B, C]. A missing or non-numeric MENU_ID makes
            // parseInt throw, which aborts consolidation.
            if (menuSourceById.keySet().contains(menuIdInt)) {
                ArrayList<String> dupMenuDetails = duplicateMenus.get(menuIdInt);
                if (dupMenuDetails == null) {
                    dupMenuDetails = new ArrayList<String>(10);
                    duplicateMenus.put(menuIdInt, dupMenuDetails);
                    dupMenuDetails.add(menuSourceById.get(menuIdInt));
                }
                dupMenuDetails.add(menuFilePath);


            } else {
                menuSourceById.put(menuIdInt, menuFilePath);
            }

            // FILTERS
            if (tabLinks.contains(menuLink)) {
                //should be tablinks
                submenuSources.put(menuIdInt, menuFilePath);
            }
            // After the tab-link check above, the numeric PARENT_ID is recorded as having a child.
            // put overwrites, so the map keeps only the last child per parent, which is enough
            // because only its keys are read. An empty or non-numeric PARENT_ID is logged and not
            // recorded.
            try {
                int parentIdInt = Integer.parseInt(parentId);
                parentChildMap.put(parentIdInt, menuIdInt); //store the parent child pair
            } catch (NumberFormatException nfex) {
                logger.log(Level.SEVERE, "invald parent id for menu id = "
                        + menuIdInt + " menu link" + menuLink, nfex);
            }
            // Each menu element ends with a newline, so the consolidated file holds one menu per
            // line, and output is flushed after every menu.
            xmlWriter.writeEndElement();
            xmlWriter.writeCharacters("\n");


            xmlWriter.flush();
        }
        xmlWriter.writeComment(menuFilePath + " menu end");
    }




    /**
     * for truebooks, the rows are mapped to the menu columns (with defaults) and written to the consolidated xml
     *
     * @param xmlWriter
     * @param menuFile
     * @param menuSourceById
     * @param duplicateMenus
     * @param invalidLinks
     * @throws Exception
     */
    private void writeTrueBooksMenus(XMLStreamWriter xmlWriter, File menuFile, HashMap<Integer, String> menuSourceById, HashMap<Integer, ArrayList<String>> duplicateMenus, Map<String, List<String>> invalidLinks) throws Exception {

        // These menus come as row elements whose attributes carry the source names listed as
        // values in trueBooksColumnMap.
        Document menuDocument = documentBuilder.parse(menuFile.getAbsolutePath());
        NodeList nodeList = menuDocument.getElementsByTagName("row");
        int menuCount = nodeList.getLength();

        logger.log(Level.INFO, " parse menu count =" + menuCount);
        xmlWriter.writeComment("TrueBooks menu start");
        for (int i = 0; i < menuCount; i++) {
            Element menuElement = (Element) nodeList.item(i);
            xmlWriter.writeStartElement("menu");

            // HashMap key order decides the attribute order, which XML readers ignore. Every
            // consolidated key, PRODUCT_ID and MENU_ID included, is written for each row.
            for (String key : trueBooksColumnMap.keySet()) {
                String val = menuElement.getAttribute(trueBooksColumnMap.get(key));
                // A blank or whitespace-only value takes the default when one exists, so an empty
                // GO_SEARCH becomes 0; other blanks are written as they are.
                if (val == null || val.trim().length() <= 0) {
                    if (trueBooksDefaults.containsKey(key)) {
                        val = trueBooksDefaults.get(key);
                    }
                }

                xmlWriter.writeAttribute(key, val);
            }
            // The id, link and parent used for the checks are read under their source attribute
            // names, not the mapped output names.
            String menuId = menuElement.getAttribute("RSM_MENU_ID");
            String menuLink = menuElement.getAttribute("RSM_MENU_LINK");
            String parentId = menuElement.getAttribute("RSM_PARENT_ID");

            // Link errors from this file are grouped under the single key TrueBooks rather than
            // under a path.
            if (menuLink != null && menuLink.startsWith("../")) {
                List<String> moduleList = invalidLinks.get("TrueBooks");
                if (moduleList != null) {
                    moduleList.add(menuId);
                } else {
                    moduleList = new ArrayList<String>();
                    moduleList.add(menuId);
                    invalidLinks.put("TrueBooks", moduleList);
                }
            }
            //apply rules, check if duplicate menu id  available
            int menuIdInt = Integer.parseInt(menuId);
            // Uses the same duplicate bookkeeping as writeMenuFile, but the source is always the
            // fixed label below. Two rows sharing an id therefore list that label twice.
            if (menuSourceById.keySet().contains(menuIdInt)) {
                ArrayList<String> dupMenuDetails = duplicateMenus.get(menuIdInt);
                if (dupMenuDetails == null) {
                    dupMenuDetails = new ArrayList<String>(10);
                    duplicateMenus.put(menuIdInt, dupMenuDetails);
                    dupMenuDetails.add(menuSourceById.get(menuIdInt));
                }
                dupMenuDetails.add("TrueBooks/sqlscript/truebooks/rsm_menu_master.xml");


            } else {
                menuSourceById.put(menuIdInt, "TrueBooks/sqlscript/truebooks/rsm_menu_master.xml");
            }
            // FILTERS
            if (tabLinks.contains(menuLink)) {
                //should be tablinks
                submenuSources.put(menuIdInt, "True Books rsm menu master");
            }
            // As in writeMenuFile, a numeric parent is recorded as having a child, and an
            // unparseable one is logged and skipped.
            try {
                int parentIdInt = Integer.parseInt(parentId);
                parentChildMap.put(parentIdInt, menuIdInt); //store the parent child pair
            } catch (NumberFormatException nfex) {
                logger.log(Level.SEVERE, "invald parent id for menu id = "
                        + menuIdInt + " menu link" + menuLink, nfex);
            }
            xmlWriter.writeEndElement();
            xmlWriter.writeCharacters("\n");
            xmlWriter.flush();
        }
        xmlWriter.writeComment("Truebooks menu end");
    }

    /**
     * reads the sqlscript/output/consolidated_menus.xml file, loads con_product_menu_master
     * and brings product_menu_master in line with it
     *
     * @throws Exception
     */
    public void genMenuQueries(Connection connection) throws Exception {
        // Removes live rows of this product whose menu id was not staged. This covers menus
        // dropped from the XML and also menus filtered out by VERT_LIST below.
        deleteUnwantedSql = "delete from product_menu_master where product_id=" + productId + " and menu_id not in (select menu_id from con_product_menu_master where product_id=" + productId + " )";

        // Left-joins staged rows to live rows with the same menu id, with R1_ and R2_ aliases for
        // every column compared below; the R2_ columns are NULL when the live table lacks the
        // menu. The trailing LIKE '% is completed at run time with the vertical short name, so
        // only staged rows marked ALL or containing that name are compared.
        compareMenusSql = "select "
                + " R1.PRODUCT_ID AS R1_PRODUCT_ID,R2.PRODUCT_ID AS R2_PRODUCT_ID,"
                + " R1.MENU_ID AS R1_MENU_ID,R2.MENU_ID AS R2_MENU_ID,"
                + " R1.CATEGORY AS R1_CATEGORY,R2.CATEGORY AS R2_CATEGORY,"
                + " R1.FORM_NAME AS R1_FORM_NAME,R2.FORM_NAME AS R2_FORM_NAME,"
                + " R1.IMAGE_PATH AS R1_IMAGE_PATH,R2.IMAGE_PATH AS R2_IMAGE_PATH,"
                + " R1.KEYCODE AS R1_KEYCODE,R2.KEYCODE AS R2_KEYCODE,"
                + " R1.MENU_CAPTION AS R1_MENU_CAPTION,R2.MENU_CAPTION AS R2_MENU_CAPTION,"
                + " R1.MENU_CODE_NAME AS R1_MENU_CODE_NAME,R2.MENU_CODE_NAME AS R2_MENU_CODE_NAME,"
                + " R1.MENU_INTERNALID AS R1_MENU_INTERNALID,R2.MENU_INTERNALID AS R2_MENU_INTERNALID,"
                + " R1.MENU_NAME AS R1_MENU_NAME,R2.MENU_NAME AS R2_MENU_NAME,"
                + " R1.MENU_SEP AS R1_MENU_SEP,R2.MENU_SEP AS R2_MENU_SEP,"
                + " R1.MENU_TYPE AS R1_MENU_TYPE,R2.MENU_TYPE AS R2_MENU_TYPE,"
                + " R1.PARENT_ID AS R1_PARENT_ID,R2.PARENT_ID AS R2_PARENT_ID,"
                + " R1.PASSWORD AS R1_PASSWORD,R2.PASSWORD AS R2_PASSWORD,"
                + " R1.PASSWORD_ENABLED AS R1_PASSWORD_ENABLED,R2.PASSWORD_ENABLED AS R2_PASSWORD_ENABLED,"
                + " R1.SCREEN_ENABLED AS R1_SCREEN_ENABLED,R2.SCREEN_ENABLED AS R2_SCREEN_ENABLED,"
                + " R1.MENU_SEQUENCE AS R1_MENU_SEQUENCE,R2.MENU_SEQUENCE AS R2_MENU_SEQUENCE,"
                + " R1.SHIFT_CONSTANT AS R1_SHIFT_CONSTANT,R2.SHIFT_CONSTANT AS R2_SHIFT_CONSTANT,"
                + " R1.SCREEN_CODE AS R1_SCREEN_CODE,R2.SCREEN_CODE AS R2_SCREEN_CODE,"
                + " R1.ISPOPUP AS R1_ISPOPUP,R2.ISPOPUP AS R2_ISPOPUP,"
                + " R1.IS_DEFAULT_MENU AS R1_IS_DEFAULT_MENU,R2.IS_DEFAULT_MENU AS R2_IS_DEFAULT_MENU,"
                + " R1.TSID AS R1_TSID,R2.TSID AS R2_TSID,"
                + " R1.IP_SELL AS R1_IP_SELL,R2.IP_SELL AS R2_IP_SELL,"
                + "R1.HAS_SELL AS R1_HAS_SELL,R2.HAS_SELL AS R2_HAS_SELL,"
                + " R1.IP_MANAGE AS R1_IP_MANAGE,R2.IP_MANAGE AS R2_IP_MANAGE,"
                + " R1.PROFESSIONAL AS R1_PROFESSIONAL,R2.PROFESSIONAL AS R2_PROFESSIONAL,"
                + " R1.HAS_MANAGE AS R1_HAS_MANAGE,R2.HAS_MANAGE AS R2_HAS_MANAGE,"
                + " R1.PRIME AS R1_PRIME,R2.PRIME AS R2_PRIME,"
                + " R1.DATA_WH AS R1_DATA_WH,R2.DATA_WH AS R2_DATA_WH,"
                + " R1.SERVICE AS R1_SERVICE,R2.SERVICE AS R2_SERVICE,"
                + " R1.MOBILE_PARENT_ID AS R1_MOBILE_PARENT_ID, R2.MOBILE_PARENT_ID AS R2_MOBILE_PARENT_ID,"
                + " R1.MOBILE_SEQ AS R1_MOBILE_SEQ, R2.MOBILE_SEQ AS R2_MOBILE_SEQ,"
                + " R1.IS_MOBILE AS R1_IS_MOBILE, R2.IS_MOBILE AS R2_IS_MOBILE,"
                + " R1.IS_OFFLINE AS R1_IS_OFFLINE, R2.IS_OFFLINE AS R2_IS_OFFLINE,"
                + " R1.MENU_LINK AS R1_MENU_LINK, R2.MENU_LINK AS R2_MENU_LINK,"
                + " R1.IS_DIALOG AS R1_IS_DIALOG, R2.IS_DIALOG AS R2_IS_DIALOG,"
		  + " R1.CPGM_PROCESS_GROUP_LST AS R1_CPGM_PROCESS_GROUP_LST, R2.CPGM_PROCESS_GROUP_LST AS R2_CPGM_PROCESS_GROUP_LST,"
                + " R1.POPUP_GROUP AS R1_POPUP_GROUP, R2.POPUP_GROUP AS R2_POPUP_GROUP,"
                + " R1.GO_SEARCH AS R1_GO_SEARCH, R2.GO_SEARCH AS R2_GO_SEARCH, R1.VERT_LIST AS R1_VERT_LIST, R2.VERT_LIST AS R2_VERT_LIST"
                + " from con_product_menu_master r1"
                + " left join product_menu_master r2 "
                + "on (r1.product_id=" + productId + " and r2.product_id=" + productId
                + " and r1.menu_id=r2.menu_id) WHERE R1.VERT_LIST='ALL' OR R1.VERT_LIST LIKE '%";

        // Completed per row with the staged menu id, e.g. WHERE product_id=5 and menu_id=101, so
        // that each UPDATE targets one live row.
        menuIdWhereClause = " WHERE "
                + " product_id=" + productId
                + " and menu_id=";
        //read the vertical from install.ini

        Properties install = new Properties();
        install.load(new FileInputStream(baseDir + "/dev_help/install.ini"));
        // ProductIdList from dev_help/install.ini under the install root identifies the installed
        // vertical and is looked up in hq_vertical_mast below.
        String vertical = install.getProperty("ProductIdList");
        logger.log(Level.INFO, " vertical =" + vertical);
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rs = null;

        // Now create docuemnt builder
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // The consolidated file written by consolidateMenus is the only input. Layers are not
        // rescanned here, so the result reflects the last consolidation run.
        Document document = documentBuilder.parse(baseDir
                + "/web/WEB-INF/RenneRoHQ/sqlscript/output/consolidated_menus.xml");
        logger.log(Level.INFO, " doc parsed");


        NodeList childNodeList = document.getElementsByTagName("menu");
        int menuCount = childNodeList.getLength();
        logger.log(Level.INFO, " parse menu count =" + menuCount);

        try {

            String vertShortName = null;
            logger.log(Level.INFO, " Connection obtained and short name find query = \n"
                    + "SELECT VERT_SHORT_NAME from hq_vertical_mast where CONCAT(',',VERTICAL_ID)='" + vertical + '\'');
            // Finds the row whose VERTICAL_ID, prefixed with a comma, equals the trimmed
            // upper-case ini value; an ini value of ,7 would match VERTICAL_ID 7. VERT_LIST
            // entries are matched against the short name found.
            vertShortName = DatabaseUtil.getString(connection, "SELECT VERT_SHORT_NAME from hq_vertical_mast where CONCAT(',',VERTICAL_ID)='"
                    + vertical.toUpperCase().trim() + '\'');
            logger.log(Level.INFO, " vertical short name = " + vertShortName);

            // One Statement serves the staging wipe, the delete, the comparison query, the update
            // batch and the final insert. The connection itself is left open for the caller.
            statement = connection.createStatement();
            // The staging table is emptied completely, for all products, before it is reloaded.
            statement.execute("DELETE FROM con_product_menu_master");
            logger.log(Level.INFO, " temp table deletion done");

            // create insert statements with prod_master values
            preparedStatement = connection.prepareStatement("INSERT INTO con_product_menu_master"
                    + "(PRODUCT_ID, MENU_ID, CATEGORY, FORM_NAME, IMAGE_PATH, KEYCODE, MENU_CAPTION, "
                    + "MENU_CODE_NAME,MENU_INTERNALID, MENU_NAME, MENU_SEP, MENU_TYPE, PARENT_ID, "
                    + "PASSWORD, PASSWORD_ENABLED,SCREEN_ENABLED, MENU_SEQUENCE, SHIFT_CONSTANT, "
                    + "SCREEN_CODE, ISPOPUP, IS_DEFAULT_MENU, TSID,IP_SELL,HAS_SELL,IP_MANAGE, PROFESSIONAL,"
                    + "HAS_MANAGE, PRIME, DATA_WH, SERVICE,MOBILE_PARENT_ID,MOBILE_SEQ,IS_MOBILE,"
                    + "IS_OFFLINE,MENU_LINK,IS_DIALOG,CPGM_PROCESS_GROUP_LST,POPUP_GROUP,GO_SEARCH,VERT_LIST) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            for (int mi = 0; mi < menuCount; mi++) {
                Element menuElement = (Element) childNodeList.item(mi);
                //get VERT_LIST, skip if not eligible for the current product
                String verticalList = menuElement.getAttribute("VERT_LIST");
                // Rows whose VERT_LIST fails CommonUtil.isNotNull are not staged, so
                // deleteUnwantedSql later removes their live rows.
                if (CommonUtil.isNotNull(verticalList)) {
                    if (!"ALL".equalsIgnoreCase(verticalList)) {
                        // A list other than ALL (case-insensitive) is wrapped in commas so that
                        // each entry is matched whole. For example, XYZ,ABC becomes ,XYZ,ABC, and
                        // short name XY then looks for ,XY, and does not match.
                        if (verticalList.charAt(0) != ',') {
                            verticalList = ',' + verticalList;
                        }
                        if (verticalList.charAt(verticalList.length() - 1) != ',') {
                            verticalList = verticalList + ',';
                        }
                        if (!verticalList.contains(',' + vertShortName + ',' )) {
                            continue;
                        }

                    }
                    // Parameters 1 and 2 are the fixed product id and the MENU_ID; a non-numeric
                    // MENU_ID throws and ends the method.
                    preparedStatement.setInt(1, productId);
                    preparedStatement.setInt(2, Integer.parseInt(menuElement.getAttribute("MENU_ID")));

                    for (int ii = 0; ii < fieldCount; ii++) {
                        String val = menuElement.getAttribute(menuFields[ii].columnName);
                        // Numeric columns bind NULL for an empty attribute and the parsed number
                        // otherwise, e.g. MENU_SEQUENCE 2.5 is bound as a float. Text that is not
                        // a number throws NumberFormatException.
                        if (menuFields[ii].sqlType == Types.FLOAT) {
                            if ("".equals(val) || val == null) {
                                preparedStatement.setNull(3 + ii, Types.FLOAT);
                            } else {
                                preparedStatement.setFloat(3 + ii, java.lang.Float.valueOf(val));
                            }
                        } else if (menuFields[ii].sqlType == Types.INTEGER) {
                            if ("".equals(val) || val == null) {
                                preparedStatement.setNull(3 + ii, Types.INTEGER);
                            } else {
                                preparedStatement.setInt(3 + ii, java.lang.Integer.valueOf(val));
                            }
                        } else {
                            // VARCHAR columns take the attribute text as is, so an empty attribute
                            // is bound as an empty string rather than through setNull.
                            preparedStatement.setString(3 + ii, val);
                        }
                    }//for

                    // Each menu is inserted on its own as soon as its parameters are bound.
                    preparedStatement.executeUpdate();

                }// if product is for that specific vertical list)
            }//for
            // Before comparing, live rows of this product whose menu id is absent from staging are
            // deleted through deleteUnwantedSql.
            logger.log(Level.INFO, " insertion completed ");
            //delete non existent menu ids
            statement.executeUpdate(deleteUnwantedSql);
            logger.log(Level.INFO, " deleted unwanted menus ");
            //find differences
            logger.log(Level.INFO, " select query  =  " + compareMenusSql + vertShortName + "%'");
            // compareMenusSql is closed here with the short name and %', so it ends LIKE '%<short
            // name>%'.
            rs = statement.executeQuery(compareMenusSql + vertShortName + "%'");
            logger.log(Level.INFO, " selected ");
            // Each compared row yields at most one UPDATE, which is batched and run after the
            // loop.
            while (rs.next()) {
                // The no-op SHIFT_CONSTANT assignment lets every real change be appended with a
                // leading comma, without tracking which change comes first.
                StringBuilder statementBuilder = new StringBuilder(" UPDATE product_menu_master SET "
                        + "SHIFT_CONSTANT=SHIFT_CONSTANT ");
                boolean isUpdateRequired = false;
                for (int ii = 0; ii < fieldCount; ii++) {
                    // Values are read through getString, so every column, numeric ones included,
                    // is compared by its text form.
                    String fieldVal1 = rs.getString("R1_" + menuFields[ii].columnName);
                    String fieldVal2 = rs.getString("R2_" + menuFields[ii].columnName);
                    // A staged NULL against a live value clears the live column; if both are NULL,
                    // nothing changes.
                    if (fieldVal1 == null) {
                        if (fieldVal2 != null) { //if  con_product_menu_master is saved with empty value
                            statementBuilder.append(" , ").append(menuFields[ii].columnName).append("=NULL ");
                            isUpdateRequired = true;
                        }

                    } else if (fieldVal2 == null || !fieldVal2.equals(fieldVal1)) {
                        // A staged value that differs from the live value, or has no live value,
                        // is written as a quoted literal with single quotes doubled, so it's
                        // becomes 'it''s'. When the live row does not exist, every non-null column
                        // differs and an UPDATE is still batched; it matches no row, and the
                        // insert below adds the menu instead.
                        statementBuilder.append(" , ").append(menuFields[ii].columnName).append("=").append('\'').append(fieldVal1.replaceAll("'", "''")).append('\'');
                        isUpdateRequired = true;
                    }
                }
                // Rows with no difference add nothing to the batch.
                if (isUpdateRequired) {
                    statementBuilder.append(menuIdWhereClause + rs.getInt("R1_MENU_ID"));
                    statement.addBatch(statementBuilder.toString());
                }
            }
            // The batch runs before the insert below. That insert copies staged rows with no live
            // counterpart using R1.*, which requires con_product_menu_master to have the same
            // columns in the same order as product_menu_master.
            statement.executeBatch();
            //insert menus which are absent in product_menu_master
            statement.execute(" INSERT INTO product_menu_master select R1.* from "
                    + "con_product_menu_master R1 left join product_menu_master  R2  "
                    + "on  R1.product_id=R2.product_id and R1.MENU_ID=R2.MENU_ID  where R2.PRODUCT_ID IS NULL ");

        } finally {

            // Only the statements and the result set are closed here; the connection belongs to
            // the caller.
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (rs != null) {
                rs.close();
            }
            if (statement != null) {
                statement.close();
            }

        }//finally
    }

    /**
     * collects the menu files of all layers and writes the consolidated menu xml
     * @param args
     */
    public static void main(String[] args) {
        try {

            PatchMenuAnalyser patchMenuAnalyser = new PatchMenuAnalyser();
            int argslen = args.length;
            if (argslen != 4) {
                throw new Exception("Usage : PatchMenuAnalyser -prod_dir arg2 -menu_name arg3");
            }
            for (int i = 0; i < argslen; i++) {
                if (args[i].equals("-prod_dir") && args[i + 2].equals("-menu_name")) {
                    // These set static fields, so the -prod_dir value replaces the SetupConfig
                    // default for every later path.
                    baseDir = args[i + 1];
                    menuName = args[i + 3];
                    logger.log(Level.INFO, "PROD-DIR" + baseDir);
                    logger.log(Level.INFO, "MENU NAME" + menuName);
                }
            }
            // Collection must come first, because loadLayers builds the DocumentBuilder and fills
            // the menuFiles that consolidateMenus reads. genMenuQueries is not called here, since
            // it needs a database connection from another caller.
            patchMenuAnalyser.loadLayers(menuName);
            patchMenuAnalyser.consolidateMenus();

        } catch (Exception ex) {
            // Any failure, including duplicate ids or invalid links found during consolidation, is
            // logged and ends the process with exit status 1.
            logger.log(Level.SEVERE, "Exception", ex);
            System.exit(1);
        }
    }

    /**
     * Pairs a column name with the java.sql.Types code that genMenuQueries uses to choose
     * setFloat, setInt or setString; menuFields uses only FLOAT, INTEGER and VARCHAR.
     */
    private class MenuField {

        public String columnName;
        public int sqlType;

        public MenuField(String cname, int ctype) {
            columnName = cname;
            sqlType = ctype;
        }
    }
}
