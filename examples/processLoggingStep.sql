-- The step row the host's audit logger writes from the step record that
-- pub.monitor.integrationProcessLogging:createStepInstance publishes (the audit stand-in only keeps it),
-- for the step's first iteration and for its second (stepIteration=2, the README's last logging line).
INSERT INTO PRA_PROCESS_STEP (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, MODELVERSION, STATUS,
	SERVERID, PIPELINEFLAG, AUDITTIMESTAMP)
VALUES ('order-0001', 'order-0001', 1, 'RECEIVE', 1, '1', 1, 'localhost:5555', 0, 1767261600000),
	('order-0001', 'order-0001', 1, 'RECEIVE', 2, '1', 1, 'localhost:5555', 0, 1767261660000);
