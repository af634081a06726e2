/*
 * A VoltDB procedure that looks up one session by partition and session id and returns it with its
 * reservations as a JSON string, using the layouts, status codes, reservation query and
 * toJSONString of RcQuerySessionByDeviceIdentifierProc. run queues the session query and the
 * reservation query in one batch and passes both results to querySubSession. querySubSession needs
 * both tables present, takes only the first session row, and runs the reservation query again for
 * that row's partition and id. The header reports 6001, or 6119 after any exception, which is
 * logged.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltType;

public class RcQuerySessionBySessionIdProc extends VoltProcedure {
	private static Logger logger = Logger.getLogger(RcQuerySessionBySessionIdProc.class);

	public static final SQLStmt QuerySessionTable = new SQLStmt(RcQuerySessionByDeviceIdentifierProc.QuerySessionTable_SELECT
			+"FROM ABM_SESSION WHERE partition=? AND id=? LIMIT ?");

	/**
	 * count only caps the SELECT; at most one row reaches the output either way.
	 */
	public VoltTable[] run(int partitionId, String sessionId, int count) throws Exception {
		VoltTable resultHeaderTable = new VoltTable(RcQuerySessionByDeviceIdentifierProc.ResultHeaderColumnInfos);
		VoltTable resultTable = new VoltTable(RcQuerySessionByDeviceIdentifierProc.ResultColumnInfos);
		VoltTable[] voltTables = new VoltTable[] { resultHeaderTable, resultTable };

		Object[] headerValues = new Object[RcQuerySessionByDeviceIdentifierProc.ResultHeaderColumnInfos.length];

		try {
			voltQueueSQL(QuerySessionTable, new Object[] { partitionId, sessionId, count });
			voltQueueSQL(RcQuerySessionByDeviceIdentifierProc.QuerySubSessionTable, new Object[] { partitionId, sessionId });
			VoltTable[] queryVoltTables = voltExecuteSQL();

			querySubSession(resultTable, queryVoltTables);

			headerValues[0] = RcQuerySessionByDeviceIdentifierProc.SUCCESS_CODE;
			headerValues[1] = RcQuerySessionByDeviceIdentifierProc.SUCCESS_MSG;
			resultHeaderTable.addRow(headerValues);

		} catch (Exception e) {
			headerValues[0] = RcQuerySessionByDeviceIdentifierProc.EXCEPTION_CODE_UNKNOWN;
			headerValues[1] = RcQuerySessionByDeviceIdentifierProc.EXCEPTION_MSG_UNKNOWN;
			resultHeaderTable.addRow(headerValues);

			logger.warn(MessageFormat.format("Exception occurs: partitionId={0}, sessionId={1}, count={2}",
					partitionId, sessionId, count), e);
		}

		return voltTables;

	}

	/**
	 * Returns resultTable unchanged when the batch has fewer than two tables or no session row, so
	 * an unknown id yields an empty result table under a success header.
	 */
	public VoltTable querySubSession(VoltTable resultTable, VoltTable[] sessionResults) {
		if (null == sessionResults || sessionResults.length < 2 || sessionResults[0].wasNull()
				|| sessionResults[1].wasNull())
			return resultTable;

		VoltTable sessions = sessionResults[0];
		// Reads only the first row from the cursor's current position; any further session rows
		// are ignored.
		if (!sessions.advanceRow())
			return resultTable;

		int partitionId = (int) sessions.get("partition", VoltType.INTEGER);
		String sessionId = (String) sessions.get("id", VoltType.STRING);

		voltQueueSQL(RcQuerySessionByDeviceIdentifierProc.QuerySubSessionTable, new Object[] { partitionId, sessionId });
		VoltTable[] subSessionResults = voltExecuteSQL();
		if (null == subSessionResults || subSessionResults.length <= 0 || subSessionResults[0].wasNull())
			return resultTable;

		// Adds one slot for jsonReservations, written at the last index.
		int length = sessions.getColumnCount() + 1;
		Object[] rowValues = new Object[length];
		for (int ii = 0, nn = sessions.getColumnCount(); ii < nn; ii++) {
			rowValues[ii] = sessions.get(ii, sessions.getColumnType(ii));
		}
		VoltTable subSessions = subSessionResults[0];
		rowValues[length - 1] = RcQuerySessionByDeviceIdentifierProc.toJSONString(subSessions);

		resultTable.addRow(rowValues);

		return resultTable;
	}
}
