/*
 * Applies a change set to an existing session in one VoltDB transaction. It updates the session
 * row, applies a per-row insert, delete or update action to its reservations, and can add a
 * retransmit record. run drives the flow, getArgument reads the action code of each reservation
 * row, and buildArguments builds each statement's arguments from the current row using the
 * matching name array. Statements run in queue order, and a failing one rolls back the rest.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

/**
 * To update ABM_SESSION, ABM_SESSION_RESERVATION as well as INSERT ABM_RETRANSMIT_RECORD table.
 *
 */
public class RcSessionUpdateProcedure extends VoltProcedure
{
    /**
     * Only state, request number, result code and extended attributes change, and last_update_time
     * is refreshed from CURRENT_TIMESTAMP. A partition and id with no matching row update zero
     * rows without an error.
     */
    public static final SQLStmt SQL_UPDATE_ABM_SESSION = new SQLStmt(
            "UPDATE ABM_SESSION" +
                    " SET last_update_time=CURRENT_TIMESTAMP, state=?, last_cc_request_number=?, last_result_code=?, extended_attributes=?" +
                    " WHERE partition=? and id=?;"
    );
    /**
     * SET values come first, then the WHERE keys, matching the placeholder order.
     */
    public static final String[] SQL_UPDATE_ABM_SESSION_ARGS = {
            "state", "lastCCRequestNumber", "lastResultCode", "rawExtendedAttributes", "partition", "id"
    };
    
    /**
     * Column in each reservation row that selects the action; the values 1, 2 and 3 map to the
     * INSERT, DELETE and UPDATE constants below.
     */
    public static final String FIELD_OPERATION_TYPE = "operationType";
    public static final int INSERT = 1;
    public static final int DELETE = 2;
    public static final int UPDATE = 3;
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
    public static final String[] SQL_INSERT_ABM_SESSION_RESERVATION_ARGS = {
            "partition", "id", "subscriberId", "abmSessionId", "subSessionId",
            "balanceId", "accountItemTypeId", "balanceReserved", "balanceConfirmed", "balanceTypeId",
            "balanceMeasurement", "balanceBefore", "accountId", "deviceId",
            "balanceOwnedSubscriberId", "balanceShareRuleId", "accountOwnedSubscriberId",
            "accountItemGroupId", "lastCCRequestNumber", "lastResultCode", "rawExtendedAttributes"
    };
    /**
     * Keyed by the reservation's own id, not the session id, so each row changes only one
     * reservation.
     */
    public static final SQLStmt SQL_UPDATE_ABM_SESSION_RESERVATION = new SQLStmt(
            "UPDATE ABM_SESSION_RESERVATION"
            + " SET balance_reserved=?, balance_confirmed=?, last_update_time=CURRENT_TIMESTAMP, balance_before=?,"
            + " last_cc_request_number=?, last_result_code=?, extended_attributes=?"
            + " WHERE partition=? and id=?;"
    );
    /**
     * Six SET values followed by partition and id for the WHERE clause.
     */
    public static final String[] SQL_UPDATE_ABM_SESSION_RESERVATION_ARGS = {
            "balanceReserved", "balanceConfirmed", "balanceBefore", "lastCCRequestNumber", "lastResultCode",
            "rawExtendedAttributes", "partition", "id"
    };
    /**
     * Deletes one reservation by its own partition and id; only those two columns of the row are
     * read.
     */
    public static final SQLStmt SQL_DELETE_ABM_SESSION_RESERVATION = new SQLStmt(
            "DELETE FROM ABM_SESSION_RESERVATION WHERE partition=? and id=?;"
    );
    public static final String[] SQL_DELETE_ABM_SESSION_RESERVATION_ARGS = {
            "partition", "id"
    };    

    public static final SQLStmt SQL_INSERT_ABM_RETRANSMIT_RECORD =  new SQLStmt(
            "INSERT INTO ABM_RETRANSMIT_RECORD(partition, id, origin_host, subscriber_id," +
                    " abm_session_id, last_cc_request_number, create_time," +
                    " expired_time, response_message_row_data)" +
                    " VALUES(?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP," +
                    " DATEADD(MILLIS, ?, CURRENT_TIMESTAMP), ?);"
    );
    /**
     * alivePeriod is the millisecond offset added to the current time to give expired_time.
     */
    public static final String[] SQL_INSERT_ABM_RETRANSMIT_RECORD_ARGS = {
            "partition", "id", "originHost", "subscriberId", "abmSessionId",
            "lastCCRequestNumber", "alivePeriod", "responseMessageRowData"
    };

    public VoltTable[] run(int partitionId, VoltTable session, VoltTable reservations,
        VoltTable retransmitRecord) throws VoltAbortException
    {
        // A missing or empty session table aborts before any statement is queued; otherwise the
        // session update is the first result table.
        if (null == session || !session.advanceToRow(0))
        {
            throw new VoltAbortException("VoltTable of ABM_SESSION cannot be found!");
        }
        else
        {
            voltQueueSQL(
                SQL_UPDATE_ABM_SESSION, buildArguments(session, SQL_UPDATE_ABM_SESSION_ARGS)
            );
        }

        if (null != reservations)
        {
            while (reservations.advanceRow())
            {
                // check the type of the row
                int operationType = (Integer) getArgument(reservations, FIELD_OPERATION_TYPE);
                // The action code is read through getArgument and cast to Integer, so the
                // operationType column must be an INTEGER column. Codes other than 1, 2 or 3 fall
                // to default, and that row is skipped without an error. For example, rows coded 1,
                // 3 and 7 queue one insert and one update.
                switch (operationType) {
                  case INSERT:
                      voltQueueSQL(SQL_INSERT_ABM_SESSION_RESERVATION, buildArguments(reservations, SQL_INSERT_ABM_SESSION_RESERVATION_ARGS));
                      break;
                  case DELETE:
                      voltQueueSQL(SQL_DELETE_ABM_SESSION_RESERVATION, buildArguments(reservations, SQL_DELETE_ABM_SESSION_RESERVATION_ARGS));
                      break;
                  case UPDATE:
                      voltQueueSQL(SQL_UPDATE_ABM_SESSION_RESERVATION, buildArguments(reservations, SQL_UPDATE_ABM_SESSION_RESERVATION_ARGS));
                      break;
                  default:
                      break;
              }
            }
        }
        // A null or empty retransmit table skips the insert; otherwise its first row is used.
        if (null != retransmitRecord && retransmitRecord.advanceToRow(0))
        {
          voltQueueSQL(
                  SQL_INSERT_ABM_RETRANSMIT_RECORD, buildArguments(retransmitRecord, SQL_INSERT_ABM_RETRANSMIT_RECORD_ARGS)
          );
        }
        return voltExecuteSQL();
    }

    /**
     * Looks up one named column of the current row and returns its value in the column's own Java
     * type.
     */
    private Object getArgument(VoltTable voltTable, String field) {
        int index = voltTable.getColumnIndex(field);
        return voltTable.get(index, voltTable.getColumnType(index));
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
