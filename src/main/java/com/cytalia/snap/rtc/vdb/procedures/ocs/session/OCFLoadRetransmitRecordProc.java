/*
 * Looks up one retransmit record by partition, origin host and ID, and returns it flattened into a
 * single row. That row starts with the status code and message and continues with every column of
 * RETRANSMIT_RECORD_TABLE_FIELDS in order. A missing record and a failed query each get their own
 * error code, and then the record columns are left null.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTableRow;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFLoadRetransmitRecordProc extends VoltProcedure {

	public static final SQLStmt QueryRetransmitRecordTable = new SQLStmt(
		    "SELECT " + OCFLoadSessionProc.getSelectString(OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS) 
		    + " FROM TB_OCF_RETRANSMIT_RECORD"
			+ " WHERE PARTITION_ID=? AND ORIGIN_HOST=? AND ID=?"
	);

	
	private static Logger logger = Logger.getLogger(OCFLoadRetransmitRecordProc.class);
	
	public VoltTable[] run(int partitionId, String originHost, long id) throws Exception {

		VoltTable[] voltTables = null;
		// One slot per status field plus one per record field; the copy loop below assumes the
		// status takes exactly the first two slots.
		Object[] rowValues = new Object[OCFLoadSessionProc.SESSION_RESULT_FIELDS.length + OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS.length];
		VoltTable.ColumnInfo[] resultColumnInfos = OCFLoadSessionProc.getSelectColumnInfo(OCFLoadSessionProc.SESSION_RESULT_FIELDS, OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS);
		
		VoltTable resultTable = new VoltTable(resultColumnInfos);
		voltTables = new VoltTable[]{resultTable} ;
		
		logger.debug("##### load retransmit record begin #####");
		try{
			voltQueueSQL(QueryRetransmitRecordTable, new Object[]{partitionId, originHost, id});
			
			VoltTable[] tables = voltExecuteSQL();
			VoltTable table = tables[0];
			
			// No match is not treated as an exception; it returns a distinct NO_DATA_FOUND code
			// with all record slots null.
			if(table.getRowCount() == 0){
				rowValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadRetransmitRecordByKey_NO_DATA_FOUND;
				rowValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadRetransmitRecordByKey_NO_DATA_FOUND;
			}else{
				rowValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
				rowValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
				
				// Only the first row is read; any further matching rows are ignored.
				VoltTableRow dataRow = table.fetchRow(0);
				for(int i = 0; i < OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS.length; i++){
					// Record column i goes to slot i+2, after the code and message, and is read
					// with the type declared for that field.
					rowValues[i+2] = dataRow.get(i, OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS[i].getType());
				}
			}
				
		} catch (Exception e) {
			// If the loop threw partway, slots copied before the failure keep their values next to
			// the error code.
			rowValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadRetransmitRecordByKey_UNKNOWN;
			rowValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadRetransmitRecordByKey_UNKNOWN
					+ " Exception: " + e.getMessage();
			logger.error("load retransmit record catch exception. Message: "+ e.getMessage());
		} finally{
			// Exactly one row is added on every path, so the caller can always read row 0 for the
			// status.
			resultTable.addRow(rowValues);
		}
		
		
		logger.debug("##### load retransmit record end  #####");
		
		return voltTables;
	}
}
