/*
 * Builds MySQL text fragments for the same item stock lookup with the same calling pattern:
 * setVersion first, then getQuery with getGroupBy for the select and getCountQuery for the count.
 * Compared with the SQL Server form it uses ifnull, adds a storePickup column, selects
 * purchasePrice ungrouped, and cross joins a derived table that sets the @rownum session variable
 * to 0. Non-v1 versions add three extra columns, and a flag other than Y or N yields null.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMySQL implements QueryGenInterface {

	private static final Logger LOGGER = Logger.getLogger("QueryMySQL");
	/**
	 * Empty until setVersion runs; empty fails the v1 test, so it gets the extra columns with
	 * unsuffixed view names.
	 */
	private String version = "";
	private String newFields = "";
	/**
	 * Suffix for both view names, shared by getQuery and getCountQuery and rewritten by each call.
	 */
	private String viewVersion = "";

	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,"
			+ "b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,"
			+ " b.appliesOnline as appliesOnline, "
			+ "b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, "
			+ "b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, "
			+ "b.storePickup as storePickup, "
			+ "b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,"
			+ "b.packing as packing,"
			+ "b.freeQty as freeQty, "
			+ "b.purchasePrice as purchasePrice, b.discountType as discountType, "
			+ "b.discount as discount, "
			+ "b.others as others, "
			+ "b.recommended as recommended %s from (select @rownum:=0) as z, vuItemMaster%s a right join vuOrderItemList%s b on "
			+ "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

	/**
	 * Six ? placeholders in all, bound in text order: the echoed location id, mrp, stock,
	 * bufferStock and salePrice, then the join's location in the second half. Stock elsewhere
	 * counts as 0, mrp and salePrice fall back to item master values, and a null shortName becomes
	 * a single space.
	 */
	private String SEL_ITEMS1 = " b.itemId, b.itemName,b.itemName as variantName,b.itemTimeStamp,? as locationId,ifnull(b.shortName,' ') as shortName,"
			+ " ifnull(b.description,' ') as description, nullif(b.supplierName,' ') as supplierName, sum(ifnull(b.weightGrams,0)) as weightGrams,max(case when b.locationId = ? then ifnull(mrp,0) else b.itemMastMRP end) as mrp,"
			+ " sum(case when b.locationId = ? then ifnull(stock,0) else 0 end) as stock,"
			+ "sum(case when b.locationId = ? then ifnull(bufferStock,0) else 0 end) as bufferStock, "
			+ "max(case when b.locationId = ? then ifnull(saleprice,0) else b.itemMastSalePrice end) as salePrice, "
			+ "ifnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,ifnull(b.Manufacturer,' ') as manufacturer, ";

	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

	/**
	 * All-location form: no placeholders and no location filter in the join.
	 */
	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,"
			+ "b.appliesOnline as appliesOnline, "
			+ "b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, "
			+ "b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, "
			+ "b.storePickup as storePickup, "
			+ "b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,"
			+ "b.packing as packing,"
			+ "b.FreeQty as freeQty, "
			+ "b.purchasePrice as purchasePrice, b.discountType as discountType, "
			+ "b.discount as discount, "
			+ "b.others as others, "
			+ "b.recommended as recommended %s from (select @rownum:=0) as z, vuItemMaster%s a right join vuOrderItemList%s b on "
			+ "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

	/**
	 * mrp and salePrice take the largest value, falling back to the item master value when that is
	 * 0; rows with salePrice 0 and 30 give 30.
	 */
	private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName,b.itemName as variantName, b.itemTimeStamp, 0 as locationId,ifnull(b.shortName,' ') as shortName,"
			+ " ifnull(b.description,' ') as description, nullif(b.supplierName,' ') as supplierName, ifnull(sum(b.weightGrams),0) as weightGrams,case when max(ifnull(mrp,0)) = 0 then max(ifnull(b.itemMastMRP,0)) else max(mrp) end as mrp,"
			+ " sum(ifnull(stock,0)) as stock,sum(ifnull(bufferStock,0)) as bufferStock,"
			+ "case when max(ifnull(salePrice,0)) = 0 then max(ifnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice, "
			+ "b.taxpercentage as taxPercentage , b.itemReferenceCode,ifnull(b.Manufacturer,' ') as manufacturer,";

	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

	private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId,b.outletId from "
			+ "vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Joins on itemReferenceCode only and leaves its derived table open for the caller to close
	 * and alias.
	 */
	private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId,b.outletId"
			+ " from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Lists storePickup and purchasePrice because this select returns both unaggregated; the %s
	 * takes the extra columns for non-v1 versions.
	 */
	private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, "
			+ "b.itemTimeStamp, b.shortName, b.description,b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,"
			+ "b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline, b.length, b.breadth, b.height, b.weight, b.taxPercentage, b.itemProductType, "
			+ "b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.storePickup, b.iBarU, b.hsnCode, b.packing,"
			+ " b.freeQty, b.purchasePrice, b.discountType, b.discount, b.others, b.recommended, b.supplierName %s ";

	/**
	 * Ten positional values: eight placeholders, now() fourth and an empty string fifth, so
	 * binding must follow the table's column order.
	 */
	public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,now(),'',?,?,?,?,?)";

	/**
	 * Joined to the database name with nothing between, so any separator must come from
	 * getDatabaseName.
	 */
	public String CUSTOMER_ID_QUERY = "select MSM_CUSTOMER_ID from " + EcommerceUtil.getDatabaseName()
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
		if ("v1".equalsIgnoreCase(version)) {
			newFields = "";
			viewVersion = "";
		} else {
			// Three extra columns, matching the ones getGroupBy appends.
			newFields = ", b.uom as uom,b.repackValue as repackValue,"
					+ "b.subItemAppliesOnline as subItemAppliesOnline ";
			viewVersion = version;
		}
		// A null flag or any flag other than Y or N returns null.
		if ("Y".equalsIgnoreCase(is_location_specifc)) {
			return String.format(SEL_ITEMS, newFields, viewVersion, viewVersion);

		} else if ("N".equalsIgnoreCase(is_location_specifc)) {
			return String.format(SEL_SUM_ITEMS, newFields, viewVersion, viewVersion);

		}

		return null;
	}

	@Override
	public String getCountQuery(String is_location_specifc) {
		// Sets the shared suffix as getQuery does; newFields is left untouched.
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
		// Must see the same version as getQuery so both list the same extra columns.
		if ("v1".equalsIgnoreCase(version)) {
			return String.format(GROUP_BY, "");
		} else {
			return String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline ");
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
