/*
 * Rewrites every stored column of one session, stamps its last update time and resets its RAR
 * counter to zero. For a retransmitted request it can also store a retransmit record in the same
 * procedure call. The action argument selects the path: 0 updates only, 1 inserts a retransmit
 * record first, and any other value is rejected without running SQL. After the update, the count
 * of affected rows decides the status code. If a retransmit record was inserted but exactly one
 * session row did not change, the record is deleted again.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.types.TimestampType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFUpdateSessionProc extends VoltProcedure {

    /**
     * Appended after the generated SET list: LAST_UPDATE_TIME gets a bound value and RAR_COUNTER
     * is reset to 0 on every update.
     */
    public static final String EXTRA_UPDATE_CAUSE =
            ", LAST_UPDATE_TIME=?, RAR_COUNTER=0";
    /**
     * Narrows the update to one session by partition, subscriber and session id. These three
     * placeholders are bound last.
     */
    public static final String COMMON_WHERE_CAUSE = " WHERE PARTITION_ID=? AND "
            + "SUBSCRIBER_ID"
            + "=? AND ID=?";
    /**
     * Placeholders appear in this order: one per SESSION_TABLE_FIELDS entry in that array's order,
     * then LAST_UPDATE_TIME, then the three WHERE keys.
     */
    public static final SQLStmt UpdateSessionTable = new SQLStmt(
            "UPDATE TB_OCF_SESSION_INFO SET "
                    + OCFLoadSessionProc.getUpdateString(OCFLoadSessionProc.SESSION_TABLE_FIELDS)
                    + EXTRA_UPDATE_CAUSE
                    + COMMON_WHERE_CAUSE
    );

    private static Logger logger = Logger.getLogger(OCFUpdateSessionProc.class);
    public static final int SUCCESS_CODE = 6001;
    public static final String SUCCESS_MSG = "Update session successfully";

    public VoltTable[] run(int action, int partitionId, long subscriberId, String sessionId, long deviceId,
                           int deviceIdentifierType, String deviceIdentifier,
                           long ccReqNum, long resultCode, int serviceType,
                           String msisdn, String ocfHost,
                           String neLinkHost, String neLinkRealm,
                           String neRoHost, String neRoRealm, TimestampType sessionStartTime,
                           int canType, int ranType, int snType,
                           long ueType, int accessNetworkType, String roamType,
                           String callDir, TimestampType callConnTime,
                           String chargedNbr, String callingNbr, String calledNbr,
                           String calledCountry, String calledOpr, String CalledPlmn,
                           int calledZone1, int calledZone2, String callDistanceType,
                           String calledPartyNetType, String homeCountry, String homeOpr,
                           String homePlmn, long homeZone1, long homeZone2,
                           String visitedCountry, String visitedOperator, String visitedPlmn,
                           int visitedZone1, int visitedZone2, int visitedNE1, int visitedNE2,
                           String apn, String shar, short imsAccessNetClass, short imsAccessNetType,
                           int premiumNbrClass, String dialedNbr,
                           String serviceParameters, String ratingGroupInfos,
                           String accountItemInfos, String balanceInfos,
                           int status, String extendAttributes, long endToEndId,
                           byte[] roCCA, String sprSessionData) throws Exception {
        VoltTable voltTable = new VoltTable(OCFLoadSessionProc
                .getSelectColumnInfo(OCFLoadSessionProc.SESSION_RESULT_FIELDS));
        VoltTable[] resultTables = new VoltTable[]{voltTable};
        long updateRows = -1;
        Object[] resultValues = new Object[2];
        try {
            logger.debug("##### begin update session #####");
            // The action value decides whether a retransmit insert is queued ahead of the update
            // in the same batch.
            switch(action) {
                case 0: //normal
                    break;
                case 1: //retransmit
                    // The record is keyed by neRoHost as origin host and by endToEndId. That is
                    // the same pair OCFLoadSessionProcWithRR uses to find it, and its timestamp is
                    // the transaction time.
                    voltQueueSQL(OCFCreateSessionProc.InsertRetransmitRecordTable, partitionId,
                            neRoHost, endToEndId, subscriberId, sessionId, ccReqNum, roCCA, sprSessionData,
                            new TimestampType(getTransactionTime()));
                    break;
                default:
                    // An unknown action queues no SQL. The early return still passes through
                    // finally, so the illegal-action status row is added.
                    resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UPDATE_SESSION_ILLEGAL_ACTION;
                    resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UPDATE_SESSION_ILLEGAL_ACTION;
                    return resultTables;
            }


            // Values must follow the statement's placeholder order exactly: the session columns in
            // SESSION_TABLE_FIELDS order, then the transaction time for LAST_UPDATE_TIME, then
            // partitionId, subscriberId and sessionId for the WHERE clause.
            voltQueueSQL(UpdateSessionTable, partitionId, subscriberId, sessionId, deviceId, deviceIdentifierType,
                    deviceIdentifier, ccReqNum, resultCode, serviceType,
                    msisdn, ocfHost, neLinkHost, neLinkRealm,
                    neRoHost, neRoRealm, sessionStartTime,
                    canType, ranType, snType,
                    ueType, accessNetworkType, roamType,
                    callDir, callConnTime,
                    chargedNbr, callingNbr, calledNbr,
                    calledCountry, calledOpr, CalledPlmn,
                    calledZone1, calledZone2, callDistanceType,
                    calledPartyNetType, homeCountry, homeOpr,
                    homePlmn, homeZone1, homeZone2,
                    visitedCountry, visitedOperator, visitedPlmn,
                    visitedZone1, visitedZone2, visitedNE1, visitedNE2,
                    apn, shar, imsAccessNetClass, imsAccessNetType,
                    premiumNbrClass, dialedNbr,
                    serviceParameters, ratingGroupInfos,
                    accountItemInfos, balanceInfos,
                    status, extendAttributes,
                    new TimestampType(getTransactionTime()),
                    partitionId, subscriberId, sessionId);
            // Executes everything queued as one batch. Results come back in queue order, one table
            // per statement.
            VoltTable[] voltTables = voltExecuteSQL();

            VoltTable updateResultTable = null;
            // With action 1 the insert's result sits at index 0, so the update's count is at index
            // 1. Otherwise the update is the only statement.
            if(action == 1) {
                updateResultTable = voltTables[1];
            } else {
                updateResultTable = voltTables[0];
            }
            // The first column of the update's single result row is the number of session rows
            // changed.
            updateRows = updateResultTable.fetchRow(0).getLong(0);

            // For example, a count of 0 means no session matched the key, so action 1 goes on to
            // remove the record it just inserted.
            if (updateRows == 1) {
                resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
                resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
            } else if (updateRows == 0) {
                resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UPDATE_SESSION_NO_EFFECT_ROWS;
                resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UPDATE_SESSION_NO_EFFECT_ROWS;
            } else {
                resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UPDATE_SESSION_MULTI_ROWS_UPDATED;
                resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UPDATE_SESSION_MULTI_ROWS_UPDATED;
            }
            // A failed update keeps no retransmit record, so the one inserted for action 1 goes.
            if (action == 1 && updateRows != 1) {
                // Runs as a second batch, after the update's count is known.
                voltQueueSQL(OCFDeleteRetransmitRecordByKeyProc.DeleteRetransmitRecordByKeyTable,
                        partitionId, neRoHost, endToEndId, 1);
                voltExecuteSQL();
            }
        } catch (Exception e) {
            logger.error("update session catch exception. Message: " + e.getMessage());
            // Unlike the sibling procedures, this failure message does not include the exception
            // text.
            resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UPDATE_SESSION_UNKNOWN;
            resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UPDATE_SESSION_UNKNOWN;
        } finally {
            // Every path, including the early return for an illegal action, adds exactly one
            // status row.
            voltTable.addRow(resultValues);
        }
        logger.debug("##### update session end #####");
        return resultTables;
    }
}
