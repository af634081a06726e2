/*
 * Lists the sessions that match a device identifier type and value within one partition, oldest
 * last update first, up to a caller-given count. The procedure returns two tables: a one-row
 * status table with a code and message, then the raw query result.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFQuerySessionByDeviceIdentifierProc extends VoltProcedure {

    private static Logger logger = Logger.getLogger(OCFQuerySessionByDeviceIdentifierProc.class);
    /**
     * Adds CREATE_TIME and LAST_UPDATE_TIME to the session columns. The ascending order on
     * LAST_UPDATE_TIME together with the limit returns the least recently updated sessions first.
     */
    public static final SQLStmt QuerySessionTable = new SQLStmt(
            "SELECT " + OCFLoadSessionProc.getSelectString(OCFLoadSessionProc.SESSION_TABLE_FIELDS) + ", CREATE_TIME, LAST_UPDATE_TIME "
                    + " FROM TB_OCF_SESSION_INFO WHERE PARTITION_ID=? "
                    + " AND DEVICE_IDENTIFIER_TYPE=? AND DEVICE_IDENTIFIER=? ORDER BY LAST_UPDATE_TIME limit ?"
    );

    public VoltTable[] run(int partitionId, int deviceIdentifierType, String deviceIdentifier, int count) throws Exception {
        VoltTable[] voltTables = null;
        VoltTable.ColumnInfo[] resultColumnInfos = OCFLoadSessionProc.getSelectColumnInfo(OCFLoadSessionProc.SESSION_RESULT_FIELDS);
        VoltTable resultTable = new VoltTable(resultColumnInfos);
        // Slot 1 stays null unless the query succeeds, so callers must check the status row before
        // reading it.
        voltTables = new VoltTable[]{resultTable, null};
        Object[] values = new Object[2];
        logger.debug("##### query session by device identifier begin #####");
        try {
            // count binds to the LIMIT placeholder, so it caps how many rows come back.
            voltQueueSQL(QuerySessionTable, partitionId, deviceIdentifierType, deviceIdentifier, count);
            VoltTable[] queryVoltTables = voltExecuteSQL();
            voltTables[1] = queryVoltTables[0];
            values[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
            values[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
        } catch (Exception e) {
            // On failure the status row carries the exception text and no session table is
            // attached.
            values[0] = OCFStoredProcedureErrorConstant.ERR_CODE_SV_QuerySession_UNKNOWN;
            values[1] = OCFStoredProcedureErrorConstant.ERR_MSG_SV_QuerySession_UNKNOWN + " Exception: " + e.getMessage();
            logger.error("query session by device identifiery catch exception. Message: " + e.getMessage());
        } finally {
            // The status row is added on both the success and the failure path.
            resultTable.addRow(values);
        }
        logger.debug("##### query session by device identifier end #####");
        return voltTables;
    }
}
