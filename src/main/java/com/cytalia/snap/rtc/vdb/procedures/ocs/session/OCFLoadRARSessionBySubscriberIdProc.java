/*
 * Reads the sessions of one subscriber within a partition, oldest LAST_UPDATE_TIME first and
 * capped at a caller-given count. It returns two tables: a status row and the raw query result,
 * which the caller reads only after checking the status code.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFLoadRARSessionBySubscriberIdProc extends VoltProcedure {

	private static Logger logger = Logger.getLogger(OCFLoadRARSessionBySubscriberIdProc.class);
	
	/**
	 * Selects the same SESSION_RAR_FIELDS columns as OCFLoadRARSessionProc, so both procedures
	 * return rows of the same shape.
	 */
	public static final SQLStmt QuerySessionTable = new SQLStmt(
		 "SELECT " + OCFLoadSessionProc.getSelectString(OCFLoadRARSessionProc.SESSION_RAR_FIELDS)
		    + " FROM TB_OCF_SESSION_INFO" 
			+ " WHERE PARTITION_ID=? AND SUBSCRIBER_ID=?" 
			+ " ORDER BY LAST_UPDATE_TIME limit ?"
	);
	
	
	public VoltTable[] run(int partitionId, int count, long subscriberId) throws Exception {	
		
		VoltTable[] voltTables = null; 
			
		VoltTable.ColumnInfo[] resultColumnInfos = OCFLoadSessionProc.getSelectColumnInfo(OCFLoadSessionProc.SESSION_RESULT_FIELDS);
		VoltTable resultTable = new VoltTable(resultColumnInfos);
		// The second slot stays null unless the query runs, so on failure the caller gets a status
		// row and no data table.
		voltTables = new VoltTable[] { resultTable, null };
		Object[] rowValues = new Object[2];
		
		try {
			logger.debug("##### load rar session by subscriberId begin #####");
			
			// Argument order matches the placeholders: partition, subscriber, then the LIMIT
			// value.
			voltQueueSQL(QuerySessionTable,  new Object[]{partitionId, subscriberId, count});
			
			VoltTable[] queryVoltTables = voltExecuteSQL();
			voltTables[1] = queryVoltTables[0];

			rowValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
			rowValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
			
		} catch (Exception e) {	
			rowValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadRARSessionBySubscriberId_UNKNOWN;
			rowValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadRARSessionBySubscriberId_UNKNOWN;
			logger.error("load rar session catch exception. Message: "+ e.getMessage());
		} finally{
			// Running in finally adds exactly one status row whether the query succeeded or threw.
			resultTable.addRow(rowValues);
		}
		
		logger.debug("##### load rar session by subscriberId end #####");
		
		return voltTables;
	}
	
}
