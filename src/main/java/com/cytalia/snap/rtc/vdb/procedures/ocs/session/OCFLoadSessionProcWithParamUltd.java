/*
 * Loads a session, the retransmit record for an origin host and end-to-end id, and all parameter
 * rows of the session in one batch, and returns two tables. The first holds one row: a status code
 * and message, then the session columns, then the retransmit record columns. Its status depends on
 * which of the two records were found. The second holds the session's CATEGORY and PARAMETER rows
 * as the query returned them, and these rows do not affect the status.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTableRow;
import org.voltdb.VoltType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.FieldPair;
import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFLoadSessionProcWithParamUltd extends VoltProcedure {
	private static Logger logger = Logger.getLogger(OCFLoadSessionProcWithParamUltd.class);

    /**
     * Only two columns here, unlike the five-column list of the same name in OCFLoadSessionProc.
     * This list sets both the SELECT and the columns of the fallback parameter table.
     */
    public static final FieldPair[] PARAM_ULTD_TABLE_FIELDS = {
    	new FieldPair("CATEGORY", VoltType.STRING),
    	new FieldPair("PARAMETER", VoltType.STRING)
    };
    
    /**
     * Filters by partition and session id only, so every parameter row of the session is returned.
     */
    public final SQLStmt QueryParamUltdTable = new SQLStmt(
        	"SELECT " + OCFLoadSessionProc.getSelectString(PARAM_ULTD_TABLE_FIELDS) +
        	" FROM TB_OCF_SESSION_PARAMS_ULTD " +
    		"WHERE PARTITION_ID=? AND SESSION_ID=?"
    );

	public VoltTable[] run(int partitionId, long subscriberId, String sessionId, String originHost, long endToEndId) throws Exception {		
		VoltTable[] voltTables = null;
		
    	// Offsets into the result row: session column i goes to i + 2 and retransmit column i to i
    	// + 58 + 2, so the first retransmit column sits at index 60.
    	int resultFieldsLength = OCFLoadSessionProc.SESSION_RESULT_FIELDS.length;    	
    	int sessionFieldsLength = OCFLoadSessionProc.SESSION_TABLE_FIELDS.length;
		int retransmitRecordFieldsLength = OCFLoadSessionProcWithRR.RETRANSMIT_RECORD_TABLE_FIELDS.length;

    	VoltTable.ColumnInfo[] resultColumnInfos = OCFLoadSessionProc.getSelectColumnInfo(
    			OCFLoadSessionProc.SESSION_RESULT_FIELDS, 
    			OCFLoadSessionProc.SESSION_TABLE_FIELDS, 
    			OCFLoadSessionProcWithRR.RETRANSMIT_RECORD_TABLE_FIELDS
    	);
    	
    	Object[] resultValues = new Object[resultColumnInfos.length];
    	
    	VoltTable resultTable = new VoltTable(resultColumnInfos);
    	
		// Empty two-column table matching the parameter query, replaced by the query result once
		// the batch has run.
		VoltTable paramTable = new VoltTable(OCFLoadSessionProc.getSelectColumnInfo(PARAM_ULTD_TABLE_FIELDS));
		boolean sessionFound = false;
		boolean rrFound = false;
		
    	try {
    		logger.debug("##### load loadSessionWithParamUltds begin #####");

    		// Three statements run as one batch; voltExecuteSQL returns their tables in queue
    		// order, which is why indices 0, 1 and 2 are read below. The retransmit lookup is
    		// keyed by originHost and endToEndId, not by session id.
    		voltQueueSQL(OCFLoadSessionProcWithRR.QuerySessionTable, new Object[] { partitionId, subscriberId, sessionId});

			voltQueueSQL(OCFLoadSessionProcWithRR.QueryRetransmitRecordTable, new Object[] { partitionId, originHost, endToEndId});

			voltQueueSQL(QueryParamUltdTable, new Object[] { partitionId, sessionId});
			
			VoltTable[] dataTables = voltExecuteSQL();
			
			VoltTable sessionTable = dataTables[0];
			VoltTable rrTable = dataTables[1];
			paramTable = dataTables[2];

			if (sessionTable.getRowCount() == 0) {
				sessionFound = false;
			} else {
				sessionFound = true;
				
				// Only the first matching row is copied; the columns of a record that was not
				// found stay null.
				VoltTableRow dataRow = sessionTable.fetchRow(0);
				for (int i = 0; i < sessionFieldsLength; i++) {
					resultValues[i + resultFieldsLength] = dataRow.get(i, OCFLoadSessionProc.SESSION_TABLE_FIELDS[i].getType());
				}
			}

			if (rrTable.getRowCount() == 0) {
				rrFound = false;
			} else {
				rrFound = true;

				VoltTableRow dataRow = rrTable.fetchRow(0);
				for (int i = 0; i < retransmitRecordFieldsLength; i++) {
					resultValues[i + sessionFieldsLength + resultFieldsLength] = dataRow.get(i, OCFLoadSessionProcWithRR.RETRANSMIT_RECORD_TABLE_FIELDS[i].getType());
				}
			}

			// Both found gives 6001, session only gives 6031, retransmit record only gives 6030,
			// and neither gives 6032.
			if (sessionFound && rrFound) {
				resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
				resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
			} else if (sessionFound) {
				resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionWithRR_NO_RR_FOUND;
				resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionWithRR_NO_RR_FOUND;
			} else if (rrFound) {
				resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionWithRR_NO_SESSION_FOUND;
				resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionWithRR_NO_SESSION_FOUND;
			} else {
				resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionWithRR_NETHER_FOUND;
				resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionWithRR_NETHER_FOUND;
			}

		} catch (Exception e) {
			// A failure reports the LoadSessionWithRR catch-all code 6039 with the exception
			// message appended.
			resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionWithRR_UNKNOWN;
			resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionWithRR_UNKNOWN +
					" Exception: " + e.getMessage();

			logger.error("loadSessionWithRR catch exception. Message:" + e.getMessage());
		} finally {
			resultTable.addRow(resultValues);
		}

		// If the batch threw before dataTables[2] was read, paramTable is still the empty table.
		voltTables = new VoltTable[] { resultTable, paramTable };

		logger.debug("##### loadSessionWithParamUltds end #####");
		return voltTables;
    }

}
