package com.cytalia.snap.rtc.vdb;

import java.io.InputStream;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.voltdb.InProcessVoltDBServer;

/**
 * Starts a one-node VoltDB server in this JVM, loads ddl.sql from the class path (the tables and
 * every stored procedure of this project) and serves clients on port 21212 until the process is
 * stopped.
 */
public class BackEndServer {
	private static Logger logger = Logger.getLogger(BackEndServer.class);

	public static final String DDL_RESOURCE = "/ddl.sql";

	/**
	 * Starts the server and loads the schema. The caller owns the server and shuts it down.
	 */
	public static InProcessVoltDBServer start() throws Exception {
		InProcessVoltDBServer server = new InProcessVoltDBServer();
		server.start();
		server.runDDLFromString(readDDL());
		return server;
	}

	/**
	 * The whole of ddl.sql as one string.
	 */
	public static String readDDL() throws Exception {
		try (InputStream in = BackEndServer.class.getResourceAsStream(DDL_RESOURCE);
				Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	public static void main(String[] args) throws Exception {
		InProcessVoltDBServer server = start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		logger.info("Back end ready: VoltDB serves the stored procedures on port 21212. Stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}
