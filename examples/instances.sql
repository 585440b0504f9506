-- A shipment model that calls a packing model, with six instances: ship-1 completed (its Receive step
-- started and completed in the same millisecond), ship-2 failed (its Pack step started pack-1; its
-- Label step looped twice and failed), ship-3 suspended, ship-4 started, ship-5 cancelled. Logged
-- fields, an activity log entry, an error, a stored pipeline and control actions belong to ship-2, and
-- the services its Receive step ran (core audit: the step's context ctx-200 and the service it called).
-- Times are milliseconds (2026-03-02 .. 2026-03-06, UTC).
INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, PROCESSPATH, DESCRIPTION, CREATEDBY,
	TYPE, ENABLED, TRACKINGENABLED, INSTANCELOGGING, DEPLOYMENTTIME) VALUES
	('ship/Shipment', '1', 1, 'Shipment', 'ship', 'Ships orders', 'Administrator', 1, 1, 1, 0, 1772323200000),
	('ship/Packing', '1', 1, 'Packing', 'ship', 'Packs parcels', 'Administrator', 1, 1, 1, 0, 1772323200000);
INSERT INTO WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, STEPLABEL, DESCRIPTION, TYPE, COMPONENT, SUBPROCESSKEY,
	ICON_X, ICON_Y, ICON_WIDTH, ICON_HEIGHT) VALUES
	('ship/Shipment', '1', 1, 'R1', 'Receive', 'Order arrives', 50, NULL, NULL, 10, 10, 40, 40),
	('ship/Shipment', '1', 1, 'P2', 'Pack', 'Calls the packing', 14, NULL, 'ship/Packing', 80, 10, 40, 40),
	('ship/Shipment', '1', 1, 'L3', 'Label parcels', 'One label a parcel', 30, 'ship.label:print', NULL, 150, 10, 40, 40),
	('ship/Shipment', '1', 1, 'D4', 'Dispatch', NULL, 110, NULL, NULL, 220, 10, 40, 40),
	('ship/Packing', '1', 1, 'K1', 'Pick', NULL, 30, NULL, NULL, 10, 10, 40, 40),
	('ship/Packing', '1', 1, 'K2', 'Box', NULL, 110, NULL, NULL, 80, 10, 40, 40);
INSERT INTO WMSTEPTRANSITIONDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, SOURCESTEPID, TARGETSTEPID, LEVELCHANGE) VALUES
	('ship/Shipment', '1', 1, 'R1', 'P2', 0), ('ship/Shipment', '1', 1, 'P2', 'L3', 0), ('ship/Shipment', '1', 1, 'L3', 'D4', 0),
	('ship/Packing', '1', 1, 'K1', 'K2', 0);
INSERT INTO WMCUSTOMFIELDDEFINITION (PROCESSKEY, DEPLOYMENTVERSION, STEPID, DOCUMENTTYPE, DOCUMENTNAME, FIELDALIAS, FIELDNAME, FIELDTYPE, TYPE) VALUES
	('ship/Shipment', 1, 'R1', 'ship.docs:Shipment', 'Shipment', 'carrier', 'carrier', 'string', 1),
	('ship/Shipment', 1, 'R1', 'ship.docs:Shipment', 'Shipment', 'weight', 'weight', 'float', 1),
	('ship/Shipment', 1, 'R1', 'ship.docs:Shipment', 'Shipment', 'due', 'due', 'date', 1);
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, PARENTINSTANCEID, PARENTINSTANCEITERATION,
	PARENTSTEPTYPE, HASPARENT, CUSTOMID, EXTERNALID, STATUS, FIRSTSTATUS, FIRSTTIME, AUDITTIMESTAMP) VALUES
	('ship-1', 1, 'ship/Shipment', '1', NULL, NULL, NULL, 'N', 'SH-100', NULL, 2, 1, 1772438400000, 1772440200000),
	('ship-2', 1, 'ship/Shipment', '1', NULL, NULL, NULL, 'N', 'SH-200', 'conv-200', 4, 1, 1772524800000, 1772528400000),
	('pack-1', 1, 'ship/Packing', '1', 'ship-2', 1, 14, 'Y', 'PK-1', NULL, 2, 1, 1772525400000, 1772526000000),
	('ship-3', 1, 'ship/Shipment', '1', NULL, NULL, NULL, 'N', 'SH-300', NULL, 8, 1, 1772611200000, 1772612000000),
	('ship-4', 1, 'ship/Shipment', '1', NULL, NULL, NULL, 'N', 'SH-400', NULL, 1, 1, 1772697600000, 1772697600000),
	('ship-5', 1, 'ship/Shipment', '1', NULL, NULL, NULL, 'N', 'SH-500', NULL, 1024, 1, 1772784000000, 1772785000000);
INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, PARENTINSTANCEID, PARENTINSTANCEITERATION, PARENTSTEPID,
	PARENTSTEPITERATION, PARENTLOOPITERATION, STATUS, AUDITTIMESTAMP) VALUES
	('ship-1', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, NULL, 1, 1772438400000),
	('ship-1', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, NULL, 2, 1772440200000),
	('ship-2', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, NULL, 1, 1772524800000),
	('ship-2', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, NULL, 4, 1772528400000),
	('pack-1', 1, 'ship/Packing', '1', 'ship-2', 1, 'P2', '1', '0', 1, 1772525400000),
	('pack-1', 1, 'ship/Packing', '1', 'ship-2', 1, 'P2', '1', '0', 2, 1772526000000),
	('ship-3', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, NULL, 1, 1772611200000),
	('ship-3', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, NULL, 8, 1772612000000),
	('ship-4', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, NULL, 1, 1772697600000),
	('ship-5', 1, 'ship/Shipment', '1', NULL, NULL, NULL, NULL, NULL, 1024, 1772785000000);
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS, USERNAME,
	ROLENAME, SERVERID, PIPELINEFLAG, PIPELINE, CONTEXTID, AUDITTIMESTAMP) VALUES
	('ship-1', 'ship-1', 1, 'R1', 1, '1', 1, 'ann', 'clerks', 'lsEast', 0, NULL, NULL, 1772438400000),
	('ship-1', 'ship-1', 1, 'R1', 1, '1', 2, 'ann', 'clerks', 'lsEast', 0, NULL, NULL, 1772438400000),
	('ship-1', 'ship-1', 1, 'D4', 1, '1', 2, NULL, NULL, 'lsEast', 0, NULL, NULL, 1772440200000),
	('ship-2', 'ship-2', 1, 'R1', 1, '1', 1, 'bob', 'packers', 'lsEast', 1, convert_to('<?xml version="1.0" encoding="UTF-8"?>
<record><value name="orderId">SH-200</value><value name="parcels" type="java.lang.Integer">2</value></record>', 'UTF8'), 'ctx-200', 1772524800000),
	('ship-2', 'ship-2', 1, 'R1', 1, '1', 2, 'bob', 'packers', 'lsEast', 0, NULL, 'ctx-200', 1772525000000),
	('ship-2', 'ship-2', 1, 'P2', 1, '1', 1, NULL, NULL, 'lsEast', 0, NULL, NULL, 1772525200000),
	('ship-2', 'ship-2', 1, 'P2', 1, '1', 2, NULL, NULL, 'lsEast', 0, NULL, NULL, 1772526100000),
	('ship-2', 'pack-1', 1, 'K1', 1, '1', 2, NULL, NULL, 'lsEast', 0, NULL, NULL, 1772525500000),
	('ship-2', 'pack-1', 1, 'K2', 1, '1', 2, NULL, NULL, 'lsEast', 0, NULL, NULL, 1772526000000),
	('ship-2', 'ship-2', 1, 'L3', 1, '1', 1, NULL, NULL, 'lsWest', 0, NULL, NULL, 1772526200000),
	('ship-2', 'ship-2', 1, 'L3', 1, '1', 4, NULL, NULL, 'lsWest', 0, NULL, NULL, 1772528400000),
	('ship-3', 'ship-3', 1, 'R1', 1, '1', 2, 'ann', 'clerks', 'lsEast', 0, NULL, NULL, 1772611200000),
	('ship-3', 'ship-3', 1, 'P2', 1, '1', 8, NULL, NULL, 'lsEast', 0, NULL, NULL, 1772612000000),
	('ship-4', 'ship-4', 1, 'R1', 1, '1', 1, NULL, NULL, 'lsEast', 0, NULL, NULL, 1772697600000);
INSERT INTO PRA_PROCESS_STEP_LOOP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, LOOPITERATION, STATUS, AUDITTIMESTAMP) VALUES
	('ship-2', 'ship-2', 1, 'L3', 1, 1, 1, 1772526200000), ('ship-2', 'ship-2', 1, 'L3', 1, 1, 2, 1772526800000),
	('ship-2', 'ship-2', 1, 'L3', 1, 2, 1, 1772527000000), ('ship-2', 'ship-2', 1, 'L3', 1, 2, 4, 1772528400000);
INSERT INTO PRA_STEP_TRANSITION (INSTANCEID, SOURCESTEPID, TARGETSTEPID, AUDITTIMESTAMP) VALUES
	('ship-1', 'R1', 'D4', 1772440200000), ('ship-2', 'R1', 'P2', 1772525200000), ('ship-2', 'P2', 'L3', 1772526200000),
	('pack-1', 'K1', 'K2', 1772526000000), ('ship-3', 'R1', 'P2', 1772612000000);
INSERT INTO PRA_STEP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, DOCUMENTNAME, FIELDNAME, FIELDALIAS, STRINGVALUE,
	NUMBERVALUE, DATEVALUE, INPUTFIELD, SERVERID, AUDITTIMESTAMP) VALUES
	('ship-1', 1, 'R1', 1, 'Shipment', 'carrier', 'carrier', 'DHL', 0, NULL, 1, 'lsEast', 1772438400000),
	('ship-1', 1, 'R1', 1, 'Shipment', 'weight', 'weight', NULL, 2.5, NULL, 1, 'lsEast', 1772438400000),
	('ship-2', 1, 'R1', 1, 'Shipment', 'carrier', 'carrier', 'UPS', 0, NULL, 1, 'lsEast', 1772524800000),
	('ship-2', 1, 'R1', 1, 'Shipment', 'weight', 'weight', NULL, 7.25, NULL, 1, 'lsEast', 1772524800000),
	('ship-2', 1, 'R1', 1, 'Shipment', 'due', 'due', NULL, 0, 1773273600000, 1, 'lsEast', 1772524800000);
