/*
 * Reads one session row from TB_OCF_SESSION_INFO by partition, subscriber and session id, and
 * returns it as a single-row VoltTable whose first two columns carry a status code and message.
 * Lists of name/type pairs drive both the SELECT text and the result columns. run reads each
 * session column back by its position in that same list, so list order is what ties the query, the
 * result layout and the value reads together. Status codes and messages live in a nested constants
 * class, and static helpers build SELECT, UPDATE and INSERT fragments and column layouts from any
 * field list.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTableRow;
import org.voltdb.VoltType;

public class OCFLoadSessionProc extends VoltProcedure {
	private static Logger logger = Logger.getLogger(OCFLoadSessionProc.class);

	/**
	 * Status codes paired with messages, grouped in blocks of ten per operation. Within each block
	 * the code ending in 9 is the catch-all unknown error, and 6001 is the single success code.
	 */
	public static class OCFStoredProcedureErrorConstant {
    	public static final int SUCCESS_CODE = 6001;
    	public static final String SUCCESS_MSG = "Called session stored procedure successfully";
    	
    	public static final int ERR_CODE_CreateSession_PRIMARY_KEY_CONFLICTS = 6010;
    	public static final String ERR_MSG_CreateSession_PRIMARY_KEY_CONFLICTS = "Primary key conflicts when create session.";
    	public static final int ERR_CODE_CreateSession_ILLEGAL_ACTION = 6011;
    	public static final String ERR_MSG_CreateSession_ILLEGAL_ACTION = "The action value is illegal when create session.";
    	public static final int ERR_CODE_CreateSession_UNKNOWN = 6019;
    	public static final String ERR_MSG_CreateSession_UNKNOWN = "Unknown error when create session.";
    	
    	public static final int ERR_CODE_LoadSessionByKey_NO_SESSION_FOUND = 6020;
    	public static final String ERR_MSG_LoadSessionByKey_NO_SESSION_FOUND = "No session found when load session.";
    	public static final int ERR_CODE_LoadSessionByKey_UNKNOWN = 6029;
    	public static final String ERR_MSG_LoadSessionByKey_UNKNOWN = "Unknown error when load session.";
    	
    	public static final int ERR_CODE_LoadSessionWithRR_NO_SESSION_FOUND = 6030;
    	public static final String ERR_MSG_LoadSessionWithRR_NO_SESSION_FOUND = "No session found when load session with retransmit record.";
    	public static final int ERR_CODE_LoadSessionWithRR_NO_RR_FOUND = 6031;
    	public static final String ERR_MSG_LoadSessionWithRR_NO_RR_FOUND = "No retransmit record found when load session with retransmit record.";
    	public static final int ERR_CODE_LoadSessionWithRR_NETHER_FOUND = 6032;
    	public static final String ERR_MSG_LoadSessionWithRR_NETHER_FOUND = "No any record found when load session with retransmit record.";
    	public static final int ERR_CODE_LoadSessionWithRR_UNKNOWN = 6039;
    	public static final String ERR_MSG_LoadSessionWithRR_UNKNOWN = "Unknown error when load session with retransmit record.";
    	
    	public static final int ERR_CODE_DELETE_SESSION_ILLEGAL_ACTION = 6040;
    	public static final String ERR_MSG_DELETE_SESSION_ILLEGAL_ACTION = "Parameter action value is illegal when delete session.";
    	public static final int ERR_CODE_DELETE_SESSION_NO_ROWS_DELETED = 6041;
    	public static final String ERR_MSG_DELETE_SESSION_NO_ROWS_DELETED = "No affects rows when delete session.";
    	public static final int ERR_CODE_DELETE_SESSION_UNKNOWN = 6049;
    	public static final String ERR_MSG_DELETE_SESSION_UNKNOWN = "Unknown error when delete session.";
    	
    	public static final int ERR_CODE_LoadRARSession_UNKNOWN = 6059;
    	public static final String ERR_MSG_LoadRARSession_UNKNOWN = "Unknown error when load rar session.";
    	
    	public static final int ERR_CODE_UpdateRARCounter_NO_EFFECTED_ROWS = 6060;
    	public static final String ERR_MSG_UpdateRARCounter_NO_EFFECTED_ROWS = "No affects rows when update rar counter.";
    	public static final int ERR_CODE_UpdateRARCounter_MORE_ROWS_AFFECTED = 6061;
    	public static final String ERR_MSG_UpdateRARCounter_MORE_ROWS_AFFECTED = "Affects rows is more than one when update rar counter.";
    	public static final int ERR_CODE_UpdateRARCounter_UNKNOWN = 6069;
    	public static final String ERR_MSG_UpdateRARCounter_UNKNOWN = "Unknown error when update rar counter.";
    	
    	public static final int ERR_CODE_LoadRetransmitRecordByKey_NO_DATA_FOUND = 6070;
    	public static final String ERR_MSG_LoadRetransmitRecordByKey_NO_DATA_FOUND = "No data found when load retransmit record.";
    	public static final int ERR_CODE_LoadRetransmitRecordByKey_UNKNOWN = 6079;
    	public static final String ERR_MSG_LoadRetransmitRecordByKey_UNKNOWN = "Unknown error when load retransmit record.";
    	
    	public static final int ERR_CODE_DeleteRetransmitRecordByCreateTime_UNKNOWN = 6089;
    	public static final String ERR_MSG_DeleteRetransmitRecordByCreateTime_UNKNOWN = "Unknown error when delete retransmit record by create time.";
    	
    	public static final int ERR_CODE_DeleteRetransmitRecordByKey_UNKNOWN = 6099;
    	public static final String ERR_MSG_DeleteRetransmitRecordByKey_UNKNOWN = "Unknown error when delete retransmit record.";
    	
    	public static final int ERR_CODE_InsertRetransmitRecord_PRIMARY_KEY_CONFLICTS = 6100;
    	public static final String ERR_MSG_InsertRetransmitRecord_PRIMARY_KEY_CONFLICTS = "Primary key conflicts when insert restransmit record.";
    	public static final int ERR_CODE_InsertRetransmitRecord_UNKNOWN = 6109;
    	public static final String ERR_MSG_InsertRetransmitRecord_UNKNOWN = "Unknown error when insert restransmit record.";
    	
    	public static final int ERR_CODE_SV_QuerySession_UNKNOWN = 6119;
    	public static final String ERR_MSG_SV_QuerySession_UNKNOWN = "Unknown error when session viewer query session.";
    	
    	public static final int ERR_CODE_LoadRARSessionBySubscriberId_UNKNOWN = 6129;
    	public static final String ERR_MSG_LoadRARSessionBySubscriberId_UNKNOWN = "Unknown error when load rar session.";
    	
    	public static final int ERR_CODE_UPDATE_SESSION_ILLEGAL_ACTION = 6130;
		public static final String ERR_MSG_UPDATE_SESSION_ILLEGAL_ACTION = "The action value is illegal";

		public static final int ERR_CODE_UPDATE_SESSION_NO_EFFECT_ROWS = 6131;
		public static final String ERR_MSG_UPDATE_SESSION_NO_EFFECT_ROWS = "No affects rows when update session";

		public static final int ERR_CODE_UPDATE_SESSION_MULTI_ROWS_UPDATED = 6132;
		public static final String ERR_MSG_UPDATE_SESSION_MULTI_ROWS_UPDATED = "More than one row is updated";

		public static final int ERR_CODE_UPDATE_SESSION_UNKNOWN = 6139;
		public static final String ERR_MSG_UPDATE_SESSION_UNKNOWN = "Unknown error when update session";
    }
	
    /**
     * Name and VoltDB type of one column. The name is used verbatim in generated SQL and as the
     * result column name, and the type decides how the value is read back from a row.
     */
    public static class FieldPair {
    	private String name;
    	private VoltType type;
    	
    	public FieldPair(String name, VoltType type){
    		this.name = name;
    		this.type = type;
    	}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public VoltType getType() {
			return type;
		}
		public void setType(VoltType type) {
			this.type = type;
		}
    }

    /**
     * Column order here must match the SELECT built from it, because run copies column i of the
     * query row into result position i + 2 using the type at index i. There are 58 entries, so a
     * loaded session yields a 60-column result row.
     */
    public static final FieldPair[] SESSION_TABLE_FIELDS = {
		new FieldPair("PARTITION_ID", VoltType.INTEGER),
		new FieldPair("SUBSCRIBER_ID", VoltType.BIGINT),
		new FieldPair("ID", VoltType.STRING),
		new FieldPair("DEVICE_ID", VoltType.BIGINT),
		new FieldPair("DEVICE_IDENTIFIER_TYPE", VoltType.INTEGER),
		new FieldPair("DEVICE_IDENTIFIER", VoltType.STRING),
		new FieldPair("LAST_CC_REQ_NUM", VoltType.BIGINT),
		new FieldPair("LAST_RESULT_CODE", VoltType.BIGINT),
		new FieldPair("SERVICE_TYPE", VoltType.INTEGER),
		new FieldPair("MISISDN", VoltType.STRING),
		new FieldPair("OCF_HOST", VoltType.STRING),
		new FieldPair("NE_LINK_HOST", VoltType.STRING),
		new FieldPair("NE_LINK_REALM", VoltType.STRING),
		new FieldPair("NE_RO_HOST", VoltType.STRING),
		new FieldPair("NE_RO_REALM", VoltType.STRING),
		new FieldPair("SESSION_STARTTIME", VoltType.TIMESTAMP),
		new FieldPair("CAN_TYPE", VoltType.INTEGER),
		new FieldPair("RAN_TYPE", VoltType.INTEGER),
		new FieldPair("SN_TYPE", VoltType.INTEGER),
		new FieldPair("UE_TYPE", VoltType.BIGINT),
		new FieldPair("ACCESS_NETWORK_TYPE", VoltType.INTEGER),
		new FieldPair("ROAM_TYPE", VoltType.STRING),
		new FieldPair("CALL_DIR", VoltType.STRING),
		new FieldPair("CALL_CONN_TIME", VoltType.TIMESTAMP),
		new FieldPair("CHARGED_NBR", VoltType.STRING),
		new FieldPair("CALLING_NBR", VoltType.STRING),
		new FieldPair("CALLED_NBR", VoltType.STRING),
		new FieldPair("CALLED_COUNTRY", VoltType.STRING),
		new FieldPair("CALLED_OPR", VoltType.STRING),
		new FieldPair("CALLED_PLMN", VoltType.STRING),
		new FieldPair("CALLED_ZONE1", VoltType.INTEGER),
		new FieldPair("CALLED_ZONE2", VoltType.INTEGER),
		new FieldPair("CALL_DISTANCE_TYPE", VoltType.STRING),
		new FieldPair("CALLED_PARTY_NET_TYPE", VoltType.STRING),
		new FieldPair("HOME_COUNTRY", VoltType.STRING),
		new FieldPair("HOME_OPR", VoltType.STRING),
		new FieldPair("HOME_PLMN", VoltType.STRING),
		new FieldPair("HOME_ZONE1", VoltType.BIGINT),
		new FieldPair("HOME_ZONE2", VoltType.BIGINT),
		new FieldPair("VISITED_COUNTRY", VoltType.STRING),
		new FieldPair("VISITED_OPERATOR", VoltType.STRING),
		new FieldPair("VISITED_PLMN", VoltType.STRING),
		new FieldPair("VISITED_ZONE1", VoltType.INTEGER),
		new FieldPair("VISITED_ZONE2", VoltType.INTEGER),
		new FieldPair("VISITED_NE1", VoltType.INTEGER),
		new FieldPair("VISITED_NE2", VoltType.INTEGER),
		new FieldPair("APN", VoltType.STRING),
		new FieldPair("SHAR", VoltType.STRING),
		new FieldPair("IMS_ACCESS_NET_CLASS", VoltType.SMALLINT),
		new FieldPair("IMS_ACCESS_NET_TYPE", VoltType.SMALLINT),
		new FieldPair("PREMIUM_NBR_CLASS", VoltType.INTEGER),
		new FieldPair("DIALED_NBR", VoltType.STRING),
		new FieldPair("SERVICE_PARAMETERS", VoltType.STRING),
		new FieldPair("RATING_GROUP_INFOS", VoltType.STRING),
		new FieldPair("ACCOUNTITEM_INFOS", VoltType.STRING),
		new FieldPair("BALANCE_INFOS", VoltType.STRING),
		new FieldPair("STATUS", VoltType.INTEGER),
		new FieldPair("EXTENDED_ATTRIBUTES", VoltType.STRING)
    };

    /**
     * Nine retransmit record columns; as with the session list, position in the array is the
     * column position in any query or result built from it.
     */
    public static final FieldPair[] RETRANSMIT_RECORD_TABLE_FIELDS = {
		new FieldPair("PARTITION_ID", VoltType.INTEGER),
		new FieldPair("ORIGIN_HOST", VoltType.STRING),
		new FieldPair("ID", VoltType.BIGINT),
		new FieldPair("SUBSCRIBER_ID", VoltType.BIGINT),
		new FieldPair("SESSION_ID", VoltType.STRING),
		new FieldPair("CC_REQ_NUM", VoltType.BIGINT),
		new FieldPair("RO_CCA", VoltType.VARBINARY),
		new FieldPair("SPR_SESSION_DATA", VoltType.STRING),
		new FieldPair("CREATE_TIME", VoltType.TIMESTAMP)
    };

    public static final FieldPair[] PARAM_ULTD_TABLE_FIELDS = {
    	new FieldPair("PARTITION_ID", VoltType.INTEGER),
    	new FieldPair("SESSION_ID", VoltType.STRING),
    	new FieldPair("CATEGORY", VoltType.STRING),
    	new FieldPair("PARAMETER", VoltType.STRING),
    	new FieldPair("CREATE_TIME", VoltType.TIMESTAMP)
    };

	/**
	 * Status prefix placed in front of the data columns of a result row: column 0 holds the code
	 * and column 1 the message.
	 */
	public static final FieldPair[] SESSION_RESULT_FIELDS = {
		new FieldPair("SESSION_RESULT_CODE", VoltType.BIGINT),
		new FieldPair("SESSION_RESULT_MESSAGE", VoltType.STRING)
	};

	/**
	 * Same status prefix with a third BIGINT column for a deleted row count.
	 */
	public static final FieldPair[] RETRANSMIT_SESSION_RESULT_FIELDS = {
		new FieldPair("SESSION_RESULT_CODE", VoltType.BIGINT),
		new FieldPair("SESSION_RESULT_MESSAGE", VoltType.STRING),
		new FieldPair("DELETED_ROW_COUNT",VoltType.BIGINT)		
	};

    /**
     * Built during static initialisation from SESSION_TABLE_FIELDS, so that array must be declared
     * above this field; if it were moved below, it would still be null here and class
     * initialisation would throw.
     */
    public static final SQLStmt QuerySessionTable = new SQLStmt(
    	"SELECT " + getSelectString(SESSION_TABLE_FIELDS) +
    	" FROM TB_OCF_SESSION_INFO " +
		"WHERE PARTITION_ID=? AND SUBSCRIBER_ID=? AND ID=?"
    );

	/**
	 * The result columns are the status prefix followed by all session columns, so the table has
	 * the same shape whether or not a session is found.
	 */
	public VoltTable[] run(int partitionId, long subscriberId, String sessionId) throws Exception {		
		VoltTable[] voltTables = null;
		
    	VoltTable.ColumnInfo[] resultColumnInfos = getSelectColumnInfo(SESSION_RESULT_FIELDS, SESSION_TABLE_FIELDS);
    	Object[] resultValues = new Object[resultColumnInfos.length];
    	
    	VoltTable resultTable = new VoltTable(resultColumnInfos);
    	voltTables = new VoltTable[] { resultTable };
    	
		try {
			logger.debug("##### load session begin #####");
			
			// Queues the lookup and runs it as a batch; the only result table is at index 0
			// because only one statement was queued.
			voltQueueSQL(QuerySessionTable, new Object[] { partitionId, subscriberId, sessionId});

			VoltTable[] dataTables = voltExecuteSQL();
			VoltTable dataTable = dataTables[0];
			
			// No match gives code 6020, and every session column in the row is left null.
			if (dataTable.getRowCount() == 0) {
				resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionByKey_NO_SESSION_FOUND;
				resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionByKey_NO_SESSION_FOUND;
			} else {
				resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
				resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
				
				// Only the first row is read; if more rows matched, the rest are ignored. For
				// example, ID is entry 2 in the field list, so its value lands at result index 4.
				VoltTableRow dataRow = dataTable.fetchRow(0);
				for (int i = 0; i < SESSION_TABLE_FIELDS.length; i++) {
					resultValues[i + 2] = dataRow.get(i, SESSION_TABLE_FIELDS[i].getType());
				}
				
			}
		} catch (Exception e) {
			// Any exception, from the query or from reading a value, becomes code 6029 with the
			// exception message appended; session values copied before the failure stay in the
			// row.
			resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_LoadSessionByKey_UNKNOWN;
			resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_LoadSessionByKey_UNKNOWN 
					+ " Exception: " + e.getMessage();

			logger.error("load session catch exception. Message:" + e.getMessage());
		} finally {
			// Adding the row in finally means the caller gets exactly one row on success, on
			// not-found and on a caught failure.
			resultTable.addRow(resultValues);
		}

		logger.debug("##### load session end #####");
		return voltTables;
    }
    
    /***********************************************
     * Local functions
     */
    
    public static String getSelectString(FieldPair[] fields) {
		// Same as passing no table name, giving bare column names.
		return getSelectString(fields, null);
	}

	/**
	 * Joins the field names with ", " and, when tbName is non-empty, prefixes each with tbName and
	 * a dot. For fields A and B with tbName T the result is "T.A, T.B"; an empty array gives an
	 * empty string.
	 */
	public static String getSelectString(FieldPair[] fields, String tbName) {
		String separator = ", ";
		String selectStr = "";

		for (int i = 0; i < fields.length; i++) {
			if (tbName == null || tbName.length() == 0) {
				selectStr += fields[i].getName();
			} else {
				selectStr += tbName + "." + fields[i].getName();
			}
			
			if (i < fields.length - 1) {
				selectStr += separator;
			}
		}
		return selectStr;
	}
	
	/**
	 * Builds the SET list of an UPDATE with one placeholder per field: fields A and B give "A=?,
	 * B=?". The caller must bind parameters in the same field order.
	 */
	public static String getUpdateString(FieldPair[] fields) {
		String placeholder = "=?";
		String updateStr = "";

		for (int i = 0; i < fields.length; i++) {
			updateStr += fields[i].getName() + placeholder;

			if (i < fields.length - 1) {
				updateStr += ", ";
			}
		}
		return updateStr;
	}

	/**
	 * Builds the placeholder list for an INSERT's VALUES clause, joined by a comma with no space:
	 * three fields give "?,?,?", and an empty array gives an empty string.
	 */
	public static String getInsertValuesString(FieldPair[] fields) {
		String separator = ",";
		String insertStr = "";

		for (int i = 0; i < fields.length; i++) {
			insertStr += "?";
			
			if (i < fields.length - 1) {
				insertStr += separator;
			}
		}
		return insertStr;
	}

    /**
     * Concatenates the columns of all given lists, in argument order, into one layout; a
     * result-prefix list followed by a data list gives code, message, then the data columns. With
     * no arguments the result is an empty array.
     */
    public static VoltTable.ColumnInfo[] getSelectColumnInfo(FieldPair[]... fieldPairs) {
    	VoltTable.ColumnInfo[] resultColumnInfos = null;
    	int fieldCount = 0;
		
		// The first pass only sums the list lengths so the array can be sized exactly before the
		// second pass fills it.
		for (int i = 0; i < fieldPairs.length; i++) {
			 fieldCount += fieldPairs[i].length; 
		}
    	
    	resultColumnInfos = new VoltTable.ColumnInfo[fieldCount];
    	int index = 0;
		for (int i = 0; i < fieldPairs.length; i++) {
	    	for (int j = 0; j < fieldPairs[i].length; j++) {
	    		resultColumnInfos[index++] = new VoltTable.ColumnInfo(fieldPairs[i][j].name, fieldPairs[i][j].getType());
	    	}
		}
    	
    	return resultColumnInfos;
    }
}
