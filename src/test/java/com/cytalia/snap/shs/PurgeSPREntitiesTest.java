/*
 * Tests PurgeSPREntities, which deletes rows whose STATE_RECYCLE marks them from a named table,
 * partitioned on one key; the expected results show "x" and "X" both marked, table names matched
 * regardless of case, and the oldest marked rows removed first when they exceed the block size.
 */
package com.cytalia.snap.shs;

import static com.cytalia.snap.rtc.vdb.TestServer.call;
import static com.cytalia.snap.rtc.vdb.TestServer.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.voltdb.client.ProcCallException;
import org.voltdb.types.TimestampType;

/**
 * PurgeSPREntities through the VoltDB client. Every row of a test shares one key value, so that
 * they all lie in the partition the procedure runs in.
 */
public class PurgeSPREntitiesTest {

	static void insert(String table, long key, String stateRecycle, long second) throws Exception {
		// Calls the table's default insert procedure; TimestampType takes microseconds.
		call(table + ".insert", key, stateRecycle, new TimestampType(second * 1000000L));
	}

	static long purge(long key, String table, long blockSize) throws Exception {
		// Returns the deleted row count; the fourth argument is always 1.
		return call("PurgeSPREntities", key, table, blockSize, 1)[0].asScalarLong();
	}

	@Test
	public void purgesEveryMarkedRowWithinOneBlock() throws Exception {
		insert("DEVICE", 7L, "x", 1);
		insert("DEVICE", 7L, "X", 2);
		insert("DEVICE", 7L, "a", 3);

		// Both "x" and "X" go and "a" stays.
		assertEquals(2, purge(7L, "device", 2));
		assertEquals(1, scalar("SELECT COUNT(*) FROM DEVICE WHERE SUBSCRIBER_ID=7"));
		assertEquals(1, scalar("SELECT COUNT(*) FROM DEVICE WHERE STATE_RECYCLE='a'"));
	}

	@Test
	public void purgesUpToTheCutOffWhenMoreThanOneBlockIsMarked() throws Exception {
		insert("SUBSCRIBER", 8L, "x", 30);
		insert("SUBSCRIBER", 8L, "x", 10);
		insert("SUBSCRIBER", 8L, "x", 20);
		insert("SUBSCRIBER", 8L, "a", 1);
		insert("SUBSCRIBER", 8L, "a", 5);

		// Marked timestamps are 30, 10 and 20 seconds; block 2 removes 10 and 20, leaving 30.
		assertEquals(2, purge(8L, "Subscriber", 2));
		assertEquals(30000000L, call("@AdHoc", "SELECT LAST_UPDATE_TIMESTAMP FROM SUBSCRIBER WHERE ID=8 AND STATE_RECYCLE='x'")[0]
				.fetchRow(0).getTimestampAsLong(0));
	}

	@Test
	public void unknownTableAborts() throws Exception {
		try {
			// Any unknown table name aborts the call.
			purge(9L, "NO_SUCH_TABLE", 10);
			fail("an unknown table must abort");
		} catch (ProcCallException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Table NO_SUCH_TABLE doesn't exist"));
		}
	}
}
