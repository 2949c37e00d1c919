/*
 * Builds Oracle text fragments for item listing queries over the vuItemMaster and vuOrderItemList
 * views, with the view suffix taken from a stored version. setVersion checks the version before
 * storing it, and getQuery, getCountQuery and getGroupBy then branch on it. Only getQuery writes
 * the shared newFields and viewVersion fields; the count and group-by builders use locals.
 * getQuery returns columns with the from and join clause for one location ("Y") or all locations
 * ("N"), and getCountQuery returns a prefix with an open derived table. getTimeStampValue converts
 * epoch milliseconds into a date string, and the log and customer queries are fixed text.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryOracle implements QueryGenInterface {

    private static final Logger LOGGER = Logger.getLogger(QueryOracle.class.getSimpleName());
    /**
     * Holds only word characters once setVersion has run. "v1", in any letter case, selects the
     * unsuffixed views.
     */
    private String version = "";
    /**
     * Rewritten by getQuery on every call and placed in the first %s of both select templates.
     */
    private String newFields = "";
    private String viewVersion = "";

    //Query Start
    private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
            + "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.itemProductType as itemProductType,"
            + " b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode,"
            + " b.iBarU as iBarU,b.hsnCode as hsnCode, b.packing as packing, "
            + "b.freeQty as freeQty, b.purchasePrice as purchasePrice, b.discountType as discountType, "
            + "b.discount as discount, b.others as others, b.recommended as recommended %s from vuItemMaster%s a right join vuOrderItemList%s b "
            + "on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";

    /**
     * Per-location columns, with the ? placeholders in this order: locationId, mrp, stock,
     * salePrice, bufferStock. A row at the bound location supplies its own price (nvl maps null to
     * 0); any other row supplies the item master price, and max keeps the larger. Stock and
     * bufferStock sum only matching rows. Unlike the other builders, manufacturer sits near the
     * start and bufferStock closes this part.
     */
    private String SEL_ITEMS1 = " b.itemId, b.itemName, b.itemName as variantName,b.itemTimeStamp,? as locationId,nvl(b.shortName,' ') as shortName, nvl(b.manufacturer,' ') as manufacturer, nvl(b.description,' ') as description,"
            + "sum(nvl(b.weightGrams,0)) as weightGrams,max(case when b.locationId = ? then nvl(mrp,0) else b.itemMastMRP end) as mrp, "
            + "sum(case when b.locationId = ? then nvl(stock,0) else 0 end) as stock, "
            + "max(case when b.locationId = ? then nvl(saleprice,0) else b.itemMastSalePrice end) as salePrice, "
            + "nvl(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,"
            + "sum(case when b.locationId = ? then nvl(bufferStock,0) else 0 end) as bufferStock, ";

    /**
     * Together with the join's location test, the combined text holds six ? placeholders. It holds
     * three %s slots: extra columns, the vuItemMaster suffix and the vuOrderItemList suffix.
     */
    private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;

    /**
     * purchasePrice is selected unaggregated, which is why GROUP_BY lists b.purchasePrice. The
     * join carries no location condition.
     */
    private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
            + "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, "
            + "b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, "
            + "b.itemEANcode as itemEANcode, b.iBarU as iBarU ,b.hsnCode as hsnCode, b.packing as packing, b.freeQty as freeQty, "
            + "b.purchasePrice as purchasePrice, b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended "
            + "%s from vuItemMaster%s "
            + "a right join vuOrderItemList%s b on "
            + "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";

    /**
     * All-location totals under locationId 0, binding nothing. mrp and salePrice keep the highest
     * location value unless it is 0, in which case they fall back to the item master value. For
     * example, location MRPs of 0 and null give max 0, so itemMastMRP is returned. Stock and
     * bufferStock add every row.
     */
    private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp, 0 as locationId,"
            + "nvl(b.shortName,' ') as shortName, nvl(b.manufacturer,' ') as manufacturer, nvl(b.description,' ') as description,"
            + "nvl(sum(b.weightGrams),0) as weightGrams,"
            + "case when max(nvl(mrp,0)) = 0 then max(nvl(b.itemMastMRP,0)) else max(mrp) end as mrp, "
            + "sum(nvl(stock,0)) as stock,case when max(nvl(salePrice,0)) = 0 then max(nvl(b.itemMastSalePrice,0)) "
            + "else max(salePrice) end as salePrice, b.taxpercentage as taxPercentage , b.itemReferenceCode,sum(nvl(bufferStock,0)) as bufferStock,";

    private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;

    /**
     * Counts distinct itemId and outletId pairs. The derived table is opened but not closed, so
     * the text needs more SQL appended before it will run.
     */
    private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId, b.outletId "
            + "from vuItemMaster%s a right join vuOrderItemList%s b on "
            + "a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";
    /**
     * The summed count joins on itemReferenceCode only, while the select also requires matching
     * itemId.
     */
    private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId, b.outletId"
            + " from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

    /**
     * Lists every column the Oracle select lists take without aggregation, including manufacturer
     * and purchasePrice. For versions other than v1, %s appends the unit columns that newFields
     * adds.
     */
    private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, b.shortName, b.description,"
            + "b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,"
            + "b.Cat8,b.Cat9,b.Cat10,b.appliesOnline,b.taxPercentage, b.itemProductType, b.itemTaxType, "
            + "b.outletId,b.manufacturer,b.itemEANcode, b.iBarU,b.hsnCode, b.packing, b.freeQty, b.purchasePrice, "
            + "b.discountType, b.discount, b.others, b.recommended %s ";


    /**
     * There is no column list. Eight parameters plus sysdate in the fourth column and '' in the
     * fifth, so it depends on the table's column order.
     */
    public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,sysdate,'',?,?,?,?,?)";
    /**
     * Computed once per instance. The database name is prefixed directly to the table name, so
     * that value supplies any separator.
     */
    public String CUSTOMER_ID_QUERY = "select MSM_CUSTOMER_ID from " + EcommerceUtil.getDatabaseName() + "med_shop_mast";

    //Query End
    public QueryOracle() {

        super();

    }

    /**
     * Null, or any character outside letters, digits and underscore, throws before the field
     * changes. For example, "v2" is stored, while "v2 x" is rejected.
     */
    public void setVersion(String version) {
        // the version is appended to view names, so it may only hold identifier characters
        if (version == null || !version.matches("\\w*")) {
            throw new IllegalArgumentException("Invalid version");
        }
        this.version = version;
    }

    /**
     * Formats both templates, then returns the one isLocationSpec picks. "Y" or "N" in either case
     * selects the per-location or summed form; anything else, including null, returns null.
     * Example: version "v2" with "Y" reads vuItemMasterv2 and vuOrderItemListv2 and adds the uom,
     * repackValue and subItemAppliesOnline columns.
     */
    public String getQuery(String isLocationSpec) {

        viewVersion = "";
        LOGGER.log(Level.INFO, "version inside the get query" + version);

        if ("v1".equalsIgnoreCase(version)) {

            newFields = "";
            viewVersion = "";
            LOGGER.log(Level.INFO, "inside if clause" + version);

        } else {

            newFields = ", b.uom as uom,b.repackValue as repackValue"
                    + ",b.subItemAppliesOnline as subItemAppliesOnline ";
            viewVersion = version;
            LOGGER.log(Level.INFO, "inside else clause" + version);

        }

        String selItems = String.format(SEL_ITEMS, newFields, viewVersion, viewVersion);
        String selSumItems = String.format(SEL_SUM_ITEMS, newFields, viewVersion, viewVersion);

        if ("Y".equalsIgnoreCase(isLocationSpec)) {

            return selItems;

        } else if ("N".equalsIgnoreCase(isLocationSpec)) {

            return selSumItems;

        } else {

            return null;
        }

    }

    /**
     * Works on local strings, so unlike getQuery it leaves viewVersion and newFields untouched.
     */
    public String getCountQuery(String isLocationSpec) {

        String countSelItems;
        String countSelSumItems;
        if ("v1".equalsIgnoreCase(version)) {

            countSelItems = String.format(COUNT_SEL_ITEMS, "", "");
            countSelSumItems = String.format(COUNT_SEL_SUM_ITEMS, "", "");

        } else {

            countSelItems = String.format(COUNT_SEL_ITEMS, version, version);
            countSelSumItems = String.format(COUNT_SEL_SUM_ITEMS, version, version);

        }

        if ("Y".equalsIgnoreCase(isLocationSpec)) {

            return countSelItems;

        } else if ("N".equalsIgnoreCase(isLocationSpec)) {

            return countSelSumItems;

        } else {

            return null;
        }
    }

    /**
     * Depends only on version. The non-v1 branch adds the same three unit columns that getQuery
     * selects.
     */
    public String getGroupBy() {

        String groupBy;
        if ("v1".equalsIgnoreCase(version)) {

            groupBy = String.format(GROUP_BY, "");

        } else {

            groupBy = String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline ");
        }

        return groupBy;


    }

    /**
     * Reads the text as epoch milliseconds and renders it as "yyyy-MM-dd HH:mm:ss" in the JVM
     * default time zone. For example, "0" with that zone set to UTC gives "1970-01-01 00:00:00".
     * Null or non-numeric text throws NumberFormatException.
     */
    public String getTimeStampValue(String timeStamp) {

        Long timeStampValue = Long.parseLong(timeStamp);

        Timestamp date = new Timestamp(timeStampValue);

        // A new formatter on each call, since SimpleDateFormat holds mutable state and is not
        // thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // DateFormat.format accepts a Number and treats it as milliseconds, so the Long is
        // formatted directly.
        return simpleDateFormat.format(timeStampValue) + "";

    }

    public String getLogQuery() {

        return LOG_ORDER;

    }

    public String getCustomerIdQuery() {
        return CUSTOMER_ID_QUERY;

    }


}
