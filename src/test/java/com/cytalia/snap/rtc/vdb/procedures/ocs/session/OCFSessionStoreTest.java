/*
 * Runs the OCF session and retransmit record procedures through the shared test server, each test
 * in its own partition id so that counts and lookups see only its own rows. session() builds the
 * long argument list of the create and update procedures from a type string, giving each position
 * a value derived from its index plus a seed, so a load can be checked column by column and the
 * retransmit record those procedures write can be found by the values at fixed positions. with()
 * appends a parameter table for the ParamUltd variants, and code() reads the result code from
 * column 0 of the first row of result table 0. Expected codes are taken as the procedures return
 * them.
 */
package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import static com.cytalia.snap.rtc.vdb.TestServer.call;
import static com.cytalia.snap.rtc.vdb.TestServer.scalar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.voltdb.VoltTable;
import org.voltdb.VoltType;
import org.voltdb.types.TimestampType;

/**
 * The OCF session store procedures, called through the VoltDB client.
 */
public class OCFSessionStoreTest {

	/**
	 * One letter per run() parameter of the create and update procedures: i int, l long, s short,
	 * S String, T timestamp, b byte[].
	 */
	private static final String SESSION_ARG_TYPES = "iilSliSlliSSSSSSTiiiliSSTSSSSSSiiSSSSSllSSSiiiiSSssiSSSSSiSlbS";
	/**
	 * Position 57 is an 'i' in the type string, so writing the int 1 or 2 there keeps the argument
	 * type.
	 */
	private static final int STATUS = 57;

	/**
	 * Arguments of OCFCreateSessionProc and OCFUpdateSessionProc, each value derived from its
	 * position and seed so that every column can be told apart: with seed 0 the retransmit record
	 * key is ("s14", 59), MISISDN "s10" and the device identifier (5, "s6").
	 */
	static Object[] session(int action, int partitionId, long subscriberId, String sessionId, int seed) {
		// Each value is the index plus the seed, so with seed 100 MISISDN at position 10 becomes
		// "s110" and the retransmit key becomes ("s114", 159).
		Object[] args = new Object[SESSION_ARG_TYPES.length()];
		for (int i = 0; i < args.length; i++) {
			int v = i + seed;
			switch (SESSION_ARG_TYPES.charAt(i)) {
			case 'i': args[i] = v; break;
			case 'l': args[i] = (long) v; break;
			case 's': args[i] = (short) v; break;
			case 'S': args[i] = "s" + v; break;
			// TimestampType takes microseconds, so v * 1000000 is v seconds.
			case 'T': args[i] = new TimestampType(v * 1000000L); break;
			// Covers 'b', the only other letter used, with a one-byte array.
			default: args[i] = new byte[] { (byte) v };
			}
		}
		// The first four positions and the status are set after the loop, so they do not follow
		// the index-plus-seed rule and stay the same for every seed.
		args[0] = action;
		args[1] = partitionId;
		args[2] = subscriberId;
		args[3] = sessionId;
		args[STATUS] = 1;
		return args;
	}

	/**
	 * Copies args and appends tail, putting the parameter table after the session arguments as the
	 * last procedure argument.
	 */
	static Object[] with(Object[] args, Object... tail) {
		Object[] all = Arrays.copyOf(args, args.length + tail.length);
		System.arraycopy(tail, 0, all, args.length, tail.length);
		return all;
	}

	/**
	 * Reads the strings as (category, parameter) pairs; an odd count throws on the last pair, and
	 * no strings give an empty two-column table.
	 */
	static VoltTable params(String... categoryThenParameter) {
		VoltTable table = new VoltTable(new VoltTable.ColumnInfo("category", VoltType.STRING),
				new VoltTable.ColumnInfo("parameter", VoltType.STRING));
		for (int i = 0; i < categoryThenParameter.length; i += 2) {
			table.addRow(categoryThenParameter[i], categoryThenParameter[i + 1]);
		}
		return table;
	}

	static long code(VoltTable[] results) {
		return results[0].fetchRow(0).getLong(0);
	}

	/**
	 * Returns the table already on its first row; even for a missing session a row exists, since
	 * tests read code 6020 from it.
	 */
	static VoltTable load(int partitionId, long subscriberId, String sessionId) throws Exception {
		VoltTable table = call("OCFLoadSessionProc", partitionId, subscriberId, sessionId)[0];
		table.advanceRow();
		return table;
	}

