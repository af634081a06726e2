/*
 * Reads one session and its reservations by partition and session id in a single VoltDB batch. run
 * queues the session select and then the reservation select, and returns their results in that
 * order. Index 0 holds the session rows and index 1 the reservation rows, and either can be empty
 * when nothing matches.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

/**
 * Get the record of ABM_SESSION and all reservations in ABM_SESSION_RESERVATION with given id.
 *
 */
public class RcSessionGetByPKProcedure extends VoltProcedure
{
    /**
     * Timestamps are returned as milliseconds since the epoch through SINCE_EPOCH, so callers read
     * long values rather than TIMESTAMP columns.
     */
    public static final SQLStmt SQL_GET_ABM_SESSION_BY_PK = new SQLStmt(
            "SELECT partition, id, subscriber_id, SINCE_EPOCH(MILLIS, last_update_time) as last_update_time, SINCE_EPOCH(MILLIS, created_time) as created_time, state," +
                    " abm_host, abm_realm, ne_host, ne_realm, device_identifier_type, device_identifier, device_id," +
                    " last_cc_request_number, last_result_code, extended_attributes" +
                    " FROM ABM_SESSION" +
                    " WHERE partition=? and id=?;"
    );
    /**
     * Filters on abm_session_id rather than the reservation's own id, so every reservation of the
     * session comes back.
     */
    public static final SQLStmt SQL_GET_ABM_SESSION_RESERVATION_BY_FK = new SQLStmt(
            "SELECT partition, id, subscriber_id, abm_session_id, sub_session_id,"
            + " account_balance_id, account_item_type_id, balance_reserved, balance_confirmed, balance_type_id," +
                    " balance_measurement, SINCE_EPOCH(MILLIS, created_time) as created_time,"
                    + " SINCE_EPOCH(MILLIS, last_update_time) as last_update_time,"
                    + " balance_before, account_id, device_id, balance_owned_subscriber_id, share_rule_id," +
                    " account_owned_subscriber_id, account_item_group_id,"
                    + " last_cc_request_number, last_result_code, extended_attributes"
                    + " FROM ABM_SESSION_RESERVATION"
                    + " WHERE partition=? and abm_session_id=?;"
    );

    public VoltTable[] run(int partitionId, String id) throws VoltAbortException
    {
        // A null id aborts the transaction before any query is queued.
        if (null == id)
        {
            throw new VoltAbortException("Null session ID");
        }
        voltQueueSQL(
            SQL_GET_ABM_SESSION_BY_PK, partitionId, id
        );

        // query and retrieve child items
        // reservation corresponding to the session.
        voltQueueSQL(
                SQL_GET_ABM_SESSION_RESERVATION_BY_FK, partitionId, id
        );

        return voltExecuteSQL();
    }
}
