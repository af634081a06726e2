/*
 * A VoltDB procedure that fetches one retransmit record by partition, id and origin host, with
 * create and expiry times converted to epoch milliseconds, and returns the raw query result; a
 * missing key gives an empty table.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

public class RcRetransmitRecordGetByPKProcedure extends VoltProcedure {
	
	/**
	 * Times come back as millisecond counts rather than timestamps, and response_message_row_data
	 * is returned as stored.
	 */
	public static final SQLStmt SQL_GET_BY_PK = new SQLStmt("SELECT partition, id, origin_host, subscriber_id, abm_session_id, last_cc_request_number, "
			+ "SINCE_EPOCH(MILLIS, create_time) as create_time, SINCE_EPOCH(MILLIS, expired_time) as expired_time, "
			+ "response_message_row_data FROM ABM_RETRANSMIT_RECORD WHERE partition=? AND id=? AND origin_host=?;");

	public VoltTable[] run(int partition,long id, String originHost)
			throws VoltAbortException {
		voltQueueSQL(SQL_GET_BY_PK, new Object[] { partition, id, originHost });
		return voltExecuteSQL();
	}

}
