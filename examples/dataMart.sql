-- A claims model (start, a review user task, a payment service task, end) and its instances over
-- the last three days (dy days from today, UTC, mn minutes after midnight), for the process data
-- mart: claim-1 done, claim-2 failed and resubmitted (iteration 2 done), claim-3 waiting for review.
CREATE TEMP TABLE T AS SELECT (CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT) / 86400000) * 86400000 TODAY;
INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, DESCRIPTION, CREATEDBY, TYPE, ENABLED,
	TRACKINGENABLED, INSTANCELOGGING, STOPCOUNT, SINGLESTOP, DEPLOYMENTTIME, THRESHOLD_NUMBER)
	SELECT 'mart/Claims', '1', 1, 'Claims', 'Pays claims', 'Administrator', 1, 1, 1, 0, 1, 1, T.TODAY - 10 * 86400000, 10 FROM T;
INSERT INTO WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, STEPLABEL, TYPE, SERVER, COMPONENT) VALUES
	('mart/Claims', '1', 1, 'C1', 'Claim in', 50, 'lsEast', NULL),
	('mart/Claims', '1', 1, 'C2', 'Review', 31, 'lsEast', 'TASKID||T-REVIEW'),
	('mart/Claims', '1', 1, 'C3', 'Pay', 30, 'lsWest', 'claims.pay:send'),
	('mart/Claims', '1', 1, 'C4', 'Done', 110, 'lsWest', NULL);
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, CUSTOMID, STATUS, AUDITTIMESTAMP)
	SELECT v.id, v.it, 'mart/Claims', '1', v.cid, v.st, T.TODAY + v.dy * 86400000 + v.mn * 60000 FROM T, (VALUES
	('claim-1', 1, 'C-100', 2, -2, 555), ('claim-2', 2, 'C-200', 2, -1, 735), ('claim-3', 1, 'C-300', 1, -1, 900)) v(id, it, cid, st, dy, mn);
INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP)
	SELECT v.id, v.it, 'mart/Claims', '1', v.st, T.TODAY + v.dy * 86400000 + v.mn * 60000 FROM T, (VALUES
	('claim-1', 1, 1, -3, 600), ('claim-1', 1, 2, -2, 555),
	('claim-2', 1, 1, -2, 660), ('claim-2', 1, 4, -1, 485),
	('claim-2', 2, 1, -1, 720), ('claim-2', 2, 2, -1, 735),
	('claim-3', 1, 1, -1, 900)) v(id, it, st, dy, mn);
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, USERNAME,
	ROLENAME, SERVERID, AUDITTIMESTAMP)
	SELECT v.id, v.id, v.it, v.step, 1, '1', v.st, v.usr, v.role, v.srv, T.TODAY + v.dy * 86400000 + v.mn * 60000 FROM T, (VALUES
	('claim-1', 1, 'C1', 1, NULL, NULL, 'is1', -3, 600), ('claim-1', 1, 'C1', 2, NULL, NULL, 'is1', -3, 600),
	('claim-1', 1, 'C2', 1, NULL, NULL, 'is1', -3, 605), ('claim-1', 1, 'C2', 2, 'bob', 'Reviewers', 'is1', -2, 540),
	('claim-1', 1, 'C3', 1, NULL, NULL, 'is2', -2, 550), ('claim-1', 1, 'C3', 2, NULL, NULL, 'is2', -2, 555),
	('claim-2', 1, 'C2', 1, NULL, NULL, 'is1', -2, 665), ('claim-2', 1, 'C2', 2, 'carol', 'Reviewers', 'is1', -1, 480),
	('claim-2', 1, 'C3', 1, NULL, NULL, 'is2', -1, 482), ('claim-2', 1, 'C3', 4, NULL, NULL, 'is2', -1, 485),
	('claim-2', 2, 'C3', 1, NULL, NULL, 'is2', -1, 720), ('claim-2', 2, 'C3', 2, NULL, NULL, 'is2', -1, 735),
	('claim-3', 1, 'C2', 1, NULL, NULL, 'is1', -1, 905)) v(id, it, step, st, usr, role, srv, dy, mn);
INSERT INTO PRA_STEP_TRANSITION (INSTANCEID, SOURCESTEPID, TARGETSTEPID, AUDITTIMESTAMP)
	SELECT v.id, v.src, v.tgt, T.TODAY + v.dy * 86400000 + v.mn * 60000 FROM T, (VALUES
	('claim-1', 'C1', 'C2', -3, 600), ('claim-1', 'C2', 'C3', -2, 540), ('claim-1', 'C3', 'C4', -2, 555),
	('claim-2', 'C2', 'C3', -1, 480), ('claim-3', 'C1', 'C2', -1, 900)) v(id, src, tgt, dy, mn);
DROP TABLE T;
