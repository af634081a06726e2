/*
 * A VoltDB procedure that lists the key columns and session links of up to limit retransmit
 * records in a partition whose expiry has passed, earliest expiry first, returning the raw query
 * result without deleting anything.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

public class RcRetransmitRecordGetExpiredProcedure extends VoltProcedure {
	
	/**
	 * Ordering by expiry time, then id, gives an oldest-first page of at most limit rows.
	 */
	public static final SQLStmt SQL_GET_EXPIRED_ABM_RETRANSMIT_RECORD = new SQLStmt("SELECT partition, id, origin_host, subscriber_id, abm_session_id FROM ABM_RETRANSMIT_RECORD WHERE partition=? and expired_time<CURRENT_TIMESTAMP ORDER BY expired_time ASC, id ASC, partition LIMIT ?;");

	public VoltTable[] run(int partition, int limit)
			throws VoltAbortException {
		voltQueueSQL(SQL_GET_EXPIRED_ABM_RETRANSMIT_RECORD, new Object[] { partition, limit });
		return voltExecuteSQL();
	}

}
