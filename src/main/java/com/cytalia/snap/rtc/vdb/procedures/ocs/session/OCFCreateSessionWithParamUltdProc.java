package com.cytalia.snap.rtc.vdb.procedures.ocs.session;

import org.apache.log4j.Logger;
import org.voltdb.SQLStmt;
import org.voltdb.VoltProcedure;
import org.voltdb.VoltTable;
import org.voltdb.VoltTable.ColumnInfo;
import org.voltdb.VoltTableRow;
import org.voltdb.VoltType;
import org.voltdb.exceptions.ConstraintFailureException;
import org.voltdb.types.TimestampType;

import com.cytalia.snap.rtc.vdb.procedures.ocs.session.OCFLoadSessionProc.OCFStoredProcedureErrorConstant;

/**
 * Same as OCFCreateSessionProc, plus one TB_OCF_SESSION_PARAMS_ULTD row per row of paramUltdTable.
 * It reuses OCFCreateSessionProc's insert statements, so its value arrays must keep the same
 * positional order.
 */
public class OCFCreateSessionWithParamUltdProc extends VoltProcedure {

	private static Logger logger = Logger.getLogger(OCFCreateSessionWithParamUltdProc.class);
	
	/**
	 * SQL for insert Session parameters table record(TB_OCF_SESSION_PARAMS_ULTD)
	 * 
	 * <pre>
	 * INSERT INTO TB_OCF_SESSION_PARAMS_ULTD (
	 * 		Specified field list 
	 * 		(Refer to OCFLoadSessionProc.PARAM_ULTD_TABLE_FIELDS)
	 * 		) values(?,?, ......)
	 * </pre>
	 * 
	 * e.g.
	 * 
	 * <pre>
	 * INSERT INTO TB_OCF_SESSION_PARAMS_ULTD (PARTITION_ID, SESSION_ID, CATEGORY, PARAMS, UPDATE_TIME)
	 * values( ?,?,?,?,
	 * ?)
	 * </pre>
	 */
	public static final SQLStmt InsertParameterUltdTable = new SQLStmt("INSERT INTO TB_OCF_SESSION_PARAMS_ULTD ("
		+ OCFLoadSessionProc.getSelectString(OCFLoadSessionProc.PARAM_ULTD_TABLE_FIELDS) + ") VALUES("
		+ OCFLoadSessionProc.getInsertValuesString(OCFLoadSessionProc.PARAM_ULTD_TABLE_FIELDS) + ")");
		
