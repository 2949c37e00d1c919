/*
 * Builds SQL Server text fragments for reading items from the vuItemMaster and vuOrderItemList
 * views. Callers set the version first. getQuery then returns a select list plus the from and join
 * clause, without the select keyword, either per location or summed over all locations. getGroupBy
 * returns the matching group by clause, and getCountQuery returns a count prefix that opens a
 * derived table with a parenthesis it does not close. getQuery and getCountQuery both overwrite
 * the shared viewVersion field before formatting. The remaining getters return fixed statements.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMSSQL implements QueryGenInterface {
    private static final Logger LOGGER = Logger.getLogger(QueryMSSQL.class.getSimpleName());
    /**
     * Set by setVersion. "v1", in any letter case, selects the unsuffixed views with no extra
     * columns. Any other value is appended to both view names and adds the unit columns.
     */
    private String version = "";
    /**
     * Scratch value that getQuery recomputes before every format call. It carries no meaning
     * between calls.
     */
    private String newFields = "";
    private String viewVersion = "";

    //Query start
    private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6," +
            "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId,b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode," +
            "b.packing as packing,b.freeQty as freeQty, max(case when b.locationId = ? then isnull(purchasePrice,0) else b.purchasePrice end) as purchasePrice,"
            + " b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b on " +
            "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

    /**
     * Per-location columns. The first ? is echoed back as locationId, and the next four compare
     * b.locationId with it. On a matching row, mrp and salePrice use the location value with null
     * read as 0; other rows fall back to the item master price, and max keeps the larger. Stock
     * and bufferStock sum only matching rows, so a location with no row reports 0. nullif turns a
     * single-space shortName, description or manufacturer into NULL.
     */
    private String SEL_ITEMS1 = " b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp,? as locationId,nullif(b.shortName,' ') as shortName, nullif(b.description,' ') as description,sum(isnull(b.weightGrams,0)) as weightGrams,max(case when b.locationId = ? then " +
            "isnull(mrp,0) else b.itemMastMRP end) as mrp, sum(case when b.locationId = ? then isnull(stock,0) else 0 end) as stock,sum(case when b.locationId = ? then isnull(bufferStock,0) else 0 end) as bufferStock, max(case when b.locationId = ? then " +
            "isnull(saleprice,0) else b.itemMastSalePrice end) as salePrice, isnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,nullif(b.Manufacturer,' ') as manufacturer, ";

    /**
     * The combined text holds seven ? placeholders in textual order: five in the first part, then
     * the purchasePrice case and the join's location test. It also holds three %s slots: the extra
     * columns, then the suffix for vuItemMaster and the suffix for vuOrderItemList.
     */
    private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

    /**
     * This join has no location test, so rows from every location feed the aggregates.
     */
    private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6," +
            "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode," +
            " b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty, " +
            "case when max(isnull(purchasePrice,0)) = 0 then max(isnull(b.purchasePrice,0)) else max(purchasePrice) end as purchasePrice "
            + ", b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

    /**
     * Reports all-location totals under locationId 0 and binds no parameters. mrp and salePrice
     * take the highest location value unless it is 0 or absent, in which case the item master
     * value is used. For example, location MRPs of null and 0 give a max of 0, so itemMastMRP is
     * returned. Stock and bufferStock add up every row.
     */
    private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp, 0 as locationId,nullif(b.shortName,' ') as shortName, nullif(b.description,' ') as description,isnull(sum(b.weightGrams),0) as weightGrams,case when max(isnull(mrp,0)) = 0" +
            " then max(isnull(b.itemMastMRP,0)) else max(mrp) end as mrp, sum(isnull(stock,0)) as stock, sum(isnull(bufferStock,0)) as bufferStock, case when max(isnull(salePrice,0)) = 0 then max(isnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice, " +
            "b.taxpercentage as taxPercentage , b.itemReferenceCode,nullif(b.Manufacturer,' ') as manufacturer,";

    private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

    /**
     * Counts distinct b.itemId and has no location placeholder. The text ends inside an unclosed
     * derived table, so it is valid SQL only once more text closes it.
     */
    private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";
    /**
     * The summed variant joins on itemReferenceCode alone, whereas the select also matches itemId.
     */
    private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

    /**
     * Lists the non-aggregated columns of the select lists. For versions other than v1, %s
     * receives the three unit columns, so the grouping follows newFields.
     */
    private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, b.shortName, b.description,b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10," +
            "b.appliesOnline,b.taxPercentage, b.itemProductType, b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.iBarU ,b.hsnCode, b.packing, b.freeQty, b.discountType, b.discount, b.others, b.recommended  %s ";


    /**
     * Positional insert of eight parameters, with GETDATE() in the fourth column and an empty
     * string in the fifth, so it depends on the table's column order.
     */
    public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,GETDATE(),'',?,?,?,?,?)";
    /**
     * Built once per instance. The database name is joined to the table name with no separator, so
     * any qualifier punctuation must come from that value.
     */
    public String CUSTOMER_ID_QUERY = "select msm_customerid from " + EcommerceUtil.getDatabaseName() + "med_shop_mast";

    //Query End
    public QueryMSSQL() {

        super();

    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Example: version "v2" with isLocationSpec "y" gives SEL_ITEMS with the uom, repackValue and
     * subItemAppliesOnline columns, reading vuItemMasterv2 and vuOrderItemListv2. Any value other
     * than Y or N, including null, returns null.
     */
    public String getQuery(String isLocationSpec) {

        viewVersion = "";
        LOGGER.log(Level.INFO, version);

        if ("v1".equalsIgnoreCase(version)) {

            newFields = "";
            viewVersion = "";

        } else {

            newFields = ", b.uom as uom,b.repackValue as repackValue,b.subItemAppliesOnline as subItemAppliesOnline ";
            viewVersion = version;

        }

        if ("Y".equalsIgnoreCase(isLocationSpec)) {

            return String.format(SEL_ITEMS, newFields, viewVersion, viewVersion);

        } else if ("N".equalsIgnoreCase(isLocationSpec)) {

            return String.format(SEL_SUM_ITEMS, newFields, viewVersion, viewVersion);

        } else {

            return null;
        }
    }

    /**
     * Sets viewVersion the same way getQuery does but leaves newFields as last computed, because
     * the count text has no column slot.
     */
    public String getCountQuery(String isLocationSpec) {

        if ("v1".equalsIgnoreCase(version)) {

            viewVersion = "";

        } else {

            viewVersion = version;
        }

        if ("Y".equalsIgnoreCase(isLocationSpec)) {

            return String.format(COUNT_SEL_ITEMS, viewVersion, viewVersion);

        } else if ("N".equalsIgnoreCase(isLocationSpec)) {

            return String.format(COUNT_SEL_SUM_ITEMS, viewVersion, viewVersion);

        } else {

            return null;
        }
    }

    /**
     * Reads only version, so its result does not depend on which other getter ran before it.
     */
    public String getGroupBy() {

        if ("v1".equalsIgnoreCase(version)) {

            return String.format(GROUP_BY, "");

        } else {

            return String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline ");

        }
    }

    /**
     * The caller's timestamp text is passed through to SQL Server unchanged.
     */
    public String getTimeStampValue(String timeStamp) {

        return timeStamp;

    }

    public String getLogQuery() {

        return LOG_ORDER;

    }

    public String getCustomerIdQuery() {
        return CUSTOMER_ID_QUERY;

    }

}
