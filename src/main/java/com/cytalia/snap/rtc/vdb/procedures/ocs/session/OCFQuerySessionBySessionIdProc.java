/*
 * Fetches the session rows for one session id within a partition, ordered by last update time and
 * capped at a caller-given count. Like the other session query procedures, it returns a one-row
 * status table followed by the query's own result table.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFQuerySessionBySessionIdProc extends VoltProcedure {

    private static Logger logger = Logger.getLogger(OCFQuerySessionBySessionIdProc.class);
    /**
     * The session id alone selects rows here. With a limit, any duplicates of that id come back
     * oldest update first, along with their CREATE_TIME and LAST_UPDATE_TIME.
     */
    public static final SQLStmt QuerySessionTable = new SQLStmt(
            "SELECT " + OCFLoadSessionProc.getSelectString(OCFLoadSessionProc.SESSION_TABLE_FIELDS) + ", CREATE_TIME, LAST_UPDATE_TIME "
                    + " FROM TB_OCF_SESSION_INFO WHERE PARTITION_ID=? "
                    + " AND ID=? ORDER BY LAST_UPDATE_TIME limit ?"
    );

    public VoltTable[] run(int partitionId, String sessionId, int count) throws Exception {
        VoltTable[] voltTables = null;
        VoltTable.ColumnInfo[] resultColumnInfos = OCFLoadSessionProc.getSelectColumnInfo(OCFLoadSessionProc.SESSION_RESULT_FIELDS);
        VoltTable resultTable = new VoltTable(resultColumnInfos);
        // Index 1 is filled only when the query runs without error. Otherwise it is returned as
        // null.
        voltTables = new VoltTable[]{resultTable, null};
        Object[] values = new Object[2];
        logger.debug("##### query session by sessionId begin #####");
        try {
            // Parameters bind in placeholder order: partition, session id, then the row limit.
            voltQueueSQL(QuerySessionTable, partitionId, sessionId, count);
            VoltTable[] queryVoltTables = voltExecuteSQL();
            // The database result is handed back as is, with no copying or reshaping.
            voltTables[1] = queryVoltTables[0];
            values[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
            values[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
        } catch (Exception e) {
            // A query exception becomes a failure code and message carrying the exception text
            // instead of being thrown.
            values[0] = OCFStoredProcedureErrorConstant.ERR_CODE_SV_QuerySession_UNKNOWN;
            values[1] = OCFStoredProcedureErrorConstant.ERR_MSG_SV_QuerySession_UNKNOWN + " Exception: " + e.getMessage();
            logger.error("query session by sessionId catch exception. Message: " + e.getMessage());
        } finally {
            // Every path adds the status row, so the first table never comes back empty.
            resultTable.addRow(values);
        }
        logger.debug("##### query session by sessionId end #####");
        return voltTables;
    }
}
