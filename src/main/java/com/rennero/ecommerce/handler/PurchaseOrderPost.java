/*
 * Saves a purchase order posted through the save API. processRequest stores the X-Auth-Token in
 * apiKey, beforeCreate checks that it maps to a user and stores the order's poNo in id, and create
 * inserts each order line into the temp_med_po_dtl table. After that, callprocedure runs
 * Usp_PurchaseOrderSave for that PO number and returns its third output parameter. apiKey and id
 * are instance fields carried between these calls, so create and callprocedure depend on values
 * set earlier in the same request.
 */
package com.rennero.ecommerce.handler;

import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseOrderPost extends DefaultAPISave {
    private static final Logger LOG = Logger.getLogger("PurchaseOrderPost.class");
    /**
     * Set per request in processRequest and read in beforeCreate to find the user.
     */
    private String apiKey;
    private static final String ORDERITEMS = "orderItems";
    /**
     * Holds the poNo stored by beforeCreate; it is bound to every inserted line and passed to the
     * procedure.
     */
    private String id="";

    @Override
    public void processRequest(APIRequest apiRequest, APIResponse response) {
        // Stored before the superclass runs, because the save hooks it calls only get RequestData
        // and cannot read headers.
        apiKey = apiRequest.getHeader("X-Auth-Token");

        super.processRequest(apiRequest, response);
    }

    /**
     * An SQL error while looking up the user gives "Unable to identify user", and an unknown key
     * gives "Invalid API Key"; only after both checks pass is poNo stored in id.
     */
    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        Connection connection = getConnection();
        String userId=null;
        try {
         userId = EcommerceUtil.getEcommerceUser(apiKey, connection);
        } catch (SQLException e) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "API_USER","Unable to identify user");
         }
        if (userId == null) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "API_KEY","Invalid API Key");
        }
        id=requestData.get("poNo").toString();

    }

    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        Object orderItems = data.get(ORDERITEMS);
        if (id != ""  && orderItems == null) {
            APIErrorCodes.Errors errors = APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST;
            throw new InvalidRequestDataException(errors, ORDERITEMS, "Item Details are missing for Purchase order post..!!");
        }
        PreparedStatement ps = null;
        try {
                // Every line repeats the header values poNo, supplierCode, remarks and expiryDate.
                // Only remarks may be absent, and it becomes "". Any other missing key throws on
                // toString, which the catch below logs and answers as an error.
                String query = "Insert into temp_med_po_dtl(tmpod_po_no, tmpod_po_dist_code, tmpod_remarks, tmpod_exp_date,tmpod_item_code, tmpod_order_qty, tmpod_uom_type, tmpod_conv_factor, tmpod_cost, tmpod_item_disc_perc)"
                        + "values(?,?,?,?,?,?,?,?,?,?)";
                
                Connection connection = getConnection();
                ps = connection.prepareStatement(query);
                
                // orderItems is cast to a list of maps; any other shape throws, and the catch
                // below turns that into an internal processing error.
                for(Map<String, Object> orderItem : (List<Map<String, Object>>)orderItems)
                {
                    LOG.log(Level.INFO,"Purchase order is :::" + id);
                    // All ten values are bound as strings, and parameters 1 to 4 come from the
                    // order header, not the line.
                    ps.setString(1, id);
                    ps.setString(2, requestData.get("supplierCode").toString());
                    ps.setString(3, requestData.get("remarks") == null ? "" :requestData.get("remarks").toString());
                    ps.setString(4, requestData.get("expiryDate").toString());
                    ps.setString(5, orderItem.get("itemId").toString());
                    ps.setString(6, orderItem.get("quantity").toString());
                    ps.setString(7, orderItem.get("uomType").toString());
                    ps.setString(8, orderItem.get("convFactor").toString());
                    ps.setString(9, orderItem.get("cost").toString());
                    ps.setString(10, orderItem.get("itemDiscountPerc").toString());
                    ps.addBatch();
                    LOG.log(Level.INFO,"query is "+ ps.toString());
                    // Each line is sent as soon as it is added; a failure rolls back the lines
                    // inserted before it.
                    ps.executeBatch();
                }
                
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"[PO post] Exception while inserting purchase order details due to " + e.getMessage(),e);
            e.printStackTrace();
            // Any failure while inserting is wrapped as INTERNAL_PROCESSING_ERROR, and the
            // procedure is then not called.
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, e);
        }finally {
            try {
                if(ps != null)
                {
                    ps.close();
                }
            } catch (SQLException se) {
                LOG.log(Level.SEVERE,"Exception while closing Preparestatement");
                
            }
        }
        // The procedure runs only when every line was inserted.
        return callprocedure(requestData);

    }
    
    /**
     * Passes the PO number and registers two VARCHAR outputs: parameter 2 is a status and
     * parameter 3 is the value returned as the created id.
     */
    private String callprocedure(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
    	LOG.log(Level.INFO,"callPrcedure method ::::: PO post ");

        requestData.getData();
        CallableStatement callableStatement = null;

        try {
            callableStatement = getConnection().prepareCall("{call Usp_PurchaseOrderSave(?,?,?)}");
            callableStatement.setString(1, id);
            callableStatement.registerOutParameter(2, Types.VARCHAR);
            callableStatement.registerOutParameter(3, Types.VARCHAR);

            LOG.log(Level.INFO,"Prepare statement is "+callableStatement.toString());
            callableStatement.execute();
            
            String output=null;
            // Moves past any result the procedure returned before the output parameters are read.
            callableStatement.getMoreResults();
            output = callableStatement.getObject(2).toString();
            LOG.log(Level.INFO,"Output  is "+output);
            
            // Any status other than success, in any letter case, becomes an INVALID_REQUEST_DATA
            // error that uses the status text as both field and message.
            if (!output.equalsIgnoreCase("success")) {
                APIErrorCodes.Errors errors = APIErrorCodes.Errors.INVALID_REQUEST_DATA;
                throw new InvalidRequestDataException(errors,output,output);
            }
            
            return callableStatement.getObject(3).toString();

        }   catch(SQLException se){
           // Only SQLException is wrapped here; the status error thrown above passes through
           // unchanged.
           throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR,se);
        } finally {
            try {
                if (callableStatement != null) {
                    callableStatement.close();
                }
            } catch (SQLException se) {
                LOG.log(Level.SEVERE,"Exception while closing CallableStatement");
            }
        }

    }
}
