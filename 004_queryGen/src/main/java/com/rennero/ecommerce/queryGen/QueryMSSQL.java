/*
 * Builds SQL Server query text that reads items from the vuItemMaster and vuOrderItemList views,
 * with a version suffix added to both view names. setVersion stores the suffix. getQuery,
 * getCountQuery and getGroupBy each read it to choose the view names and whether the extra unit
 * and reorder columns appear, so a version other than the default empty string must be set before
 * they are called. The select text begins at the column list, without a select keyword, and its ?
 * marks are left for the caller to bind. The remaining getters return fixed statements.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMSSQL implements QueryGenInterface{
	private static final Logger LOGGER = Logger.getLogger("QueryMSSQL");

	private String version = "";
	private String newFields = "";
	private String viewVersion = "";

	/**
	 * Second half of the per-location column list. Its %s slots take, in order, the extra columns,
	 * the item master view suffix and the order item view suffix. Its two ? marks bind the
	 * location for purchasePrice and for the join filter, which also keeps rows that have no
	 * location.
	 */
	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,"
			+ "b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, "
			+ "b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth, b.height as height, "
			+ "b.weight as weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, "
			+ "b.outletId as outletId,"
			+ "b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,"
			+ "b.freeQty as freeQty, "
			+ "max(case when b.locationId = ? then isnull(purchasePrice,0) else b.purchasePrice end) as purchasePrice, "
			+ "b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended, b.food_type as foodType,"
			+ " b.rack as rack, b.shelf as shelf, b.box as box %s from vuItemMaster%s a "
			+ "right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode "
			+ "and (locationid = ? or locationId is null)";
	/**
	 * First half of the per-location list, with five ? marks, so SEL_ITEMS needs seven location
	 * values in all. Stock uses a row's own value only when that row's location matches: with
	 * location 3, rows for locations 3 and 7 holding stock 5 and 9 give stock 5, and mrp falls
	 * back to itemMastMRP for the location 7 row. nullif turns a single-space text into null.
	 */
	private String SEL_ITEMS1 = " b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp,"
			+ "? as locationId,nullif(b.shortName,' ') as shortName, "
			+ "nullif(b.description,' ') as description, nullif(b.detailedDescription,' ') as detailedDescription, "
			+ "nullif(b.supplierName,' ') as supplierName, sum(isnull(b.weightGrams,0)) as weightGrams,"
			+ "max(case when b.locationId = ? then isnull(mrp,0) else b.itemMastMRP end) as mrp, "
			+ "sum(case when b.locationId = ? then isnull(stock,0) else 0 end) as stock,"
			+ "sum(case when b.locationId = ? then isnull(bufferStock,0) else 0 end) as bufferStock,"
			+ " max(case when b.locationId = ? then isnull(saleprice,0) else b.itemMastSalePrice end) as salePrice, "
			+ "isnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,"
			+ "nullif(b.Manufacturer,' ') as manufacturer, ";
	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;
	
	/**
	 * Summed variant across all locations, with no ? marks and the same three %s slots as
	 * SEL_ITEMS2.
	 */
	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,"
			+ "b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,"
			+ "b.Cat10 as Cat10,b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth, "
			+ "b.height as height, b.weight as weight, b.itemProductType as itemProductType, "
			+ "b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode,"
			+ " b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty, "
			+ "case when max(isnull(purchasePrice,0)) = 0 then max(isnull(b.purchasePrice,0)) else max(purchasePrice)"
			+ " end as purchasePrice , b.discountType as discountType, b.discount as discount, b.others as others, "
			+ "b.recommended as recommended, b.food_type as foodType, b.rack as rack, b.shelf as shelf, b.box "
			+ "as box %s from vuItemMaster%s a right join "
			+ "vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";
	/**
	 * mrp and salePrice take the largest per-row value and fall back to the master price only when
	 * that largest value is 0. For example, mrp rows holding null and 0 give 0, so the largest
	 * itemMastMRP, such as 120, is used. Location is reported as 0.
	 */
	private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp, "
			+ "0 as locationId,nullif(b.shortName,' ') as shortName, "
			+ "nullif(b.description,' ') as description, nullif(b.detailedDescription,' ') as detailedDescription, "
			+ "nullif(b.supplierName,' ') as supplierName, isnull(sum(b.weightGrams),0) as weightGrams,"
			+ "case when max(isnull(mrp,0)) = 0 then max(isnull(b.itemMastMRP,0)) else max(mrp) end as mrp, "
			+ "sum(isnull(stock,0)) as stock, sum(isnull(bufferStock,0)) as bufferStock, "
			+ "case when max(isnull(salePrice,0)) = 0 then max(isnull(b.itemMastSalePrice,0)) else max(salePrice) "
			+ "end as salePrice, b.taxpercentage as taxPercentage , b.itemReferenceCode,"
			+ "nullif(b.Manufacturer,' ') as manufacturer,";
	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

	/**
	 * Counts distinct items. Both %s slots take the view suffix. The text ends inside an open
	 * derived table, so whatever is appended has to close its parenthesis.
	 */
	private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId from "
			+ "vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  "
			+ "a.itemReferenceCode = b.itemReferenceCode ";
	/**
	 * Unlike COUNT_SEL_ITEMS, this joins the views on itemReferenceCode alone.
	 */
	private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId from "
			+ "vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Lists the non-aggregated columns of the select texts. The %s takes the versioned columns
	 * that getGroupBy adds, matching newFields in getQuery.
	 */
	private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, "
			+ "b.shortName, b.description, b.detailedDescription, b.Cat1,b.Cat2,b.Cat3,"
			+ "b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline, b.length, b.breadth, b.height, b.weight,"
			+ " b.taxPercentage, b.itemProductType, b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.iBarU "
			+ ",b.hsnCode, b.packing, b.freeQty, b.discountType, b.discount, b.others, b.recommended, "
			+ "b.food_type, b.rack , b.shelf, b.box , b.supplierName  %s ";
	
	/**
	 * Eight ? marks bind the caller's values. The fourth column is the server's current time from
	 * GETDATE, and the fifth is an empty string.
	 */
	public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,GETDATE(),'',?,?,?,?,?)";
	/**
	 * The database name is read from EcommerceUtil once per instance and put directly in front of
	 * the table name.
	 */
	public String CUSTOMER_ID_QUERY = "select msm_customerid from "+EcommerceUtil.getDatabaseName()+"med_shop_mast";

	/**
	 * Only null or text made of letters, digits and underscores is accepted, because the value is
	 * pasted into view names. Any other text throws IllegalArgumentException and leaves the
	 * previous version in place.
	 */
	@Override
	public void setVersion(String version) {
		if (version != null && !version.matches("[A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Invalid version: " + version);
		}
		this.version = version;
	}

	/**
	 * Returns location-specific text for "Y", summed text for "N", and null for anything else,
	 * with the flag matched in either case. Version "v1", in any case, uses the plain view names
	 * without extra columns. Any other version, for example "v2", reads vuItemMasterv2 and
	 * vuOrderItemListv2 and adds seven columns.
	 */
	@Override
	public String getQuery(String isLocationSpec) {
		viewVersion = "";
		LOGGER.log(Level.INFO,version);
		if ("v1".equalsIgnoreCase(version)){
			newFields = "";
			viewVersion = "";
		}else{
			newFields = ", b.uom as uom,b.repackValue as repackValue," +
						"b.subItemAppliesOnline as subItemAppliesOnline, " +
						"b.aliasCode as aliasCode, b.min_Qty as min_Qty, b.max_Qty as max_Qty, " +
						"b.reOrderQty as reOrderQty ";
			viewVersion = version;
		}
		// Arguments follow the %s order: extra columns, then the master suffix, then the order
		// item suffix.
		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_ITEMS, newFields, viewVersion, viewVersion);
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_SUM_ITEMS, newFields, viewVersion, viewVersion);
		}else{
			return null;
		}
	}

	/**
	 * Applies the same version rule as getQuery but only sets viewVersion, because the count texts
	 * have no column slot.
	 */
	@Override
	public String getCountQuery(String isLocationSpec) {
		if ("v1".equalsIgnoreCase(version))
			viewVersion = "";
		else
			viewVersion = version;
		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return String.format(COUNT_SEL_ITEMS, viewVersion, viewVersion);
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(COUNT_SEL_SUM_ITEMS, viewVersion, viewVersion);
		}else{
			return null;
		}
	}
	
	/**
	 * The same version rule picks the columns, so the grouped columns match the extra columns that
	 * getQuery selects.
	 */
	@Override
	public String getGroupBy(){
		if ("v1".equalsIgnoreCase(version))
			return String.format(GROUP_BY, "");
		else
			return String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline , b.aliasCode, b.min_Qty , b.max_Qty , b.reOrderQty ");
	}
	
	/**
	 * The timestamp is returned unchanged, with no conversion for this database.
	 */
	@Override
	public String getTimeStampValue(String timeStamp){
		return timeStamp;
	}
	
	@Override
	public String getLogQuery(){
		return LOG_ORDER;
	}
	
	@Override
	public String getCustomerIdQuery(){
		return CUSTOMER_ID_QUERY;
	}
}
