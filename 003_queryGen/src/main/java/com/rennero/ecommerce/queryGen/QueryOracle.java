/*
 * Produces Oracle text for listing, counting and grouping items, plus fixed analytics-insert and
 * customer-id statements. Columns and view suffixes are chosen by the version stored by
 * setVersion. getQuery formats both select lists on each call, returns one according to the
 * "Y"/"N" flag, and writes the shared newFields and viewVersion fields. getCountQuery and
 * getGroupBy use locals only. getTimeStampValue turns epoch milliseconds into a date-time string.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryOracle implements QueryGenInterface {

	private static final Logger LOGGER = Logger.getLogger(QueryOracle.class
			.getSimpleName());

	private String version = "";

	private String newFields = "";

	private String viewVersion = "";
	
	/**
	 * purchasePrice is a plain column here, so GROUP_BY lists it. The three %s slots take the
	 * extra columns and the two view suffixes.
	 */
	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode, b.packing as packing, b.freeQty as freeQty, b.purchasePrice as purchasePrice, b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

	/**
	 * Manufacturer comes early and bufferStock comes last. Five ? markers here plus one in the
	 * join make six. nvl turns a null shortName, manufacturer or description into a space; nullif
	 * turns a space supplierName into null.
	 */
	private String SEL_ITEMS1 = " b.itemId, b.itemName, b.itemName as variantName,b.itemTimeStamp,? as locationId,nvl(b.shortName,' ') as shortName, nvl(b.manufacturer,' ') as manufacturer, nvl(b.description,' ') as description, nullif(b.supplierName,' ') as supplierName, sum(nvl(b.weightGrams,0)) as weightGrams,"
			+ "max(case when b.locationId = ? then nvl(mrp,0) else b.itemMastMRP end) as mrp,"
			+ " sum(case when b.locationId = ? then nvl(stock,0) else 0 end) as stock,"
			+ " max(case when b.locationId = ? then nvl(saleprice,0) else b.itemMastSalePrice end) as salePrice,"
			+ " nvl(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,"
			+ "sum(case when b.locationId = ? then nvl(bufferStock,0) else 0 end) as bufferStock, ";

	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

	/**
	 * The join has no location condition, so rows from every location are combined.
	 */
	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode, b.iBarU as iBarU ,b.hsnCode as hsnCode, b.packing as packing, b.freeQty as freeQty, b.purchasePrice as purchasePrice, b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

	
	/**
	 * Reports locationId as 0 and sums stock and bufferStock over all locations. mrp uses the
	 * master value only when the largest location mrp is zero or null: 0 and null with a master
	 * value of 60 give 60.
	 */
	private String SEL_SUM_ITEMS1 = "b.itemId,"
			+ " b.itemName, b.itemName as variantName, b.itemTimeStamp, 0 as locationId,"
			+ "nvl(b.shortName,' ') as shortName, nvl(b.manufacturer,' ') as manufacturer, nvl(b.description,' ') as description, nullif(b.supplierName,' ') as supplierName,"
			+ " nvl(sum(b.weightGrams),0) as weightGrams,case when max(nvl(mrp,0)) = 0 then max(nvl(b.itemMastMRP,0)) else max(mrp) end as mrp,"
			+ " sum(nvl(stock,0)) as stock,case when max(nvl(salePrice,0)) = 0 then max(nvl(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice,"
			+ " b.taxpercentage as taxPercentage , b.itemReferenceCode,sum(nvl(bufferStock,0)) as bufferStock,";

	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

	/**
	 * The derived table is left open, so text appended here must close it.
	 */
	private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId, b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";

	private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId, b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Oracle requires every non-aggregated select column to appear here. The %s slot takes the
	 * extra columns added for versions other than "v1".
	 */
	private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, b.shortName, b.description,b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline,b.taxPercentage, b.itemProductType, b.itemTaxType, b.outletId,b.manufacturer,b.itemEANcode, b.iBarU,b.hsnCode, b.packing, b.freeQty, b.purchasePrice, b.discountType, b.discount, b.others, b.recommended, b.supplierName %s ";
	
	/**
	 * sysdate supplies the fourth of ten values, and eight are bound.
	 */
	public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,sysdate,'',?,?,?,?,?)";
	
	/**
	 * Built once per instance, with the database name as prefix.
	 */
	public String CUSTOMER_ID_QUERY = "select MSM_CUSTOMER_ID from "+EcommerceUtil.getDatabaseName()+"med_shop_mast";

	@Override
	public void setVersion(String version) {
		// The version becomes part of view names, so only letters, digits, underscore and dollar
		// are accepted; null is refused.
		if (version == null || !version.matches("[A-Za-z0-9_$]*")) {
			throw new IllegalArgumentException("Invalid version: " + version);
		}
		this.version = version;
	}

	@Override
	public String getQuery(String isLocationSpec) {
		viewVersion = "";

		LOGGER.log(Level.INFO, "version inside the get query" + version);

		// Case-insensitive, so "V1" also matches; any other version, such as "v2", reads
		// vuItemMasterv2 and vuOrderItemListv2.
		if ("v1".equalsIgnoreCase(version)) {
			newFields = "";
			viewVersion = "";

			LOGGER.log(Level.INFO, "inside if clause" + version);
		} else {
			newFields = ", b.uom as uom,b.repackValue as repackValue,b.subItemAppliesOnline as subItemAppliesOnline ";
			viewVersion = version;
			LOGGER.log(Level.INFO, "inside else clause" + version);
		}

		// Both lists are formatted before the flag is checked, so an unknown flag still costs two
		// format calls before null is returned.
		String selItems = String.format(SEL_ITEMS, newFields, viewVersion,
				viewVersion);

		String selSumItems = String.format(SEL_SUM_ITEMS, newFields, viewVersion,
				viewVersion);

		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return selItems;
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return selSumItems;
		} else {
			return null;
		}
	}

	@Override
	public String getCountQuery(String isLocationSpec) {

		String countSelItems;
		String countSelSumItems;
		// Formats into locals and leaves viewVersion untouched, unlike the MySQL and SQL Server
		// classes.
		if ("v1".equalsIgnoreCase(version)) {
			countSelItems = String.format(COUNT_SEL_ITEMS, "", "");

			countSelSumItems = String.format(COUNT_SEL_SUM_ITEMS, "", "");
		} else {
			countSelItems = String.format(COUNT_SEL_ITEMS, version, version);

			countSelSumItems = String.format(COUNT_SEL_SUM_ITEMS, version,
					version);
		}

		// Any flag other than "Y" or "N", null included, gives null.
		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return countSelItems;
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return countSelSumItems;
		} else {
			return null;
		}
	}

	@Override
	public String getGroupBy() {
		String groupBy;
		// Must agree with the version test in getQuery so that the extra select columns are also
		// grouped.
		if ("v1".equalsIgnoreCase(version)) {
			groupBy = String.format(GROUP_BY, "");

		} else {
			groupBy = String.format(GROUP_BY,
					",b.uom,b.repackValue, b.subItemAppliesOnline ");
		}

		return groupBy;
	}

	@Override
	public String getTimeStampValue(String timeStamp) {
		// Expects epoch milliseconds as decimal text; null or non-numeric input throws
		// NumberFormatException.
		Long timeStampValue = Long.parseLong(timeStamp);

		Timestamp timestamp = new java.sql.Timestamp(timeStampValue);

		// Formats in the JVM default time zone with a 24-hour clock, so "0" gives "1970-01-01
		// 00:00:00" when that zone is UTC. A new formatter is built on every call, so no
		// SimpleDateFormat instance is shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return sdf.format(timeStampValue) + "";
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
