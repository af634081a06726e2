/*
 * A VoltDB stored procedure that finds sessions in ABM_SESSION by partition and device identifier.
 * For each session it runs a second query against ABM_SESSION_RESERVATION and attaches those rows
 * as one JSON array string. run executes the session query and hands the result to
 * querySubSession, which copies each session row and appends the toJSONString output as the extra
 * jsonReservations column. run then writes a one-row header with a result code and message. The
 * column layouts, status codes, shared SELECT prefix, reservation query and toJSONString are
 * public static, and the session-id and subscriber-id procedures in this package reuse them.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONStringer;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTable.ColumnInfo;
import org.voltdb.VoltType;

public class RcQuerySessionByDeviceIdentifierProc extends VoltProcedure {
	private static Logger logger = Logger.getLogger(RcQuerySessionByDeviceIdentifierProc.class);

	/**
	 * Shared column list that ends in a space so each caller appends its own FROM clause; times
	 * come back as epoch milliseconds, and the sixteen columns match the first sixteen entries of
	 * ResultColumnInfos in order.
	 */
	public static final String QuerySessionTable_SELECT = "SELECT partition, id, subscriber_id, SINCE_EPOCH(MILLIS, last_update_time) as last_update_time, SINCE_EPOCH(MILLIS, created_time) as created_time, state, abm_host, abm_realm, ne_host, ne_realm, device_identifier_type, device_identifier, device_id, last_cc_request_number, last_result_code, extended_attributes ";
	public static final SQLStmt QuerySessionTable = new SQLStmt(QuerySessionTable_SELECT
			+ "FROM ABM_SESSION WHERE partition=? AND device_identifier_type=? AND device_identifier=? LIMIT ?");

	/**
	 * Reservations of one session, 23 columns; their order must match
	 * ABM_SESSION_RESERVATION_FIELDS because toJSONString picks JSON keys by column position, not
	 * by column name.
	 */
	public static final SQLStmt QuerySubSessionTable =

			new SQLStmt(
					"SELECT partition, id, subscriber_id, abm_session_id, sub_session_id, account_balance_id, account_item_type_id, "
							+ "balance_reserved, balance_confirmed, balance_type_id, balance_measurement, SINCE_EPOCH(MILLIS, created_time) as created_time, "
							+ "SINCE_EPOCH(MILLIS, last_update_time) as last_update_time, balance_before, account_id, device_id, balance_owned_subscriber_id, "
							+ "share_rule_id, account_owned_subscriber_id, account_item_group_id, last_cc_request_number, last_result_code, extended_attributes "
							+ "FROM ABM_SESSION_RESERVATION WHERE partition=? and abm_session_id=?;");

	// JSON keys, in the column order of QuerySubSessionTable
	public static final String[] ABM_SESSION_RESERVATION_FIELDS=new String[]{"partition", "id", "subscriberId", "abmSessionId",
			"subSessionId", "balanceId", "accountItemTypeId", "balanceReserved", "balanceConfirmed", "balanceTypeId",
			"balanceMeasurement", "createdTime", "lastUpdateTime", "balanceBefore", "accountId", "deviceId",
			"balanceOwnedSubscriberId", "balanceShareRuleId", "accountOwnedSubscriberId", "accountItemGroupId",
			"lastCCRequestNumber", "lastResultCode", "rawExtendedAttributes"} ;
	
	/**
	 * Header layout holding one row per call: a numeric result code and its message.
	 */
	public static final ColumnInfo[] ResultHeaderColumnInfos = new ColumnInfo[] { 
			new ColumnInfo("resultCode", VoltType.BIGINT), 
			new ColumnInfo("resultMessage", VoltType.STRING), };

	/**
	 * Output row layout: the sixteen session columns in SELECT order, then jsonReservations;
	 * querySubSession fills rows by position, so a new session column must be added here at the
	 * same index.
	 */
	public static final ColumnInfo[] ResultColumnInfos = new ColumnInfo[] {
			new ColumnInfo("partition", VoltType.INTEGER), new ColumnInfo("id", VoltType.STRING),
			new ColumnInfo("subscriber_id", VoltType.BIGINT),
			new ColumnInfo("last_update_time", VoltType.BIGINT),
			new ColumnInfo("created_time", VoltType.BIGINT), new ColumnInfo("state", VoltType.INTEGER),
			new ColumnInfo("abm_host", VoltType.STRING), new ColumnInfo("abm_realm", VoltType.STRING),
			new ColumnInfo("ne_host", VoltType.STRING), new ColumnInfo("ne_realm", VoltType.STRING),
			new ColumnInfo("device_identifier_type", VoltType.INTEGER),
			new ColumnInfo("device_identifier", VoltType.STRING), new ColumnInfo("device_id", VoltType.BIGINT),
			new ColumnInfo("last_cc_request_number", VoltType.BIGINT),
			new ColumnInfo("last_result_code", VoltType.BIGINT),
			new ColumnInfo("extended_attributes", VoltType.STRING),
			new ColumnInfo("jsonReservations", VoltType.STRING) };

	/**
	 * Formats a Long of epoch milliseconds as year/month/day followed by 24-hour
	 * hours:minutes:seconds, in the JVM's default time zone.
	 */
	public static final String TIME_FORMAT = "%1$tY/%1$tm/%1$td %1$tT";
	/**
	 * Case-sensitive suffix that toJSONString checks to decide which columns to reformat as text
	 * times.
	 */
	public static final String COLUME_TIME_POSTFIX = "_TIME";

	/**
	 * Header codes: 6001 when run completes, 6119 after any exception.
	 */
	public static final Long SUCCESS_CODE = 6001l;
	public static final String SUCCESS_MSG = "Query session successfully";

	public static final Long EXCEPTION_CODE_UNKNOWN = 6119l;
	public static final String EXCEPTION_MSG_UNKNOWN = "Unknown error when query session";

	/**
	 * Turns each row of a table into a JSON object and returns them all as one JSON array string;
	 * for example, two reservation rows give [{...},{...}] and an empty table gives []. Keys come
	 * from ABM_SESSION_RESERVATION_FIELDS by column index, so the table must have at most 23
	 * columns in QuerySubSessionTable order, and a 24th column throws
	 * ArrayIndexOutOfBoundsException. JSON errors are rethrown unchecked, and the callers' run
	 * methods catch them.
	 */
	public static String toJSONString(VoltTable table) {
		JSONStringer js = new JSONStringer();
		try {
			js.array();

			// Rewinds the cursor so rows already read elsewhere are still serialized.
			table.resetRowPosition();
			while (table.advanceRow()) {
				js.object();

				int nn = table.getColumnCount();
				for (int ii = 0; ii < nn; ii++) {
					String name = table.getColumnName(ii);
					VoltType type = table.getColumnType(ii);
					Object value = table.get(ii, type);
					// A Long in a column whose name ends in _TIME becomes a formatted text time;
					// other values pass through as they are.
					if (name.endsWith(COLUME_TIME_POSTFIX)) {
						if (value instanceof Long) {
							value = String.format(TIME_FORMAT, value);
						}
					}
					js.key(ABM_SESSION_RESERVATION_FIELDS[ii]).value(value);
				}

				js.endObject();
			}

			js.endArray();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to serialized a table to JSON.", e);
		}
		return js.toString();
	}

	/**
	 * Returns the header table first and the session table second; any exception sets code 6119
	 * and is logged rather than rethrown, so the client always receives both tables, and rows
	 * added before the failure remain in resultTable.
	 */
	public VoltTable[] run(int partitionId, int deviceIdentifierType,
			String deviceIdentifier, int count)
			throws Exception {
		VoltTable resultHeaderTable = new VoltTable(ResultHeaderColumnInfos);
		VoltTable resultTable = new VoltTable(ResultColumnInfos);
		VoltTable[] voltTables = new VoltTable[] { resultHeaderTable, resultTable };

		Object[] headerValues = new Object[ResultHeaderColumnInfos.length];

		try {
			// count is the LIMIT, capping how many sessions are read and therefore how many
			// reservation queries follow.
			voltQueueSQL(QuerySessionTable, new Object[] { partitionId, deviceIdentifierType, deviceIdentifier, count });
			VoltTable[] queryVoltTables = voltExecuteSQL();

			querySubSession(resultTable, queryVoltTables);

			// The header is written only after all rows are built, so a failure anywhere earlier
			// produces exactly one error row and no success row.
			headerValues[0] = SUCCESS_CODE;
			headerValues[1] = SUCCESS_MSG;
			resultHeaderTable.addRow(headerValues);

		} catch (Exception e) {
			headerValues[0] = EXCEPTION_CODE_UNKNOWN;
			headerValues[1] = EXCEPTION_MSG_UNKNOWN;
			resultHeaderTable.addRow(headerValues);

			logger.warn(MessageFormat.format(
					"Exception occurs: partitionId={0}, deviceIdentifierType={1}, deviceIdentifier={2}, count={3}",
					partitionId, deviceIdentifierType, deviceIdentifier, count), e);
		}

		return voltTables;

	}

	/**
	 * Walks every session row and runs the reservation query for each one as its own batch, so n
	 * sessions cost n+1 calls to voltExecuteSQL. A row is added only when that batch returns a
	 * table; each output row holds the session's columns copied by index, plus the JSON string in
	 * the last slot.
	 */
	public VoltTable querySubSession(VoltTable resultTable, VoltTable[] sessionResults) {
		if (null == sessionResults || sessionResults.length <= 0 || sessionResults[0].wasNull())
			return resultTable;

		VoltTable sessions = sessionResults[0];
		// Rewinds so every returned session is visited.
		sessions.resetRowPosition();
		while (sessions.advanceRow()) {
			int partitionId = (int) sessions.get("partition", VoltType.INTEGER);
			String sessionId = (String) sessions.get("id", VoltType.STRING);

			voltQueueSQL(QuerySubSessionTable, new Object[] { partitionId, sessionId });
			VoltTable[] subSessionResults = voltExecuteSQL();
			if (null == subSessionResults || subSessionResults.length <= 0 || subSessionResults[0].wasNull())
				continue;

			// Slot count is the session columns plus one for jsonReservations, e.g. 16 + 1 = 17,
			// matching ResultColumnInfos.
			int lengthWithoutSubSession = sessions.getColumnCount();
			int length = lengthWithoutSubSession + 1;
			Object[] rowValues = new Object[length];
			for (int ii = 0, nn = sessions.getColumnCount(); ii < nn; ii++) {
				rowValues[ii] = sessions.get(ii, sessions.getColumnType(ii));
			}

			VoltTable subSessions = subSessionResults[0];
			rowValues[lengthWithoutSubSession] = toJSONString(subSessions);

			resultTable.addRow(rowValues);
		}

		return resultTable;
	}
}
