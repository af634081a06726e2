/*
 * Stores one retransmit record per call as a VoltDB stored procedure and reports the outcome as a
 * one-row status table instead of throwing. The column list and the placeholder list are both
 * built from OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS, so the values passed by run must
 * follow that field order. Success and failure codes come from OCFStoredProcedureErrorConstant,
 * shared with the other session procedures.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltType;
import org.voltdb.exceptions.ConstraintFailureException;
import org.voltdb.types.TimestampType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFInsertRetransmitRecordProc extends VoltProcedure {

	/**
	 * Built once when the class loads; the column names and the "?" placeholders come from the
	 * same field array, so their counts and order match.
	 */
	public static final SQLStmt InsertRetransmitRecordTable = new SQLStmt(
		    "INSERT INTO TB_OCF_RETRANSMIT_RECORD ("
			+ OCFLoadSessionProc.getSelectString(OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS)
			+ ") VALUES" + "(" 
			+ OCFLoadSessionProc.getInsertValuesString(OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS) + ")"
				
	);

	private static Logger logger = Logger.getLogger(OCFInsertRetransmitRecordProc.class);
	
    public VoltTable[] run(int partitionId, long subscriberId, String sessionId, long ccReqNum, String originHost, long endToEndId, byte[] roCCA, String sprSessionData) throws Exception {

		VoltTable.ColumnInfo[] resultColumnInfos = {
				new VoltTable.ColumnInfo("sessionResultCode", VoltType.BIGINT),
				new VoltTable.ColumnInfo("sessionResultMessage", VoltType.STRING) 
		};
		
		VoltTable resultTable = new VoltTable(resultColumnInfos);
		
		VoltTable[] voltTables = new VoltTable[] { resultTable };
		
		try{
			logger.debug("##### insert retransmit record begin #####");
			
			// Taking the time from getTransactionTime rather than the local clock gives every
			// replica the same value.
			TimestampType insertTime = new TimestampType(getTransactionTime());
			// Values are positional and must line up with RETRANSMIT_RECORD_TABLE_FIELDS;
			// reordering either side writes data into the wrong columns.
			voltQueueSQL(InsertRetransmitRecordTable, new Object[]{partitionId, originHost, endToEndId, 
					subscriberId, sessionId, ccReqNum, roCCA, sprSessionData, insertTime});
			
			voltExecuteSQL();
			
			resultTable.addRow(new Object[]{OCFStoredProcedureErrorConstant.SUCCESS_CODE, OCFStoredProcedureErrorConstant.SUCCESS_MSG});
		} catch (Exception e) {
			logger.error("insert retransmit record catch exception. Message: "+ e.getMessage());
			// A constraint failure on insert is reported as a primary key conflict, so a duplicate
			// record gets a distinct code from all other errors.
			if (e instanceof ConstraintFailureException) {
				resultTable.addRow(new Object[]{OCFStoredProcedureErrorConstant.ERR_CODE_InsertRetransmitRecord_PRIMARY_KEY_CONFLICTS, OCFStoredProcedureErrorConstant.ERR_MSG_InsertRetransmitRecord_PRIMARY_KEY_CONFLICTS});
			} else {
				resultTable.addRow(new Object[]{OCFStoredProcedureErrorConstant.ERR_CODE_InsertRetransmitRecord_UNKNOWN, OCFStoredProcedureErrorConstant.ERR_MSG_InsertRetransmitRecord_UNKNOWN});
			}
		}
		
		logger.debug("##### insert retransmit record end #####");
		
		return voltTables;
	}

}
