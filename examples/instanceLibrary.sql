-- Instances of the newer instance layer (examples/InstanceLibrary.java keeps the model lib/Orders in the
-- runtime repository stand-in): lib-1 completed, lib-2 needs attention (its Label step looped: loop 1
-- completed with a logged field, loop 2 failed with an error), lib-3 running. lib-1 and lib-2 logged a
-- string, a number and a date field, lib-3 a string. Times are milliseconds (2026-03-02 .. 2026-03-04, UTC).
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, CUSTOMID, STATUS, FIRSTSTATUS, FIRSTTIME,
	AUDITTIMESTAMP, SYSTEM) VALUES
	('lib-1', 1, 'lib/Orders', '1', 'order-1', 102, 101, 1772409600000, 1772413200000, 6),
	('lib-2', 1, 'lib/Orders', '1', 'order-2', 106, 101, 1772496000000, 1772499600000, 6),
	('lib-3', 1, 'lib/Orders', '1', 'order-3', 101, 101, 1772582400000, 1772582460000, 6);
INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP) VALUES
	('lib-1', 1, 'lib/Orders', '1', 101, 1772409600000), ('lib-1', 1, 'lib/Orders', '1', 102, 1772413200000),
	('lib-2', 1, 'lib/Orders', '1', 101, 1772496000000), ('lib-2', 1, 'lib/Orders', '1', 106, 1772499600000),
	('lib-3', 1, 'lib/Orders', '1', 101, 1772582400000);
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, PIPELINEFLAG,
	AUDITTIMESTAMP) VALUES
	('lib-1', 'lib-1', 1, 'S1', 1, '1', 102, 0, 1772409600000), ('lib-1', 'lib-1', 1, 'S2', 1, '1', 102, 0, 1772413200000),
	('lib-2', 'lib-2', 1, 'S1', 1, '1', 102, 0, 1772496000000), ('lib-2', 'lib-2', 1, 'S2', 1, '1', 101, 0, 1772496060000),
	('lib-2', 'lib-2', 1, 'S2', 1, '1', 108, 0, 1772499600000), ('lib-3', 'lib-3', 1, 'S1', 1, '1', 102, 0, 1772582460000);
INSERT INTO PRA_PROCESS_STEP_LOOP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, LOOPITERATION, STATUS,
	AUDITTIMESTAMP) VALUES
	('lib-2', 'lib-2', 1, 'S2', 1, 1, 101, 1772496060000), ('lib-2', 'lib-2', 1, 'S2', 1, 1, 102, 1772496600000),
	('lib-2', 'lib-2', 1, 'S2', 1, 2, 101, 1772497200000), ('lib-2', 'lib-2', 1, 'S2', 1, 2, 108, 1772499600000);
INSERT INTO PRA_STEP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, DOCUMENTNAME, FIELDNAME, FIELDALIAS, STRINGVALUE,
	NUMBERVALUE, DATEVALUE, INPUTFIELD, SERVERID, AUDITTIMESTAMP) VALUES
	('lib-1', 1, 'S1', 1, 'Order', 'customer', 'Customer', 'ACME', 0, NULL, 1, 'node1', 1772409600000),
	('lib-1', 1, 'S1', 1, 'Order', 'weight', 'Weight', NULL, 7.5, NULL, 1, 'node1', 1772409600000),
	('lib-1', 1, 'S1', 1, 'Order', 'due', 'Due', NULL, 0, 1773100800000, 1, 'node1', 1772409600000),
	('lib-2', 1, 'S1', 1, 'Order', 'customer', 'Customer', 'Globex', 0, NULL, 1, 'node1', 1772496000000),
	('lib-2', 1, 'S1', 1, 'Order', 'weight', 'Weight', NULL, 2.5, NULL, 1, 'node1', 1772496000000),
	('lib-2', 1, 'S1', 1, 'Order', 'due', 'Due', NULL, 0, 1773273600000, 1, 'node1', 1772496000000),
	('lib-3', 1, 'S1', 1, 'Order', 'customer', 'Customer', 'Acme Ltd', 0, NULL, 1, 'node1', 1772582460000);
INSERT INTO PRA_STEP_LOOP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, LOOPITERATION, DOCUMENTNAME, FIELDNAME,
	FIELDALIAS, STRINGVALUE, NUMBERVALUE, INPUTFIELD, AUDITTIMESTAMP) VALUES
	('lib-2', 1, 'S2', 1, 1, 'Parcel', 'label', 'Label', 'P-1', 0, 0, 1772496600000);
INSERT INTO PRA_ERROR (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, SERVERID, SERVICENAME, ERRORMESSAGE,
	AUDITTIMESTAMP, INSERTTIMESTAMP) VALUES
	('lib-2', 'lib-2', 1, 'S2', 1, 'node1', 'lib.label:print', 'Printer offline', 1772499600000, 1772499600000);
