package com.wm.monitor.db;

import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.Table;

/**
 * Class: TableConstants.java
 * Package: com.wm.monitor.db.TableConstants
 * The process audit tables and columns that the generated queries use. Each Table has its own
 * alias, so TBL_PROCDEF2 is a second alias of the process definition table (for correlated
 * subqueries). A column given with a second name is selected under that name: the *STRING
 * names carry a timestamp that BasicList turns into a time string, the *DECODE names a status
 * or process key that BasicList turns into its text.
 */
public interface TableConstants {

	/** Column names used on their own (in result rows and in new Column(...)). */
	public static final String COLNM_EXTID = "CUSTOMID";
	/**
	 * Used both in result rows and to build columns; renaming one changes the other.
	 */
	public static final String COLNM_ERRSTACK = "ERRORSTACKTRACE";

	// PRA_PROCESS_RECENT: the latest audit row of each process instance
	public static final Table TBL_PROCRECENT = new Table("PRA_PROCESS_RECENT");
	public static final Column PROCRECENT_COL_IID = new Column(TBL_PROCRECENT, "INSTANCEID");
	public static final Column PROCRECENT_COL_IITER = new Column(TBL_PROCRECENT, "INSTANCEITERATION");
	public static final Column PROCRECENT_COL_PIID = new Column(TBL_PROCRECENT, "PARENTINSTANCEID");
	/**
	 * Built from COLNM_EXTID, so changing that constant changes this column.
	 */
	public static final Column PROCRECENT_COL_EID = new Column(TBL_PROCRECENT, COLNM_EXTID);
	public static final Column PROCRECENT_COL_PROCKEY = new Column(TBL_PROCRECENT, "PROCESSKEY");
	/**
	 * The same PROCESSKEY selected again under the *DECODE name, so BasicList turns it into the
	 * process name.
	 */
	public static final Column PROCRECENT_COL_PROCKEYDECD = new Column(TBL_PROCRECENT, "PROCESSKEY", "PROCESSKEYDECODE");
	public static final Column PROCRECENT_COL_MODELVERSION = new Column(TBL_PROCRECENT, "MODELVERSION");
	public static final Column PROCRECENT_COL_STATUS = new Column(TBL_PROCRECENT, "STATUS");
	/**
	 * STATUS is selected twice: once as a number, once as STATUSDECODE for its text.
	 */
	public static final Column PROCRECENT_COL_STATDECD = new Column(TBL_PROCRECENT, "STATUS", "STATUSDECODE");
	public static final Column PROCRECENT_COL_AUDTIME = new Column(TBL_PROCRECENT, "AUDITTIMESTAMP");
	/**
	 * AUDITTIMESTAMP selected again under the *STRING name, so BasicList formats it as a time.
	 */
	public static final Column PROCRECENT_COL_AUDSTRING = new Column(TBL_PROCRECENT, "AUDITTIMESTAMP", "AUDITTIMESTRING");
	public static final Column PROCRECENT_COL_FIRSTSTATUS = new Column(TBL_PROCRECENT, "FIRSTSTATUS");
	public static final Column PROCRECENT_COL_FIRSTTIME = new Column(TBL_PROCRECENT, "FIRSTTIME");

	/** The columns every process summary query selects from PRA_PROCESS_RECENT. */
	public static final Column[] PROCR_SELECT_COLS = new Column[] {
		PROCRECENT_COL_IID,
		PROCRECENT_COL_EID,
		PROCRECENT_COL_PROCKEY,
		PROCRECENT_COL_MODELVERSION,
		PROCRECENT_COL_PIID,
		PROCRECENT_COL_STATUS,
		PROCRECENT_COL_AUDTIME,
		PROCRECENT_COL_FIRSTSTATUS,
		PROCRECENT_COL_FIRSTTIME
	};

	// PRA_PROCESS: the audit rows of process instances, with the parent step of a subprocess
	public static final Table TBL_PROC = new Table("PRA_PROCESS");
	/**
	 * Unlike PRA_PROCESS_RECENT, this table holds every audit row, so joins on it can return
	 * several rows per instance.
	 */
	public static final Column PROC_COL_IID = new Column(TBL_PROC, "INSTANCEID");
	public static final Column PROC_COL_IITER = new Column(TBL_PROC, "INSTANCEITERATION");
	public static final Column PROC_COL_PROCKEY = new Column(TBL_PROC, "PROCESSKEY");
	public static final Column PROC_COL_MODELVERSION = new Column(TBL_PROC, "MODELVERSION");
	public static final Column PROC_COL_PIID = new Column(TBL_PROC, "PARENTINSTANCEID");
	public static final Column PROC_COL_PIITER = new Column(TBL_PROC, "PARENTINSTANCEITERATION");
	public static final Column PROC_COL_PSTEPID = new Column(TBL_PROC, "PARENTSTEPID");
	/**
	 * Unlike the other iteration columns, built with Column.numberAsText.
	 */
	public static final Column PROC_COL_STEPITER = Column.numberAsText(TBL_PROC, "PARENTSTEPITERATION");
	public static final Column PROC_COL_LOOPITER = new Column(TBL_PROC, "PARENTLOOPITERATION");
	public static final Column PROC_COL_STATDECD = new Column(TBL_PROC, "STATUS", "STATUSDECODE");
	public static final Column PROC_COL_AUDTIME = new Column(TBL_PROC, "AUDITTIMESTAMP");

