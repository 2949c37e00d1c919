/*
 * Builds SQL Server text for reading items from the vuItemMaster and vuOrderItemList views, either
 * for one location or summed over all locations, plus matching count and group-by clauses and two
 * fixed statements. setVersion stores a version that getQuery, getCountQuery and getGroupBy each
 * read to choose the view-name suffix and whether seven extra columns are selected and grouped.
 * The item text runs from the column list to the join condition. getGroupBy's clause completes the
 * aggregation, so its extra columns must match the newFields that getQuery chose for the same
 * version.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMSSQL implements QueryGenInterface {


	private static final Logger LOGGER = Logger.getLogger("QueryMSSQL");
	/**
	 * Starts empty, which is not v1, so until setVersion is called the queries read the unsuffixed
	 * views but still add the extra columns.
	 */
	private String version = "";
	/**
	 * Both this and viewVersion are recomputed from version on each getQuery call (viewVersion
	 * also in getCountQuery), so between calls they only reflect the last call.
	 */
	private String newFields = "";
	private String viewVersion = "";

	/**
	 * Second half of the per-location select: the three %s take newFields and then the view suffix
	 * twice. purchasePrice prefers the bound location's row and falls back to the highest price
	 * over all joined rows when that location has none. The join condition holds the seventh
	 * positional parameter.
	 */
	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId,b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.freeQty as freeQty, isnull(max(case when b.locationId = ? then isnull(purchasePrice,0) end), max(b.purchasePrice)) as purchasePrice, b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended, b.food_type as foodType, b.taxid as taxId, b.rack as rack, b.shelf as shelf, b.imgurl as imageUrl,b.decimalqty as decimalsallowed, b.box as box %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

    /**
     * Holds five positional parameters: the returned locationId and the location compared for mrp,
     * stock, bufferStock and salePrice. Stock counts only the bound location, so stock 4 at
     * location 1 and 6 at location 2, bound to 1, gives 4. mrp and salePrice let other rows'
     * item-master prices into the same max, so a master MRP of 60 beats a location MRP of 50.
     * nullif turns a single-space text value into null.
     */
    private String SEL_ITEMS1 =
			" b.itemId, b.itemName, b.itemName as variantName," +
					" b.itemTimeStamp," +
					"? as locationId," +
					"nullif(b.shortName,' ') as shortName," +
					" nullif(b.description,' ') as description," +
					" nullif(b.detailedDescription,' ') as detailedDescription," +
					" nullif(b.supplierName,' ') as supplierName," +
					" sum(isnull(b.weightGrams,0)) as weightGrams," +
					"max(case when b.locationId = ? then isnull(mrp,0) else b.itemMastMRP end) as mrp," +
					" sum(case when b.locationId = ? then isnull(stock,0) else 0 end) as stock," +
					"sum(case when b.locationId = ? then isnull(bufferStock,0) else 0 end) as bufferStock," +
					" max(case when b.locationId = ? then isnull(saleprice,0) else b.itemMastSalePrice end) as salePrice," +
					" isnull(taxpercentage,0) as taxPercentage," +
					" b.itemreferencecode as itemReferenceCode," +
					"nullif(b.Manufacturer,' ') as manufacturer, ";

	/**
	 * Joined when the instance is built; the %s slots are filled only in getQuery.
	 */
	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

	/**
	 * Second half of the all-locations select, with no positional parameters; purchasePrice uses
	 * the same zero-fallback case as mrp and salePrice.
	 */
	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 "+
			"as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,"+
			"b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth, b.height as height, b.weight as"+
			" weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, "+
			"b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty, "+
			"case when max(isnull(purchasePrice,0)) = 0 then max(isnull(b.purchasePrice,0)) else max(purchasePrice) end as purchasePrice , "+
			"b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"+
			" b.food_type as foodType,b.taxid as taxId, b.rack as rack, b.shelf as shelf, "+
			"b.imgurl as imageUrl,b.decimalqty as decimalsallowed, b.box " +
			"as box %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  " +
			"a.itemReferenceCode = b.itemReferenceCode";

	/**
	 * locationId is the constant 0, and stock and bufferStock sum every location. mrp takes the
	 * highest location price unless that is null or zero, in which case it takes the highest
	 * item-master price: location MRPs null and 0 with master 80 give 80, while 45 and 50 give 50.
	 */
	private String SEL_SUM_ITEMS1 =
			"b.itemId," +
					" b.itemName, b.itemName as variantName," +
					" b.itemTimeStamp," +
					" 0 as locationId," +
					"nullif(b.shortName,' ') as shortName," +
					" nullif(b.description,' ') as description," +
					" nullif(b.detailedDescription,' ') as detailedDescription," +
					" nullif(b.supplierName,' ') as supplierName," +
					" isnull(sum(b.weightGrams),0) as weightGrams," +
					"case when max(isnull(mrp,0)) = 0 then max(isnull(b.itemMastMRP,0)) else max(mrp) end as mrp," +
					" sum(isnull(stock,0)) as stock," +
					" sum(isnull(bufferStock,0)) as bufferStock," +
					" case when max(isnull(salePrice,0)) = 0 then max(isnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice," +
					" b.taxpercentage as taxPercentage , b.itemReferenceCode," +
					"nullif(b.Manufacturer,' ') as manufacturer,";

	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

	/**
	 * Ends inside an open subquery, so appended text has to close the parenthesis. Counts distinct
	 * itemId and outletId pairs, as the select groups by outlet.
	 */
	private String COUNT_SEL_ITEMS =
			"select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join" +
					" vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Same open-subquery shape as COUNT_SEL_ITEMS, but joined on itemReferenceCode alone and with
	 * no location parameter.
	 */
	private String COUNT_SEL_SUM_ITEMS =
			" select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join" +
					" vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * The single %s takes the version's extra columns; purchasePrice, mrp, stock and salePrice are
	 * absent because the selects aggregate them.
	 */
	private String GROUP_BY =
			" group by b.itemId, b.itemName, b.itemReferenceCode," +
					" b.itemTimeStamp, b.shortName, b.description," +
					" b.detailedDescription, b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10," +
					"b.appliesOnline, b.length, b.breadth, b.height, b.weight, " +
					"b.taxPercentage, b.itemProductType, b.itemTaxType," +
					" b.outletId,b.Manufacturer, b.itemEANcode, b.iBarU ," +
					"b.hsnCode, b.packing, b.freeQty," +
					" b.discountType, b.discount," +
					" b.others, b.recommended, b.food_type,b.taxid ,b.rack ,b.imgurl,b.decimalqty," +
					" b.shelf, b.box , b.supplierName  %s ";

	/**
	 * Eight positional parameters; the fourth and fifth values are fixed to server time and an
	 * empty string, so the argument order has to follow the table's column order.
	 */
	public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,GETDATE(),'',?,?,?,?,?)";

	/**
	 * Built once per instance; the database-name prefix is joined to the table name with no
	 * separator, so it must carry its own qualifier punctuation.
	 */
	public String CUSTOMER_ID_QUERY="select msm_customerid from "+ EcommerceUtil.getDatabaseName()+"med_shop_mast";

	@Override
	public void setVersion(String version) {
		// the version is appended to view names, so it may only hold identifier characters
		if (version == null || !version.matches("\\w*")) {
			throw new IllegalArgumentException("Invalid version");
		}
		this.version = version;
	}

	@Override
	public String getQuery(String isLocationSpec) {

		viewVersion = "";
		LOGGER.log(Level.INFO, version);

		// v1 reads the unversioned views without the extra columns
		if ("v1".equalsIgnoreCase(version)) {
			newFields = "";
			viewVersion = "";
		}
		else {
			// Any other version, including empty, adds seven columns and suffixes both view names,
			// so version v2 reads vuItemMasterv2 and vuOrderItemListv2.
			newFields = ", b.uom as uom,b.repackValue as repackValue,"
					+ "b.subItemAppliesOnline as subItemAppliesOnline, b.aliasCode as aliasCode, b.min_Qty as min_Qty, "
					+ "b.max_Qty as max_Qty, b.reOrderQty as reOrderQty ";

			viewVersion = version;
		}

		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_ITEMS, newFields, this.viewVersion, this.viewVersion);
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_SUM_ITEMS, newFields, this.viewVersion, this.viewVersion);
		}
		// Returned for any flag other than Y or N, ignoring case, including null.
		return null;

	}

	@Override
	public String getCountQuery(String isLocationSpec) {
		// Repeats getQuery's suffix choice without touching newFields, so it works after
		// setVersion alone.
		if ("v1".equalsIgnoreCase(version)) {
			viewVersion = "";
		} else {
			viewVersion = version;
		}

		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return String.format(COUNT_SEL_ITEMS, viewVersion, viewVersion);
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(COUNT_SEL_SUM_ITEMS, viewVersion, viewVersion);
		}
		return null;

	}

	@Override
	public String getGroupBy() {
		// Must mirror getQuery: each non-aggregated selected column has to be grouped, so non-v1
		// versions add the same seven columns that newFields selects.
		if ("v1".equalsIgnoreCase(version)) {
			return String.format(GROUP_BY, "");
		}
		else {
			return String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline , "
					+ "b.aliasCode, b.min_Qty , b.max_Qty , b.reOrderQty ");
		}
	}

	@Override
	public String getTimeStampValue(String timeStamp) {
		// Passed through unchanged for this dialect.
		return timeStamp;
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
