-- For the process reports, after dataMart.sql (days from today, UTC, mn minutes after midnight):
-- version 2 of the claims model, also named Claims, with claim-5 done on day -2; an appeals model
-- (type 6, an integration process) with appeal-1 decided by alice (role Clerks) and appeal-2, whose
-- decision by dave (Clerks) failed on the next day.
CREATE TEMP TABLE T AS SELECT (CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT) / 86400000) * 86400000 TODAY;
INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, DESCRIPTION, CREATEDBY, TYPE, ENABLED,
	TRACKINGENABLED, INSTANCELOGGING, STOPCOUNT, SINGLESTOP, DEPLOYMENTTIME, THRESHOLD_NUMBER)
	SELECT v.pk, v.mv, v.dv, v.label, v.descr, 'Administrator', v.typ, 1, 1, 0, 1, 1, T.TODAY - v.dy * 86400000, 10 FROM T, (VALUES
	('mart/Claims', '2', 2, 'Claims', 'Pays claims without review', 1, 5), ('mart/Appeals', '1', 1, 'Appeals', 'Decides appeals', 6, 8))
	v(pk, mv, dv, label, descr, typ, dy);
INSERT INTO WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, STEPLABEL, TYPE, SERVER, COMPONENT) VALUES
	('mart/Claims', '2', 2, 'C1', 'Claim in', 50, 'lsEast', NULL),
	('mart/Claims', '2', 2, 'C3', 'Pay', 30, 'lsWest', 'claims.pay:send'),
	('mart/Appeals', '1', 1, 'A1', 'Appeal in', 50, 'lsEast', NULL),
	('mart/Appeals', '1', 1, 'A2', 'Decide', 31, 'lsEast', 'TASKID||T-DECIDE');
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, CUSTOMID, STATUS, AUDITTIMESTAMP)
	SELECT v.id, 1, v.pk, v.mv, v.cid, v.st, T.TODAY + v.dy * 86400000 + v.mn * 60000 FROM T, (VALUES
	('claim-5', 'mart/Claims', '2', 'C-500', 2, -2, 540), ('appeal-1', 'mart/Appeals', '1', 'A-1', 2, -3, 660),
	('appeal-2', 'mart/Appeals', '1', 'A-2', 4, -2, 500)) v(id, pk, mv, cid, st, dy, mn);
INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP)
	SELECT v.id, 1, v.pk, v.mv, v.st, T.TODAY + v.dy * 86400000 + v.mn * 60000 FROM T, (VALUES
	('claim-5', 'mart/Claims', '2', 1, -2, 480), ('claim-5', 'mart/Claims', '2', 2, -2, 540),
	('appeal-1', 'mart/Appeals', '1', 1, -3, 600), ('appeal-1', 'mart/Appeals', '1', 2, -3, 660),
	('appeal-2', 'mart/Appeals', '1', 1, -3, 700), ('appeal-2', 'mart/Appeals', '1', 4, -2, 500)) v(id, pk, mv, st, dy, mn);
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, USERNAME,
	ROLENAME, SERVERID, AUDITTIMESTAMP)
	SELECT v.id, v.id, 1, v.step, 1, v.mv, v.st, v.usr, v.role, 'is1', T.TODAY + v.dy * 86400000 + v.mn * 60000 FROM T, (VALUES
	('claim-5', '2', 'C1', 1, NULL, NULL, -2, 480), ('claim-5', '2', 'C1', 2, NULL, NULL, -2, 480),
	('claim-5', '2', 'C3', 1, NULL, NULL, -2, 485), ('claim-5', '2', 'C3', 2, NULL, NULL, -2, 540),
	('appeal-1', '1', 'A1', 1, NULL, NULL, -3, 600), ('appeal-1', '1', 'A1', 2, NULL, NULL, -3, 600),
	('appeal-1', '1', 'A2', 1, NULL, NULL, -3, 605), ('appeal-1', '1', 'A2', 2, 'alice', 'Clerks', -3, 660),
	('appeal-2', '1', 'A1', 1, NULL, NULL, -3, 700), ('appeal-2', '1', 'A1', 2, NULL, NULL, -3, 700),
	('appeal-2', '1', 'A2', 1, NULL, NULL, -3, 705), ('appeal-2', '1', 'A2', 4, 'dave', 'Clerks', -2, 500)) v(id, mv, step, st, usr, role, dy, mn);
DROP TABLE T;
