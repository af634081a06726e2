package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTable.ColumnInfo;
import org.voltdb.VoltType;
import org.voltdb.exceptions.ConstraintFailureException;
import org.voltdb.types.TimestampType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

/**
 * Stored procedure that inserts one TB_OCF_SESSION_INFO row, with a TB_OCF_RETRANSMIT_RECORD row
 * first when action is 1. It returns one table with exactly one row holding a result code and
 * message. The column lists come from OCFLoadSessionProc, so both insert statements follow that
 * class's field order. InsertSessionTable appends three placeholders for the EXTRA_INSERT_CAUSE
 * columns, so its value array must end with exactly three more values. The other session
 * procedures reuse both statements.
 */
public class OCFCreateSessionProc extends VoltProcedure {

	private static Logger logger = Logger.getLogger(OCFCreateSessionProc.class);
	
	/**
	 * for creating session record into table, use
	 * OCFCreateSessionProc.EXTRA_INSERT_CAUSE
	 * 
	 */
	public static final String EXTRA_INSERT_CAUSE = ", RAR_COUNTER, CREATE_TIME, LAST_UPDATE_TIME";

	/**
	 * sql to insert ocf session table record(TB_OCF_SESSION_INFO)
	 * 
	 * <pre>
	 * INSERT INTO TB_OCF_SESSION_INFO (
	 * 		Specified field list 
	 * 		(Refer to OCFLoadSessionProc.SESSION_TABLE_FIELDS)
	 * 		+ 
	 * 		Special field list 
	 * 		(OCFCreateSessionProc.EXTRA_INSERT_CAUSE)
	 * 	) values(?,?, ......)
	 * </pre>
	 */
	public static final SQLStmt InsertSessionTable = new SQLStmt("INSERT INTO TB_OCF_SESSION_INFO ("
			+ OCFLoadSessionProc.getSelectString(OCFLoadSessionProc.SESSION_TABLE_FIELDS) 
			+ OCFCreateSessionProc.EXTRA_INSERT_CAUSE + ") VALUES("+
				OCFLoadSessionProc.getInsertValuesString(OCFLoadSessionProc.SESSION_TABLE_FIELDS) + ", ?, ?, ?)");

	/**
	 * for creating retransmit record record into table , use
	 * 
	 * <pre>
	 *  INSERT INTO TB_OCF_RETRANSMIT_RECORD ( 
	 * 			Specified field list 
	 * 			(Refer to OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS) 
	 * 		 ) values(?,?,?, ......)
	 * </pre>
	 * 
	 * e.g.
	 * 
	 * <pre>
	 * INSERT INTO TB_OCF_RETRANSMIT_RECORD (
	 * PARTITION_ID, ORIGIN_HOST, ID, SUBSCRIBER_ID, SESSION_ID, CCR_NUMBER, 
	 * CCA_MESSAGE, SPR_SESSION_DATA, CREATE_TIME) 
	 * VALUES( 
	 * ?,?,?,?,?,
	 * ?,?,?,?)
	 * </pre>
	 */
	public static final SQLStmt InsertRetransmitRecordTable = new SQLStmt("INSERT INTO TB_OCF_RETRANSMIT_RECORD ("
			+ OCFLoadSessionProc.getSelectString(OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS) + ") VALUES("
			+ OCFLoadSessionProc.getInsertValuesString(OCFLoadSessionProc.RETRANSMIT_RECORD_TABLE_FIELDS) + ")");

