/*
 * A VoltDB procedure that deletes up to limit retransmit records in one partition whose expiry
 * time has passed, earliest expiry first. It reports the number deleted in a one-row, one-column
 * table, and errors are swallowed and reported as a count of 0.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTable.ColumnInfo;
import org.voltdb.VoltType;

public class RcRetransmitRecordDeleteExpiredProcedure extends VoltProcedure {
	
	public static final ColumnInfo[] DeleteRetransmitColumnInfos = new ColumnInfo[] { 
			new ColumnInfo("deletedRowCount", VoltType.BIGINT) };
	
	/**
	 * ORDER BY with LIMIT makes the deleted set deterministic: each call removes the
	 * earliest-expiring rows first, with ties broken by id and then origin host.
	 */
	public static final SQLStmt SQL_DELETE_EXPIRED = new SQLStmt("DELETE FROM ABM_RETRANSMIT_RECORD WHERE partition=? and expired_time<CURRENT_TIMESTAMP ORDER BY expired_time ASC, id ASC, origin_host ASC, partition LIMIT ?;");

	public VoltTable[] run(int partition, long limit)
			throws VoltAbortException {
		VoltTable voltTable = new VoltTable(DeleteRetransmitColumnInfos);
		VoltTable[] resultTables = new VoltTable[] { voltTable };
		
		Object[] resultValues = new Object[DeleteRetransmitColumnInfos.length];
		
		try {
			voltQueueSQL(SQL_DELETE_EXPIRED, new Object[] { partition, limit });
			// A DELETE returns its modified-row count as a single scalar.
			resultValues[0] = voltExecuteSQL()[0].asScalarLong();

		} catch (Exception e) {
			// The finally block still runs before this return, so the table holds one row with
			// deletedRowCount = 0.
			resultValues[0] = 0;
			
			return resultTables;
		} finally {
			voltTable.addRow(resultValues);
		}

		return resultTables;
	}

}