	// PRA_PROCESS_STEP: the audit rows of step instances
	public static final Table TBL_PROCSTEP = new Table("PRA_PROCESS_STEP");
	/**
	 * A step row carries its root instance as well as its own instance.
	 */
	public static final Column PROCSTEP_COL_RIID = new Column(TBL_PROCSTEP, "ROOTINSTANCEID");
	public static final Column PROCSTEP_COL_IID = new Column(TBL_PROCSTEP, "INSTANCEID");
	public static final Column PROCSTEP_COL_IITER = new Column(TBL_PROCSTEP, "INSTANCEITERATION");
	public static final Column PROCSTEP_COL_STEPID = new Column(TBL_PROCSTEP, "STEPID");
	public static final Column PROCSTEP_COL_STEPITER = new Column(TBL_PROCSTEP, "STEPITERATION");
	public static final Column PROCSTEP_COL_MODELVERSION = new Column(TBL_PROCSTEP, "MODELVERSION");
	public static final Column PROCSTEP_COL_STATUS = new Column(TBL_PROCSTEP, "STATUS");
	public static final Column PROCSTEP_COL_STATDECD = new Column(TBL_PROCSTEP, "STATUS", "STATUSDECODE");
	public static final Column PROCSTEP_COL_AUDTIME = new Column(TBL_PROCSTEP, "AUDITTIMESTAMP");
	public static final Column PROCSTEP_COL_AUDSTRING = new Column(TBL_PROCSTEP, "AUDITTIMESTAMP", "AUDITTIMESTRING");
	/**
	 * The same timestamp under FIRSTTIMESTRING and LASTTIMESTRING, so one result row can carry two
	 * formatted times of a step.
	 */
	public static final Column PROCSTEP_COL_FIRSTAUDSTRING = new Column(TBL_PROCSTEP, "AUDITTIMESTAMP", "FIRSTTIMESTRING");
	public static final Column PROCSTEP_COL_LASTAUDSTRING = new Column(TBL_PROCSTEP, "AUDITTIMESTAMP", "LASTTIMESTRING");
	public static final Column PROCSTEP_COL_EXTID = new Column(TBL_PROCSTEP, "EXTERNALID");
	public static final Column PROCSTEP_COL_PIPEFLAG = new Column(TBL_PROCSTEP, "PIPELINEFLAG");
	public static final Column PROCSTEP_COL_USERNM = new Column(TBL_PROCSTEP, "USERNAME");
	public static final Column PROCSTEP_COL_ROLENM = new Column(TBL_PROCSTEP, "ROLENAME");

	// PRA_PROCESS_STEP_LOOP: the audit rows of step instances inside loops
	public static final Table TBL_PROCSTEPLOOP = new Table("PRA_PROCESS_STEP_LOOP");
	public static final Column PROCSTEPLOOP_COL_RIID = new Column(TBL_PROCSTEPLOOP, "ROOTINSTANCEID");
	public static final Column PROCSTEPLOOP_COL_IID = new Column(TBL_PROCSTEPLOOP, "INSTANCEID");
	public static final Column PROCSTEPLOOP_COL_IITER = new Column(TBL_PROCSTEPLOOP, "INSTANCEITERATION");
	public static final Column PROCSTEPLOOP_COL_STEPID = new Column(TBL_PROCSTEPLOOP, "STEPID");
	public static final Column PROCSTEPLOOP_COL_STEPITER = new Column(TBL_PROCSTEPLOOP, "STEPITERATION");
	/**
	 * LOOPITERATION is added to the step key, so one step iteration can have several loop rows.
	 */
	public static final Column PROCSTEPLOOP_COL_LOOPITER = new Column(TBL_PROCSTEPLOOP, "LOOPITERATION");
	public static final Column PROCSTEPLOOP_COL_STATUS = new Column(TBL_PROCSTEPLOOP, "STATUS");
	public static final Column PROCSTEPLOOP_COL_AUDTIME = new Column(TBL_PROCSTEPLOOP, "AUDITTIMESTAMP");
	public static final Column PROCSTEPLOOP_COL_AUDSTRING = new Column(TBL_PROCSTEPLOOP, "AUDITTIMESTAMP", "AUDITTIMESTRING");
	public static final Column PROCSTEPLOOP_COL_FIRSTAUDSTRING = new Column(TBL_PROCSTEPLOOP, "AUDITTIMESTAMP", "FIRSTTIMESTRING");
	public static final Column PROCSTEPLOOP_COL_LASTAUDSTRING = new Column(TBL_PROCSTEPLOOP, "AUDITTIMESTAMP", "LASTTIMESTRING");

