/*
 * Loads one charging session and one retransmit record in a single stored-procedure call and
 * returns them together as a single row. The session is looked up by partition, subscriber and
 * session id, and the retransmit record by partition, origin host and end-to-end id, as two
 * independent queries run one after the other. The row's leading result columns carry a status
 * code and message that say which of the two lookups found a row. Columns of the part that was not
 * found stay null. Column layouts come from the field arrays shared with OCFLoadSessionProc, so
 * this class must stay in step with them.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTableRow;
import org.voltdb.VoltType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

public class OCFLoadSessionProcWithRR extends VoltProcedure {

    private static Logger logger = Logger.getLogger(OCFLoadSessionProcWithRR.class);

    /**
     * Selects exactly the SESSION_TABLE_FIELDS columns in their array order, which lets run copy
     * them back by position.
     */
    public static final SQLStmt QuerySessionTable = new SQLStmt("SELECT " + OCFLoadSessionProc
            .getSelectString(OCFLoadSessionProc.SESSION_TABLE_FIELDS) + " FROM TB_OCF_SESSION_INFO WHERE "
            + "PARTITION_ID=? AND SUBSCRIBER_ID=? AND ID=?");

    /**
     * Column order here fixes both the SELECT list below and the positions these values take at
     * the end of the result row.
     */
    public static final OCFLoadSessionProc.FieldPair[] RETRANSMIT_RECORD_TABLE_FIELDS =
            new OCFLoadSessionProc.FieldPair[]{
                    new OCFLoadSessionProc.FieldPair("RO_CCA", VoltType.VARBINARY),
                    new OCFLoadSessionProc.FieldPair("SPR_SESSION_DATA", VoltType.STRING),
                    new OCFLoadSessionProc.FieldPair("CREATE_TIME", VoltType.TIMESTAMP)};

    public static final SQLStmt QueryRetransmitRecordTable = new SQLStmt("SELECT " + OCFLoadSessionProc
            .getSelectString(OCFLoadSessionProcWithRR.RETRANSMIT_RECORD_TABLE_FIELDS) + " FROM TB_OCF_RETRANSMIT_RECORD WHERE "
            + "PARTITION_ID=? AND ORIGIN_HOST=? AND ID=?");

    /**
     * The result row is laid out as result fields, then session fields, then retransmit fields.
     * With r result fields and s session fields, retransmit field i lands at index r+s+i, so the
     * third field (CREATE_TIME) goes to r+s+2.
     */
    public VoltTable[] run(int partitionId, long subscriberId, String sessionId, String originHost, long endToEndId) throws Exception {
        VoltTable[] voltTables = null;
        int resultFieldsLength = OCFLoadSessionProc.SESSION_RESULT_FIELDS.length;
        int sessionFieldsLength = OCFLoadSessionProc.SESSION_TABLE_FIELDS.length;
        int retransmitRecordFieldsLength = RETRANSMIT_RECORD_TABLE_FIELDS.length;
        // Build the return result table
        VoltTable.ColumnInfo[] resultColumnInfos = OCFLoadSessionProc
                .getSelectColumnInfo(OCFLoadSessionProc.SESSION_RESULT_FIELDS, OCFLoadSessionProc.SESSION_TABLE_FIELDS, RETRANSMIT_RECORD_TABLE_FIELDS);
        // Sized to every column of the combined layout, so entries for a lookup that finds nothing
        // stay null.
        Object[] resultValues = new Object[resultColumnInfos.length];
        VoltTable resultTable = new VoltTable(resultColumnInfos);
        voltTables = new VoltTable[]{resultTable};

        boolean sessionFound = false;
        boolean rrFound = false;
        try {
            logger.debug("##### load sessionWithRetransmitRecord begin #####");
            // The session key does not depend on the retransmit key, so each query runs whether or
            // not the other finds a row.
            voltQueueSQL(QuerySessionTable, partitionId, subscriberId, sessionId);// query session
            VoltTable[] dataTables = voltExecuteSQL();
            VoltTable dataTable = dataTables[0];
            if (dataTable.getRowCount() == 0) {
                sessionFound = false;
            } else {// extract session fields
                sessionFound = true;
                // Only the first row is read. Any further matches are ignored.
                VoltTableRow dataRow = dataTable.fetchRow(0);
                for (int i = 0; i < sessionFieldsLength; i++) {
                    // Session values start right after the result fields, at offset
                    // resultFieldsLength.
                    resultValues[i + resultFieldsLength] = dataRow.get(i, OCFLoadSessionProc.SESSION_TABLE_FIELDS[i].getType());
                }
            }

            // Runs as a separate batch after the session query, using originHost and endToEndId
            // rather than the session key.
            voltQueueSQL(QueryRetransmitRecordTable, partitionId, originHost, endToEndId);// query retransmit record
            dataTables = voltExecuteSQL();
            dataTable = dataTables[0];
            if (dataTable.getRowCount() == 0) {
                rrFound = false;
            } else {// extract retransmit record table fields
                rrFound = true;
                VoltTableRow dataRow = dataTable.fetchRow(0);
                for (int i = 0; i < retransmitRecordFieldsLength; i++) {
                    resultValues[i + sessionFieldsLength + resultFieldsLength] = dataRow
                            .get(i, RETRANSMIT_RECORD_TABLE_FIELDS[i].getType());
                }
            }

            // Four outcomes: both found, only the session found, only the record found, or
            // neither. Each gets its own code and message in columns 0 and 1.
            if (sessionFound && rrFound) {
                resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
                resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
            } else if (sessionFound) {
                resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionWithRR_NO_RR_FOUND;
                resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionWithRR_NO_RR_FOUND;
            } else if (rrFound) {
                resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionWithRR_NO_SESSION_FOUND;
                resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionWithRR_NO_SESSION_FOUND;
            } else {
                resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionWithRR_NETHER_FOUND;
                resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionWithRR_NETHER_FOUND;
            }
        } catch (Exception e) {
            // An exception from either query is reported here instead of propagating. Values
            // already copied stay in the row.
            resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionWithRR_UNKNOWN;
            resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionWithRR_UNKNOWN + " Exception: " + e.getMessage();
            logger.error("loadSessionWithRR catch exception. Message:" + e.getMessage());
        } finally {
            // Runs on every path, so the caller always gets exactly one status row.
            resultTable.addRow(resultValues);
        }
        logger.debug("##### loadSessionWithRR end #####");
        return voltTables;
    }
}
