/*
 * A VoltDB stored procedure that updates one session row and, per input row, its
 * unlimited-parameter rows, and for action 1 also records a retransmit entry first. Every
 * statement is queued and executed in one batch. The session update's modified-row count alone
 * decides the result code. The caller always gets one table holding a single row of code and
 * message, whether the outcome is success, an illegal action, a row-count mismatch or an
 * exception.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTableRow;
import org.voltdb.VoltType;
import org.voltdb.types.TimestampType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFUpdateSessionProcWithParamUltd extends VoltProcedure {
    /**
     * Columns set by the parameter update, so its SET part carries a single PARAMETER value.
     */
    public static final OCFLoadSessionProc.FieldPair[] PARAM_ULTD_TABLE_FIELDS =
            {new OCFLoadSessionProc.FieldPair("PARAMETER", VoltType.STRING)};
    /**
     * Appended to the SET text, so its three placeholders follow the SET values when binding.
     */
    public static final String COMMON_WHERE_CAUSE= " WHERE PARTITION_ID=? AND SESSION_ID=? AND CATEGORY=?";

    /**
     * Binds the new PARAMETER value first, then partition, session id and category, matching the
     * SET-then-WHERE order of the text.
     */
    public static final SQLStmt UpdateParameterUltdTable = new
            SQLStmt("UPDATE TB_OCF_SESSION_PARAMS_ULTD SET "
            + OCFLoadSessionProc.getUpdateString(PARAM_ULTD_TABLE_FIELDS)
            + COMMON_WHERE_CAUSE);

    private static Logger logger = Logger.getLogger(OCFUpdateSessionProcWithParamUltd.class);

    /**
     * Used as the result code when exactly one session row is updated.
     */
    public static final int SUCCESS_CODE = 6001;
    public static final String SUCCESS_MSG = "Update session successfully";


    /**
     * update the records of table TB_OCF_SESSION and TB_OCF_SESSION_PARAMS_ULTD, and return a result code and
     * message to reflect weather success or not
     */
    public VoltTable[] run(int action, int partitionId, long subscriberId, String sessionId,
                           long deviceId, int deviceIdentifierType, String deviceIdentifier,
                           long ccReqNum, long resultCode, int serviceType,
                           String msisdn, String ocfHost, String neLinkHost,
                           String neLinkRealm, String neRoHost, String neRoRealm,
                           TimestampType sessionStartTime, int canType, int ranType,
                           int snType, long ueType, int accessNetworkType,
                           String roamType, String callDir, TimestampType callConnTime,
                           String chargedNbr, String callingNbr, String calledNbr,
                           String calledCountry, String calledOpr, String CalledPlmn,
                           int calledZone1, int calledZone2, String callDistanceType, String calledPartyNetType,
                           String homeCountry, String homeOpr, String homePlmn, long homeZone1, long homeZone2,
                           String visitedCountry, String visitedOperator, String visitedPlmn, int visitedZone1, int visitedZone2,
                           int visitedNE1, int visitedNE2, String apn, String shar,
                           short imsAccessNetClass, short imsAccessNetType,
                           int premiumNbrClass, String dialedNbr, String serviceParameters,
                           String ratingGroupInfos, String accountItemInfos, String balanceInfos,
                           int status, String extendAttributes, long endToEndId, byte[] roCCA,
                           String sprSessionData, VoltTable paramTable) throws Exception {
        // The result table's columns come from the shared session-result field list; the single
        // row is added in the finally block.
        VoltTable voltTable = new VoltTable(
                OCFLoadSessionProc.getSelectColumnInfo(
                        new OCFLoadSessionProc.FieldPair[][]{OCFLoadSessionProc.SESSION_RESULT_FIELDS}));
        VoltTable[] resultTables = {voltTable};

        // The -1 is replaced by the real count once the batch runs.
        long updateRows = -1;

        // Slot 0 holds the code and slot 1 the message; they become the one result row.
        Object[] resultValues = new Object[2];

        try {
            logger.debug("##### begin update session #####");

            // Only 0 and 1 are valid: 1 queues the retransmit insert ahead of the session update,
            // and 0 queues nothing extra.
            switch (action) {
                case 1:
                    voltQueueSQL(OCFCreateSessionProc.InsertRetransmitRecordTable, partitionId,
                            neRoHost, endToEndId, subscriberId,
                            sessionId, ccReqNum, roCCA, sprSessionData,
                            new TimestampType(getTransactionTime()));
                    break;
                case 0:
                    break;
                default:
                    resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UPDATE_SESSION_ILLEGAL_ACTION;
                    resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UPDATE_SESSION_ILLEGAL_ACTION;
                    // The finally block still runs before this return, so the illegal-action row
                    // is added to the table returned here.
                    return resultTables;
            }

            // Three trailing arguments fill the WHERE clause and repeat partition, subscriber and
            // session id. The modified time comes from getTransactionTime so every replica writes
            // the same value.
            voltQueueSQL(OCFUpdateSessionProc.UpdateSessionTable,
                    partitionId, subscriberId, sessionId,
                    deviceId, deviceIdentifierType, deviceIdentifier,
                    ccReqNum, resultCode, serviceType,
                    msisdn, ocfHost, neLinkHost, neLinkRealm, neRoHost, neRoRealm,
                    sessionStartTime,canType,ranType,snType,ueType,accessNetworkType,
                    roamType, callDir, callConnTime, chargedNbr, callingNbr, calledNbr,
                    calledCountry, calledOpr, CalledPlmn, calledZone1, calledZone2, callDistanceType, calledPartyNetType,
                    homeCountry, homeOpr, homePlmn, homeZone1, homeZone2,
                    visitedCountry, visitedOperator, visitedPlmn, visitedZone1, visitedZone2,
                    visitedNE1, visitedNE2, apn, shar, imsAccessNetClass, imsAccessNetType,
                    premiumNbrClass, dialedNbr, serviceParameters, ratingGroupInfos,
                    accountItemInfos, balanceInfos, status, extendAttributes,
                    new TimestampType(getTransactionTime()),
                    partitionId, subscriberId, sessionId);    //where clause

            //Add the SQL to update PARAM_ULTD table into the queue
            int paramUltdRowCount = paramTable.getRowCount();
            // Each input row gives category in column 0 and value in column 1. An empty paramTable
            // queues no parameter updates, and these updates' row counts are never checked.
            for (int i = 0; i < paramUltdRowCount; i++) {
                VoltTableRow paramUltdRow = paramTable.fetchRow(i);
                String paramUltdCategory = paramUltdRow.getString(0);
                String paramUltdParams = paramUltdRow.getString(1);

                voltQueueSQL(UpdateParameterUltdTable,
                        paramUltdParams,
                        partitionId,
                        sessionId,
                        paramUltdCategory
                );
            }

            // execute SQL
            VoltTable[] voltTables = voltExecuteSQL();

            // voltExecuteSQL returns one table per queued statement in queue order. With action 1
            // the insert is at index 0 and the session update at index 1. Otherwise the session
            // update is at index 0.
            VoltTable updateResultTable = null;
            if (action == 1) {
                updateResultTable = voltTables[1];
            } else {
                updateResultTable = voltTables[0];
            }
            // A DML statement's result holds its modified-row count in row 0, column 0.
            updateRows = updateResultTable.fetchRow(0).getLong(0);

            // check affect rows to see weather success or not.
            if (updateRows == 1) {
                resultValues[0] = SUCCESS_CODE;
                resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
            }
            else if (updateRows == 0){
                resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UPDATE_SESSION_NO_EFFECT_ROWS;
                resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UPDATE_SESSION_NO_EFFECT_ROWS;
            }
            else {
                resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UPDATE_SESSION_MULTI_ROWS_UPDATED;
                resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UPDATE_SESSION_MULTI_ROWS_UPDATED;
            }
            // A failed update keeps no retransmit record, so the one inserted for action 1 goes.
            if (action == 1 && updateRows != 1) {
                // Deletes by the same partition, host and end-to-end id the insert used. This runs
                // as a second batch after the first one.
                voltQueueSQL(OCFDeleteRetransmitRecordByKeyProc.DeleteRetransmitRecordByKeyTable,
                        partitionId, neRoHost, endToEndId, 1);
                voltExecuteSQL();
            }

        } catch (Exception e) {
            // Any failure in queuing, executing or reading results ends here, replacing whatever
            // code was set before.
            logger.error("update session catch exception. Message: " + e.getMessage());
            resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UPDATE_SESSION_UNKNOWN;
            resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UPDATE_SESSION_UNKNOWN;
        } finally {
            // Runs on every path, so the returned table always has exactly one row.
            voltTable.addRow(resultValues);
        }

        logger.debug("##### update session end #####");

        return resultTables;
    }

}
