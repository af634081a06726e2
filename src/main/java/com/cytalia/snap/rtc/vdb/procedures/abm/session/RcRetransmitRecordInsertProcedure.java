/*
 * Inserts one retransmit record, taken from the first row of a caller-supplied VoltTable, into
 * ABM_RETRANSMIT_RECORD inside a single VoltDB transaction. run checks that the table has a row,
 * buildArguments maps that row's named columns onto the insert's placeholders in array order, and
 * the single statement is executed as a batch.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

/**
 * To insert ABM_RETRANSMIT_RECORD VoltTable into ABM_RETRANSMIT_RECORD table.
 *
 */
public class RcRetransmitRecordInsertProcedure extends VoltProcedure
{
    public static final SQLStmt SQL_INSERT_ABM_RETRANSMIT_RECORD =  new SQLStmt(
            "INSERT INTO ABM_RETRANSMIT_RECORD(partition, id, origin_host, subscriber_id," +
                    " abm_session_id, last_cc_request_number, create_time," +
                    " expired_time, response_message_row_data)" +
                    " VALUES(?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP," +
                    " DATEADD(MILLIS, ?, CURRENT_TIMESTAMP), ?);"
    );
    /**
     * Input column names in placeholder order; alivePeriod fills the DATEADD slot, so a value of
     * 30000 gives an expired_time 30 seconds after create_time.
     */
    public static final String[] SQL_INSERT_ABM_RETRANSMIT_RECORD_ARGS = {
            "partition", "id", "originHost", "subscriberId", "abmSessionId",
            "lastCCRequestNumber", "alivePeriod", "responseMessageRowData"
    };

    public VoltTable[] run(int partitionId, VoltTable retransmitRecord) throws VoltAbortException
    {
        // advanceToRow(0) both rejects an empty table and positions the cursor on the first row
        // that buildArguments reads; any later rows are ignored.
        if (null == retransmitRecord || !retransmitRecord.advanceToRow(0))
        {
            throw new VoltAbortException("VoltTable of ABM_RETRANSMIT_RECORD cannot be found!");
        }
        voltQueueSQL(
                SQL_INSERT_ABM_RETRANSMIT_RECORD, buildArguments(retransmitRecord, SQL_INSERT_ABM_RETRANSMIT_RECORD_ARGS)
        );
        return voltExecuteSQL();
    }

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
