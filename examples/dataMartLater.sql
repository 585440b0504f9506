-- Later audit rows (now): claim-3 is reviewed by bob (role Seniors), paid and done; claim-4 starts.
CREATE TEMP TABLE T AS SELECT CAST(EXTRACT(EPOCH FROM now()) * 1000 AS BIGINT) NOW;
INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP)
	SELECT v.id, 1, 'mart/Claims', '1', v.st, T.NOW + v.ms FROM T, (VALUES ('claim-3', 2, 30), ('claim-4', 1, 40)) v(id, st, ms);
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, CUSTOMID, STATUS, AUDITTIMESTAMP)
	SELECT 'claim-4', 1, 'mart/Claims', '1', 'C-400', 1, T.NOW + 40 FROM T;
UPDATE PRA_PROCESS_RECENT SET STATUS = 2, AUDITTIMESTAMP = (SELECT T.NOW + 30 FROM T) WHERE INSTANCEID = 'claim-3';
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, USERNAME,
	ROLENAME, SERVERID, AUDITTIMESTAMP)
	SELECT v.id, v.id, 1, v.step, 1, '1', v.st, v.usr, v.role, v.srv, T.NOW + v.ms FROM T, (VALUES
	('claim-3', 'C2', 2, 'bob', 'Seniors', 'is1', 10), ('claim-3', 'C3', 1, NULL, NULL, 'is2', 20), ('claim-3', 'C3', 2, NULL, NULL, 'is2', 30),
	('claim-4', 'C1', 1, NULL, NULL, 'is1', 40)) v(id, step, st, usr, role, srv, ms);
INSERT INTO PRA_STEP_TRANSITION (INSTANCEID, SOURCESTEPID, TARGETSTEPID, AUDITTIMESTAMP)
	SELECT v.id, v.src, v.tgt, T.NOW + v.ms FROM T, (VALUES ('claim-3', 'C2', 'C3', 10), ('claim-3', 'C3', 'C4', 30)) v(id, src, tgt, ms);
DROP TABLE T;