	// PRA_STEP_LOGGED_FIELD: the business data logged by the steps of an instance
	public static final Table TBL_PROCDATA = new Table("PRA_STEP_LOGGED_FIELD");
	/**
	 * Matched by instance, whereas PRA_PROCESS_CUSTOM below is matched by process key.
	 */
	public static final Column PROCDATA_COL_IID = new Column(TBL_PROCDATA, "INSTANCEID");
	public static final Column PROCDATA_COL_FLDALIAS = new Column(TBL_PROCDATA, "FIELDALIAS");
	public static final Column PROCDATA_COL_STRVAL = new Column(TBL_PROCDATA, "STRINGVALUE");

	// PRA_PROCESS_CUSTOM: the business data of a process model, matched by process key
	public static final Table TBL_PROCFILTER = new Table("PRA_PROCESS_CUSTOM");
	public static final Column PROCFILTER_COL_PROCKEY = new Column(TBL_PROCFILTER, "PROCESSKEY");
	public static final Column PROCFILTER_COL_FLDNM = new Column(TBL_PROCFILTER, "FIELDNAME");
	public static final Column PROCFILTER_COL_STRVAL = new Column(TBL_PROCFILTER, "STRINGVALUE");

	// WMPROCESSDEFINITION: the deployed versions of the process models
	public static final Table TBL_PROCDEF = new Table("WMPROCESSDEFINITION");
	/**
	 * A separate alias of the same table, for subqueries that compare a definition row with other
	 * rows of the same model.
	 */
	public static final Table TBL_PROCDEF2 = new Table("WMPROCESSDEFINITION");
	public static final Column PROCDEF_COL_PROCKEY = new Column(TBL_PROCDEF, "PROCESSKEY");
	public static final Column PROCDEF_COL_PROCLABEL = new Column(TBL_PROCDEF, "PROCESSLABEL");
	public static final Column PROCDEF_COL_MODELVERSION = new Column(TBL_PROCDEF, "MODELVERSION");
	/**
	 * One model version can be deployed several times; the deployment version tells those
	 * deployments apart.
	 */
	public static final Column PROCDEF_COL_DEPLVERSION = new Column(TBL_PROCDEF, "DEPLOYMENTVERSION");
	public static final Column PROCDEF_COL_TYPE = new Column(TBL_PROCDEF, "TYPE");
	public static final Column PROCDEF_COL_TRACKENABLED = new Column(TBL_PROCDEF, "TRACKINGENABLED");

	// WMSTEPDEFINITION: the steps of each deployed process model version
	public static final Table TBL_STEPDEF = new Table("WMSTEPDEFINITION");
	public static final Column STEPDEF_COL_PROCKEY = new Column(TBL_STEPDEF, "PROCESSKEY");
	public static final Column STEPDEF_COL_MODELVERSION = new Column(TBL_STEPDEF, "MODELVERSION");
	public static final Column STEPDEF_COL_DEPLVERSION = new Column(TBL_STEPDEF, "DEPLOYMENTVERSION");
	public static final Column STEPDEF_COL_STEPID = new Column(TBL_STEPDEF, "STEPID");
	/**
	 * INLINESTEPID sits beside STEPID in each step definition.
	 */
	public static final Column STEPDEF_COL_INLNSTEPID = new Column(TBL_STEPDEF, "INLINESTEPID");
	public static final Column STEPDEF_COL_TYPE = new Column(TBL_STEPDEF, "TYPE");

	// WMPROCESSIMAGE: the images of the process models and their steps
	public static final Table TBL_PROCIMG = new Table("WMPROCESSIMAGE");
	public static final Column PROCIMG_COL_PROCKEY = new Column(TBL_PROCIMG, "PROCESSKEY");
	public static final Column PROCIMG_COL_STEPID = new Column(TBL_PROCIMG, "STEPID");
	public static final Column PROCIMG_COL_TYPE = new Column(TBL_PROCIMG, "TYPE");
	public static final Column PROCIMG_COL_IMG = new Column(TBL_PROCIMG, "PROCESSIMAGE");
}