	/**
	 * The fixed values come back on load: "rr" as SESSION_ID, 4 as CC_REQ_NUM and the byte {7} as
	 * RO_CCA.
	 */
	static long insertRecord(int partitionId, String originHost, long id) throws Exception {
		return code(call("OCFInsertRetransmitRecordProc", partitionId, 9L, "rr", 4L, originHost, id,
				new byte[] { 7 }, "spr"));
	}

	/**
	 * Used as an existence check: the tests expect 6001 for a stored key and 6070 for one never
	 * written.
	 */
	static long loadRecord(int partitionId, String originHost, long id) throws Exception {
		return code(call("OCFLoadRetransmitRecordProc", partitionId, originHost, id));
	}

	@Test
	public void createdSessionLoadsWithEveryColumn() throws Exception {
		Object[] args = session(0, 1, 100L, "create-load", 0);
		assertEquals(6001, code(call("OCFCreateSessionProc", args)));

		VoltTable row = load(1, 100L, "create-load");
		assertEquals(6001, row.getLong(0));
		// Field f is argument f + 1 and result column f + 2; the action at argument 0 is not
		// compared, and column 0 of the row is the code.
		for (int f = 0; f < OCFLoadSessionProc.SESSION_TABLE_FIELDS.length; f++) {
			OCFLoadSessionProc.FieldPair field = OCFLoadSessionProc.SESSION_TABLE_FIELDS[f];
			// assertEquals uses equals, so the Java type each load returns must match what
			// session() put in, such as Long against Long.
			assertEquals(field.getName(), args[f + 1], row.get(f + 2, field.getType()));
		}
	}

	@Test
	public void createRejectsDuplicateAndIllegalActionAndWritesRetransmitRecordForAction1() throws Exception {
		// Action 1 also writes a retransmit record keyed by positions 14 and 59, ("s14", 59) for
		// seed 0.
		assertEquals(6001, code(call("OCFCreateSessionProc", session(1, 1, 101L, "create-rules", 0))));
		assertEquals(6001, loadRecord(1, "s14", 59L));
		// A second create of the same session, with seed 5, returns 6010 and leaves MISISDN at the
		// first create's "s10".
		assertEquals(6010, code(call("OCFCreateSessionProc", session(0, 1, 101L, "create-rules", 5))));
		assertEquals("s10", load(1, 101L, "create-rules").getString("MISISDN"));

		// Action 7 returns 6011 and stores no session, so the load returns 6020.
		assertEquals(6011, code(call("OCFCreateSessionProc", session(7, 1, 101L, "create-illegal", 0))));
		assertEquals(6020, load(1, 101L, "create-illegal").getLong(0));
	}

	@Test
	public void createWithParamUltdStoresEveryParameterRow() throws Exception {
		VoltTable parameters = params("c1", "p1", "c2", "p2");
		// Action 5 returns 6011 and writes no parameter rows.
		assertEquals(6011, code(call("OCFCreateSessionWithParamUltdProc", with(session(5, 2, 102L, "create-ultd", 0), parameters))));
		assertEquals(0, scalar("SELECT COUNT(*) FROM TB_OCF_SESSION_PARAMS_ULTD WHERE SESSION_ID='create-ultd'"));

		Object[] args = with(session(1, 2, 102L, "create-ultd", 0), parameters);
		assertEquals(6001, code(call("OCFCreateSessionWithParamUltdProc", args)));

		// The retransmit key ("s14", 59) is passed with the load; result table 1 holds both
		// parameter rows.
		VoltTable[] loaded = call("OCFLoadSessionProcWithParamUltd", 2, 102L, "create-ultd", "s14", 59L);
		assertEquals(6001, code(loaded));
		assertEquals(2, loaded[1].getRowCount());
		assertEquals(6010, code(call("OCFCreateSessionWithParamUltdProc", args)));
	}

