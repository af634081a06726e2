/*
 * Lists, up to a given count, the sessions in one partition whose last update is older than a
 * cutoff, as one VoltDB query returning a single table.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

/**
 * Get expired session to delete later.
 *
 */
public class RcSessionGetExpiredProcedure extends VoltProcedure
{
    /**
     * Sorted oldest first with id as a tie-breaker, so a limit of 100 yields the 100 stalest
     * sessions; the cutoff is in epoch milliseconds.
     */
    public static final SQLStmt SQL_GET_EXPIRED_ABM_SESSION = new SQLStmt(
            "SELECT partition, id, subscriber_id, device_identifier_type, device_identifier, device_id" +
                    " FROM ABM_SESSION" +
                    " WHERE partition=? and last_update_time<TO_TIMESTAMP(MILLIS, ?)"
                    + " ORDER BY last_update_time ASC, id ASC, partition"
                    + " LIMIT ?;"
    );

    public VoltTable[] run(int partitionId, long lastUpdateTime, int limit) throws VoltAbortException
    {
        voltQueueSQL(
                SQL_GET_EXPIRED_ABM_SESSION, partitionId, lastUpdateTime, limit
        );

        return voltExecuteSQL();
    }
}
