-- Instances of two process models on 1 March 2026 (UTC) in several statuses (1 started,
-- 2 completed, 4 failed, 8 suspended), and one failed the day after; for the notification services.
INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, CUSTOMID, STATUS, FIRSTSTATUS, FIRSTTIME, AUDITTIMESTAMP, HASPARENT) VALUES
	('n-claim-1', 1, 'claims/Claim', '1', 'CLM-1', 4, 1, 1772323200000, 1772326800000, 'N'),
	('n-claim-2', 1, 'claims/Claim', '1', 'CLM-2', 2, 1, 1772323200000, 1772330400000, 'N'),
	('n-claim-3', 1, 'claims/Claim', '2', 'CLM-3', 4, 1, 1772323200000, 1772334000000, 'N'),
	('n-claim-4', 1, 'claims/Claim', '2', 'CLM-4', 1, 1, 1772323200000, 1772337600000, 'N'),
	('n-claim-5', 1, 'claims/Claim', '2', 'CLM-5', 4, 1, 1772323200000, 1772344800000, 'N'),
	('n-parcel-1', 1, 'shipping/Parcel', '1', 'PCL-1', 4, 1, 1772323200000, 1772332200000, 'N'),
	('n-parcel-2', 1, 'shipping/Parcel', '1', 'PCL-2', 2, 1, 1772323200000, 1772341200000, 'N'),
	('n-parcel-3', 1, 'shipping/Parcel', '1', 'PCL-3', 8, 1, 1772323200000, 1772343000000, 'N'),
	('n-parcel-4', 1, 'shipping/Parcel', '1', 'PCL-4', 4, 1, 1772323200000, 1772431200000, 'N');
