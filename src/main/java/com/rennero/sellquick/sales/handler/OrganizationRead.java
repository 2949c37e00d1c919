/*
 * Serves organization reads. When the request carries a salesManId parameter, it runs a fixed
 * query over Vw_Organizations, keeps only companies whose outlet is linked to an employee with
 * that user id and job title SALESMAN or REP, and streams the rows through the response
 * serializer. Any other request goes to the inherited read. List reads also do a separate count
 * with the same criteria, which drives a Content-Range header and a trailing summary.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.POSDataAccessor;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.javalite.common.Inflector;

public class OrganizationRead extends DefaultAPIRead {

   private static final Logger LOGGER = Logger.getLogger("OrganizationRead.class");
   /**
    * These pieces build a Content-Range value such as "21-40/45".
    */
   private static final String CONTENT_RANGE = "Content-Range";
   private static final String HYPHEN = "-";
   private static final String FORWARD_SLASH = "/";

   /**
    * The salesman branch reads its paging, ordering, field and time-zone settings from the
    * request, so it honours the same query parameters as the inherited read.
    */
   @Override 
   protected void processRead(APIRequest apiRequest, APIResponse apiResponse) throws IOException, SQLException, DataAccessException, ModelDefinitionException {

      SerializerInterface serializer = apiResponse.getSerializer();
      String[] fields = apiRequest.getFields();
      String orderBy = apiRequest.getOrderBy();
      String timeZoneId = apiRequest.getTenantTimeZoneId();
      int page = apiRequest.getPage();
      int limit = apiRequest.getLimit();
      boolean isSearchById = apiRequest.isSearchById();

      // The same criteria go to both findAll and getCount, so the total and the page are filtered
      // alike.
      List<Search> searchList = getSearchCriteriaList();

      if (apiRequest.getParameter("salesManId") != null) {

         // Kept per request so concurrent calls cannot see each other's salesman
         String salesManId = apiRequest.getParameter("salesManId");
         // The subquery picks company codes for the outlet of the given employee user id; the
         // :salesManId placeholder travels to POSDataAccessor with its value.
         String query = "select id as ID , name as name , contact as mobile , email , currencySymbol , address , countryName , state , " +
         "city as city , pincode as pin , Faxno as fax, companyid as companyId, taxId , weburl as web , shopCstNo as cstNo , drugNo , addDrugNo , " +
         "billPrintMsg , addBillPrintMsg , narration , addNarration , financialYearStart , financialYearEnd , stateCode, gstNo , syncTS, " +
         "companycode as companyCode , Vertical_Name as verticalName , Vertical_Id as verticalId, cin_no as cinNo,tax_type as taxType, " +
         "calamity_cess_start_date as calamityCessStartDate from Vw_Organizations WHERE COMPANYCODE IN (SELECT CMPCODE FROM COMPANYMAST C INNER JOIN RSM_EMPLOYEE_MASTER R ON R.Retail_Outlet_Id =C.Retail_Outlet_Id WHERE( R.REM_JOBTITLE ='SALESMAN' OR R.REM_JOBTITLE ='REP') AND REM_EMP_USERID=:salesManId)";
         LOGGER.log(Level.SEVERE, "REP WISE LOGIN" , query);
         // This check runs before the status is set and before anything is written, so a missing
         // serializer fails the whole call.
         if (serializer == null) {
            LOGGER.log(Level.SEVERE, "Null serializer found for request" + apiRequest.getPathInfo());

            throw new DataAccessException("Null serializer found");
         }

         // The status stays 200 even when no rows match; that case sends the NO_RECORDS code as
         // the body instead.
         apiResponse.setStatus(HttpServletResponse.SC_OK);

         Resource resource = getFilteredResource();
         Connection connection = getConnection();
         ResultSet rootRS = null;
         Segment rootSegment = resource.getRootSegment();
         String resourceName = resource.getId();
         boolean hasRecords, isArray;
         int count = 0, startLimit, totalPages = 0, totalRecords = 0;
         // These are the root segment's attribute names to output for the requested fields; each
         // record is written with them.
         String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);

         try {

            //Move to next position (or move to first time)
            isArray = !isSearchById;
            // The first next() both moves to the first row and tells whether there is any row at
            // all.
            rootRS = POSDataAccessor.findAll(searchList, orderBy, page, limit, rootSegment.getIdAttributeName(), query,salesManId, connection);
            hasRecords = rootRS.next();
            if (hasRecords) {
               // A by-id search writes one object under the singular resource name; otherwise rows
               // go in an array under the plural name.
               String name = isArray ? resourceName : Inflector.singularize(resourceName);
               serializer.writeRecordStart(name);

               if (isArray) {
                  serializer.writeArrayStart();

                  totalRecords = POSDataAccessor.getCount(searchList, query,salesManId, connection);

                  // With 45 records and a limit of 20 this gives 3 pages.
                  totalPages = getTotalPages(totalRecords, limit);
                  startLimit = APIUtils.getStartPosition(page, limit);
                  // This caps the end at the total: with a start of 40, a limit of 20 and 45
                  // records, endCount is 45 and the header reads "41-45/45".
                  int endCount = (startLimit + limit > totalRecords) ? totalRecords : startLimit + limit;
                  apiResponse.setHeader(CONTENT_RANGE, (startLimit + 1) + HYPHEN + endCount + FORWARD_SLASH + totalRecords);
               }

               //Loop over resultset and add records into buffer
               while (hasRecords) {
                  // count tracks only the rows written on this page; the summary reports it
                  // alongside the overall total.
                  serializer.writeRecord(rootRS, resource.getRootSegment(), searchFields, timeZoneId, false);
                  count++;

                  // Move to next record
                  hasRecords = rootRS.next();

                  serializer.writeRecordEnd(name);
               }

               if (isArray) {
                  serializer.writeArrayEnd();
                  serializer.writeSummary(count, totalRecords, page, limit, totalPages);
               }

               serializer.writeRecordEnd(name);
            } else {
               serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
            }

         } catch (SQLException se) {
            // SQL failures from reading or counting are rethrown as DataAccessException; the
            // result set is still closed in finally.
            throw new DataAccessException("Error occurred while trying to read data", se);
         } finally {
            //Close resultset
            DBUtils.closeResultSet(rootRS);
         }
      }
      else {

         super.processRead(apiRequest, apiResponse);

      }

   }

   /**
    * Divides in floating point, then rounds up, so a partial last page counts as a page: 41
    * records at limit 20 gives 3.
    */
   private int getTotalPages(int totalRecords, int limit) {
      double totalPages = ((totalRecords + 0.0) / (limit + 0.0));
      return (int) Math.ceil(totalPages);
   }

}
