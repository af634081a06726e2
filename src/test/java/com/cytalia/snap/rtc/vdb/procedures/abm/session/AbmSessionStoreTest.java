/*
 * Runs the ABM session and retransmit record procedures against the one shared in-process server,
 * so rows from earlier tests stay for the whole run; each test therefore uses its own partition
 * number, session ids and record ids. The helpers build input VoltTables whose values are fixed
 * apart from a few parameters, so assertions can name exact values such as "dev-" plus the
 * subscriber id. Tests write through the insert, update and delete procedures and read back
 * through the get-by-key, expiry and viewer procedures.
 */
package com.cytalia.snap.rtc.vdb.procedures.abm.session;

import static com.cytalia.snap.rtc.vdb.TestServer.call;
import static com.cytalia.snap.rtc.vdb.TestServer.scalar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.voltdb.VoltTable;
import org.voltdb.VoltType;
import org.voltdb.client.ProcCallException;

/**
 * The ABM session store procedures, called through the VoltDB client with the VoltTables a caller
 * builds.
 */
public class AbmSessionStoreTest {

	/**
	 * Splits the names on single spaces and pairs name i with types[i], so types needs at least as
	 * many entries as there are names or the loop throws ArrayIndexOutOfBoundsException; extra
	 * types are ignored.
	 */
	static VoltTable table(String names, VoltType... types) {
		String[] columns = names.split(" ");
		VoltTable.ColumnInfo[] infos = new VoltTable.ColumnInfo[columns.length];
		for (int i = 0; i < columns.length; i++) {
			infos[i] = new VoltTable.ColumnInfo(columns[i], types[i]);
		}
		return new VoltTable(infos);
	}

	/**
	 * One session row of 14 columns; the device identifier is built as "dev-" plus the subscriber
	 * id, so subscriber 90 gives "dev-90", the value the device-identifier viewer query searches
	 * for.
	 */
	static VoltTable session(int partition, String id, long subscriberId, int state) {
		VoltTable table = table("partition id subscriberId state abmHost abmRealm neHost neRealm deviceIdentifierType"
				+ " deviceIdentifier deviceId lastCCRequestNumber lastResultCode rawExtendedAttributes",
				VoltType.INTEGER, VoltType.STRING, VoltType.BIGINT, VoltType.INTEGER, VoltType.STRING, VoltType.STRING,
				VoltType.STRING, VoltType.STRING, VoltType.INTEGER, VoltType.STRING, VoltType.BIGINT, VoltType.BIGINT,
				VoltType.BIGINT, VoltType.STRING);
		// Values must follow the column order above; the device identifier type is always 1 and
		// lastResultCode always 2001, which later tests pass or assert.
		table.addRow(partition, id, subscriberId, state, "abm", "realm", "ne", "ne-realm", 1, "dev-" + subscriberId, 5L,
				1L, 2001L, "{}");
		return table;
	}

	/**
	 * Reservation rows: id, operationType and balanceReserved for each, the rest fixed.
	 */
	static VoltTable reservations(int partition, String sessionId, Object... idTypeReserved) {
		// b only shortens the type list; names and types both count 22 columns.
		VoltType b = VoltType.BIGINT;
		VoltTable table = table("partition id subscriberId abmSessionId subSessionId balanceId accountItemTypeId"
				+ " balanceReserved balanceConfirmed balanceTypeId balanceMeasurement balanceBefore accountId deviceId"
				+ " balanceOwnedSubscriberId balanceShareRuleId accountOwnedSubscriberId accountItemGroupId"
				+ " lastCCRequestNumber lastResultCode rawExtendedAttributes operationType",
				VoltType.INTEGER, VoltType.STRING, b, VoltType.STRING, b, b, b, b, b, b, VoltType.INTEGER, b, b, b, b, b,
				b, b, b, b, VoltType.STRING, VoltType.INTEGER);
		// Reads the varargs as triples, so ("r1", 0, 50L, "r2", 0, 60L) gives two rows; a length
		// that is not a multiple of three throws on the last partial triple, and no varargs gives
		// an empty table.
		for (int i = 0; i < idTypeReserved.length; i += 3) {
			// The id goes second, the reserved balance eighth and the operation type last, as
			// operationType is the final column.
			table.addRow(partition, idTypeReserved[i], 1L, sessionId, 1L, 2L, 3L, idTypeReserved[i + 2], 0L, 4L, 1, 100L,
					5L, 6L, 7L, 8L, 9L, 10L, 1L, 2001L, "{}", idTypeReserved[i + 1]);
		}
		return table;
	}

