package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.types.TimestampType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

/**
 * Like OCFDeleteSessionProc, but also removes every TB_OCF_SESSION_PARAMS_ULTD row for the session
 * in the same batch.
 */
public class OCFDeleteSessionWithParamUltdProc extends VoltProcedure {

	private static Logger logger = Logger.getLogger(OCFDeleteSessionWithParamUltdProc.class);
	
	/**
	 * delete the specified session parameters table
	 */
	public static final SQLStmt DeleteParamUltdTable = new SQLStmt("DELETE FROM TB_OCF_SESSION_PARAMS_ULTD "
					+ "WHERE PARTITION_ID=? AND SESSION_ID=?");

	/**
	 * Delete session and session parameters updated procedure
	 * 
	 * @param action           operation of delect session, For
	 *                         TB_OCF_RETRANSMIT_RECORD Table Insert operation of
	 *                         session: NONE=0, INSERT_RETRANSMIT_RECORD=1
	 * @param partitionId      partition number of ocf record stored in
	 * @param subscriberId     SUBSCRIBER_ID
	 * @param sessionId        ID
	 * @param ccReqNum         CC_REQUEST_NUMBER
	 * @param originHost       ORIGIN_HOST
	 * @param endToEndId       ENDTOEND_IDENTIFIER
	 * @param roCCA            RO_CCA_MESSAGE
	 * @param sprSessionData   SPR_SESSION_DATA
	 * @return VoltTable[]
	 * @throws Exception
	 */
	public VoltTable[] run(
			// for insert retransmit record
			int action, 
			// for session table record
			int partitionId, 
			long subscriberId, 
			String sessionId, 
			long ccReqNum, 
			String originHost, 
			long endToEndId,
			byte[] roCCA,
			String sprSessionData) throws Exception {

		VoltTable voltTable = new VoltTable(
				OCFLoadSessionProc.getSelectColumnInfo(OCFLoadSessionProc.SESSION_RESULT_FIELDS));
		VoltTable[] resultTables = new VoltTable[] { voltTable };
		long deleteRows = -1;
		Object[] resultValues = new Object[2];
		try {
			logger.debug("##### delete session begin #####");

			switch (action) {
			case 0:
				break;
			case 1:
				voltQueueSQL(OCFCreateSessionProc.InsertRetransmitRecordTable, partitionId, originHost, endToEndId,
						subscriberId, sessionId, ccReqNum, roCCA, sprSessionData, new TimestampType(
								this.getTransactionTime()));
				break;
			default:
				resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_DELETE_SESSION_ILLEGAL_ACTION;
				resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_DELETE_SESSION_ILLEGAL_ACTION;
				// The finally still runs and adds the 6040 row before the return completes.
				// Nothing is queued.
				return resultTables;
			}

			voltQueueSQL(OCFDeleteSessionProc.DeleteSessionTable, partitionId, subscriberId, sessionId);
			// Keyed only by partition and session id, so every category for the session goes.
			// Queued after the session delete so the index logic below still finds the session
			// result.
			voltQueueSQL(DeleteParamUltdTable, partitionId, sessionId);
			VoltTable[] voltTables = voltExecuteSQL();

			VoltTable deleteResultTable = null;
			// Results in queue order: with action 1 they are insert, session delete, parameter
			// delete. Without it they are session delete, parameter delete.
			if (action == 1) {
				deleteResultTable = voltTables[1];
			} else {
				deleteResultTable = voltTables[0];
			}

			// Only the session delete's count decides the result. The parameter delete may remove
			// any number of rows, including none.
			deleteRows = deleteResultTable.fetchRow(0).getLong(0);

			if (deleteRows == 1) {
				resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
				resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
			} else if (deleteRows == 0) {
				// A 6041 result still keeps the parameter delete, which ran in this batch.
				resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_DELETE_SESSION_NO_ROWS_DELETED;
				resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_DELETE_SESSION_NO_ROWS_DELETED;
			}
			// A failed delete keeps no retransmit record, so the one inserted for action 1 goes.
			if (action == 1 && deleteRows != 1) {
				voltQueueSQL(OCFDeleteRetransmitRecordByKeyProc.DeleteRetransmitRecordByKeyTable, partitionId,
						originHost, endToEndId, 1);
				voltExecuteSQL();
			}

		} catch (Exception e) {
			logger.error("delete session catch exception. Message: " + e.getMessage());
			resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_DELETE_SESSION_UNKNOWN;
			resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_DELETE_SESSION_UNKNOWN;
		} finally {
			voltTable.addRow(resultValues);
		}
		logger.debug("##### delete session end #####");
		return resultTables;
	}
}
