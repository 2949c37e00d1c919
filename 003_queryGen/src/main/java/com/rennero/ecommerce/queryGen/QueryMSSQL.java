/*
 * Produces SQL Server text for listing, counting and grouping items, plus fixed analytics-insert
 * and customer-id statements. The query, count and group-by getters read the version last stored
 * by setVersion. "v1" picks the plain views. Any other value is appended to the view names and
 * adds uom, repackValue and subItemAppliesOnline. getQuery and getCountQuery also rewrite the
 * shared newFields and viewVersion fields on each call.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMSSQL implements QueryGenInterface {

	private static final Logger LOGGER = Logger
			.getLogger(QueryMSSQL.class.getSimpleName());

	/**
	 * The empty default is not "v1", so without a setVersion call the extra columns are used with
	 * unsuffixed views.
	 */
	private String version = "";

	private String newFields = "";

	private String viewVersion = "";
	
	/**
	 * Its three %s slots take the extra columns, then the vuItemMaster suffix, then the
	 * vuOrderItemList suffix; a literal percent sign here would need %%. purchasePrice prefers the
	 * bound location and otherwise falls back to the highest price: 10 at location 3 and 12 at
	 * location 5 give 12 for location 7.
	 */
	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId,b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.freeQty as freeQty, isnull(max(case when b.locationId = ? then isnull(purchasePrice,0) end), max(b.purchasePrice)) as purchasePrice, b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

	/**
	 * Holds no select keyword. Together with SEL_ITEMS2 the text carries seven ? markers: five
	 * here, one in purchasePrice, then one in the join. Stock sums only rows of the bound
	 * location. mrp keeps the larger of the location value and the other rows' master value, so 40
	 * and 45 give 45.
	 */
	private String SEL_ITEMS1 = " b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp,? as locationId,nullif(b.shortName,' ') as shortName, nullif(b.description,' ') as description, nullif(b.supplierName,' ') as supplierName, sum(isnull(b.weightGrams,0)) as weightGrams,"
			+ "max(case when b.locationId = ? then isnull(mrp,0) else b.itemMastMRP end) as mrp,"
			+ " sum(case when b.locationId = ? then isnull(stock,0) else 0 end) as stock,"
			+ "sum(case when b.locationId = ? then isnull(bufferStock,0) else 0 end) as bufferStock,"
			+ " max(case when b.locationId = ? then isnull(saleprice,0) else b.itemMastSalePrice end) as salePrice,"
			+ " isnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,"
			+ "nullif(b.Manufacturer,' ') as manufacturer, ";

	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty, case when max(isnull(purchasePrice,0)) = 0 then max(isnull(b.purchasePrice,0)) else max(purchasePrice) end as purchasePrice , b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

	/**
	 * Totals every location and reports locationId as 0. mrp falls back to the master price only
	 * when the largest location mrp is zero or null: mrp values of null and 0 with a master price
	 * of 50 give 50.
	 */
	private String SEL_SUM_ITEMS1 = "b.itemId,"
			+ " b.itemName, b.itemName as variantName, b.itemTimeStamp, 0 as locationId,"
			+ "nullif(b.shortName,' ') as shortName, nullif(b.description,' ') as description, nullif(b.supplierName,' ') as supplierName,"
			+ " isnull(sum(b.weightGrams),0) as weightGrams,case when max(isnull(mrp,0)) = 0 then max(isnull(b.itemMastMRP,0)) else max(mrp) end as mrp,"
			+ " sum(isnull(stock,0)) as stock, sum(isnull(bufferStock,0)) as bufferStock, case when max(isnull(salePrice,0)) = 0 then max(isnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice,"
			+ " b.taxpercentage as taxPercentage , b.itemReferenceCode,nullif(b.Manufacturer,' ') as manufacturer,";

	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

	/**
	 * The derived table stays open after the join, so text appended here must close the
	 * parenthesis.
	 */
	private String COUNT_SEL_ITEMS = "select count(*) as count from "
			+ "(select distinct b.itemId,b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * This count joins on itemReferenceCode alone and counts distinct itemId and outletId pairs.
	 */
	private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Names every ungrouped b column, because SQL Server rejects select columns that are neither
	 * grouped nor aggregated. purchasePrice is left out because both select lists aggregate it.
	 */
	private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, b.shortName, b.description,b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline,b.taxPercentage, b.itemProductType, b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.iBarU ,b.hsnCode, b.packing, b.freeQty, b.discountType, b.discount, b.others, b.recommended, b.supplierName  %s ";

	/**
	 * Ten values with eight markers; the fourth is the server clock and the fifth an empty string.
	 */
	public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,GETDATE(),'',?,?,?,?,?)";

	public String CUSTOMER_ID_QUERY = "select msm_customerid from "+EcommerceUtil.getDatabaseName()+"med_shop_mast";
	
	@Override
	public void setVersion(String version) {
		// The version is spliced into view names, so null and any other characters are refused.
		if (version == null || !version.matches("[A-Za-z0-9_$]*")) {
			throw new IllegalArgumentException("Invalid version: " + version);
		}
		this.version = version;
	}

	@Override
	public String getQuery(String isLocationSpec) {
		
		viewVersion = "";
		
		LOGGER.log(Level.INFO, version);

		// Case-insensitive, so "V1" also matches; "v2" instead yields vuItemMasterv2 and
		// vuOrderItemListv2.
		if ("v1".equalsIgnoreCase(version)) {
			newFields = "";
			viewVersion = "";
		} else {
			newFields = ", b.uom as uom,b.repackValue as repackValue,b.subItemAppliesOnline as subItemAppliesOnline ";
			viewVersion = version;

		}

		// Any value other than "Y" or "N", null included, gives null.
		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_ITEMS, newFields, viewVersion,
					viewVersion);
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_SUM_ITEMS, newFields, viewVersion,
					viewVersion);
		} else {
			return null;
		}
	}

	@Override
	public String getCountQuery(String isLocationSpec) {
		
		if ("v1".equalsIgnoreCase(version)) {
			viewVersion = "";
		} else {
			viewVersion = version;
		}

		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			
			return String.format(COUNT_SEL_ITEMS, viewVersion , viewVersion);
			
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(COUNT_SEL_SUM_ITEMS, viewVersion , viewVersion);
		} else {
			return null;
		}
	}

	@Override
	public String getGroupBy() {
		// Must add the same columns that getQuery adds for this version, or the extra select
		// columns are left ungrouped.
		if ("v1".equalsIgnoreCase(version)) {
			return String.format(GROUP_BY, "");

		} else {
			return String.format(GROUP_BY,
					",b.uom,b.repackValue, b.subItemAppliesOnline ");
		}
	}

	@Override
	public String getTimeStampValue(String timeStamp) {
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
