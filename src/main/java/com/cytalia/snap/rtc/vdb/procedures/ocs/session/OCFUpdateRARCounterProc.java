/*
 * Sets the RAR counter of one session, identified by partition, subscriber and session id. The
 * procedure reports through a one-row status table whether exactly one row, none, or several
 * changed. The status table uses the column layout of OCFLoadRARSessionProc.RAR_RESULT_FIELDS.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFUpdateRARCounterProc extends VoltProcedure {

    /**
     * The new counter fills the SET placeholder, which comes before the three WHERE keys.
     */
    public static final SQLStmt UpdateRARCounterTable = new SQLStmt(
            "UPDATE TB_OCF_SESSION_INFO SET RAR_COUNTER=? WHERE PARTITION_ID=? AND SUBSCRIBER_ID=? AND ID=?"
    );

    private static Logger logger = Logger.getLogger(OCFUpdateRARCounterProc.class);

    public VoltTable[] run(int partitionId, long subscriberId, String sessionId, int rarCounter) throws Exception {
        // The status table reuses the RAR load procedure's result layout, so callers parse it the
        // same way.
        VoltTable voltTable = new VoltTable(OCFLoadSessionProc
                .getSelectColumnInfo(OCFLoadRARSessionProc.RAR_RESULT_FIELDS));
        VoltTable[] resultTables = new VoltTable[]{voltTable};
        // Stays -1 if the update throws before a count is read.
        long updateRows = -1;
        Object[] values = new Object[2];
        logger.debug("##### update rar counter begin #####");
        try {
            // rarCounter goes first because its placeholder precedes the WHERE clause in the
            // statement.
            voltQueueSQL(UpdateRARCounterTable, rarCounter, partitionId, subscriberId, sessionId);
            VoltTable[] voltTables = voltExecuteSQL();
            // An UPDATE returns a single row whose first column is the number of rows modified.
            updateRows = voltTables[0].fetchRow(0).getLong(0);

            // Exactly one changed row is success. Zero means no session matched the key, and more
            // than one means the key matched several sessions.
            if (updateRows == 1) {
                values[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
                values[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
            } else if (updateRows == 0) {
                values[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UpdateRARCounter_NO_EFFECTED_ROWS;
                values[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UpdateRARCounter_NO_EFFECTED_ROWS;
            } else {
                values[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UpdateRARCounter_MORE_ROWS_AFFECTED;
                values[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UpdateRARCounter_MORE_ROWS_AFFECTED;
            }
        } catch (Exception e) {
            logger.error("update rar counter catch exception. Message: " + e
                    .getMessage());
            values[0] = OCFStoredProcedureErrorConstant.ERR_CODE_UpdateRARCounter_UNKNOWN;
            // Exceptions are turned into a failure status with the exception message attached.
            values[1] = OCFStoredProcedureErrorConstant.ERR_MSG_UpdateRARCounter_UNKNOWN + " Exception: " + e.getMessage();
        } finally {
            // Adds the status row on every path, including after an exception.
            voltTable.addRow(values);
        }
        logger.debug("##### update rar counter end #####");
        return resultTables;
    }
}
