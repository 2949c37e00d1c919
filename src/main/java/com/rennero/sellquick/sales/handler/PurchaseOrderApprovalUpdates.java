/*
 * Creates a purchase order approval. It inserts a header row from the request data, stamps the
 * order's poNo onto every row of three nested lists, and inserts those lists. It then calls the
 * stored procedure Usp_PO_approval and accepts the request only if the procedure returns
 * "success", ignoring case. The SQL text and parameter specs come from the map that beforeValidate
 * loads, so create depends on that hook having run first.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseOrderApprovalUpdates extends DefaultAPISave {

	private static final Logger LOGGER = Logger.getLogger("PurchaseOrderApprovalUpdates.class");
   /**
    * These request keys hold the nested row lists; create removes them from the header data.
    */
   private static final String PODETAILS = "poDetails";
   private static final String PODEDDETAILS = "poDedDetails";
   private static final String PODEDHEADER = "poDedHeader";
	private Boolean isBulkPost;
	private Boolean returnExist;
	private String registerName = "";
   /**
    * Starts empty; beforeValidate replaces it with the loaded query map.
    */
   private Map<String, String> saveQueries = new HashMap<>();
	private List<Long> resourceId = new ArrayList<>();

	@Override
	public void processRequest(APIRequest request, APIResponse response) {
		LOGGER.log(Level.INFO , "process req start");
		// The bulk flag is captured before delegating, since the inherited flow calls back into
		// create.
		isBulkPost = request.isBulkOperation();
		LOGGER.log(Level.INFO , "process req data" + request.toString());
		super.processRequest(request, response);
		LOGGER.log(Level.INFO , "process req end");
	}

	protected void beforeValidate() throws InvalidRequestDataException {
		saveQueries = getSaveQueries();
	}

	@Override
	protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
			LOGGER.log(Level.INFO , requestData.getData().toString());
			Map<String, Object> data = requestData.getData();
			Connection connection = getConnection();
			LOGGER.log(Level.INFO , data.toString());
			String purchaseOrderApprovalStatus = null;
         // Removing the lists leaves only header fields in data for the header insert. If a key is
         // absent, the list is null and the forEach below throws NullPointerException.
         List<Map<String, Object>> poDataList = (List) data.remove(PODETAILS);
         List<Map<String, Object>> poDedListDtl = (List) data.remove(PODEDDETAILS);
         List<Map<String, Object>> poDedListHdr = (List) data.remove(PODEDHEADER);
         // poNo must be present and its text must parse as an int; otherwise this throws before
         // anything is inserted.
         int purchaseOrderNo = Integer.parseInt(data.get("poNo").toString());
			LOGGER.log(Level.INFO , "try insert ");
			
			SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_PO_APPROVAL_HDR"),
            saveQueries.get("CREATE_PO_APPROVAL_HDR_PARAM"), data);
         
         // Each row gets the same integer poNo, so detail and deduction rows refer to the header
         // just inserted.
         poDataList.forEach(poData -> poData.put("poNo", purchaseOrderNo));
         poDedListDtl.forEach(poData -> poData.put("poNo", purchaseOrderNo));
         poDedListHdr.forEach(poData -> poData.put("poNo", purchaseOrderNo));
         
         // Inserts run in a fixed order: details, then deduction details, then deduction header.
         SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_PO_APPROVAL_DTL"),
            saveQueries.get("CREATE_PO_APPROVAL_DTL_PARAM"), poDataList);
         
         SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_PO_APPROVAL_DED_DTL"),
            saveQueries.get("CREATE_PO_APPROVAL_DED_DTL_PARAM"), poDedListDtl);
                  
         SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_PO_APPROVAL_DED_HDR"),
            saveQueries.get("CREATE_PO_APPROVAL_DED_HDR_PARAM"), poDedListHdr);
			
			LOGGER.log(Level.INFO , "try insert Complete");
			
			try {
				// The inserted rows stay uncommitted while the procedure runs, so a rejection below
				// rolls them back.
				LOGGER.log(Level.INFO , "try begin ");
				CallableStatement callableStatement = getConnection().prepareCall("{call Usp_PO_approval(?,?)}");
				LOGGER.log(Level.INFO , "proc call ");
				// The procedure takes the order number in and returns its status text as the
				// second, VARCHAR, parameter.
				callableStatement.setInt(1, purchaseOrderNo);
				callableStatement.registerOutParameter(2, Types.VARCHAR);
				callableStatement.executeUpdate();
				purchaseOrderApprovalStatus = callableStatement.getString(2);
		
			} catch (Exception e) {
				// Any failure in the procedure call is only logged; the status then stays null and
				// the check below rejects the request.
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			LOGGER.log(Level.INFO , "PO Approval procedure response message ====== " + purchaseOrderApprovalStatus);
			// A null status and any other text are both rejected; other text is passed back as the
			// error message.
			if(purchaseOrderApprovalStatus == null) {
				throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return", "PO approval return status is null ");
			} else if(!purchaseOrderApprovalStatus.equalsIgnoreCase("success")) {
				throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return", purchaseOrderApprovalStatus);
			}
			// A successful create always records and returns the fixed id 1, not a generated key.
			resourceId.add(Long.valueOf(1));
			return String.valueOf(1);
	}
}
