/*
 * Creates a session with its reservations and an optional retransmit record in one VoltDB
 * transaction. run requires a session row, queues one insert per reservation row and at most one
 * retransmit insert, then executes the whole batch. buildArguments turns the current row of an
 * input table into a statement's argument array by reading the columns named in the matching name
 * array. Results come back as one table per queued statement, in queue order, and a failing
 * statement rolls back all of them.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

/**
 * STORED PROCEDURE DETAILS
 * To insert single record into ABM_SESSION, ABM_SESSION_RESERVATION as well as ABM_RETRANSMIT_RECORD table.
 *
 */
public class RcSessionInsertProcedure extends VoltProcedure
{
    /**
     * last_update_time and created_time both come from CURRENT_TIMESTAMP, which leaves 14
     * placeholders to fill from SQL_INSERT_ABM_SESSION_ARGS.
     */
    public static final SQLStmt SQL_INSERT_ABM_SESSION =  new SQLStmt(
            "INSERT INTO ABM_SESSION(partition, id, subscriber_id, last_update_time," +
                    " created_time, state, abm_host, abm_realm, ne_host, ne_realm," +
                    " device_identifier_type, device_identifier, device_id," +
                    " last_cc_request_number, last_result_code, extended_attributes)" +
                    " VALUES(?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
    );
    /**
     * Input column names in placeholder order; they follow the caller's field names, so
     * rawExtendedAttributes feeds extended_attributes.
     */
    public static final String[] SQL_INSERT_ABM_SESSION_ARGS = {
         "partition", "id", "subscriberId", "state", "abmHost",
         "abmRealm", "neHost", "neRealm", "deviceIdentifierType", "deviceIdentifier",
         "deviceId", "lastCCRequestNumber", "lastResultCode", "rawExtendedAttributes"
    };
    
    public static final SQLStmt SQL_INSERT_ABM_SESSION_RESERVATION =  new SQLStmt(
            "INSERT INTO ABM_SESSION_RESERVATION(partition, id, subscriber_id, abm_session_id," +
                    " sub_session_id, account_balance_id, account_item_type_id, balance_reserved," +
                    " balance_confirmed, balance_type_id, balance_measurement,"
                    + " created_time, last_update_time,"
                    + " balance_before, account_id, device_id," +
                    " balance_owned_subscriber_id, share_rule_id,"
                    + " account_owned_subscriber_id, account_item_group_id,"
                    + " last_cc_request_number, last_result_code, extended_attributes)"
                    + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                    + " CURRENT_TIMESTAMP, CURRENT_TIMESTAMP,"
                    + " ?, ?, ?, ?, ?, ?, ?,"
                    + " ?, ?, ?);"
    );
    /**
     * There are 21 names for the 21 placeholders. Some names differ from the columns, such as
     * balanceId for account_balance_id and balanceShareRuleId for share_rule_id, so position in
     * the array, not spelling, ties each name to its column.
     */
    public static final String[] SQL_INSERT_ABM_SESSION_RESERVATION_ARGS = {
            "partition", "id", "subscriberId", "abmSessionId", "subSessionId",
            "balanceId", "accountItemTypeId", "balanceReserved", "balanceConfirmed", "balanceTypeId",
            "balanceMeasurement", "balanceBefore", "accountId", "deviceId",
            "balanceOwnedSubscriberId", "balanceShareRuleId", "accountOwnedSubscriberId",
            "accountItemGroupId", "lastCCRequestNumber", "lastResultCode", "rawExtendedAttributes"
    };
    
    public static final SQLStmt SQL_INSERT_ABM_RETRANSMIT_RECORD =  new SQLStmt(
            "INSERT INTO ABM_RETRANSMIT_RECORD(partition, id, origin_host, subscriber_id," +
                    " abm_session_id, last_cc_request_number, create_time," +
                    " expired_time, response_message_row_data)" +
                    " VALUES(?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP," +
                    " DATEADD(MILLIS, ?, CURRENT_TIMESTAMP), ?);"
    );
    /**
     * alivePeriod fills the DATEADD slot and is a millisecond offset from the insert time that
     * gives expired_time.
     */
    public static final String[] SQL_INSERT_ABM_RETRANSMIT_RECORD_ARGS = {
        "partition", "id", "originHost", "subscriberId", "abmSessionId",
        "lastCCRequestNumber", "alivePeriod", "responseMessageRowData"
    };

    public VoltTable[] run(int partitionId, VoltTable session, VoltTable reservations,
        VoltTable retransmitRecord) throws VoltAbortException
    {
        // A missing or empty session table aborts the transaction before anything is queued;
        // advanceToRow(0) also puts the cursor on the row that buildArguments reads.
        if (null == session || !session.advanceToRow(0))
        {
            throw new VoltAbortException("VoltTable of ABM_SESSION cannot be found!");
        }
        else
        {
            voltQueueSQL(
                    SQL_INSERT_ABM_SESSION, buildArguments(session, SQL_INSERT_ABM_SESSION_ARGS)
            );
        }

        if (null != reservations)
        {
            // Each reservation row is queued as its own insert, and a null or empty table queues
            // none, so a session with no reservations is still created. For example, three rows
            // plus a retransmit record give five statements and five result tables.
            while (reservations.advanceRow())
            {
                voltQueueSQL(
                        SQL_INSERT_ABM_SESSION_RESERVATION, buildArguments(reservations, SQL_INSERT_ABM_SESSION_RESERVATION_ARGS)
                );
            }
        }

        if (null != retransmitRecord && retransmitRecord.advanceToRow(0))
        {
            voltQueueSQL(
                    SQL_INSERT_ABM_RETRANSMIT_RECORD, buildArguments(retransmitRecord, SQL_INSERT_ABM_RETRANSMIT_RECORD_ARGS)
            );
        }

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
