/*
 * Builds a small product folder under web/WEB-INF, runs PatchMenuAnalyser on it with -prod_dir and
 * -menu_name, and checks the printed report, the written file and the value in element 0 of the
 * run's result. A layer's modules.xml lists modules whose sqlscript folder holds the named menu
 * file, while an externalapp layer names its own menu file inside its folder. The menus are merged
 * into consolidated_menus.xml under RenneRoHQ/sqlscript/output.
 */
package com.rennero.raymedi.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.testsupport.Tool;

class PatchMenuAnalyserTest {

	/**
	 * Creates any missing parent folders first, so a single call can lay down a deeply nested
	 * file.
	 */
	private static void write(Path p, String text) throws Exception {
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes());
	}

	@Test
	void consolidatesTheMenusAndFlagsADuplicateId(@TempDir Path prod) throws Exception {
		Path inf = prod.resolve("web/WEB-INF");
		// The stock layer is reached through its modules.xml, while pos has type externalapp and
		// points straight at menus.xml in its own folder.
		write(inf.resolve("layers.xml"), "<layers><layer id='stock'/><layer id='pos' type='externalapp' menufile='menus.xml'/></layers>");
		write(inf.resolve("stock/modules.xml"), "<modules><module id='grn'/></modules>");
		// MENU_ID 11 is used here and again in pos/menus.xml with another link; that clash is the
		// duplicate the report must show.
		write(inf.resolve("stock/grn/sqlscript/product_menu_master.xml"), "<menus><menu MENU_ID='10' PRODUCT_ID='5' MENU_LINK='#firsttab#' PARENT_ID='0'/>"
				+ "<menu MENU_ID='11' PRODUCT_ID='5' MENU_LINK='grn.do' PARENT_ID='10'/></menus>");
		write(inf.resolve("pos/menus.xml"), "<menus><menu MENU_ID='11' PRODUCT_ID='5' MENU_LINK='sale.do' PARENT_ID='0'/></menus>");
		// The output folder has to exist beforehand; the second test leaves it out and expects the
		// failing "1".
		Files.createDirectories(inf.resolve("RenneRoHQ/sqlscript/output"));

		String[] r = Tool.run(prod.toFile(), PatchMenuAnalyser.class, "-prod_dir", prod.toString(), "-menu_name", "product_menu_master.xml");
		assertEquals("1", r[0], r[1]);
		// Paths in the report are relative to the product folder, with the module's menu file
		// listed before the externalapp one.
		assertTrue(r[1].contains("Duplicate entries available are\n{11=[/web/WEB-INF/stock/grn/sqlscript/product_menu_master.xml, /web/WEB-INF/pos/menus.xml]}"), r[1]);
		String menus = new String(Files.readAllBytes(inf.resolve("RenneRoHQ/sqlscript/output/consolidated_menus.xml")));
		// Both menus with id 11 stay in the consolidated file; the duplicate is only flagged in
		// the report.
		assertTrue(menus.contains("MENU_ID=\"10\"") && menus.contains("MENU_LINK=\"grn.do\"") && menus.contains("MENU_LINK=\"sale.do\""), menus);
	}

	@Test
	void failsWhenTheOutputFolderIsMissing(@TempDir Path prod) throws Exception {
		Path inf = prod.resolve("web/WEB-INF");
		write(inf.resolve("layers.xml"), "<layers><layer id='pos' type='externalapp' menufile='menus.xml'/></layers>");
		write(inf.resolve("pos/menus.xml"), "<menus><menu MENU_ID='11' PRODUCT_ID='5' MENU_LINK='sale.do' PARENT_ID='0'/></menus>");

		String[] r = Tool.run(prod.toFile(), PatchMenuAnalyser.class, "-prod_dir", prod.toString(), "-menu_name", "product_menu_master.xml");
		// Same "1" as the duplicate case, here with a single menu and no output folder.
		assertEquals("1", r[0], r[1]);
	}
}