	/**
	 * Create OCF session and session parameters updated store procedure
	 * 
	 * @param action                    operation of create session, For
	 *                                  {@link OCFCreateSessionProc#InsertRetransmitRecordTable insert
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
	 * @param paramUltdTable            Session parameters table VoltTable,
	 *                                  column 0 is the CATEGORY and column 1
	 *                                  the PARAMS of each row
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
            String sprSessionData,
            VoltTable paramUltdTable) throws Exception {
        
        logger.debug("##### create session begin #####");
        ColumnInfo[] resultColumnInfos = new ColumnInfo[] {
                            new ColumnInfo("sessionResultCode", VoltType.BIGINT),
                            new ColumnInfo("sessionResultMessage", VoltType.STRING) };

        VoltTable resultTable = new VoltTable(resultColumnInfos);
        VoltTable[] voltTables = new VoltTable[] { resultTable };
        Object[] resultValues = new Object[2];
        // Taken once, so the retransmit CREATE_TIME, the session CREATE_TIME and LAST_UPDATE_TIME,
        // and every parameter row's UPDATE_TIME are identical.
        TimestampType now = new TimestampType(this.getTransactionTime());
        // Read before the try, so a null paramUltdTable throws out of the procedure instead of
        // producing a result row. An empty table queues no parameter rows.
        int paramUltdRowCount = paramUltdTable.getRowCount();

        try {
	        switch (action) {
	            // neRoHost fills ORIGIN_HOST and endToEndId fills ID, matching
	            // OCFCreateSessionProc.
	            case 1:
	            	voltQueueSQL(OCFCreateSessionProc.InsertRetransmitRecordTable, new Object[] { 
	            					partitionId, neRoHost, endToEndId, subscriberId,
	            					sessionId, ccReqNum, roCCA, sprSessionData, now });
	            	// falls through to insert the session as well
	            case 0:
	            	// insert session table
	            	voltQueueSQL(OCFCreateSessionProc.InsertSessionTable, new Object[] { 
	            					partitionId, subscriberId, sessionId, deviceId, deviceIdentifierType, deviceIdentifier,
						       ccReqNum, resultCode, serviceType, msisdn, ocfHost, neLinkHost, neLinkRealm, neRoHost, neRoRealm,
						       sessionStartTime, canType, ranType, snType, ueType, accessNetworkType, roamType, callDir,
						       callConnTime, chargedNbr, callingNbr, calledNbr, calledCountry, calledOpr, CalledPlmn,
						       calledZone1, calledZone2, callDistanceType, calledPartyNetType, homeCountry, homeOpr, homePlmn,
						       homeZone1, homeZone2, visitedCountry, visitedOperator, visitedPlmn, visitedZone1, visitedZone2,
						       visitedNE1, visitedNE2, apn, schar, imsAccessNetClass, imsAccessNetType, premiumNbrClass,
						       dialedNbr, serviceParameters, ratingGroupInfos, accountItemInfos, balanceInfos,
						       status,extendAttributes, 0, now, now});
	                // Success is recorded before anything executes. If voltExecuteSQL below
	                // throws, the catch overwrites both slots.
	                resultValues[0] = OCFStoredProcedureErrorConstant.SUCCESS_CODE;
	                resultValues[1] = OCFStoredProcedureErrorConstant.SUCCESS_MSG;
	                break;
	            default:
	                resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_CreateSession_ILLEGAL_ACTION;
	                resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_CreateSession_ILLEGAL_ACTION;
	                // As in OCFCreateSessionProc, nothing is written; the finally adds the 6011 row.
	                return voltTables;
	        }

            // Every parameter row shares the same partitionId, sessionId and now. Only CATEGORY
            // and PARAMS vary per row. Values must follow PARAM_ULTD_TABLE_FIELDS order.
            for (int i = 0; i < paramUltdRowCount; i++) {
	            VoltTableRow paramUltdRow = paramUltdTable.fetchRow(i);
	            String paramUltdCategory = paramUltdRow.getString(0);
	            String paramUltdParams = paramUltdRow.getString(1);
	            voltQueueSQL(InsertParameterUltdTable, new Object[] { partitionId, sessionId, paramUltdCategory, paramUltdParams, now });
	        }
        	// One call runs all queued inserts: retransmit, session and every parameter row. An
        	// exception from any of them lands in the catch.
        	voltExecuteSQL();
        } catch (Exception e) {
            logger.error("create session catch exception. Message: " + e.getMessage());
            // Any ConstraintFailureException, from the session or a parameter insert, maps to
            // 6010. Other exceptions map to 6019.
            if (e instanceof ConstraintFailureException) {
            	// Unique key violation
            	resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_CreateSession_PRIMARY_KEY_CONFLICTS;
            	resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_CreateSession_PRIMARY_KEY_CONFLICTS;
            } else {
            	resultValues[0] = OCFStoredProcedureErrorConstant.ERR_CODE_CreateSession_UNKNOWN;
            	resultValues[1] = OCFStoredProcedureErrorConstant.ERR_MSG_CreateSession_UNKNOWN + " Exception: " + e.getMessage();
            }
        } finally {
            // Runs on every path, so exactly one result row is returned.
            resultTable.addRow(resultValues);
        }
        logger.debug("##### create session end #####");
        return voltTables;
    }
}