	@Test
	public void updateOverwritesFieldsAndResetsRarCounter() throws Exception {
		call("OCFCreateSessionProc", session(0, 3, 103L, "update", 0));
		// Sets the RAR counter to 4 so the update can be seen to reset it to 0.
		call("OCFUpdateRARCounterProc", 3, 103L, "update", 4);

		// Seed 100 moves MISISDN to "s110" and, with action 1, the retransmit key to ("s114",
		// 159).
		assertEquals(6001, code(call("OCFUpdateSessionProc", session(1, 3, 103L, "update", 100))));
		VoltTable row = load(3, 103L, "update");
		assertEquals("s110", row.getString("MISISDN"));
		assertEquals(0, scalar("SELECT RAR_COUNTER FROM TB_OCF_SESSION_INFO WHERE ID='update'"));
		assertEquals(6001, loadRecord(3, "s114", 159L));

		// A missing session returns 6131 for actions 0 and 1, and action 1 then writes no record,
		// as the 6070 for ("s314", 359) shows.
		assertEquals(6131, code(call("OCFUpdateSessionProc", session(0, 3, 103L, "update-missing", 0))));
		assertEquals(6131, code(call("OCFUpdateSessionProc", session(1, 3, 103L, "update-missing", 300))));
		assertEquals(6070, loadRecord(3, "s314", 359L));
		// Action 2 on an existing session returns 6130 and leaves MISISDN at "s110".
		assertEquals(6130, code(call("OCFUpdateSessionProc", session(2, 3, 103L, "update", 200))));
		assertEquals("s110", load(3, 103L, "update").getString("MISISDN"));
	}

	@Test
	public void updateWithParamUltdSetsParameterPerCategory() throws Exception {
		call("OCFCreateSessionWithParamUltdProc", with(session(0, 4, 104L, "update-ultd", 0), params("c1", "p1", "c2", "p2")));

		// Only c2 is sent, so c2 gets "new" and c1 keeps "p1".
		Object[] args = with(session(0, 4, 104L, "update-ultd", 100), params("c2", "new"));
		assertEquals(6001, code(call("OCFUpdateSessionProcWithParamUltd", args)));
		assertEquals("s110", load(4, 104L, "update-ultd").getString("MISISDN"));
		VoltTable parameters = call("OCFLoadSessionProcWithParamUltd", 4, 104L, "update-ultd", "x", 0L)[1];
		assertEquals("[c1, p1, c2, new]", rows(parameters));

		assertEquals(6131, code(call("OCFUpdateSessionProcWithParamUltd", with(session(1, 4, 104L, "missing", 300), params()))));
		assertEquals(6070, loadRecord(4, "s314", 359L));
	}

	/**
	 * Joins every cell of every row into one bracketed, comma-separated list without marking row
	 * boundaries; it moves the table's cursor past the last row.
	 */
	static String rows(VoltTable table) {
		StringBuilder text = new StringBuilder();
		while (table.advanceRow()) {
			for (int c = 0; c < table.getColumnCount(); c++) {
				text.append(text.length() == 0 ? "" : ", ").append(table.get(c, table.getColumnType(c)));
			}
		}
		return "[" + text + "]";
	}

	@Test
	public void deleteRemovesSessionAndReportsMissingOrIllegalAction() throws Exception {
		call("OCFCreateSessionProc", session(0, 5, 105L, "delete", 0));

		// Action 3 returns 6040 without deleting; action 1 deletes the session and stores record
		// ("host", 1); repeating it on the now-missing session returns 6041 and stores no record
		// for id 2.
		assertEquals(6040, code(call("OCFDeleteSessionProc", 3, 5, 105L, "delete", 1L, "host", 1L, new byte[0], "spr")));
		assertEquals(6001, code(call("OCFDeleteSessionProc", 1, 5, 105L, "delete", 1L, "host", 1L, new byte[0], "spr")));
		assertEquals(6020, load(5, 105L, "delete").getLong(0));
		assertEquals(6001, loadRecord(5, "host", 1L));
		assertEquals(6041, code(call("OCFDeleteSessionProc", 1, 5, 105L, "delete", 1L, "host", 2L, new byte[0], "spr")));
		assertEquals(6070, loadRecord(5, "host", 2L));
	}

