-- Old (1960) and recent (2026) audit rows of each kind the archive jobs take, ids beginning with
-- arc-: process instances (completed, failed, running; the old completed one with its steps, logged
-- field, transition, error, action and the service its step ran), services (an old completed tree
-- with its error, activity log, custom field and control row; an old failed one; a recent one),
-- documents with a control row, server data (sessions, transactions, security events, a server
-- error, a trigger's error and activity log) and records of the older service layout.
-- Removes the arc- rows of an earlier run first, from the audit tables and the archive copies.
DELETE FROM PRA_PROCESS_RECENT WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM archive.PRA_PROCESS_RECENT WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM PRA_PROCESS WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM archive.PRA_PROCESS WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM PRA_PROCESS_STEP WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM archive.PRA_PROCESS_STEP WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM PRA_STEP_LOGGED_FIELD WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM archive.PRA_STEP_LOGGED_FIELD WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM PRA_STEP_TRANSITION WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM archive.PRA_STEP_TRANSITION WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM PRA_ERROR WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM archive.PRA_ERROR WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM PRA_PROCESS_ACTION WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM archive.PRA_PROCESS_ACTION WHERE INSTANCEID LIKE 'arc-%';
DELETE FROM WMSERVICE WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM archive.WMSERVICE WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM WMERROR WHERE CONTEXTID LIKE 'arc-%' OR ERRORMSG LIKE 'arc-%';
DELETE FROM archive.WMERROR WHERE CONTEXTID LIKE 'arc-%' OR ERRORMSG LIKE 'arc-%';
DELETE FROM WMSERVICEACTIVITYLOG WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM archive.WMSERVICEACTIVITYLOG WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM WMSERVICECUSTOMFLDS WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM archive.WMSERVICECUSTOMFLDS WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM WMSERVICECONTROL WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM archive.WMSERVICECONTROL WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM WMDOCUMENT WHERE DOCUMENTID LIKE 'arc-%';
DELETE FROM archive.WMDOCUMENT WHERE DOCUMENTID LIKE 'arc-%';
DELETE FROM WMDOCUMENTCONTROL WHERE DOCUMENTID LIKE 'arc-%';
DELETE FROM archive.WMDOCUMENTCONTROL WHERE DOCUMENTID LIKE 'arc-%';
DELETE FROM WMSESSION WHERE SESSIONID LIKE 'arc-%';
DELETE FROM archive.WMSESSION WHERE SESSIONID LIKE 'arc-%';
DELETE FROM WMTXIN WHERE TRANSACTIONID LIKE 'arc-%';
DELETE FROM archive.WMTXIN WHERE TRANSACTIONID LIKE 'arc-%';
DELETE FROM WMTXOUT WHERE TRANSACTIONID LIKE 'arc-%';
DELETE FROM archive.WMTXOUT WHERE TRANSACTIONID LIKE 'arc-%';
DELETE FROM WMSECURITY WHERE MESSAGE LIKE 'arc-%';
DELETE FROM archive.WMSECURITY WHERE MESSAGE LIKE 'arc-%';
DELETE FROM WMSERVICE4X WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM archive.WMSERVICE4X WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM WMCUSTOMDATA4X WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM archive.WMCUSTOMDATA4X WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM WMSERVICEASSOC WHERE CONTEXTID LIKE 'arc-%';
DELETE FROM archive.WMSERVICEASSOC WHERE CONTEXTID LIKE 'arc-%';

-- process instances (old: 1960-06-01 -302486400000; recent: 2026-01-10 1768003200000)
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP) VALUES
	('arc-p-old', 1, 'arc/Orders', '1', 2, -302486400000), ('arc-p-oldfail', 1, 'arc/Orders', '1', 4, -302486400000),
	('arc-p-oldrun', 1, 'arc/Orders', '1', 1, -302486400000), ('arc-p-new', 1, 'arc/Orders', '1', 2, 1768003200000);
INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP) VALUES
	('arc-p-old', 1, 'arc/Orders', '1', 1, -302486460000), ('arc-p-old', 1, 'arc/Orders', '1', 2, -302486400000),
	('arc-p-oldfail', 1, 'arc/Orders', '1', 4, -302486400000), ('arc-p-oldrun', 1, 'arc/Orders', '1', 1, -302486400000),
	('arc-p-new', 1, 'arc/Orders', '1', 2, 1768003200000);
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, AUDITTIMESTAMP, CONTEXTID) VALUES
	('arc-p-old', 'arc-p-old', 1, 'S1', 1, 2, -302486430000, 'arc-s-pold'), ('arc-p-new', 'arc-p-new', 1, 'S1', 1, 2, 1768003200000, NULL);
INSERT INTO PRA_STEP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, FIELDNAME, STRINGVALUE, AUDITTIMESTAMP) VALUES
	('arc-p-old', 1, 'S1', 1, 'orderId', 'A-1', -302486430000), ('arc-p-new', 1, 'S1', 1, 'orderId', 'A-2', 1768003200000);
INSERT INTO PRA_STEP_TRANSITION (INSTANCEID, SOURCESTEPID, TARGETSTEPID, AUDITTIMESTAMP) VALUES ('arc-p-old', 'S1', 'S2', -302486420000);
INSERT INTO PRA_ERROR (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, ERRORMESSAGE, AUDITTIMESTAMP) VALUES
	('arc-p-old', 'arc-p-old', 1, 'S1', 'retried', -302486440000);
INSERT INTO PRA_PROCESS_ACTION (ROOTINSTANCEID, INSTANCEID, ACTION, USERNAME, AUDITTIMESTAMP) VALUES
	('arc-p-old', 'arc-p-old', 1, 'Administrator', -302486410000);
