-- A process model with rule steps (TYPE 33, COMPONENT "rule project||rule type||rule name") beside
-- a start step and a user task, for rs.imonitor.process.modelRuleSteps.
INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, PROCESSPATH, TYPE, ENABLED, TRACKINGENABLED, DEPLOYMENTTIME) VALUES
	('loans/Approval', '1', 1, 'Loan approval', 'loans', 6, 1, 1, 1767225600000),
	('loans/Approval', '1', 2, 'Loan approval', 'loans', 6, 1, 1, 1769904000000);
INSERT INTO WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, STEPLABEL, TYPE, COMPONENT) VALUES
	('loans/Approval', '1', 1, 'S1', 'Receive application', 50, NULL),
	('loans/Approval', '1', 1, 'S2', 'Score applicant', 33, 'LoanRules||decisionTable||Scoring'),
	('loans/Approval', '1', 2, 'S1', 'Receive application', 50, NULL),
	('loans/Approval', '1', 2, 'S2', 'Score applicant', 33, 'LoanRules||decisionTable||Scoring'),
	('loans/Approval', '1', 2, 'S3', 'Check limits', 33, 'LoanRules||ruleSet'),
	('loans/Approval', '1', 2, 'S4', 'Approve', 31, 'TASKID||T-LOAN');