	@Test
	public void deleteWithParamUltdRemovesParameterRows() throws Exception {
		call("OCFCreateSessionWithParamUltdProc", with(session(0, 6, 106L, "delete-ultd", 0), params("c1", "p1", "c2", "p2")));

		// The session and all its parameter rows go together.
		assertEquals(6001, code(call("OCFDeleteSessionWithParamUltdProc", 0, 6, 106L, "delete-ultd", 1L, "h", 1L, new byte[0], "s")));
		assertEquals(6020, load(6, 106L, "delete-ultd").getLong(0));
		assertEquals(0, scalar("SELECT COUNT(*) FROM TB_OCF_SESSION_PARAMS_ULTD WHERE SESSION_ID='delete-ultd'"));

		assertEquals(6041, code(call("OCFDeleteSessionWithParamUltdProc", 1, 6, 106L, "delete-ultd", 1L, "h", 2L, new byte[0], "s")));
		assertEquals(6070, loadRecord(6, "h", 2L));
	}

	@Test
	public void loadWithRetransmitRecordReportsWhatIsMissing() throws Exception {
		call("OCFCreateSessionProc", session(0, 7, 107L, "load-rr", 0));
		insertRecord(7, "rr-host", 70L);

		// When both session and record exist, one row carries the session columns and the record's
		// RO_CCA; 6031 means the record id is missing, 6030 the session, 6032 both, as the three
		// calls below show.
		VoltTable both = call("OCFLoadSessionProcWithRR", 7, 107L, "load-rr", "rr-host", 70L)[0];
		both.advanceRow();
		assertEquals(6001, both.getLong(0));
		assertEquals("s10", both.getString("MISISDN"));
		assertArrayEquals(new byte[] { 7 }, both.getVarbinary("RO_CCA"));
		assertEquals(6031, code(call("OCFLoadSessionProcWithRR", 7, 107L, "load-rr", "rr-host", 71L)));
		assertEquals(6030, code(call("OCFLoadSessionProcWithRR", 7, 107L, "no-session", "rr-host", 70L)));
		assertEquals(6032, code(call("OCFLoadSessionProcWithRR", 7, 107L, "no-session", "rr-host", 71L)));
	}

	@Test
	public void retransmitRecordInsertsOnceAndLoads() throws Exception {
		assertEquals(6001, insertRecord(8, "insert-host", 80L));
		// Inserting the same (host, id) again returns 6100.
		assertEquals(6100, insertRecord(8, "insert-host", 80L));

		VoltTable record = call("OCFLoadRetransmitRecordProc", 8, "insert-host", 80L)[0];
		record.advanceRow();
		assertEquals(6001, record.getLong(0));
		assertEquals("rr", record.getString("SESSION_ID"));
		assertEquals(4L, record.getLong("CC_REQ_NUM"));
		assertEquals(6070, loadRecord(8, "insert-host", 81L));
	}

	@Test
	public void deleteRetransmitRecordsKeepsNewerOnesAndStopsAtCount() throws Exception {
		for (long id = 1; id <= 3; id++) {
			insertRecord(9, "purge-host", id);
		}
		// With 3600L * 1000000L as third argument none of the three fresh records is deleted.
		VoltTable kept = call("OCFDeleteRetransmitRecordProc", 9, 10, 3600L * 1000000L)[0];
		kept.advanceRow();
		assertEquals(0, kept.getLong("DELETED_ROW_COUNT"));

		// With 0L all three qualify, and the count of 2 caps the deletion, leaving one record.
		VoltTable deleted = call("OCFDeleteRetransmitRecordProc", 9, 2, 0L)[0];
		deleted.advanceRow();
		assertEquals(6001, deleted.getLong(0));
		assertEquals(2, deleted.getLong("DELETED_ROW_COUNT"));
		assertEquals(1, scalar("SELECT COUNT(*) FROM TB_OCF_RETRANSMIT_RECORD WHERE ORIGIN_HOST='purge-host'"));
	}

	@Test
	public void deleteRetransmitRecordByKey() throws Exception {
		insertRecord(10, "key-host", 1L);
		insertRecord(10, "key-host", 2L);

		assertEquals(6001, code(call("OCFDeleteRetransmitRecordByKeyProc", 10, 1, "key-host", 1L)));
		assertEquals(6070, loadRecord(10, "key-host", 1L));
		assertEquals(6001, loadRecord(10, "key-host", 2L));
	}

