/*
 * Finds sessions in one partition that are due for a re-auth request: last updated before a given
 * time, with RAR_COUNTER below a limit and a given status. Results are ordered by subscriber and
 * session ID and capped at a count. SESSION_RAR_FIELDS and the static helpers of
 * OCFLoadSessionProc define the selected columns, and OCFLoadRARSessionBySubscriberIdProc reuses
 * the same field list. Each call returns a status table and, if the query ran, the matching rows.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFLoadRARSessionProc extends VoltProcedure {

	/**
	 * Column names and types for the query; the order here sets the column order of the returned
	 * rows.
	 */
	public static final OCFLoadSessionProc.FieldPair[] SESSION_RAR_FIELDS = {
		new OCFLoadSessionProc.FieldPair("SUBSCRIBER_ID", VoltType.BIGINT),
		new OCFLoadSessionProc.FieldPair("ID", VoltType.STRING),	
		new OCFLoadSessionProc.FieldPair("OCF_HOST", VoltType.STRING),
		new OCFLoadSessionProc.FieldPair("NE_LINK_HOST", VoltType.STRING),
		new OCFLoadSessionProc.FieldPair("NE_LINK_REALM", VoltType.STRING),
		new OCFLoadSessionProc.FieldPair("NE_RO_HOST", VoltType.STRING),
		new OCFLoadSessionProc.FieldPair("NE_RO_REALM", VoltType.STRING),
		new OCFLoadSessionProc.FieldPair("RAR_COUNTER", VoltType.INTEGER)
	};
	
	/**
	 * Two columns, code then message, so the status row holds exactly two values.
	 */
	public static final OCFLoadSessionProc.FieldPair[] RAR_RESULT_FIELDS = { 
		new OCFLoadSessionProc.FieldPair("RAR_RESULT_CODE", VoltType.BIGINT),
		new OCFLoadSessionProc.FieldPair("RAR_RESULT_MESSAGE", VoltType.STRING) 
	};
	
	//Query SQL
	public static final SQLStmt QueryRARSessionTable = new SQLStmt(
		    "SELECT " + OCFLoadSessionProc.getSelectString(SESSION_RAR_FIELDS)
			+ " FROM TB_OCF_SESSION_INFO"
			+ " WHERE PARTITION_ID=? AND LAST_UPDATE_TIME<? AND RAR_COUNTER<? AND STATUS=?"
			+ " ORDER BY SUBSCRIBER_ID,ID" + " LIMIT ?"
	);

	private static Logger logger = Logger.getLogger(OCFLoadRARSessionProc.class);
	
	public VoltTable[] run(int partitionId, int count, long lastUpdateTime, int rarCounter, int status) throws Exception {

		VoltTable[] voltTables = null;  
		VoltTable queryVoltTable = null;
		
		VoltTable resultVoltTable = null;
		VoltTable.ColumnInfo[] resultColumnInfos = OCFLoadSessionProc.getSelectColumnInfo(RAR_RESULT_FIELDS);
		resultVoltTable = new VoltTable(resultColumnInfos);
		Object[] rowValues = new Object[RAR_RESULT_FIELDS.length];
		
		logger.debug("##### load RAR session begin #####");
		
		try {			
			// Arguments follow the placeholder order, with count last for the LIMIT; a count of
			// 100 yields at most 100 rows.
			voltQueueSQL(QueryRARSessionTable, new Object[]{partitionId, lastUpdateTime, rarCounter, status, count});
			queryVoltTable = voltExecuteSQL()[0];
			
			rowValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
			rowValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
			
		} catch (Exception e) {
			rowValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadRARSession_UNKNOWN;
			// The exception text is appended to the message so the caller sees the cause without
			// reading the server log.
			rowValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadRARSession_UNKNOWN + ". Exception: " + e.getMessage();
			logger.error("load RAR session catch exception. Message: "+ e.getMessage());
		} finally{
			resultVoltTable.addRow(rowValues);
		}
		
		logger.debug("##### load RAR session end #####");
		
		// The array is built after the try block, so queryVoltTable is still null in the second
		// slot when the query failed.
		voltTables = new VoltTable[] { resultVoltTable, queryVoltTable } ;
		return voltTables;
	}
	
}