	/**
	 * originHost is always "origin", which is why every test looks records up by (id, "origin"); a
	 * negative alivePeriod is used below to create records that are already expired.
	 */
	static VoltTable record(int partition, long id, String sessionId, long alivePeriod) {
		VoltTable table = table("partition id originHost subscriberId abmSessionId lastCCRequestNumber alivePeriod"
				+ " responseMessageRowData", VoltType.INTEGER, VoltType.BIGINT, VoltType.STRING, VoltType.BIGINT,
				VoltType.STRING, VoltType.BIGINT, VoltType.BIGINT, VoltType.VARBINARY);
		table.addRow(partition, id, "origin", 1L, sessionId, 3L, alivePeriod, new byte[] { 1, 2 });
		return table;
	}

	/**
	 * Result table 0 holds the session row and table 1 its reservations.
	 */
	static VoltTable[] get(int partition, String id) throws Exception {
		return call("RcSessionGetByPKProcedure", partition, id);
	}

	/**
	 * Renders each reservation as ID=BALANCE_RESERVED separated by spaces, or "" when there are
	 * none; the expected strings list ids in ascending order, so assertions depend on the
	 * procedure returning rows in that order.
	 */
	static String reservationsOf(int partition, String sessionId) throws Exception {
		VoltTable rows = get(partition, sessionId)[1];
		StringBuilder text = new StringBuilder();
		while (rows.advanceRow()) {
			text.append(rows.getString("ID")).append('=').append(rows.getLong("BALANCE_RESERVED")).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void insertedSessionGetsWithItsReservations() throws Exception {
		// The record passed with the insert must be stored as well, as the last assertion checks.
		call("RcSessionInsertProcedure", 1, session(1, "ins", 10L, 1), reservations(1, "ins", "ins-r1", 0, 50L,
				"ins-r2", 0, 60L), record(1, 10L, "ins", 60000L));

		VoltTable[] got = get(1, "ins");
		assertTrue(got[0].advanceRow());
		assertEquals(10L, got[0].getLong("SUBSCRIBER_ID"));
		assertEquals("dev-10", got[0].getString("DEVICE_IDENTIFIER"));
		assertEquals(2001L, got[0].getLong("LAST_RESULT_CODE"));
		assertEquals("ins-r1=50 ins-r2=60", reservationsOf(1, "ins"));
		assertEquals(1, call("RcRetransmitRecordGetByPKProcedure", 1, 10L, "origin")[0].getRowCount());
	}

	@Test
	public void insertWithoutSessionRowAbortsAndWritesNothing() throws Exception {
		try {
			// clone(0) copies the column layout with no rows, so the session table is empty while
			// the reservation and record tables are not.
			call("RcSessionInsertProcedure", 2, session(2, "x", 1L, 1).clone(0), reservations(2, "empty", "empty-r", 0, 1L),
					record(2, 20L, "empty", 1000L));
			fail("an empty session table must abort");
		} catch (ProcCallException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ABM_SESSION cannot be found"));
		}
		// After the abort neither the reservation nor the record exists, so the procedure wrote
		// nothing before failing.
		assertEquals("", reservationsOf(2, "empty"));
		assertEquals(0, call("RcRetransmitRecordGetByPKProcedure", 2, 20L, "origin")[0].getRowCount());
	}

	@Test
	public void updateAppliesEachReservationOperationType() throws Exception {
		// A null record table is accepted here; only the session and reservations are written.
		call("RcSessionInsertProcedure", 3, session(3, "upd", 30L, 1), reservations(3, "upd", "upd-del", 0, 1L,
				"upd-chg", 0, 2L, "upd-keep", 0, 3L), null);

		// Traced against the expected result: type 1 adds upd-new at 4, type 2 removes upd-del,
		// type 3 changes upd-chg from 2 to 20, and type 9 leaves upd-keep at 3 although its row
		// carries 30.
		VoltTable changes = reservations(3, "upd", "upd-new", 1, 4L, "upd-del", 2, 0L, "upd-chg", 3, 20L, "upd-keep", 9, 30L);
		call("RcSessionUpdateProcedure", 3, session(3, "upd", 30L, 2), changes, record(3, 30L, "upd", 1000L));

		// The state passed in the update row, 2, replaces the inserted 1.
		VoltTable updated = get(3, "upd")[0];
		updated.advanceRow();
		assertEquals(2, updated.getLong("STATE"));
		assertEquals("upd-chg=20 upd-keep=3 upd-new=4", reservationsOf(3, "upd"));
		assertEquals(1, call("RcRetransmitRecordGetByPKProcedure", 3, 30L, "origin")[0].getRowCount());
	}

	@Test
	public void deleteByPKRemovesSessionAndReservations() throws Exception {
		call("RcSessionInsertProcedure", 4, session(4, "del", 40L, 1), reservations(4, "del", "del-r1", 0, 1L,
				"del-r2", 0, 2L), null);

		// The delete also takes a record table, which the last assertion expects to be stored.
		call("RcSessionDeleteByPKProcedure", 4, "del", record(4, 40L, "del", 1000L));
		assertEquals(0, get(4, "del")[0].getRowCount());
		assertEquals("", reservationsOf(4, "del"));
		assertEquals(1, call("RcRetransmitRecordGetByPKProcedure", 4, 40L, "origin")[0].getRowCount());
	}

	@Test
	public void expiredSessionsAreStrictlyOlderThanTheCutOff() throws Exception {
		// Both reservation and record tables may be null.
		call("RcSessionInsertProcedure", 5, session(5, "exp", 50L, 1), null, null);
		VoltTable stored = get(5, "exp")[0];
		stored.advanceRow();
		// LAST_UPDATE_TIME is set by the procedure; a cut-off equal to it returns nothing and one
		// unit later returns the session, so the comparison is strictly older.
		long updated = stored.getLong("LAST_UPDATE_TIME");

		assertEquals(0, call("RcSessionGetExpiredProcedure", 5, updated, 10)[0].getRowCount());
		VoltTable expired = call("RcSessionGetExpiredProcedure", 5, updated + 1, 10)[0];
		expired.advanceRow();
		assertEquals("exp", expired.getString("ID"));
	}

	@Test
	public void retransmitRecordInsertsAndGetsByKey() throws Exception {
		call("RcRetransmitRecordInsertProcedure", 6, record(6, 60L, "rec", 30000L));

		VoltTable got = call("RcRetransmitRecordGetByPKProcedure", 6, 60L, "origin")[0];
		got.advanceRow();
		assertEquals("rec", got.getString("ABM_SESSION_ID"));
		// EXPIRED_TIME minus CREATE_TIME equals the alivePeriod passed in, 30000.
		assertEquals(30000L, got.getLong("EXPIRED_TIME") - got.getLong("CREATE_TIME"));
		assertArrayEquals(new byte[] { 1, 2 }, got.getVarbinary("RESPONSE_MESSAGE_ROW_DATA"));
		// Same origin host but id 61 finds nothing, so the id is part of the key.
		assertEquals(0, call("RcRetransmitRecordGetByPKProcedure", 6, 61L, "origin")[0].getRowCount());
	}

	@Test
	public void expiredRetransmitRecordsAreListedAndDeletedUpToLimit() throws Exception {
		// An alivePeriod of -1000 puts expiry before creation, so records 71 and 72 count as
		// expired at once, while 73 lives for 60000.
		call("RcRetransmitRecordInsertProcedure", 7, record(7, 71L, "e", -1000L));
		call("RcRetransmitRecordInsertProcedure", 7, record(7, 72L, "e", -1000L));
		call("RcRetransmitRecordInsertProcedure", 7, record(7, 73L, "alive", 60000L));

		assertEquals(2, call("RcRetransmitRecordGetExpiredProcedure", 7, 10)[0].getRowCount());
		// With limit 1 only one of the two expired records goes; the second call removes the
		// other, and record 73 survives both.
		assertEquals(1, call("RcRetransmitRecordDeleteExpiredProcedure", 7, 1L)[0].asScalarLong());
		assertEquals(1, call("RcRetransmitRecordDeleteExpiredProcedure", 7, 10L)[0].asScalarLong());
		assertEquals(0, call("RcRetransmitRecordGetExpiredProcedure", 7, 10)[0].getRowCount());
		assertEquals(1, call("RcRetransmitRecordGetByPKProcedure", 7, 73L, "origin")[0].getRowCount());
	}

	@Test
	public void retransmitRecordDeletesByKey() throws Exception {
		call("RcRetransmitRecordInsertProcedure", 8, record(8, 80L, "key", 1000L));

		// The procedure returns the number of deleted rows as a scalar.
		assertEquals(1, call("RcRetransmitRecordDeleteByPKProcedure", 8, 80L, "origin")[0].asScalarLong());
		assertEquals(0, call("RcRetransmitRecordGetByPKProcedure", 8, 80L, "origin")[0].getRowCount());
	}

	/**
	 * Checks that the first row of result table 0 has resultCode 6001 and returns all tables so
	 * the caller reads the rows from table 1; the cursor of table 0 is left on its first row.
	 */
	static VoltTable[] query(String procedure, Object... args) throws Exception {
		VoltTable[] results = call(procedure, args);
		results[0].advanceRow();
		assertEquals(6001L, results[0].getLong("resultCode"));
		return results;
	}

	@Test
	public void sessionViewerQueriesGiveReservationsAsJson() throws Exception {
		call("RcSessionInsertProcedure", 9, session(9, "qa", 90L, 1), reservations(9, "qa", "qa-r1", 0, 5L,
				"qa-r2", 0, 6L), null);
		// Same subscriber 90 and so the same device identifier "dev-90", but no reservations.
		call("RcSessionInsertProcedure", 9, session(9, "qb", 90L, 1), null, null);

		VoltTable bySession = query("RcQuerySessionBySessionIdProc", 9, "qa", 10)[1];
		assertEquals(1, bySession.getRowCount());
		bySession.advanceRow();
		String json = bySession.getString("jsonReservations");
		// Reservations come as a JSON array whose fields start with partition, id, subscriberId
		// and abmSessionId, and createdTime is formatted as four-digit year, month, day, then
		// hours, minutes and seconds; qa-r2 must follow qa-r1's createdTime.
		assertTrue(json, json.startsWith("[{\"partition\":9,\"id\":\"qa-r1\",\"subscriberId\":1,\"abmSessionId\":\"qa\""));
		assertTrue(json, json.matches(".*\"createdTime\":\"\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\".*\"id\":\"qa-r2\".*"));

		// Arguments are partition, device identifier type 1 as set by session(), the identifier
		// and a row limit; both qa and qb match.
		VoltTable byDevice = query("RcQuerySessionByDeviceIdentifierProc", 9, 1, "dev-90", 10)[1];
		assertEquals(2, byDevice.getRowCount());
		while (byDevice.advanceRow()) {
			if (byDevice.getString("id").equals("qb")) {
				// A session without reservations gets "[]" rather than null.
				assertEquals("[]", byDevice.getString("jsonReservations"));
			}
		}
		// The last argument caps the rows, so limit 1 returns one of the two sessions.
		assertEquals(1, query("RcQuerySessionByDeviceIdentifierProc", 9, 1, "dev-90", 1)[1].getRowCount());

		assertEquals(2, query("RcQuerySessionBySubscriberIdProc", 9, 90L, 10)[1].getRowCount());
		assertEquals(1, query("RcQuerySessionBySubscriberIdProc", 9, 90L, 1)[1].getRowCount());
	}
}
