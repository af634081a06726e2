package com.cytalia.snap.rtc.vdb;

import org.voltdb.InProcessVoltDBServer;
import org.voltdb.VoltTable;
import org.voltdb.client.Client;

/**
 * The one VoltDB server of a test run, started by BackEndServer with the project's ddl.sql on
 * first use and stopped when the JVM exits.
 */
public final class TestServer {
	private static Client client;

	private TestServer() {
	}

	public static synchronized Client client() throws Exception {
		if (client == null) {
			InProcessVoltDBServer server = BackEndServer.start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
			client = server.getClient();
		}
		return client;
	}

	/**
	 * Calls a procedure as a client would and returns its result tables.
	 */
	public static VoltTable[] call(String procedure, Object... args) throws Exception {
		return client().callProcedure(procedure, args).getResults();
	}

	/**
	 * The single long of an ad hoc query, such as a COUNT(*).
	 */
	public static long scalar(String sql) throws Exception {
		return call("@AdHoc", sql)[0].asScalarLong();
	}
}
