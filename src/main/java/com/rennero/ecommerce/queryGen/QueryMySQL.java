/*
 * Builds MySQL text for reading items from the vuItemMaster and vuOrderItemList views, either for
 * one location or summed over all locations, together with matching count and group-by clauses and
 * two fixed statements. setVersion stores a version that getQuery, getCountQuery and getGroupBy
 * read to pick the view-name suffix and whether seven extra columns are selected and grouped. The
 * item text runs from the column list to the join condition, so getGroupBy's clause has to follow
 * it with the same extra columns that getQuery selected for that version.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMySQL implements QueryGenInterface {

	private static final Logger LOGGER = Logger.getLogger("QueryMySQL");
	/**
	 * An empty default counts as non-v1, so the extra columns are added while the unsuffixed views
	 * are read.
	 */
	private String version = "";
	private String newFields = "";
	private String viewVersion = "";

	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
			+ "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.length as"
			+ " length, b.breadth as breadth, b.height as height, b.weight as weight, b.itemProductType as itemProductType,"
			+ " b.itemTaxType as itemTaxType, b.outletId as outletId, b.storePickup as storePickup, b.itemEANcode as itemEANcode,"
			+ " b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.freeQty as freeQty, b.purchasePrice as purchasePrice,"
			+ " b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"
			+ "b.food_type as foodType,b.taxId as taxId, b.rack as rack, b.shelf as shelf,b.imgurl as imageUrl,b.decimalqty as decimalsallowed, b.box "
			+ "as box %s from (select @rownum:=0) as z, vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid "
			+ "and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";
	
    /**
     * Five positional parameters give six in all: the returned locationId and the location
     * compared for mrp, stock, bufferStock and salePrice. Stock 3 at location 1 and 7 at location
     * 2, bound to 1, gives 3. ifnull returns a single space for a null short name, description,
     * detailed description or manufacturer, while supplierName uses nullif and turns a single
     * space into null.
     */
    private String SEL_ITEMS1 =
			" b.itemId, b.itemName,b.itemName as variantName,b.itemTimeStamp,? as locationId,ifnull(b.shortName,' ') as shortName,"
			+ " ifnull(b.description,' ') as description, ifnull(b.detailedDescription,' ') as detailedDescription,"
			+ " nullif(b.supplierName,' ') as supplierName, sum(ifnull(b.weightGrams,0)) as weightGrams,max(case when b.locationId = ?"
			+ " then ifnull(mrp,0) else b.itemMastMRP end) as mrp,"
			+ " sum(case when b.locationId = ? then ifnull(stock,0) else 0 end) as stock,"
			+ "sum(case when b.locationId = ? then ifnull(bufferStock,0) else 0 end) as bufferStock,"
			+ " max(case when b.locationId = ? then ifnull(saleprice,0) else b.itemMastSalePrice end) as salePrice,"
			+ " ifnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,"
			+ "ifnull(b.Manufacturer,' ') as manufacturer, ";

	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
			+ "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, b.length as length,"
			+ " b.breadth as breadth, b.height as height, b.weight as weight, b.itemProductType as itemProductType,"
			+ " b.itemTaxType as itemTaxType, b.outletId as outletId, b.storePickup as storePickup, b.itemEANcode as itemEANcode,"
			+ " b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty, b.purchasePrice as purchasePrice,"
			+ " b.discountType as discountType, b.discount as discount, b.others as others, "
			+ "b.recommended as recommended,b.food_type as foodType,b.taxId as taxId, b.rack as rack, b.shelf as shelf,"
			+ "b.imgurl as imageUrl,b.decimalqty as decimalsallowed, b.box as box "
			+ "%s from (select @rownum:=0) as z, vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid "
			+ "and  a.itemReferenceCode = b.itemReferenceCode";

	/**
	 * locationId is the constant 0, and stock and bufferStock sum every location. mrp and
	 * salePrice fall back to the highest item-master price only when the highest location price is
	 * null or zero, so location prices 0 and 40 give 40.
	 */
	private String SEL_SUM_ITEMS1 =
			"b.itemId, b.itemName,b.itemName as variantName, b.itemTimeStamp, 0 as locationId,ifnull(b.shortName,' ') as shortName,"
			+ " ifnull(b.description,' ') as description, ifnull(b.detailedDescription,' ') as detailedDescription,"
			+ " nullif(b.supplierName,' ') as supplierName, ifnull(sum(b.weightGrams),0) as weightGrams,case when max(ifnull(mrp,0))"
			+ " = 0 then max(ifnull(b.itemMastMRP,0)) else max(mrp) end as mrp,"
			+ " sum(ifnull(stock,0)) as stock,sum(ifnull(bufferStock,0)) as bufferStock,case when max(ifnull(salePrice,0)) = 0 "
			+ "then max(ifnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice,"
			+ " b.taxpercentage as taxPercentage , b.itemReferenceCode,"
			+ "ifnull(b.Manufacturer,' ') as manufacturer,";

	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

	/**
	 * Leaves a subquery of distinct itemId and outletId pairs open, so the appended text has to
	 * close its parenthesis.
	 */
	private String COUNT_SEL_ITEMS =
			"select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join vuOrderItemList%s"
					+ " b on a.itemId = b.itemid"
			+ " and  a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * Same open subquery, but joined on itemReferenceCode alone and with no location parameter.
	 */
	private String COUNT_SEL_SUM_ITEMS =
			" select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join"
					+ " vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

	/**
	 * The %s takes the version's extra columns; storePickup and purchasePrice are grouped here
	 * because this dialect selects them as is.
	 */
	private String GROUP_BY =
			" group by b.itemId, b.itemName, b.itemReferenceCode,"
			+ " b.itemTimeStamp, b.shortName, b.description,"
			+ " b.detailedDescription, b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,"
			+ "b.appliesOnline, b.length, b.breadth, b.height, b.weight,"
			+ " b.taxPercentage, b.itemProductType, b.itemTaxType,"
			+ " b.outletId,b.Manufacturer, b.itemEANcode, b.storePickup, b.iBarU, "
			+ "b.hsnCode, b.packing, b.freeQty,"
			+ " b.purchasePrice, b.discountType, b.discount,"
			+ " b.others, b.recommended, b.supplierName,b.food_type, b.rack,b.taxId, "
			+ "b.shelf,b.imgurl,b.decimalQty,b.box  %s ";

	/**
	 * Eight positional parameters around the fixed now() and empty-string values, so the argument
	 * order follows the table's column order.
	 */
	public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,now(),'',?,?,?,?,?)";

	/**
	 * The column name differs from the SQL Server form; the database-name prefix is joined once
	 * per instance with no separator.
	 */
	public String CUSTOMER_ID_QUERY = "select MSM_CUSTOMER_ID from "+ EcommerceUtil.getDatabaseName()+"med_shop_mast";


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
			// Any non-v1 version suffixes both view names, so v2 reads vuItemMasterv2 and
			// vuOrderItemListv2.
			newFields = ", b.uom as uom,b.repackValue as repackValue,"
					+ "b.subItemAppliesOnline as subItemAppliesOnline, b.aliasCode as aliasCode, b.min_Qty as min_Qty, b.max_Qty"
					+ " as max_Qty, b.reOrderQty as reOrderQty ";

			viewVersion = version;
		}

		if ("Y".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_ITEMS, newFields, this.viewVersion, this.viewVersion);
		} else if ("N".equalsIgnoreCase(isLocationSpec)) {
			return String.format(SEL_SUM_ITEMS, newFields, this.viewVersion, this.viewVersion);
		}
		// Returned for any flag other than Y or N, including null.
		return null;

	}
	
	@Override
	public String getCountQuery(String isLocationSpec) {
		// Recomputes the suffix itself, so it does not depend on an earlier getQuery call.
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
		// Must mirror getQuery's newFields, because every non-aggregated selected column has to
		// appear in the group by.
		if ("v1".equalsIgnoreCase(version)) {
			return String.format(GROUP_BY, "");
		}
		else {
			return String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline, b.aliasCode, b.min_Qty "
					+ ", b.max_Qty , b.reOrderQty  ");
		}
	}

	@Override
	public String getTimeStampValue(String timeStamp) {
		// No conversion for this dialect.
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
