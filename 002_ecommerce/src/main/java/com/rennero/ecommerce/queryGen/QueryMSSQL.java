/*
 * Builds SQL Server text fragments for an item stock lookup over the vuItemMaster and
 * vuOrderItemList views, plus a fixed insert statement and a customer id query. setVersion stores
 * the API version, and getQuery, getCountQuery and getGroupBy each read it, so it should be called
 * first; otherwise the version stays empty. getQuery returns a column list and from clause with no
 * leading select keyword, and getGroupBy returns the matching group by clause, so the caller joins
 * the pieces. A Y flag gives per-location values with JDBC placeholders, an N flag sums over all
 * locations, and any other flag gives null.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMSSQL implements QueryGenInterface {

	private static final Logger LOGGER = Logger.getLogger("QueryMSSQL");
	/**
	 * Empty until setVersion runs; an empty value fails the v1 test, so it gets the extra columns
	 * with the unsuffixed view names.
	 */
	private String version = "";
	/**
	 * Extra column text placed by getQuery at the first %s of the select; empty for v1.
	 */
	private String newFields = "";
	/**
	 * Suffix for both view names, rewritten by getQuery and getCountQuery on each call; version v2
	 * gives vuItemMasterv2 and vuOrderItemListv2.
	 */
	private String viewVersion = "";

	/**
	 * Second half of the per-location select. Purchase price comes from a row of the requested
	 * location, and falls back to the largest purchase price in the group when no row matches that
	 * location. The three %s take the extra columns and then the view suffix twice. The join keeps
	 * rows for the location or with no location.
	 */
	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,"
			+ "b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,"
			+ " b.appliesOnline as appliesOnline, "
			+ "b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, "
			+ "b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId,"
			+ "b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,"
			+ "b.packing as packing,"
			+ "b.freeQty as freeQty, "
			+ "isnull(max(case when b.locationId = ? then isnull(purchasePrice,0) end), max(b.purchasePrice)) as purchasePrice, "
			+ "b.discountType as discountType, "
			+ "b.discount as discount, "
			+ "b.others as others, "
			+ "b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b on "
			+ "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

	/**
	 * First half of the per-location select, ending in a comma so the second half continues the
	 * column list. The two halves hold seven ? placeholders, bound in text order: the location id
	 * echoed as a column, then mrp, stock, bufferStock and salePrice, then purchase price and the
	 * join. Stock from other locations counts as 0, while mrp and salePrice fall back to the item
	 * master values.
	 */
	private String SEL_ITEMS1 = " b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp,? as locationId,nullif(b.shortName,' ') as shortName,"
			+ " nullif(b.description,' ') as description, nullif(b.supplierName,' ') as supplierName, sum(isnull(b.weightGrams,0)) as weightGrams,max(case when b.locationId = ? then isnull(mrp,0) else b.itemMastMRP end) as mrp,"
			+ " sum(case when b.locationId = ? then isnull(stock,0) else 0 end) as stock,"
			+ "sum(case when b.locationId = ? then isnull(bufferStock,0) else 0 end) as bufferStock, "
			+ "max(case when b.locationId = ? then isnull(saleprice,0) else b.itemMastSalePrice end) as salePrice, "
			+ "isnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,nullif(b.Manufacturer,' ') as manufacturer, ";

	/**
	 * Instance fields initialise in text order, so both halves must be declared above this line or
	 * they would be joined as null.
	 */
	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

	/**
	 * Second half of the all-location select: it has no ? placeholders and no location filter in
	 * its join, and its three %s are filled as in the per-location form.
	 */
	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,"
			+ "b.appliesOnline as appliesOnline, "
			+ "b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, "
			+ "b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, "
			+ "b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,"
			+ "b.packing as packing,"
			+ "b.FreeQty as freeQty, "
			+ "case when max(isnull(purchasePrice,0)) = 0 then max(isnull(b.purchasePrice,0)) else max(purchasePrice) end as purchasePrice , "
			+ "b.discountType as discountType, "
			+ "b.discount as discount, "
			+ "b.others as others, "
			+ "b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b on "
			+ "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

	/**
	 * Location is fixed at 0 and stock is summed over every row. mrp and salePrice take the
	 * largest value but fall back to the item master value when that is 0; rows with mrp 0 and 45
	 * give 45, rows with 0 and null give the item master mrp.
	 */
	private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp, 0 as locationId,nullif(b.shortName,' ') as shortName,"
			+ " nullif(b.description,' ') as description, nullif(b.supplierName,' ') as supplierName, isnull(sum(b.weightGrams),0) as weightGrams,case when max(isnull(mrp,0)) = 0 then max(isnull(b.itemMastMRP,0)) else max(mrp) end as mrp,"
			+ " sum(isnull(stock,0)) as stock, sum(isnull(bufferStock,0)) as bufferStock, "
			+ "case when max(isnull(salePrice,0)) = 0 then max(isnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice, "
			+ "b.taxpercentage as taxPercentage , b.itemReferenceCode,nullif(b.Manufacturer,' ') as manufacturer,";

	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

	/**
	 * Opens a derived table that is not closed here, so appended text must close and alias it.
	 * Counts distinct itemId and outletId pairs, as the select groups by outlet.
	 */
	private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId,b.outletId from "
			+ "vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Joins on itemReferenceCode only, and like the per-location count leaves its derived table
	 * open for the caller to close and alias.
	 */
	private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Lists every unaggregated column of both selects; the %s takes the extra columns for non-v1
	 * versions, so a column added to a select must also be added here or SQL Server rejects the
	 * query.
	 */
	private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, "
			+ "b.itemTimeStamp, b.shortName, b.description,b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,"
			+ "b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline, b.length, b.breadth, b.height, b.weight, b.taxPercentage, b.itemProductType, "
			+ "b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.iBarU ,b.hsnCode, b.packing,"
			+ " b.freeQty, b.discountType, b.discount, b.others, b.recommended, b.supplierName  %s ";

	/**
	 * Positional insert of ten values: eight placeholders, server time from GETDATE() fourth and
	 * an empty string fifth, so binding must follow the table's column order.
	 */
	public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,GETDATE(),'',?,?,?,?,?)";

	/**
	 * Built once per instance; the database name is joined to the table name with nothing between,
	 * so any separator must come from getDatabaseName.
	 */
	public String CUSTOMER_ID_QUERY = "select msm_customerid from " + EcommerceUtil.getDatabaseName()
			+ "med_shop_mast";

	@Override
	public void setVersion(String apiVersion) {
		// the version is appended to view names, so it may only hold identifier characters
		if (apiVersion == null || !apiVersion.matches("\\w*")) {
			throw new IllegalArgumentException("Invalid version");
		}
		this.version = apiVersion;
	}

	@Override
	public String getQuery(String is_location_specifc) {
		viewVersion = "";
		LOGGER.log(Level.INFO, version);
		// Matched ignoring case, so V1 also selects the base views and no extra columns.
		if ("v1".equalsIgnoreCase(version)) {
			newFields = "";
			viewVersion = "";
		} else {
			// Seven extra columns, the same ones getGroupBy appends for non-v1 versions.
			newFields = ", b.uom as uom,b.repackValue as repackValue,"
					+ "b.subItemAppliesOnline as subItemAppliesOnline, "
					+ "b.aliasCode as aliasCode, b.min_Qty as min_Qty, "
					+ "b.max_Qty as max_Qty, b.reOrderQty as reOrderQty ";
			viewVersion = version;
		}
		// A null flag or any flag other than Y or N falls through and returns null.
		if ("Y".equalsIgnoreCase(is_location_specifc)) {
			return String.format(SEL_ITEMS, newFields, viewVersion, viewVersion);
		} else if ("N".equalsIgnoreCase(is_location_specifc)) {
			return String.format(SEL_SUM_ITEMS, newFields, viewVersion, viewVersion);
		}
		return null;
	}

	@Override
	public String getCountQuery(String is_location_specifc) {
		// Sets the shared view suffix the same way getQuery does, but leaves newFields as it is,
		// since counts select no extra columns.
		if ("v1".equalsIgnoreCase(version)) {
			viewVersion = "";
		} else {
			viewVersion = version;
		}

		if ("Y".equalsIgnoreCase(is_location_specifc)) {
			return String.format(COUNT_SEL_ITEMS, viewVersion, viewVersion);
		} else if ("N".equalsIgnoreCase(is_location_specifc)) {
			return String.format(COUNT_SEL_SUM_ITEMS, viewVersion, viewVersion);
		}
		return null;
	}

	@Override
	public String getGroupBy() {
		// Must see the same version as getQuery so the group by lists exactly the columns the
		// select returns.
		if ("v1".equalsIgnoreCase(version)) {
			return String.format(GROUP_BY, "");
		} else {
			return String.format(GROUP_BY,
					",b.uom,b.repackValue, b.subItemAppliesOnline , b.aliasCode, b.min_Qty , b.max_Qty , b.reOrderQty ");
		}

	}

	@Override
	public String getTimeStampValue(String currentTimeStamp) {
		return currentTimeStamp;
	}

	@Override
	public String getLogQuery() {
		return LOG_ORDER;
	}

	@Override
	public String getCustomerIdQuery() {
		return CUSTOMER_ID_QUERY;
	}
}
