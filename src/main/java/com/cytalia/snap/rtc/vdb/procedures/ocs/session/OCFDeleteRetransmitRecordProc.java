package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.types.TimestampType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

/**
 * Purges up to count retransmit records of one partition that are older than the hold time.
 * Returns code, message and the number deleted.
 */
public class OCFDeleteRetransmitRecordProc extends VoltProcedure {

	public static final SQLStmt DeleteRetransmitRecordTable = new SQLStmt(
												"DELETE FROM TB_OCF_RETRANSMIT_RECORD " 
											+ "WHERE PARTITION_ID=? AND CREATE_TIME < ? "
											+ "ORDER BY PARTITION_ID, ORIGIN_HOST, ID, CREATE_TIME ASC LIMIT ?");

	private static Logger logger = Logger.getLogger(OCFDeleteRetransmitRecordProc.class);

	/**
	 * Delete retransmit record on PartitionInx box store procedure
	 * 
	 * @param partitionId           number of ocf record stored in.
	 * @param count                 how many of retransmit records to delete.
	 * @param retransmitHoldTime	retransmit hold time, to compute the time
	 *                              of CreateTime_before = SystemTime - retransmitHoldTime,
	 *                              where all record stored before CreateTime_before are
	 *                              valid to delete.
	 * @return VoltTable[]
	 * @throws Exception
	 */
	public VoltTable[] run(int partitionId, // PartitionInx
			int count, // ***How many specific records to delete
			long retransmitHoldTime) throws Exception {

		VoltTable voltTable = new VoltTable(
				OCFLoadSessionProc.getSelectColumnInfo(OCFLoadSessionProc.RETRANSMIT_SESSION_RESULT_FIELDS));
		VoltTable[] resultTables = new VoltTable[] { voltTable };
		// Three slots to match RETRANSMIT_SESSION_RESULT_FIELDS.
		Object[] resultValues = new Object[3];
		try {
			logger.debug("##### delete retransmit record by createTime begin #####");
			// get current time - timeOut interval
			TimestampType now = new TimestampType(this.getTransactionTime());
			// TimestampType counts microseconds, so retransmitHoldTime is in microseconds. For
			// example, a hold of 30,000,000 removes rows created more than 30 s before the
			// transaction time. CREATE_TIME < is strict, so a row exactly at the boundary stays.
			TimestampType expireTime = new TimestampType(now.getTime() - retransmitHoldTime);
			voltQueueSQL(DeleteRetransmitRecordTable, partitionId, expireTime, count);
			// A DELETE returns one row whose single value is the affected count, at most count.
			long deleteCount = voltExecuteSQL()[0].asScalarLong();
			resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
			resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
			resultValues[2] = deleteCount;
		} catch (Exception e) {
			logger.error("delete retransmit record by createTime catch exception. "
					+ "Message: " + e.getMessage());
			resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_DeleteRetransmitRecordByCreateTime_UNKNOWN;
			resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_DeleteRetransmitRecordByCreateTime_UNKNOWN;
			// Reports zero deleted so the third column is never empty.
			resultValues[2] = 0;
		} finally {
			voltTable.addRow(resultValues);
		}
		logger.debug("##### delete retransmit record by createTime end #####");
		return resultTables;
	}
}
