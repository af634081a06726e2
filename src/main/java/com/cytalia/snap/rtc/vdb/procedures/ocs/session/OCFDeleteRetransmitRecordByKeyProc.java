package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

/**
 * Deletes up to count retransmit records for one partition, origin host and id. The result row
 * uses SESSION_RESULT_FIELDS with only code and message.
 */
public class OCFDeleteRetransmitRecordByKeyProc extends VoltProcedure {

	/**
	 * delete the specified retransmitRecordTable
	 */
	public static final SQLStmt DeleteRetransmitRecordByKeyTable = 
							new SQLStmt("DELETE FROM TB_OCF_RETRANSMIT_RECORD " 
									+ "WHERE PARTITION_ID=? AND ORIGIN_HOST=? AND ID=? "
									+ "ORDER BY PARTITION_ID, ORIGIN_HOST, ID, CREATE_TIME ASC LIMIT ?");

	/**
	 * The first three ORDER BY columns are fixed by the WHERE clause, so rows go oldest
	 * CREATE_TIME first. The ordering makes the rows chosen under LIMIT deterministic.
	 */
	private static Logger logger = Logger.getLogger(OCFDeleteRetransmitRecordByKeyProc.class);

	/**
	 * Delete retransmit record from PartitionInx box with specific PK(; which
	 * suppose to refer to CCA) store procedure
	 * 
	 * @param partitionId   partition number of ocf record stored in
	 * @param count         how many numbers of retransmit record to delete
	 * @param originHost    ORIGIN_HOST
	 * @param id            ID
	 * @return VoltTable[]
	 * @throws Exception
	 */
	public VoltTable[] run(int partitionId, // PartitionInx
			int count, // ***How many specific records to delete
			String originHost,
			long id) throws Exception {

		VoltTable voltTable = new VoltTable(
				OCFLoadSessionProc.getSelectColumnInfo(OCFLoadSessionProc.SESSION_RESULT_FIELDS));
		VoltTable[] resultTables = new VoltTable[] { voltTable };
		Object[] resultValues = new Object[2];
		try {
			logger.debug(String.format("##### delete retransmit record by key begin : partitionId[%d], id[%d] #####",
					partitionId, id));
			// Placeholder order is partition, host, id, then count. This differs from run's
			// parameter order, where count comes second.
			voltQueueSQL(DeleteRetransmitRecordByKeyTable, partitionId, originHost, id, count);
			voltExecuteSQL();
			// Also reported when no row matched. The deleted count is not returned.
			resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
			resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;

		} catch (Exception e) {
			logger.error("delete retransmit record by key catch exception. "
					+ "Message:" + e.getMessage());
			resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_DeleteRetransmitRecordByKey_UNKNOWN;
			resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_DeleteRetransmitRecordByKey_UNKNOWN;
		} finally {
			voltTable.addRow(resultValues);
		}
		logger.debug("##### delete retransmit record by key end #####");
		return resultTables;
	}

}
