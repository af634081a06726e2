/*
 * Purges rows whose STATE_RECYCLE is 'x' in any case from one of eighteen named tables, as a
 * VoltDB stored procedure. Each table has four SQL statements: a count of marked rows, a lookup of
 * the n-th oldest LAST_UPDATE_TIMESTAMP among them, a delete bounded by a timestamp, and an
 * unbounded delete. The constructor registers all four in a map under keys built from a prefix,
 * the upper-case table name and, for the unbounded delete, a suffix. run validates the table name
 * through that map and counts the marked rows. It then deletes them all when the count fits in
 * blockSize, or otherwise picks a cut-off timestamp and deletes up to it, and returns the delete's
 * row count.
 */
package com.cytalia.snap.shs;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTableRow;
import org.voltdb.types.TimestampType;

/**
 * One purge per call: the caller names the table, and the instance's map turns that name into the
 * matching prepared statements. The statements are declared as fields of the procedure class,
 * which is where VoltDB finds and plans them.
 */
public class PurgeSPREntities extends VoltProcedure {

	/**
	 * Shared by all instances. The entry line in run is written on every call, while the other
	 * messages depend on enableLogger.
	 */
	private static Logger logger = Logger.getLogger(PurgeSPREntities.class);

	/**
	 * Key prefix for the count statements; run adds the upper-case table name, so "count_" plus
	 * "DEVICE" gives "count_DEVICE". These prefixes must stay identical to the literal keys
	 * written in the constructor, or lookups in run return null.
	 */
	public static final String PREFIX_COUNT = "count_";
	/**
	 * Key prefix for the query that returns the timestamp at a given position among the marked
	 * rows, used only when the marked rows outnumber blockSize.
	 */
	public static final String PREFIX_LASTUPDATETIME = "lastUpdateTimeStamp_";
	/**
	 * Key prefix for the deletes that take a timestamp cut-off as their third parameter.
	 */
	public static final String PREFIX_DELETEDATA = "deleteData_";
	/**
	 * Appended after the table name to select the unbounded delete, as in "deleteData_DEVICE_All".
	 */
	public static final String SUFFIX_ALL = "_All";

