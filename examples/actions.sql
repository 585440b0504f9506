-- Three started instances of the model rules/Claims, each with a logged field "region";
-- two are EU claims. Rule actions pick instances by that field (examples/suspendByRegion.xml).
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS) VALUES
	('claim-1', 1, 'rules/Claims', '1', 1),
	('claim-2', 1, 'rules/Claims', '1', 1),
	('claim-3', 1, 'rules/Claims', '1', 1);
INSERT INTO PRA_STEP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, FIELDNAME, STRINGVALUE, NUMBERVALUE) VALUES
	('claim-1', 1, 'S1', 1, 'region', 'EU', 120),
	('claim-2', 1, 'S1', 1, 'region', 'EU', 80),
	('claim-3', 1, 'S1', 1, 'region', 'US', 300);
