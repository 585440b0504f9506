-- Two models (claims/Claim with steps C1, C2; claims/Payout with step P1) and the audit rows of
-- their instance and step iterations, for the manager statistics (wm.monitor.manager). Times
-- start at 1772000000000 (2026-02-25 06:13:20 UTC). claim-1 failed in C2 and was resubmitted
-- (iteration 2 completed), claim-2 completed, claim-3 is still running, pay-1 (a subprocess of
-- claim-3) failed, pay-2 completed.
INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL) VALUES
	('claims/Claim', '1', 1, 'Claim'),
	('claims/Payout', '1', 1, 'Payout');
INSERT INTO WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, STEPLABEL) VALUES
	('claims/Claim', '1', 1, 'C1', 'Register'),
	('claims/Claim', '1', 1, 'C2', 'Assess'),
	('claims/Payout', '1', 1, 'P1', 'Pay');
INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, PARENTINSTANCEID, STATUS, AUDITTIMESTAMP) VALUES
	('claim-1', 1, 'claims/Claim', '1', NULL, 1, 1772000000000),
	('claim-1', 1, 'claims/Claim', '1', NULL, 4, 1772000060000),
	('claim-1', 2, 'claims/Claim', '1', NULL, 1, 1772000600000),
	('claim-1', 2, 'claims/Claim', '1', NULL, 2, 1772000660000),
	('claim-2', 1, 'claims/Claim', '1', NULL, 1, 1772000100000),
	('claim-2', 1, 'claims/Claim', '1', NULL, 2, 1772000130000),
	('claim-3', 1, 'claims/Claim', '1', NULL, 1, 1772000200000),
	('pay-1', 1, 'claims/Payout', '1', 'claim-3', 1, 1772000300000),
	('pay-1', 1, 'claims/Payout', '1', 'claim-3', 4, 1772000310000),
	('pay-2', 1, 'claims/Payout', '1', NULL, 1, 1772000400000),
	('pay-2', 1, 'claims/Payout', '1', NULL, 2, 1772000450000);
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, AUDITTIMESTAMP) VALUES
	('claim-1', 'claim-1', 1, 'C1', 1, '1', 1, 1772000001000),
	('claim-1', 'claim-1', 1, 'C1', 1, '1', 2, 1772000021000),
	('claim-1', 'claim-1', 1, 'C2', 1, '1', 1, 1772000021000),
	('claim-1', 'claim-1', 1, 'C2', 1, '1', 4, 1772000060000),
	('claim-1', 'claim-1', 2, 'C2', 2, '1', 1, 1772000600000),
	('claim-1', 'claim-1', 2, 'C2', 2, '1', 2, 1772000660000),
	('claim-2', 'claim-2', 1, 'C1', 1, '1', 1, 1772000100000),
	('claim-2', 'claim-2', 1, 'C1', 1, '1', 2, 1772000110000),
	('claim-2', 'claim-2', 1, 'C2', 1, '1', 1, 1772000110000),
	('claim-2', 'claim-2', 1, 'C2', 1, '1', 2, 1772000130000),
	('claim-3', 'claim-3', 1, 'C1', 1, '1', 1, 1772000200000),
	('claim-3', 'pay-1', 1, 'P1', 1, '1', 1, 1772000300000),
	('claim-3', 'pay-1', 1, 'P1', 1, '1', 4, 1772000310000),
	('pay-2', 'pay-2', 1, 'P1', 1, '1', 1, 1772000400000),
	('pay-2', 'pay-2', 1, 'P1', 1, '1', 2, 1772000450000);