INSERT INTO PRA_STEP_LOOP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, LOOPITERATION, DOCUMENTNAME, FIELDNAME,
	FIELDALIAS, STRINGVALUE, NUMBERVALUE, DATEVALUE, INPUTFIELD, AUDITTIMESTAMP) VALUES
	('ship-2', 1, 'L3', 1, 1, 'Parcel', 'label', 'label', 'P-1', 0, NULL, 1, 1772526800000),
	('ship-2', 1, 'L3', 1, 2, 'Parcel', 'label', 'label', 'P-2', 0, NULL, 1, 1772528400000);
INSERT INTO PRA_STEP_ACTIVITY_LOG (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, ENTRYTYPE, BRIEFMESSAGE,
	FULLMESSAGE, SERVERID, AUDITTIMESTAMP) VALUES
	('ship-2', 'ship-2', 1, 'R1', 1, 1, 'Order checked', 'Order SH-200 has two parcels', 'lsEast', 1772524900000);
INSERT INTO WMSERVICE (ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, SERVERID, SERVICENAME, STATUS, AUDITTIMESTAMP) VALUES
	('ctx-200', NULL, 'ctx-200', 'lsEast', 'ship.receive:check', 2, 1772524950000),
	('ctx-200', 'ctx-200', 'ctx-201', 'lsEast', 'ship.receive:countParcels', 2, 1772524850000);
INSERT INTO PRA_ERROR (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, SERVERID, SERVICENAME, ERRORMESSAGE,
	ERRORSTACKTRACE, AUDITTIMESTAMP) VALUES
	('ship-2', 'ship-2', 1, 'L3', 1, 'lsWest', 'ship.label:print', 'Printer offline', 'ship.label:print failed', 1772528400000);
INSERT INTO PRA_PROCESS_ACTION (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, ACTION, USERNAME, DESCRIPTION,
	SERVERID, AUDITTIMESTAMP) VALUES
	('ship-2', 'ship-2', 1, NULL, NULL, 8, 'Administrator', 'Suspend', 'lsEast', 1772527500000),
	('ship-2', 'ship-2', 1, 'L3', 1, 16, 'Administrator', 'Resubmit', 'lsWest', 1772527900000);
