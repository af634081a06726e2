package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.types.TimestampType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

/**
 * Deletes one session row keyed by partition, subscriber and id. When action is 1 it first inserts
 * a retransmit record in the same batch.
 */
public class OCFDeleteSessionProc extends VoltProcedure {

	/**
	 * delete the specified session table
	 */
	public static final SQLStmt DeleteSessionTable = 
			new SQLStmt("DELETE FROM TB_OCF_SESSION_INFO WHERE PARTITION_ID=? AND SUBSCRIBER_ID=? AND ID=?");

	private static Logger logger = Logger.getLogger(OCFDeleteSessionProc.class);

	/**
	 * Delete session procedure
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
			int partitionId, long subscriberId, String sessionId, long ccReqNum, String originHost, long endToEndId,
			byte[] roCCA, String sprSessionData) throws Exception {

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
				// originHost, not a NE host parameter, fills the ORIGIN_HOST slot here.
				voltQueueSQL(OCFCreateSessionProc.InsertRetransmitRecordTable, partitionId, originHost, endToEndId,
						subscriberId, sessionId, ccReqNum, roCCA, sprSessionData, new TimestampType(
								this.getTransactionTime()));
				break;
			default:
				resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_DELETE_SESSION_ILLEGAL_ACTION;
				resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_DELETE_SESSION_ILLEGAL_ACTION;
				// Returning inside the try still runs the finally, so the 6040 row is added. The
				// end debug log is skipped.
				return resultTables;
			}

			voltQueueSQL(DeleteSessionTable, partitionId, subscriberId, sessionId);

			// Results come back in queue order, so the delete's result sits at index 1 when the
			// insert was queued and at index 0 otherwise.
			VoltTable[] voltTables = voltExecuteSQL();

			VoltTable deleteResultTable = null;
			if (action == 1) {
				deleteResultTable = voltTables[1];
			} else {
				deleteResultTable = voltTables[0];
			}

			// Row 0, column 0 of a DELETE result holds the number of rows removed.
			deleteRows = deleteResultTable.fetchRow(0).getLong(0);

			if (deleteRows == 1) {
				resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
				resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
			} else if (deleteRows == 0) {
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
