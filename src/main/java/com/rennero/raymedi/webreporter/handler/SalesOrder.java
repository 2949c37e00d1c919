/*
 * Saves a sales order and returns its sequence number. create checks that a base product is set,
 * then loads the save queries into the shared queries field. processOrder advances and reads two
 * sequence values, writes the order header and then its product lines, and create finally writes
 * pending rows when a pending query is configured. Each insert binds named parameters whose names
 * come from a comma-separated list stored under its own PARAM key. The insert helpers read the
 * queries field, so they only work after create has assigned it.
 */
package com.rennero.raymedi.webreporter.handler;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SalesOrder extends DefaultAPISave {
	
	/**
	 * Holds the query map loaded by create; insertHead, insertDtl and insertPending read their
	 * parameter lists from it rather than from an argument.
	 */
	private static final Logger LOGGER = Logger.getLogger("SalesOrder.class");
	Map<String, String> queries = null;


	@Override
	protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {

		String baseProduct = InitWebReporterServlet.base_product;
		LOGGER.log(Level.INFO,"Fetched BaseProduct:-   " + baseProduct);
		if(baseProduct == null){
			throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "BASE PRODUCT", "BaseProduct not defined");
		}
		queries = getSaveQueries();
		String seqNo = processOrder(queries ,requestData, baseProduct);
		LOGGER.log(Level.INFO,"Seq No "+seqNo);
		// The pending insert is optional: with no INSERT_PENDING_QRY key no pending rows are
		// written, and any failure here is thrown by insertPending itself, outside processOrder's
		// wrapping.
		if(queries.get("INSERT_PENDING_QRY") != null){
			insertPending( queries.get("INSERT_PENDING_QRY") ,getConnection(),requestData.getList("products"),requestData.getData(),seqNo);	
		}
		return seqNo;
	}
	
	private String processOrder(Map<String, String> queries ,RequestData requestData, String baseProduct ) throws DataAccessException, InvalidRequestDataException{
		
		String seqNo = null;
		String maxseqNo = null;
		try{	
			// Each sequence is bumped by its update query before being read back, so the value
			// read is the newly reserved number; seqNo becomes the order key and maxseqNo is bound
			// as maxSeqNo in header and lines.
			DatabaseUtil.executeUpdate(getConnection(), queries.get("SEQ_UPD_QRY"));
			seqNo =  DatabaseUtil.getString(getConnection(), queries.get("SEQ_GET_QRY"));	
			DatabaseUtil.executeUpdate(getConnection(), queries.get("SEQ_UPD_QRY_FOR_SQNO"));
			LOGGER.log(Level.INFO,"Updated NEW SE NO:::::::::::::::");
			maxseqNo =  DatabaseUtil.getString(getConnection(), queries.get("SEQ_GET_QRY_FOR_SQNO"));
			LOGGER.log(Level.INFO,"Updated NEW SE NO:::::::::::::::val:::"+maxseqNo);
			insertHead(queries.get("INSERT_HEAD_QRY") ,getConnection(), requestData.getData(), seqNo, maxseqNo);		
			insertDtl(queries.get("INSERT_DTL_QRY") ,getConnection(), requestData.getList("products"), requestData.getData(), seqNo, maxseqNo);
			return seqNo;
		}catch(Exception e){
			throw new DataAccessException("Exception while saving order ", e);
		}
	}

	private void insertHead(String query, Connection connection, Map<String, Object> data, String seqNo, String maxSeqNo) throws DataAccessException {	
		// Names are split on commas without trimming and must match map keys exactly; for example
		// "customerCode,seqNo,maxSeqNo" binds three values, and a name missing from the map binds
		// null.
		String[] param = queries.get("INSERT_HEAD_QRY_PARAM").split(",");
		LOGGER.log(Level.INFO,"Inside INSERT HEAd PROFOMAHEADER BEFORE INSERT:::::::::::::::"+ maxSeqNo);
		// The generated numbers are written into the request's own data map so that the parameter
		// names seqNo and maxSeqNo resolve like any other field.
		data.put("seqNo", seqNo);
		data.put("maxSeqNo", maxSeqNo);
		NamedPreparedStatement statement = null;
		try{
			statement = new NamedPreparedStatement(connection, query);
			statement.prepare();
			for (int i = 0; i < param.length; i++) {
					LOGGER.log(Level.INFO,"In Head :-  "+param[i] + " --- "+data.get(param[i]));
					statement.setObject(param[i], data.get(param[i]));
				}
			statement.executeUpdate();
		}catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception while saving order header");
			throw new DataAccessException("Exception", e);
		}finally{
			DBUtils.closeStatement(statement);
		}
	}

	private void insertDtl(String query, Connection connection, List<Map<String, Object>> products,Map<String, Object> mainSegment ,String seqNo, String maxSeqNo) throws DataAccessException {
		PreparedStatement preparedStatement = null;
		NamedPreparedStatement statement = null;
		try{
			statement = new NamedPreparedStatement(connection, query);
			statement.prepare();
			String[] param = queries.get("INSERT_DTL_QRY_PARAM").split(",");
			// Every product map gets the same seqNo and maxSeqNo, is bound in full and added to
			// the batch, and the whole batch runs once after the loop.
			for(Map<String, Object> data : products){
				data.put("seqNo", seqNo);
				LOGGER.log(Level.INFO,"Inside INSERT DTL PROFOMA BEFORE INSERT:::::::::::::::"+ maxSeqNo);
				data.put("maxSeqNo", maxSeqNo);
				for(int i=0;i< param.length;i++){
					LOGGER.log(Level.INFO,	" In dtl :-   "+param[i] + " --- "+ data.get(param[i]));
					statement.setObject(param[i], data.get(param[i]));
					// The customer code always comes from the order header, replacing the line's
					// own value; concatenating with "" turns a missing code into the text "null".
					if(param[i].equalsIgnoreCase("customerCode")) {
						LOGGER.log(Level.INFO," I no come here "+param[i] + " --- "+ mainSegment.get(param[i]));
						statement.setObject(param[i], mainSegment.get("customerCode") + "");
					}
				}
				statement.addBatch();
			}
			statement.executeBatch();
		}catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception while saving order dtl");
			throw new DataAccessException("Exception", e);
		}finally{
			DBUtils.closeStatement(statement);
		}

	}
	
	private void insertPending(String query, Connection connection,	List<Map<String, Object>> products, Map<String, Object> mainSegment, String seqNo) throws DataAccessException {
		NamedPreparedStatement statement = null;
		try {
			statement = new NamedPreparedStatement(connection, query);
			// This key must be present whenever INSERT_PENDING_QRY is; otherwise the split fails
			// and surfaces as a DataAccessException.
			String[] param = queries.get("INSERT_PENDING_QRY_PARAM").split(",");
			statement.prepare();
			for (Map<String, Object> data : products) {
				data.put("seqNo", seqNo);
				for (int i = 0; i < param.length; i++) {
					LOGGER.log(Level.INFO," In pending Order "+param[i] + " --- "+ data.get(param[i]));
					statement.setObject(param[i], data.get(param[i]));
					if (param[i].equalsIgnoreCase("customerCode")) {
						statement.setObject(param[i], mainSegment.get("customerCode") + "");
					}
				}
				statement.addBatch();
			}
			statement.executeBatch();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while inserting into pending");
			throw new DataAccessException("Exception", e);
		}finally{
			DBUtils.closeStatement(statement);
		}
	}
}
