/*
 * A VoltDB procedure that returns up to count sessions of one subscriber in a partition, each with
 * its reservations serialized as a JSON array string. It reuses the SELECT prefix, reservation
 * query, layouts, status codes and toJSONString from RcQuerySessionByDeviceIdentifierProc. run
 * executes the session query, and querySubSession issues one reservation query per session row.
 * The header gets 6001 on completion, or 6119 after any exception.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltType;

public class RcQuerySessionBySubscriberIdProc extends VoltProcedure {
	private static Logger logger = Logger.getLogger(RcQuerySessionBySubscriberIdProc.class);

	public static final SQLStmt QuerySessionTable = new SQLStmt(
			RcQuerySessionByDeviceIdentifierProc.QuerySessionTable_SELECT + "FROM ABM_SESSION WHERE partition=? AND subscriber_id=? LIMIT ?");

	public VoltTable[] run(int partitionId, long subscriberId, int count) throws Exception {
		VoltTable resultHeaderTable = new VoltTable(RcQuerySessionByDeviceIdentifierProc.ResultHeaderColumnInfos);
		VoltTable resultTable = new VoltTable(RcQuerySessionByDeviceIdentifierProc.ResultColumnInfos);
		VoltTable[] voltTables = new VoltTable[] { resultHeaderTable, resultTable };

		Object[] headerValues = new Object[RcQuerySessionByDeviceIdentifierProc.ResultHeaderColumnInfos.length];

		try {
			voltQueueSQL(QuerySessionTable, new Object[] { partitionId, subscriberId, count });
			VoltTable[] queryVoltTables = voltExecuteSQL();

			querySubSession(resultTable, queryVoltTables);

			headerValues[0] = RcQuerySessionByDeviceIdentifierProc.SUCCESS_CODE;
			headerValues[1] = RcQuerySessionByDeviceIdentifierProc.SUCCESS_MSG;
			resultHeaderTable.addRow(headerValues);

		} catch (Exception e) {
			headerValues[0] = RcQuerySessionByDeviceIdentifierProc.EXCEPTION_CODE_UNKNOWN;
			headerValues[1] = RcQuerySessionByDeviceIdentifierProc.EXCEPTION_MSG_UNKNOWN;
			resultHeaderTable.addRow(headerValues);
			
			// Replaces the partly filled table with an empty one, so a failure partway through
			// returns no session rows alongside the error header.
			voltTables[1] = new VoltTable(RcQuerySessionByDeviceIdentifierProc.ResultColumnInfos);

			// subscriberId is passed as a string so MessageFormat prints it without number
			// grouping separators.
			logger.warn(MessageFormat.format("Exception occurs: partitionId={0}, subscriberId={1}, count={2}",
					partitionId, String.valueOf(subscriberId), count), e);
		}

		return voltTables;

	}

	/**
	 * Each session row triggers its own reservation batch, and sessions whose batch returns no
	 * table are skipped.
	 */
	public VoltTable querySubSession(VoltTable resultTable, VoltTable[] sessionResults) {
		if (null == sessionResults || sessionResults.length <= 0 || sessionResults[0].wasNull())
			return resultTable;

		VoltTable sessions = sessionResults[0];
		// No reset here, so iteration starts from the cursor's current position, which is before
		// the first row for a fresh voltExecuteSQL result.
		while (sessions.advanceRow()) {
			int partitionId = (int) sessions.get("partition", VoltType.INTEGER);
			String sessionId = (String) sessions.get("id", VoltType.STRING);

			voltQueueSQL(RcQuerySessionByDeviceIdentifierProc.QuerySubSessionTable, new Object[] { partitionId, sessionId });
			VoltTable[] subSessionResults = voltExecuteSQL();
			if (null == subSessionResults || subSessionResults.length <= 0 || subSessionResults[0].wasNull())
				continue;

			int length = sessions.getColumnCount() + 1;
			Object[] rowValues = new Object[length];
			for (int ii = 0, nn = sessions.getColumnCount(); ii < nn; ii++) {
				rowValues[ii] = sessions.get(ii, sessions.getColumnType(ii));
			}
			VoltTable subSessions = subSessionResults[0];
			
			rowValues[length - 1] = RcQuerySessionByDeviceIdentifierProc.toJSONString(subSessions);

			resultTable.addRow(rowValues);
		}

		return resultTable;
	}
}
