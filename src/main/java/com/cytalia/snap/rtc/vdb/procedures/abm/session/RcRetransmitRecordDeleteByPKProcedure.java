/*
 * A VoltDB procedure that deletes the retransmit record matching partition, id and origin host,
 * and returns the raw delete result, whose single value is the number of rows removed.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

public class RcRetransmitRecordDeleteByPKProcedure extends VoltProcedure {
	
	public static final SQLStmt SQL_DELETE_BY_PK = new SQLStmt("DELETE FROM ABM_RETRANSMIT_RECORD WHERE partition=? AND id=? AND origin_host=?;");

	public VoltTable[] run(int partition,long id, String originHost)
			throws VoltAbortException {
		voltQueueSQL(SQL_DELETE_BY_PK, new Object[] { partition, id, originHost });
		return voltExecuteSQL();
	}

}