-- services: the one the old instance's step ran, an old completed tree, an old failed one, a recent one
INSERT INTO WMSERVICE (ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, SERVERID, SERVICENAME, STATUS, AUDITTIMESTAMP) VALUES
	('arc-s-pold', NULL, 'arc-s-pold', 'localhost:5555', 'arc.orders:step', 2, -302486430000),
	('arc-s-old', NULL, 'arc-s-old', 'localhost:5555', 'arc.orders:receive', 1, -302486400000),
	('arc-s-old', 'arc-s-old', 'arc-s-oldchild', 'localhost:5555', 'arc.orders:check', 2, -302486399000),
	('arc-s-old', NULL, 'arc-s-old', 'localhost:5555', 'arc.orders:receive', 2, -302486398000),
	('arc-s-oldfail', NULL, 'arc-s-oldfail', 'localhost:5555', 'arc.orders:receive', 4, -302486400000),
	('arc-s-new', NULL, 'arc-s-new', 'localhost:5555', 'arc.orders:receive', 2, 1768003200000);
INSERT INTO WMERROR (ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, SERVERID, SERVICENAME, ERRORMSG, AUDITTIMESTAMP) VALUES
	('arc-s-old', 'arc-s-old', 'arc-s-oldchild', 'localhost:5555', 'arc.orders:check', 'arc-s check retried', -302486399000),
	('arc-s-new', NULL, 'arc-s-new', 'localhost:5555', 'arc.orders:receive', 'arc-s receive retried', 1768003200000),
	(NULL, NULL, NULL, 'localhost:5555', NULL, 'arc-server old error', -302486400000),
	(NULL, NULL, NULL, 'localhost:5555', NULL, 'arc-server new error', 1768003200000),
	('arc-trg-old', NULL, 'arc-trg-old', 'localhost:5555', 'arc.trigger', 'arc-trigger old error', -302486400000);
INSERT INTO WMSERVICEACTIVITYLOG (CONTEXTID, ENTRYTYPE, BRIEFMESSAGE, AUDITTIMESTAMP) VALUES
	('arc-s-pold', 3, 'step ran', -302486430000), ('arc-s-oldchild', 3, 'checked', -302486399000),
	('arc-s-new', 3, 'received', 1768003200000), ('arc-trg-old', 3, 'trigger fired', -302486400000);
INSERT INTO WMSERVICECUSTOMFLDS (CONTEXTID, FIELDNAME, STRINGVALUE, AUDITTIMESTAMP) VALUES
	('arc-s-old', 'region', 'north', -302486400000), ('arc-s-new', 'region', 'south', 1768003200000);
INSERT INTO WMSERVICECONTROL (CONTEXTID, SERVICENAME, ACTION, USERNAME, AUDITTIMESTAMP) VALUES
	('arc-s-old', 'arc.orders:receive', 1, 'Administrator', -302486390000);
-- documents with a control row
INSERT INTO WMDOCUMENT (DOCUMENTID, DOCUMENTNAME, SERVERID, STATUS, AUDITTIMESTAMP) VALUES
	('arc-d-old1', 'arc.docs:Order', 'localhost:5555', 1, -302486400000), ('arc-d-old2', 'arc.docs:Order', 'localhost:5555', 1, -302486300000),
	('arc-d-new', 'arc.docs:Order', 'localhost:5555', 1, 1768003200000);
INSERT INTO WMDOCUMENTCONTROL (DOCUMENTID, DOCUMENTNAME, ACTION, USERNAME, AUDITTIMESTAMP) VALUES
	('arc-d-old1', 'arc.docs:Order', 1, 'Administrator', -302486390000), ('arc-d-new', 'arc.docs:Order', 1, 'Administrator', 1768003200000);
-- server data
INSERT INTO WMSESSION (SESSIONID, SERVERID, USERID, AUDITTIMESTAMP) VALUES
	('arc-ses-old', 'localhost:5555', 'Administrator', -302486400000), ('arc-ses-new', 'localhost:5555', 'Administrator', 1768003200000);
INSERT INTO WMTXIN (TRANSACTIONID, SERVERID, SERVICENAME, STATUS, AUDITTIMESTAMP) VALUES
	('arc-tin-old', 'localhost:5555', 'arc.in', 2, -302486400000), ('arc-tin-new', 'localhost:5555', 'arc.in', 2, 1768003200000);
INSERT INTO WMTXOUT (TRANSACTIONID, SERVERID, SERVICENAME, STATUS, AUDITTIMESTAMP) VALUES
	('arc-tout-old', 'localhost:5555', 'arc.out', 2, -302486400000), ('arc-tout-new', 'localhost:5555', 'arc.out', 2, 1768003200000);
INSERT INTO WMSECURITY (SERVERID, USERID, MESSAGE, AUDITTIMESTAMP) VALUES
	('localhost:5555', 'Administrator', 'arc-sec old login', -302486400000), ('localhost:5555', 'Administrator', 'arc-sec new login', 1768003200000);
-- records of the older service layout
INSERT INTO WMSERVICE4X (CONTEXTID, SERVERID, SERVICENAME, STATUS, AUDITTIMESTAMP) VALUES
	('arc-4-old', 'localhost:5555', 'arc.old:svc', 2, -302486400000), ('arc-4-new', 'localhost:5555', 'arc.old:svc', 2, 1768003200000);
INSERT INTO WMCUSTOMDATA4X (CONTEXTID, FIELDNAME, STRINGVALUE, AUDITTIMESTAMP) VALUES
	('arc-4-old', 'region', 'north', -302486400000), ('arc-4-new', 'region', 'south', 1768003200000);
INSERT INTO WMSERVICEASSOC (CONTEXTID, ASSOCCONTEXTID, AUDITTIMESTAMP) VALUES ('arc-4-old', 'arc-s-old', -302486400000);
