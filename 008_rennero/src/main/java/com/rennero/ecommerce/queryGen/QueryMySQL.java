/*
 * Builds MySQL text fragments for item listing queries over versioned vuItemMaster and
 * vuOrderItemList views. setVersion must run first, because getQuery, getCountQuery and getGroupBy
 * all branch on the stored version. getQuery and getCountQuery also rewrite the shared viewVersion
 * field. getQuery yields the column list with its from and join clause for either a single
 * location ("Y") or all locations ("N"). getGroupBy supplies the grouping that fits those columns,
 * and getCountQuery supplies an unclosed counting prefix. The log and customer queries are
 * returned as fixed text.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMySQL implements QueryGenInterface {

    private static final Logger LOGGER = Logger.getLogger(QueryMySQL.class.getSimpleName());

    /**
     * "v1" in any letter case means unsuffixed views and no unit columns. Any other value becomes
     * the view suffix.
     */
    private String version = "";
    /**
     * Recomputed by getQuery on every call and spliced into the first %s of the chosen select.
     */
    private String newFields = "";
    private String viewVersion = "";

    //Query start
    private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6," +
            "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, " +
            "b.storePickup as storePickup, b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.freeQty as freeQty, b.purchasePrice as purchasePrice,"
            + " b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended %s from (select @rownum:=0) as z, vuItemMaster%s a right join vuOrderItemList%s b on " +
            "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

    /**
     * Per-location columns. ? fills locationId, and four more ? test b.locationId for mrp, stock,
     * bufferStock and salePrice. A matching row contributes its own price with null read as 0;
     * otherwise the item master price is used, and max keeps the larger. Stock and bufferStock
     * count only matching rows. ifnull replaces a NULL shortName, description or manufacturer with
     * a single space.
     */
    private String SEL_ITEMS1 = " b.itemId, b.itemName,b.itemName as variantName,b.itemTimeStamp,? as locationId,ifnull(b.shortName,' ') as shortName, ifnull(b.description,' ') as description,sum(ifnull(b.weightGrams,0)) as weightGrams," +
            "max(case when b.locationId = ? then ifnull(mrp,0) else b.itemMastMRP end) as mrp, sum(case when b.locationId = ? then ifnull(stock,0) else 0 end) as stock,sum(case when b.locationId = ? then ifnull(bufferStock,0) else 0 end) as bufferStock, " +
            "max(case when b.locationId = ? then ifnull(saleprice,0) else b.itemMastSalePrice end) as salePrice, ifnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,ifnull(b.Manufacturer,' ') as manufacturer, ";

    /**
     * The combined text has six ? placeholders: five in the column list and one in the join's
     * location test. It also has three %s slots, for extra columns, the vuItemMaster suffix and
     * the vuOrderItemList suffix.
     */
    private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

    /**
     * storePickup and purchasePrice are selected without aggregation here, so GROUP_BY must list
     * them.
     */
    private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6," +
            "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, " +
            "b.storePickup as storePickup, b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty, b.purchasePrice as purchasePrice"
            + ", b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended %s from (select @rownum:=0) as z, vuItemMaster%s a right join vuOrderItemList%s b on "
            + "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

    /**
     * All-location totals, reported under locationId 0, with no ? to bind. mrp and salePrice take
     * the highest location value and fall back to the item master value when that maximum is 0.
     * For example, location prices of 0 and null yield itemMastSalePrice. Stock and bufferStock
     * add every row.
     */
    private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName,b.itemName as variantName, b.itemTimeStamp, 0 as locationId,ifnull(b.shortName,' ') as shortName, ifnull(b.description,' ') as description,ifnull(sum(b.weightGrams),0) as weightGrams," +
            "case when max(ifnull(mrp,0)) = 0 then max(ifnull(b.itemMastMRP,0)) else max(mrp) end as mrp, sum(ifnull(stock,0)) as stock,sum(ifnull(bufferStock,0)) as bufferStock,case when max(ifnull(salePrice,0)) = 0 then " +
            "max(ifnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice, b.taxpercentage as taxPercentage , b.itemReferenceCode,ifnull(b.Manufacturer,' ') as manufacturer,";

    private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

    /**
     * Counts distinct itemId and outletId pairs. The text ends inside an open derived table that
     * later text must close.
     */
    private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";
    /**
     * The summed count joins on itemReferenceCode only, unlike the select, which also matches
     * itemId.
     */
    private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

    /**
     * Includes b.storePickup and b.purchasePrice because the MySQL select lists take them
     * unaggregated. For versions other than v1, %s adds the unit columns that newFields selects.
     */
    private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, b.shortName, b.description,b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10," +
            "b.appliesOnline,b.taxPercentage, b.itemProductType, b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.storePickup, b.iBarU, b.hsnCode, b.packing, b.freeQty, b.purchasePrice, b.discountType, b.discount, b.others, b.recommended %s ";


    /**
     * Eight positional parameters, with now() in the fourth column and an empty string in the
     * fifth, so the insert relies on the table's column order.
     */
    public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,now(),'',?,?,?,?,?)";
    /**
     * Evaluated once per instance. The database name is prefixed to the table name as-is, so that
     * value must carry any separator it needs.
     */
    public String CUSTOMER_ID_QUERY = "select MSM_CUSTOMER_ID from " + EcommerceUtil.getDatabaseName() + "med_shop_mast";


    //Query End
    public QueryMySQL() {

        super();

    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Example: version "V1" with isLocationSpec "N" gives SEL_SUM_ITEMS reading vuItemMaster and
     * vuOrderItemList with no unit columns. An isLocationSpec outside Y and N, including null,
     * returns null.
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
     * Recomputes viewVersion but not newFields, because the count text has only the two
     * view-suffix slots.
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
     * Uses version alone and never touches the shared scratch fields.
     */
    public String getGroupBy() {

        if ("v1".equalsIgnoreCase(version)) {

            return String.format(GROUP_BY, "");

        } else {

            return String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline ");

        }
    }

    /**
     * MySQL takes the caller's timestamp text unchanged.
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