	/**
	 * Both placeholders receive the same partitionKey, and for any non-null ID one of the two
	 * comparisons is true. The filter therefore keeps every marked row with a non-null ID rather
	 * than only rows for that key, and a null ID fails both comparisons under SQL null rules. A
	 * null STATE_RECYCLE also fails the LOWER check, so it is never counted or deleted.
	 */
	final SQLStmt count_SUBSCRIBER = new SQLStmt(
			"SELECT COUNT(*) FROM SUBSCRIBER WHERE (ID = ? OR ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	/**
	 * The third placeholder is a zero-based OFFSET into the marked rows sorted oldest first, and
	 * LIMIT 1 returns just that row. When several rows share a timestamp their relative order is
	 * unspecified, but only the timestamp value is read, so the result does not depend on it.
	 */
	final SQLStmt lastUpdateTimeStamp_SUBSCRIBER = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM SUBSCRIBER WHERE (ID = ? OR ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	/**
	 * The cut-off comparison is inclusive (<=). Every marked row stamped at the cut-off is removed
	 * along with all older ones, and this bound pairs with the offset lookup above.
	 */
	final SQLStmt deleteData_SUBSCRIBER = new SQLStmt(
			"DELETE FROM SUBSCRIBER where (ID = ? OR ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	/**
	 * Same filter as the count statement above it, so within one execution it removes exactly the
	 * rows that count reported.
	 */
	final SQLStmt deleteData_SUBSCRIBER_All = new SQLStmt(
			"DELETE FROM SUBSCRIBER where (ID = ? OR ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	/**
	 * From here on the tables filter on SUBSCRIBER_ID instead of ID. The two-placeholder pattern
	 * and the recycle check are the same, so run binds partitionKey twice for every table.
	 */
	final SQLStmt count_SUBSCRIBER_CONTACT = new SQLStmt(
			"SELECT COUNT(*) FROM SUBSCRIBER_CONTACT where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_SUBSCRIBER_CONTACT = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM SUBSCRIBER_CONTACT WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_SUBSCRIBER_CONTACT = new SQLStmt(
			"DELETE FROM SUBSCRIBER_CONTACT where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_SUBSCRIBER_CONTACT_All = new SQLStmt(
			"DELETE FROM SUBSCRIBER_CONTACT where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	/**
	 * The HIS_ tables repeat the shape of their counterparts. Each statement set is matched to its
	 * table only through the map keys, so a name typed wrong here or in the constructor breaks
	 * only that table.
	 */
	final SQLStmt count_HIS_SUBSCRIBER = new SQLStmt(
			"SELECT COUNT(*) FROM HIS_SUBSCRIBER where (ID = ? OR ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_HIS_SUBSCRIBER = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM HIS_SUBSCRIBER WHERE (ID = ? OR ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_HIS_SUBSCRIBER = new SQLStmt(
			"DELETE FROM HIS_SUBSCRIBER where (ID = ? OR ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_HIS_SUBSCRIBER_All = new SQLStmt(
			"DELETE FROM HIS_SUBSCRIBER where (ID = ? OR ID != ?) AND LOWER(STATE_RECYCLE)='x'");

	final SQLStmt count_DEVICE = new SQLStmt(
			"SELECT COUNT(*) FROM DEVICE where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x'");
	final SQLStmt lastUpdateTimeStamp_DEVICE = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM DEVICE WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_DEVICE = new SQLStmt(
			"DELETE FROM DEVICE where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_DEVICE_All = new SQLStmt(
			"DELETE FROM DEVICE where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	final SQLStmt count_HIS_DEVICE = new SQLStmt(
			"SELECT COUNT(*) FROM HIS_DEVICE where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_HIS_DEVICE = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM HIS_DEVICE WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_HIS_DEVICE = new SQLStmt(
			"DELETE FROM HIS_DEVICE where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_HIS_DEVICE_All = new SQLStmt(
			"DELETE FROM HIS_DEVICE where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	final SQLStmt count_DEVICE_IDENTIFIER = new SQLStmt(
			"SELECT COUNT(*) FROM DEVICE_IDENTIFIER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_DEVICE_IDENTIFIER = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM DEVICE_IDENTIFIER WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_DEVICE_IDENTIFIER = new SQLStmt(
			"DELETE FROM DEVICE_IDENTIFIER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_DEVICE_IDENTIFIER_All = new SQLStmt(
			"DELETE FROM DEVICE_IDENTIFIER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x'");

	final SQLStmt count_HIS_DEVICE_IDENTIFIER = new SQLStmt(
			"SELECT COUNT(*) FROM HIS_DEVICE_IDENTIFIER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_HIS_DEVICE_IDENTIFIER = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM HIS_DEVICE_IDENTIFIER WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_HIS_DEVICE_IDENTIFIER = new SQLStmt(
			"DELETE FROM HIS_DEVICE_IDENTIFIER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_HIS_DEVICE_IDENTIFIER_All = new SQLStmt(
			"DELETE FROM HIS_DEVICE_IDENTIFIER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	final SQLStmt count_DEVICE_IDENTIFIER_INDEX = new SQLStmt(
			"SELECT COUNT(*) FROM DEVICE_IDENTIFIER_INDEX where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_DEVICE_IDENTIFIER_INDEX = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM DEVICE_IDENTIFIER_INDEX WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_DEVICE_IDENTIFIER_INDEX = new SQLStmt(
			"DELETE FROM DEVICE_IDENTIFIER_INDEX where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_DEVICE_IDENTIFIER_INDEX_All = new SQLStmt(
			"DELETE FROM DEVICE_IDENTIFIER_INDEX where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	final SQLStmt count_HIS_DEVICE_IDENTIFIER_INDEX = new SQLStmt(
			"SELECT COUNT(*) FROM HIS_DEVICE_IDENTIFIER_INDEX where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_HIS_DEVICE_IDENTIFIER_INDEX = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM HIS_DEVICE_IDENTIFIER_INDEX WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_HIS_DEVICE_IDENTIFIER_INDEX = new SQLStmt(
			"DELETE FROM HIS_DEVICE_IDENTIFIER_INDEX where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_HIS_DEVICE_IDENTIFIER_INDEX_All = new SQLStmt(
			"DELETE FROM HIS_DEVICE_IDENTIFIER_INDEX where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	/**
	 * SUBSCRIPTION and the tables after it follow the same four-statement pattern. run treats
	 * every table alike, so any new statement must keep the placeholder order: key, key, then
	 * offset or timestamp.
	 */
	final SQLStmt count_SUBSCRIPTION = new SQLStmt(
			"SELECT COUNT(*) FROM SUBSCRIPTION  where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_SUBSCRIPTION = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM SUBSCRIPTION WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_SUBSCRIPTION = new SQLStmt(
			"DELETE FROM SUBSCRIPTION where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_SUBSCRIPTION_All = new SQLStmt(
			"DELETE FROM SUBSCRIPTION where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt count_SUBSCRIPTION_QUOTA = new SQLStmt(
			"SELECT COUNT(*) FROM SUBSCRIPTION_QUOTA where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_SUBSCRIPTION_QUOTA = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM SUBSCRIPTION_QUOTA WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_SUBSCRIPTION_QUOTA = new SQLStmt(
			"DELETE FROM SUBSCRIPTION_QUOTA where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_SUBSCRIPTION_QUOTA_All = new SQLStmt(
			"DELETE FROM SUBSCRIPTION_QUOTA where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	final SQLStmt count_HIS_SUBSCRIPTION_QUOTA = new SQLStmt(
			"SELECT COUNT(*) FROM HIS_SUBSCRIPTION_QUOTA where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_HIS_SUBSCRIPTION_QUOTA = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM HIS_SUBSCRIPTION_QUOTA WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_HIS_SUBSCRIPTION_QUOTA = new SQLStmt(
			"DELETE FROM HIS_SUBSCRIPTION_QUOTA where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?");
	final SQLStmt deleteData_HIS_SUBSCRIPTION_QUOTA_All = new SQLStmt(
			"DELETE FROM HIS_SUBSCRIPTION_QUOTA where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt count_HIS_SUBSCRIPTION = new SQLStmt(
			"SELECT COUNT(*) FROM HIS_SUBSCRIPTION  where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_HIS_SUBSCRIPTION = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM HIS_SUBSCRIPTION WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_HIS_SUBSCRIPTION = new SQLStmt(
			"DELETE FROM HIS_SUBSCRIPTION where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_HIS_SUBSCRIPTION_All = new SQLStmt(
			"DELETE FROM HIS_SUBSCRIPTION where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	/**
	 * The usage-counter tables and their HIS_ variants follow the same count, offset lookup,
	 * bounded delete and unbounded delete layout.
	 */
	final SQLStmt count_USAGE_COUNTER = new SQLStmt(
			"SELECT COUNT(*) FROM USAGE_COUNTER  where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_USAGE_COUNTER = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM USAGE_COUNTER WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_USAGE_COUNTER = new SQLStmt(
			"DELETE FROM USAGE_COUNTER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_USAGE_COUNTER_All = new SQLStmt(
			"DELETE FROM USAGE_COUNTER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt count_HIS_USAGE_COUNTER = new SQLStmt(
			"SELECT COUNT(*) FROM HIS_USAGE_COUNTER  where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_HIS_USAGE_COUNTER = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM HIS_USAGE_COUNTER WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_HIS_USAGE_COUNTER = new SQLStmt(
			"DELETE FROM HIS_USAGE_COUNTER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_HIS_USAGE_COUNTER_All = new SQLStmt(
			"DELETE FROM HIS_USAGE_COUNTER where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	/**
	 * The account tables follow the same layout. The table name passed to run must be given as it
	 * appears after each prefix, for example ABM_ACCOUNT_BALANCE, though any letter case is
	 * accepted.
	 */
	final SQLStmt count_ABM_ACCOUNT = new SQLStmt(
			"SELECT COUNT(*) FROM ABM_ACCOUNT where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_ABM_ACCOUNT = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM ABM_ACCOUNT WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_ABM_ACCOUNT = new SQLStmt(
			"DELETE FROM ABM_ACCOUNT where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_ABM_ACCOUNT_All = new SQLStmt(
			"DELETE FROM ABM_ACCOUNT where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt count_ABM_ACCOUNT_BALANCE = new SQLStmt(
			"SELECT COUNT(*) FROM ABM_ACCOUNT_BALANCE  where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_ABM_ACCOUNT_BALANCE = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM ABM_ACCOUNT_BALANCE WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_ABM_ACCOUNT_BALANCE = new SQLStmt(
			"DELETE FROM ABM_ACCOUNT_BALANCE where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_ABM_ACCOUNT_BALANCE_All = new SQLStmt(
			"DELETE FROM ABM_ACCOUNT_BALANCE where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	/**
	 * Last statement group. Adding a table means writing all four statements and registering each
	 * of them in the constructor under the matching key.
	 */
	final SQLStmt count_ACCOUNT_RELATIONSHIP = new SQLStmt(
			"SELECT COUNT(*) FROM ACCOUNT_RELATIONSHIP where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");
	final SQLStmt lastUpdateTimeStamp_ACCOUNT_RELATIONSHIP = new SQLStmt(
			"SELECT LAST_UPDATE_TIMESTAMP FROM ACCOUNT_RELATIONSHIP WHERE (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' ORDER BY LAST_UPDATE_TIMESTAMP ASC OFFSET ? LIMIT 1;");
	final SQLStmt deleteData_ACCOUNT_RELATIONSHIP = new SQLStmt(
			"DELETE FROM ACCOUNT_RELATIONSHIP where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x' and LAST_UPDATE_TIMESTAMP <=?;");
	final SQLStmt deleteData_ACCOUNT_RELATIONSHIP_All = new SQLStmt(
			"DELETE FROM ACCOUNT_RELATIONSHIP where (SUBSCRIBER_ID = ? OR SUBSCRIBER_ID != ?) AND LOWER(STATE_RECYCLE)='x';");

	/**
	 * Maps each key (prefix + upper-case table name, plus SUFFIX_ALL for the unbounded delete) to
	 * its statement. It is filled once per instance in the constructor and only read afterwards.
	 */
	Map<String, SQLStmt> sqlStmtMap = new HashMap<String, SQLStmt>();

	/**
	 * Registers every statement under a key that equals its field name. run builds keys from the
	 * prefixes, so each literal here must match exactly for run to find the statement.
	 */
	public PurgeSPREntities() {

		// run checks for this count_ key alone when it validates the table name, so the other
		// three keys for the same table must also be present. Otherwise a later lookup finds no
		// statement.
		this.sqlStmtMap.put("count_SUBSCRIBER", count_SUBSCRIBER);
		this.sqlStmtMap.put("lastUpdateTimeStamp_SUBSCRIBER", lastUpdateTimeStamp_SUBSCRIBER);
		this.sqlStmtMap.put("deleteData_SUBSCRIBER", deleteData_SUBSCRIBER);
		// The _All variant is the statement run queues when the marked-row count does not exceed
		// blockSize.
		this.sqlStmtMap.put("deleteData_SUBSCRIBER_All", deleteData_SUBSCRIBER_All);

		this.sqlStmtMap.put("count_SUBSCRIBER_CONTACT", count_SUBSCRIBER_CONTACT);
		this.sqlStmtMap.put("lastUpdateTimeStamp_SUBSCRIBER_CONTACT", lastUpdateTimeStamp_SUBSCRIBER_CONTACT);
		this.sqlStmtMap.put("deleteData_SUBSCRIBER_CONTACT", deleteData_SUBSCRIBER_CONTACT);
		this.sqlStmtMap.put("deleteData_SUBSCRIBER_CONTACT_All", deleteData_SUBSCRIBER_CONTACT_All);

		this.sqlStmtMap.put("count_HIS_SUBSCRIBER", count_HIS_SUBSCRIBER);
		this.sqlStmtMap.put("lastUpdateTimeStamp_HIS_SUBSCRIBER", lastUpdateTimeStamp_HIS_SUBSCRIBER);
		this.sqlStmtMap.put("deleteData_HIS_SUBSCRIBER", deleteData_HIS_SUBSCRIBER);
		this.sqlStmtMap.put("deleteData_HIS_SUBSCRIBER_All", deleteData_HIS_SUBSCRIBER_All);

		this.sqlStmtMap.put("count_DEVICE", count_DEVICE);
		this.sqlStmtMap.put("lastUpdateTimeStamp_DEVICE", lastUpdateTimeStamp_DEVICE);
		this.sqlStmtMap.put("deleteData_DEVICE", deleteData_DEVICE);
		this.sqlStmtMap.put("deleteData_DEVICE_All", deleteData_DEVICE_All);

		this.sqlStmtMap.put("count_HIS_DEVICE", count_HIS_DEVICE);
		this.sqlStmtMap.put("lastUpdateTimeStamp_HIS_DEVICE", lastUpdateTimeStamp_HIS_DEVICE);
		this.sqlStmtMap.put("deleteData_HIS_DEVICE", deleteData_HIS_DEVICE);
		this.sqlStmtMap.put("deleteData_HIS_DEVICE_All", deleteData_HIS_DEVICE_All);

		this.sqlStmtMap.put("count_DEVICE_IDENTIFIER", count_DEVICE_IDENTIFIER);
		this.sqlStmtMap.put("lastUpdateTimeStamp_DEVICE_IDENTIFIER", lastUpdateTimeStamp_DEVICE_IDENTIFIER);
		this.sqlStmtMap.put("deleteData_DEVICE_IDENTIFIER", deleteData_DEVICE_IDENTIFIER);
		this.sqlStmtMap.put("deleteData_DEVICE_IDENTIFIER_All", deleteData_DEVICE_IDENTIFIER_All);

		this.sqlStmtMap.put("count_HIS_DEVICE_IDENTIFIER", count_HIS_DEVICE_IDENTIFIER);
		this.sqlStmtMap.put("lastUpdateTimeStamp_HIS_DEVICE_IDENTIFIER", lastUpdateTimeStamp_HIS_DEVICE_IDENTIFIER);
		this.sqlStmtMap.put("deleteData_HIS_DEVICE_IDENTIFIER", deleteData_HIS_DEVICE_IDENTIFIER);
		this.sqlStmtMap.put("deleteData_HIS_DEVICE_IDENTIFIER_All", deleteData_HIS_DEVICE_IDENTIFIER_All);

		this.sqlStmtMap.put("count_DEVICE_IDENTIFIER_INDEX", count_DEVICE_IDENTIFIER_INDEX);
		this.sqlStmtMap.put("lastUpdateTimeStamp_DEVICE_IDENTIFIER_INDEX", lastUpdateTimeStamp_DEVICE_IDENTIFIER_INDEX);
		this.sqlStmtMap.put("deleteData_DEVICE_IDENTIFIER_INDEX", deleteData_DEVICE_IDENTIFIER_INDEX);
		this.sqlStmtMap.put("deleteData_DEVICE_IDENTIFIER_INDEX_All", deleteData_DEVICE_IDENTIFIER_INDEX_All);

		this.sqlStmtMap.put("count_HIS_DEVICE_IDENTIFIER_INDEX", count_HIS_DEVICE_IDENTIFIER_INDEX);
		this.sqlStmtMap.put("lastUpdateTimeStamp_HIS_DEVICE_IDENTIFIER_INDEX",
				lastUpdateTimeStamp_HIS_DEVICE_IDENTIFIER_INDEX);
		this.sqlStmtMap.put("deleteData_HIS_DEVICE_IDENTIFIER_INDEX", deleteData_HIS_DEVICE_IDENTIFIER_INDEX);
		this.sqlStmtMap.put("deleteData_HIS_DEVICE_IDENTIFIER_INDEX_All", deleteData_HIS_DEVICE_IDENTIFIER_INDEX_All);

		this.sqlStmtMap.put("count_SUBSCRIPTION", count_SUBSCRIPTION);
		this.sqlStmtMap.put("lastUpdateTimeStamp_SUBSCRIPTION", lastUpdateTimeStamp_SUBSCRIPTION);
		this.sqlStmtMap.put("deleteData_SUBSCRIPTION", deleteData_SUBSCRIPTION);
		this.sqlStmtMap.put("deleteData_SUBSCRIPTION_All", deleteData_SUBSCRIPTION_All);

		this.sqlStmtMap.put("count_SUBSCRIPTION_QUOTA", count_SUBSCRIPTION_QUOTA);
		this.sqlStmtMap.put("lastUpdateTimeStamp_SUBSCRIPTION_QUOTA", lastUpdateTimeStamp_SUBSCRIPTION_QUOTA);
		this.sqlStmtMap.put("deleteData_SUBSCRIPTION_QUOTA", deleteData_SUBSCRIPTION_QUOTA);
		this.sqlStmtMap.put("deleteData_SUBSCRIPTION_QUOTA_All", deleteData_SUBSCRIPTION_QUOTA_All);

		this.sqlStmtMap.put("count_HIS_SUBSCRIPTION_QUOTA", count_HIS_SUBSCRIPTION_QUOTA);
		this.sqlStmtMap.put("lastUpdateTimeStamp_HIS_SUBSCRIPTION_QUOTA",
				lastUpdateTimeStamp_HIS_SUBSCRIPTION_QUOTA);
		this.sqlStmtMap.put("deleteData_HIS_SUBSCRIPTION_QUOTA", deleteData_HIS_SUBSCRIPTION_QUOTA);
		this.sqlStmtMap.put("deleteData_HIS_SUBSCRIPTION_QUOTA_All", deleteData_HIS_SUBSCRIPTION_QUOTA_All);

		this.sqlStmtMap.put("count_HIS_SUBSCRIPTION", count_HIS_SUBSCRIPTION);
		this.sqlStmtMap.put("lastUpdateTimeStamp_HIS_SUBSCRIPTION", lastUpdateTimeStamp_HIS_SUBSCRIPTION);
		this.sqlStmtMap.put("deleteData_HIS_SUBSCRIPTION", deleteData_HIS_SUBSCRIPTION);
		this.sqlStmtMap.put("deleteData_HIS_SUBSCRIPTION_All", deleteData_HIS_SUBSCRIPTION_All);

		this.sqlStmtMap.put("count_USAGE_COUNTER", count_USAGE_COUNTER);
		this.sqlStmtMap.put("lastUpdateTimeStamp_USAGE_COUNTER", lastUpdateTimeStamp_USAGE_COUNTER);
		this.sqlStmtMap.put("deleteData_USAGE_COUNTER", deleteData_USAGE_COUNTER);
		this.sqlStmtMap.put("deleteData_USAGE_COUNTER_All", deleteData_USAGE_COUNTER_All);

		this.sqlStmtMap.put("count_HIS_USAGE_COUNTER", count_HIS_USAGE_COUNTER);
		this.sqlStmtMap.put("lastUpdateTimeStamp_HIS_USAGE_COUNTER", lastUpdateTimeStamp_HIS_USAGE_COUNTER);
		this.sqlStmtMap.put("deleteData_HIS_USAGE_COUNTER", deleteData_HIS_USAGE_COUNTER);
		this.sqlStmtMap.put("deleteData_HIS_USAGE_COUNTER_All", deleteData_HIS_USAGE_COUNTER_All);

		this.sqlStmtMap.put("count_ABM_ACCOUNT", count_ABM_ACCOUNT);
		this.sqlStmtMap.put("lastUpdateTimeStamp_ABM_ACCOUNT", lastUpdateTimeStamp_ABM_ACCOUNT);
		this.sqlStmtMap.put("deleteData_ABM_ACCOUNT", deleteData_ABM_ACCOUNT);
		this.sqlStmtMap.put("deleteData_ABM_ACCOUNT_All", deleteData_ABM_ACCOUNT_All);

		this.sqlStmtMap.put("count_ABM_ACCOUNT_BALANCE", count_ABM_ACCOUNT_BALANCE);
		this.sqlStmtMap.put("lastUpdateTimeStamp_ABM_ACCOUNT_BALANCE", lastUpdateTimeStamp_ABM_ACCOUNT_BALANCE);
		this.sqlStmtMap.put("deleteData_ABM_ACCOUNT_BALANCE", deleteData_ABM_ACCOUNT_BALANCE);
		this.sqlStmtMap.put("deleteData_ABM_ACCOUNT_BALANCE_All", deleteData_ABM_ACCOUNT_BALANCE_All);

		this.sqlStmtMap.put("count_ACCOUNT_RELATIONSHIP", count_ACCOUNT_RELATIONSHIP);
		this.sqlStmtMap.put("lastUpdateTimeStamp_ACCOUNT_RELATIONSHIP", lastUpdateTimeStamp_ACCOUNT_RELATIONSHIP);
		this.sqlStmtMap.put("deleteData_ACCOUNT_RELATIONSHIP", deleteData_ACCOUNT_RELATIONSHIP);
		// Final entry. Each of the eighteen tables now has all four keys, which run depends on
		// after its single existence check.
		this.sqlStmtMap.put("deleteData_ACCOUNT_RELATIONSHIP_All", deleteData_ACCOUNT_RELATIONSHIP_All);

	}

	/**
	 * partitionKey is bound into every statement. tableName picks the statement set and blockSize
	 * sets the size threshold and the cut-off position. enableLogger turns on detail logging only
	 * when it equals 1. The result is the number of rows the delete removed, and an unknown table
	 * aborts before any SQL runs.
	 */
	public long run(long partitionKey, String tableName, long blockSize, int enableLogger) throws VoltAbortException {
		// Written on every call, whatever the value of enableLogger.
		logger.info("Call PurgeSPREntities:");

		long recordsCount = 0;
		// Upper-casing lets callers pass "device" or "Device" and still match the upper-case map
		// keys. A null tableName throws here, before the map check.
		String tableNameUpperCase = tableName.toUpperCase();

		// Only the exact value 1 enables these messages; 0, 2 or any other value suppresses them.
		if (enableLogger == 1) {
			logger.info("Input parameters are: tableName:" + tableNameUpperCase + ", blockSize:" + blockSize
					+ ", partitionKey:" + partitionKey + ", enableLogger:" + enableLogger);
		}

		// Check the parameter tablename
		String sqlname = PREFIX_COUNT + tableNameUpperCase;
		// Doubles as the table-name check: a name without a count_ entry aborts the procedure with
		// VoltAbortException. Because this happens before anything is queued, the failing call
		// changes no data.
		if (this.sqlStmtMap.get(sqlname) == null) {
			throw new VoltAbortException("Table " + tableNameUpperCase + " doesn't exist");
		}

		// Get number of records ready for deletion
		this.voltQueueSQL(sqlStmtMap.get(PREFIX_COUNT + tableNameUpperCase), EXPECT_SCALAR_LONG,
				partitionKey, partitionKey);
		this.voltQueueSQL(sqlStmtMap.get(sqlname), EXPECT_SCALAR_LONG, partitionKey,
				partitionKey);
		// Executes the queued batch and reads the count from the first result. EXPECT_SCALAR_LONG
		// makes VoltDB require a single-row, single-column long, which COUNT(*) always gives.
		recordsCount = this.voltExecuteSQL()[0].asScalarLong();

		if (enableLogger == 1) {
			logger.info("Records ready for deletion are:" + recordsCount);
		}

		// Get purge condition :last_update_time
		if (recordsCount > blockSize) {
			// Picks the cut-off as the blockSize-th oldest LAST_UPDATE_TIMESTAMP of the
			// recycle-marked rows. The offset is zero-based, so blockSize 1000 gives OFFSET 999.
			// The delete that follows removes the marked rows up to that timestamp, which can be
			// more than blockSize when several marked rows share the cut-off timestamp.
			this.voltQueueSQL(sqlStmtMap.get(PREFIX_LASTUPDATETIME + tableNameUpperCase), EXPECT_SCALAR,
					partitionKey, partitionKey, blockSize - 1);
			// A row is always present here when blockSize is at least 1. This branch runs only
			// when recordsCount exceeds blockSize, and the ranking covers the same marked rows as
			// that count, so offset blockSize-1 stays inside the result.
			VoltTableRow newestTime = this.voltExecuteSQL()[0].fetchRow(0);
			// Column 0 is LAST_UPDATE_TIMESTAMP, read as TimestampType so it can be bound directly
			// as the delete's third parameter.
			TimestampType newestToDiscard = newestTime.getTimestampAsTimestamp(0);
			if (enableLogger == 1) {
				logger.info("The newestToDiscard is:" + newestToDiscard);
			}
			// Deletes marked rows stamped at or before the cut-off. With blockSize 3 and marked
			// timestamps 10, 20, 20, 20, 30 the lookup uses OFFSET 2 and returns 20, so the delete
			// removes four rows and leaves the row stamped 30.
			this.voltQueueSQL(sqlStmtMap.get(PREFIX_DELETEDATA + tableNameUpperCase), EXPECT_SCALAR_LONG,
					partitionKey, partitionKey, newestToDiscard);

		} else {
			// Runs when recordsCount is at most blockSize. With 800 or exactly 1000 marked rows
			// and blockSize 1000, every marked row is deleted. With no marked rows the delete
			// still runs and reports 0.
			this.voltQueueSQL(sqlStmtMap.get(PREFIX_DELETEDATA + tableNameUpperCase + SUFFIX_ALL), EXPECT_SCALAR_LONG,
					partitionKey, partitionKey);
			// Logs the map key of the chosen statement, not the SQL text.
			if (enableLogger == 1) {
				logger.info("Table to be purged:" + PREFIX_DELETEDATA + tableNameUpperCase + SUFFIX_ALL);
			}
		}

		// Purge table by tablename and partitionkey
		long deletedCount = this.voltExecuteSQL(true)[0].asScalarLong();
		// The delete was executed as the final batch (voltExecuteSQL(true)), so no more SQL may be
		// queued after it. Only logging and the return remain, and the count, lookup and delete
		// all belong to this one procedure call.
		if (enableLogger == 1) {
			// deletedCount comes from the delete's own scalar result, not from recordsCount, so
			// the logged number is the rows actually removed.
			logger.info("PREFIX_DELETEDATA:" + deletedCount + " from table " + tableNameUpperCase + " with partitionKey:" + partitionKey);
		}

		// Returns the delete's affected-row count. Under the bounded branch this can exceed
		// blockSize.
		return deletedCount;
	}
}
