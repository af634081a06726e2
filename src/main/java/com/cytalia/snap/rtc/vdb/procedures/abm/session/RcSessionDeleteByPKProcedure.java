/*
 * Removes one session and every reservation tied to it, and can also record a retransmit entry,
 * all in one VoltDB transaction. run queues the two deletes keyed by partition and session id,
 * optionally queues the retransmit insert built by buildArguments, then executes the batch, so a
 * failing statement rolls back the others.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

/**
 * To delete record from ABM_SESSION and ABM_SESSION_RESERVATION table and insert into ABM_RETRANSMIT_RECORD table.
 *
 */
public class RcSessionDeleteByPKProcedure extends VoltProcedure
{
    public static final SQLStmt SQL_DELETE_ABM_SESSION_BY_PK = new SQLStmt(
            "DELETE FROM ABM_SESSION" +
                    " WHERE partition=? and id=?;"
    );
    public static final SQLStmt SQL_DELETE_ABM_SESSION_RESERVATION_BY_FK = new SQLStmt(
            "DELETE FROM ABM_SESSION_RESERVATION" +
                    " WHERE partition=? and abm_session_id=?;"
    );
    public static final SQLStmt SQL_INSERT_ABM_RETRANSMIT_RECORD =  new SQLStmt(
            "INSERT INTO ABM_RETRANSMIT_RECORD(partition, id, origin_host, subscriber_id," +
                    " abm_session_id, last_cc_request_number, create_time," +
                    " expired_time, response_message_row_data)" +
                    " VALUES(?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP," +
                    " DATEADD(MILLIS, ?, CURRENT_TIMESTAMP), ?);"
    );
    /**
     * Names read from the retransmit row in placeholder order; alivePeriod is the millisecond
     * offset added to the current time to give expired_time.
     */
    public static final String[] SQL_INSERT_ABM_RETRANSMIT_RECORD_ARGS = {
            "partition", "id", "originHost", "subscriberId", "abmSessionId",
            "lastCCRequestNumber", "alivePeriod", "responseMessageRowData"
    };

    public VoltTable[] run(int partitionId, String id, VoltTable retransmitRecord) throws VoltAbortException
    {
        // A null id aborts before anything is queued, so no rows are touched.
        if (null == id)
        {
            throw new VoltAbortException("Null session ID");
        }
        voltQueueSQL(
            SQL_DELETE_ABM_SESSION_BY_PK, partitionId, id
        );

        // query and delete child items
        // reservation corresponding to the session.
        voltQueueSQL(
                SQL_DELETE_ABM_SESSION_RESERVATION_BY_FK, partitionId, id
        );

        // A null or empty retransmit table just skips the insert, so the result then holds two
        // tables, one per delete, instead of three.
        if (null != retransmitRecord && retransmitRecord.advanceToRow(0))
        {
            voltQueueSQL(
                    SQL_INSERT_ABM_RETRANSMIT_RECORD, buildArguments(retransmitRecord, SQL_INSERT_ABM_RETRANSMIT_RECORD_ARGS)
            );
        }

        return voltExecuteSQL();
    }

    /**
     * Reads only the current row, so it relies on run having positioned it with advanceToRow(0);
     * getColumnType makes each value come back in its column's own Java type.
     */
    private Object[] buildArguments(VoltTable voltTable, String[] fields) {
        // use args array to take over the value for prepared sql statement in order
        Object [] args = new Object[fields.length];

        int index = 0;
        for (int ii = 0, nn = fields.length; ii < nn; ++ii)
        {
            String field = fields[ii];
            index = voltTable.getColumnIndex(field);
            args[ii] = voltTable.get(index, voltTable.getColumnType(index));
        }
        return args;
    }
}