	@Test
	public void rarSessionsAreFilteredByTimeCounterAndStatus() throws Exception {
		// Four sessions share partition 11 and subscriber 111; two are then changed so that only
		// rar-a and rar-b should be returned.
		for (String id : new String[] { "rar-a", "rar-b", "rar-counter", "rar-status" }) {
			call("OCFCreateSessionProc", session(0, 11, 111L, id, 0));
		}
		call("OCFUpdateRARCounterProc", 11, 111L, "rar-counter", 3);
		Object[] otherStatus = session(0, 11, 111L, "rar-status", 0);
		// Sets status to 2 while every other session keeps 1.
		otherStatus[STATUS] = 2;
		call("OCFUpdateSessionProc", otherStatus);
		// Milliseconds times 1000 gives microseconds, 60 seconds ahead of now.
		long later = (System.currentTimeMillis() + 60000L) * 1000L;

		// Passing 3 and 1 excludes rar-counter with counter 3 and rar-status with status 2.
		VoltTable[] due = call("OCFLoadRARSessionProc", 11, 10, later, 3, 1);
		assertEquals(6001, code(due));
		// Each row lists subscriber id, session id, positions 11 to 15 for seed 0, and counter 0.
		assertEquals("[111, rar-a, s11, s12, s13, s14, s15, 0, 111, rar-b, s11, s12, s13, s14, s15, 0]", rows(due[1]));
		assertEquals(1, call("OCFLoadRARSessionProc", 11, 1, later, 3, 1)[1].getRowCount());
		// A time argument of 0 returns no session.
		assertEquals(0, call("OCFLoadRARSessionProc", 11, 10, 0L, 3, 1)[1].getRowCount());
	}

	@Test
	public void rarSessionsOfOneSubscriber() throws Exception {
		call("OCFCreateSessionProc", session(0, 12, 112L, "sub-a", 0));
		call("OCFCreateSessionProc", session(0, 12, 112L, "sub-b", 0));
		call("OCFCreateSessionProc", session(0, 12, 113L, "sub-other", 0));

		// Subscriber 113's session is excluded; the limit 1 call below returns one row.
		VoltTable[] sessions = call("OCFLoadRARSessionBySubscriberIdProc", 12, 10, 112L);
		assertEquals(6001, code(sessions));
		assertEquals(2, sessions[1].getRowCount());
		assertEquals(1, call("OCFLoadRARSessionBySubscriberIdProc", 12, 1, 112L)[1].getRowCount());
	}

	@Test
	public void updateRarCounter() throws Exception {
		call("OCFCreateSessionProc", session(0, 13, 113L, "rar-counter", 0));

		assertEquals(6001, code(call("OCFUpdateRARCounterProc", 13, 113L, "rar-counter", 2)));
		assertEquals(2, scalar("SELECT RAR_COUNTER FROM TB_OCF_SESSION_INFO WHERE PARTITION_ID=13"));
		// An unknown session id returns 6060.
		assertEquals(6060, code(call("OCFUpdateRARCounterProc", 13, 113L, "rar-missing", 2)));
	}

	@Test
	public void sessionViewerQueries() throws Exception {
		call("OCFCreateSessionProc", session(0, 14, 114L, "viewer-a", 0));
		call("OCFCreateSessionProc", session(0, 14, 114L, "viewer-b", 0));

		// Both sessions share device identifier (5, "s6") from seed 0.
		VoltTable[] byDevice = call("OCFQuerySessionByDeviceIdentifierProc", 14, 5, "s6", 10);
		assertEquals(6001, code(byDevice));
		assertEquals(2, byDevice[1].getRowCount());
		assertEquals(1, call("OCFQuerySessionByDeviceIdentifierProc", 14, 5, "s6", 1)[1].getRowCount());

		VoltTable[] bySession = call("OCFQuerySessionBySessionIdProc", 14, "viewer-b", 10);
		assertEquals(6001, code(bySession));
		bySession[1].advanceRow();
		assertEquals("viewer-b", bySession[1].getString("ID"));
		// A session never updated has equal CREATE_TIME and LAST_UPDATE_TIME.
		assertEquals(bySession[1].getTimestampAsLong("CREATE_TIME"), bySession[1].getTimestampAsLong("LAST_UPDATE_TIME"));

		VoltTable[] bySubscriber = call("OCFQuerySessionBySubscriberIdProc", 14, 114L, 10);
		assertEquals(6001, code(bySubscriber));
		assertEquals(2, bySubscriber[1].getRowCount());
	}
}