	/**
	 * Create OCF session store procedure
	 * 
	 * @param action                    operation of create session, For
	 *                                  {@link #InsertRetransmitRecordTable insert
	 *                                  retransmit record}, NONE=0,
	 *                                  INSERT_RETRANSMIT_RECORD=1
	 * @param partitionId               PARTITION_ID
	 * @param subscriberId              SUBSCRIBER_ID
	 * @param sessionId                 ID
	 * @param deviceId                  DEVICE_ID
	 * @param deviceIdentifierType      DEVICE_IDENTIFIER_TYPE
	 * @param deviceIdentifier          DEVICE_IDENTIFIER
	 * @param ccReqNum                  CC_REQUEST_NUMBER
	 * @param resultCode                RESULT_CODE
	 * @param serviceType               SERVICE_TYPE
	 * @param msisdn                    MSISDN
	 * @param ocfHost                   OCFS_HOST
	 * @param neLinkHost                NE_LINK_HOST
	 * @param neLinkRealm               NE_LINK_REALM
	 * @param neRoHost                  NE_RO_HOST
	 * @param neRoRealm                 NE_RO_REALM
	 * @param sessionStartTime          SESSION_START_TIME
	 * @param canType                   CAN_TYPE
	 * @param ranType                   RAN_TYPE
	 * @param snType                    SN_TYPE
	 * @param ueType                    UE_TYPE
	 * @param accessNetworkType         ACCESS_NETWORK_TYPE
	 * @param roamType                  ROAM_TYPE
	 * @param callDir                   CALL_DIRECITON
	 * @param callConnTime              CALL_CONNECT_TIME
	 * @param chargedNbr                CHARGED_NUMBER
	 * @param callingNbr                CALLING_NUMBER
	 * @param calledNbr                 CALLED_NUMBER
	 * @param calledCountry             CALLED_COUNTRY
	 * @param calledOpr                 CALLED_OPERATOR
	 * @param CalledPlmn                CALLED_PLMN
	 * @param calledZone1               CALLED_ZONE_1
	 * @param calledZone2               CALLED_ZONE_2
	 * @param callDistanceType          CALL_DISTANCE_TYPE
	 * @param calledPartyNetType        CALLED_PARTY_NET_TYPE
	 * @param homeCountry               HOME_COUNTRY
	 * @param homeOpr                   HOME_OPERATOR
	 * @param homePlmn                  HOME_PLMN
	 * @param homeZone1                 HOME_ZONE_1
	 * @param homeZone2                 HOME_ZONE_2
	 * @param visitedCountry            VISITED_COUNTRY
	 * @param visitedOperator           VISITED_OPERATOR
	 * @param visitedPlmn               VISITED_PLMN
	 * @param visitedZone1              VISITED_ZONE_1
	 * @param visitedZone2              VISITED_ZONE_2
	 * @param visitedNE1                VISITED_NE_1
	 * @param visitedNE2                VISITED_NE_2
	 * @param apn                       APN
	 * @param schar                     SCHAR
	 * @param imsAccessNetClass         IMS_ACCESS_NETWORK_CLASS
	 * @param imsAccessNetType          IMS_ACCESS_NETWORK_TYPE
	 * @param premiumNbrClass           PREMIUM_NUMBER_CLASS
	 * @param dialedNbr                 DIALED_NUMBER
	 * @param serviceParameters         SERVICE_PARAMETERS
	 * @param ratingGroupInfos          RATING_GROUP_INFS
	 * @param accountItemInfos          ACCOUNT_ITEM_INFOS
	 * @param balanceInfos              BALANCE_INFOS
	 * @param status                    STATUS
	 * @param extendAttributes          EXTEND_ATTRIBUTES
	 * @param endToEndId                ENDTOEND_IDENTIFIER
	 * @param roCCA                     RO_CCA_MESSAGE
	 * @param sprSessionData            SPR_SESSION_DATA
	 * @return VoltTable[]
	 * @throws Exception
	 */
	public VoltTable[] run(
			// for insert retransmit record
			int action, 
			// for session table record
            int partitionId, 
            long subscriberId, 
            String sessionId, 
            long deviceId, 
            int deviceIdentifierType,
            String deviceIdentifier, 
            long ccReqNum, 
            long resultCode,
            int serviceType, 
            String msisdn, 
            String ocfHost, 
            String neLinkHost, 
            String neLinkRealm,
            String neRoHost, 
            String neRoRealm,
            TimestampType sessionStartTime,
            int canType, 
            int ranType, 
            int snType,
            long ueType, 
            int accessNetworkType, 
            String roamType, 
            String callDir, 
            TimestampType callConnTime, 
            String chargedNbr, 
            String callingNbr,
            String calledNbr, 
            String calledCountry, 
            String calledOpr, 
            String CalledPlmn,
            int calledZone1, 
            int calledZone2, 
            String callDistanceType, 
            String calledPartyNetType, 
            String homeCountry, 
            String homeOpr, 
            String homePlmn, 
            long homeZone1, 
            long homeZone2,
            String visitedCountry, 
            String visitedOperator, 
            String visitedPlmn, 
            int visitedZone1, 
            int visitedZone2,
            int visitedNE1, 
            int visitedNE2, 
            String apn, 
            String schar, 
            short imsAccessNetClass, 
            short imsAccessNetType,
            int premiumNbrClass, 
            String dialedNbr, 
            String serviceParameters,
            String ratingGroupInfos,
            String accountItemInfos,
            String balanceInfos,
            int status,
            String extendAttributes, 
            // for retransmit record table
            long endToEndId,
            byte[] roCCA,
            String sprSessionData) throws Exception {
        
        // Result codes written here: 6001 success, 6010 constraint failure, 6011 illegal action,
        // 6019 any other exception.
        ColumnInfo[] resultColumnInfos = new ColumnInfo[] { 
                new ColumnInfo("sessionResultCode", VoltType.BIGINT),
                new ColumnInfo("sessionResultMessage", VoltType.STRING) };

        VoltTable resultTable = new VoltTable(resultColumnInfos);
        VoltTable[] voltTables = new VoltTable[] { resultTable };
        // Every path fills both slots before the finally adds them as the single result row.
        Object[] resultValues = new Object[2];

        logger.debug("##### create session begin #####");
        // an illegal action leaves the try without inserting, but still logs the end
        createSession: try {
            // The transaction time, not the local clock, is used, so every execution of this
            // transaction writes the same CREATE_TIME and LAST_UPDATE_TIME.
            TimestampType now = new TimestampType(this.getTransactionTime());
            // 0 inserts only the session row. 1 inserts the retransmit record and then the session
            // row. Any other value inserts nothing.
            switch (action) {
                case 0:
                    break;
                case 1:
                    // Values are positional and must follow RETRANSMIT_RECORD_TABLE_FIELDS order.
                    // In the column list above, neRoHost fills ORIGIN_HOST, endToEndId fills ID
                    // and ccReqNum fills CCR_NUMBER.
                    voltQueueSQL(InsertRetransmitRecordTable, new Object[] { partitionId,
                    		neRoHost, endToEndId, subscriberId, sessionId, ccReqNum, roCCA, sprSessionData, now });
                    break;
                default:
                    resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_CreateSession_ILLEGAL_ACTION;
                    resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_CreateSession_ILLEGAL_ACTION;
                    // Leaves the try with nothing queued, so no SQL runs. The finally still adds
                    // the 6011 row.
                    break createSession;
            }
            // insert session table
			voltQueueSQL(InsertSessionTable, new Object[] { partitionId, subscriberId, sessionId, deviceId,
					deviceIdentifierType, deviceIdentifier, ccReqNum, resultCode, serviceType, msisdn, ocfHost,
					neLinkHost, neLinkRealm, neRoHost, neRoRealm, sessionStartTime, canType, ranType, snType, ueType,
					accessNetworkType, roamType, callDir, callConnTime, chargedNbr, callingNbr, calledNbr, calledCountry,
					calledOpr, CalledPlmn, calledZone1, calledZone2, callDistanceType, calledPartyNetType, homeCountry,
					homeOpr, homePlmn, homeZone1, homeZone2, visitedCountry, visitedOperator, visitedPlmn, visitedZone1,
					visitedZone2, visitedNE1, visitedNE2, apn, schar, imsAccessNetClass, imsAccessNetType,
					premiumNbrClass, dialedNbr, serviceParameters,
					ratingGroupInfos, accountItemInfos,
					balanceInfos, status, extendAttributes, 0, now, now});
			// Runs the queued statements together: the retransmit insert when present, then the
			// session insert. The trailing 0, now, now in the session values fill RAR_COUNTER,
			// CREATE_TIME and LAST_UPDATE_TIME, so RAR_COUNTER always starts at 0 and both times
			// are equal.
			voltExecuteSQL();
			// Reached only if execution did not throw.
			resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
			resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
        } catch (Exception e) {
            logger.error("create session catch exception. Message: " + e.getMessage());
            // Any ConstraintFailureException from either insert maps to 6010. Every other
            // exception maps to 6019 with its message appended.
            if (e instanceof ConstraintFailureException) {
            	// Unique key violation
            	resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_CreateSession_PRIMARY_KEY_CONFLICTS;
            	resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_CreateSession_PRIMARY_KEY_CONFLICTS;
            } else {
            	resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_CreateSession_UNKNOWN;
            	resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_CreateSession_UNKNOWN + " Exception: " + e.getMessage();
            }
        } finally {
            // Runs on success, on an illegal action and after an exception, so the caller always
            // gets exactly one row.
            resultTable.addRow(resultValues);
        }
        logger.debug("##### create session end #####");
        return voltTables;
    }
}
