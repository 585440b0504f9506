/*
 * Reads audit data for one process instance from the monitor database and returns each result as a
 * BasicList. Five query methods share one pattern. On the first call each builds its SQL with the
 * Query builder and stores the generated text in a static field. On every call it opens an
 * ISPreparedStatement on the IS data source, binds the instance id as parameter 1, wraps the
 * ResultSet, records the first ListInfo in a second static field and closes the statement in
 * finally. getSubProcessStatuses instead builds its SQL on each call, with one placeholder per id,
 * and returns a map from instance id to status.
 */
package com.wm.imonitor.app;

import com.wm.monitor.common.util.Debug;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.Criterion;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.util.MonitorDbUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InstanceStepsUtil {
	
	/**
	 * Generated SQL for getStepLoopsFirstTime, shared by all instances of the class. It is null
	 * until the first call builds it, and later calls skip the builder code.
	 */
	private static String _loopStartTimes = null;
	private static ListInfo _liLoopStartTimes = null;
	/**
	 * Returns the distinct rows holding the earliest audit timestamp for each loop iteration of
	 * each step of the instance, ordered by that timestamp. Any failure is logged and rethrown
	 * unchanged.
	 */
	public BasicList getStepLoopsFirstTime(String iid,
			Locale locale) throws Exception {
		PreparedStatement ps = null;
		try {

			if (_loopStartTimes == null)	{
				
				// t is a second Table object for the same table, used as the inner side of the
				// subquery. Its columns are compared with the outer ProcessAccess columns, which
				// ties the subquery to the current outer row.
				Table t = new Table("PRA_PROCESS_STEP_LOOP");
				Column ps_col1 = new Column(t, "AUDITTIMESTAMP");
				Column ps_col2 = new Column(t, "INSTANCEID");
				Column ps_col3 = new Column(t, "STEPID");
				Column ps_col4 = new Column(t, "STEPITERATION");
				Column ps_col5 = new Column(t, "INSTANCEITERATION");
				Column ps_col6 = new Column(t, "LOOPITERATION");

				Query ps_qry1 = new Query();
				// MIN picks the earliest audit timestamp among rows sharing instance id, step id,
				// step iteration, instance iteration and loop iteration. For example, rows at
				// 10:00 and 10:05 for loop iteration 2 leave only the 10:00 row.
				ps_qry1.addSelectFunction("MIN", ps_col1);
				ps_qry1.addFromTable(t);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_IID, "=", ps_col2);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_STEPID, "=", ps_col3);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_STEPITER, "=", ps_col4);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_IITER, "=", ps_col5);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_LOOPITER, "=", ps_col6);

				Query q = new Query();
				q.setQueryDistinct();
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_IID);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_IITER);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_STEPID);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_STEPITER);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_LOOPITER);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_STATUS);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_AUDTIME);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_AUDSTRING);
				q.addWhereCriterion(
						new Criterion(ProcessAccess.PROCSTEPLOOP_COL_AUDTIME, "=",
								ps_qry1));
				// This is the only PSParameter in the whole statement, because the subquery
				// compares columns only. It therefore becomes placeholder 1, which is bound to iid
				// below.
				q.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_RIID, "=",
						new PSParameter());
				q.addOrderByColumn(ProcessAccess.PROCSTEPLOOP_COL_AUDTIME,
						1);
				Debug.logDebugPlus(4, 313, 120, q.toString());
				
				_loopStartTimes = q.toString();
			}
			
			Debug.logDebugPlus(4, 313, 120,
					_loopStartTimes);

			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(),
					_loopStartTimes);
			// In JDBC, zero means no limit on the number of rows.
			ps.setMaxRows(0);
			ps.clearParameters();
			ps.setString(1, iid);

			ResultSet rs = ps.executeQuery();

			// The list is created while the statement is still open; the statement is closed only
			// in finally, after this return value is computed.
			BasicList bl = new BasicList(rs);

			// Cache the ListInfo now that it is needed
			if (_liLoopStartTimes == null) {
				_liLoopStartTimes = bl.getListInfo();
			}
			return bl;
		} catch (Exception e) {
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
			throw e;
		} finally {
			// Closing has its own try, so a SQLException from close is printed instead of
			// replacing the returned list or the exception being rethrown.
			try {
				if (ps != null && !ps.isClosed())
					ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private static String _sStepsFirstTime = null;
	private static ListInfo _liStepsFirstTime = null;
	/**
	 * Returns distinct step rows of the instance, joined with the process table on instance id and
	 * instance iteration and narrowed by the shared STEP_MIN_TIME criterion. The SQL is cached in
	 * _sStepsFirstTime, as in the other methods.
	 */
	@SuppressWarnings("deprecation")
	public BasicList getStepsFirstTime(String iid,
			Locale locale) throws Exception {
		PreparedStatement ps = null;
		try {
			if (_sStepsFirstTime == null)	{
				Query q = new Query();
				q.setQueryDistinct();
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IID);
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IITER);
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPITER);
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_AUDTIME);
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_AUDSTRING);
				q.addFromTable(ProcessAccess.TBL_PROCSTEP);
				q.addFromTable(ProcessAccess.TBL_PROC);

				// Placeholder 1, bound to iid; PROCSTEP_COL_RIID is the column the caller's id is
				// matched against.
				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_RIID, "=", new PSParameter());
				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=", ProcessAccess.PROC_COL_IID);
				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IITER, "=", ProcessAccess.PROC_COL_IITER);

				q.addWhereCriterion(ProcessAccess.STEP_MIN_TIME);
				
				Debug.logDebugPlus(4, 313, 120, q.toString());
				
				_sStepsFirstTime = q.toString();
			}
			
			Debug.logDebugPlus(4, 313, 120, _sStepsFirstTime);
			
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), _sStepsFirstTime);
			ps.clearParameters();
			ps.setString(1, iid);
			
			ResultSet rs = ps.executeQuery();
			BasicList bl = new BasicList(rs);
			// Cache the ListInfo now that it is needed
			if (_liStepsFirstTime == null) {
				_liStepsFirstTime = bl.getListInfo();
			}
			return bl;
		} catch (Exception e) {
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
			throw e;
		} finally {
			// Unlike in getStepLoopsFirstTime, a SQLException thrown by close here leaves the
			// method and would replace an exception already being rethrown.
			if (ps != null)
				ps.close();
		}
	}
	

	private static String _stepLoopDtl = null;
	private static ListInfo _liStepLoopDtl = null;
	/**
	 * Same shape as getStepLoopsFirstTime, except the subquery uses MAX, so each loop iteration
	 * keeps its latest audit row. The audit timestamp is selected twice, as FIRSTTIME and
	 * LASTTIME, next to the first and last audit string columns.
	 */
	public BasicList getInstanceLoopDetails(String iId,
			Locale locale) throws Exception {
		PreparedStatement ps = null;
		try {

			if (_stepLoopDtl == null)	{
				Table t = new Table("PRA_PROCESS_STEP_LOOP");
				Column ps_col1 = new Column(t, "AUDITTIMESTAMP");
				Column ps_col2 = new Column(t, "INSTANCEID");
				Column ps_col3 = new Column(t, "STEPID");
				Column ps_col4 = new Column(t, "STEPITERATION");
				Column ps_col5 = new Column(t, "INSTANCEITERATION");
				Column ps_col6 = new Column(t, "LOOPITERATION");
				
				Query ps_qry1 = new Query();
				ps_qry1.addSelectFunction("MAX", ps_col1);
				ps_qry1.addFromTable(t);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_IID, "=", ps_col2);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_STEPID, "=", ps_col3);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_STEPITER, "=", ps_col4);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_IITER, "=", ps_col5);
				ps_qry1.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_LOOPITER, "=", ps_col6);
				
				Query q = new Query();
				q.setQueryDistinct();
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_IID);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_IITER);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_STEPID);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_STEPITER);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_LOOPITER);
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_STATUS);
				q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEPLOOP, "AUDITTIMESTAMP", "FIRSTTIME"));
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_FIRSTAUDSTRING);
				q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEPLOOP, "AUDITTIMESTAMP", "LASTTIME"));
				q.addSelectColumn(ProcessAccess.PROCSTEPLOOP_COL_LASTAUDSTRING);
				q.addWhereCriterion(
						new Criterion(ProcessAccess.PROCSTEPLOOP_COL_AUDTIME, "=",
								ps_qry1));
				q.addWhereCriterion(ProcessAccess.PROCSTEPLOOP_COL_RIID, "=",
						new PSParameter());
				q.addOrderByColumn(ProcessAccess.PROCSTEPLOOP_COL_AUDTIME,
						1);
				Debug.logDebugPlus(4, 313, 120, q.toString());
				
				_stepLoopDtl = q.toString();
			}
			
			Debug.logDebugPlus(4, 313, 120, _stepLoopDtl);
			
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), _stepLoopDtl);
			ps.clearParameters();
			ps.setString(1, iId);
			ResultSet rs = ps.executeQuery();
			BasicList bl = new BasicList(rs);
			// Cache the ListInfo now that it is needed
			if (_liStepLoopDtl == null) {
				_liStepLoopDtl = bl.getListInfo();
			}
			return bl;
		} catch (Exception e) {
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
			throw e;
		} finally {
			if (ps != null)
				ps.close();
		}
	}

	private static ListInfo _liSubprocessInstanceInfoRepo = null;
	private static String _sSubprocessInstanceInfoRepo = null;
	
	/**
	 * Lists child process instances of the given instance, meaning rows whose parent instance id,
	 * parent step id and step iteration match a step of instanceID. Only SQLException is logged
	 * before being rethrown; other exceptions leave without logging.
	 */
	@SuppressWarnings("deprecation")
	public BasicList getSubprocessInstanceInfoiPERepo(
			String instanceID) throws Exception {
		PreparedStatement ps = null;
		try {
			if (_sSubprocessInstanceInfoRepo == null)	{
				Query q = new Query();
				q.addSelectColumn(ProcessAccess.PROC_COL_PROCKEY);
				q.addSelectColumn(ProcessAccess.PROC_COL_IID);
				q.addSelectColumn(ProcessAccess.PROC_COL_PIITER);
				q.addSelectColumn(ProcessAccess.PROC_COL_LOOPITER);				
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPITER);

				// Placeholder 1, bound to instanceID. The next three criteria join that instance's
				// step rows to the child process rows that name it as parent.
				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
						new PSParameter());
				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
						ProcessAccess.PROC_COL_PIID);
				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=",
						ProcessAccess.PROC_COL_PSTEPID);
				q.addWhereCriterion(ProcessAccess.PROC_COL_STEPITER, "=",
						ProcessAccess.PROCSTEP_COL_STEPITER);

				q.setQueryDistinct();
				// Rows are ordered by step id, then step iteration, then loop iteration, and the
				// loop iteration uses a different order flag from the first two.
				q.addOrderByColumn(ProcessAccess.PROCSTEP_COL_STEPID,
						0);
				q.addOrderByColumn(ProcessAccess.PROCSTEP_COL_STEPITER,
						0);
				q.addOrderByColumn(ProcessAccess.PROC_COL_LOOPITER,
						1);
				
				Debug.logDebugPlus(2, 311,
						119, q.toString());
				
				_sSubprocessInstanceInfoRepo = q.toString();
			}
			Debug.logDebugPlus(4, 0, 119,
					"  _sSubprocessInstanceInfoLG sql: " + _sSubprocessInstanceInfoRepo);
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), _sSubprocessInstanceInfoRepo);
			ps.clearParameters();
			ps.setString(1, instanceID);
			ResultSet rs = ps.executeQuery();
			BasicList bl = new BasicList(rs);
			// Cache the ListInfo now that it is needed
			if (_liSubprocessInstanceInfoRepo == null) {
				_liSubprocessInstanceInfoRepo = bl.getListInfo();
			}
			return bl;
		} catch (SQLException e) {
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
			throw e;
		} finally {
			if (ps != null)
				ps.close();
		}
	}
	
	
	private static String _sSubprocessInstanceInfo = null;
	private static ListInfo _liSubprocessInstanceInfo = null;
	
	/**
	 * Like getSubprocessInstanceInfoiPERepo, but also joins the process and step definitions to
	 * add the process label, deployment version and step type, and keeps only steps of the two
	 * types in typeSet.
	 */
	@SuppressWarnings("deprecation")
	public BasicList getSubprocessInstanceInfoiPE(
			String instanceID, int deployVersion) throws Exception {
		PreparedStatement ps = null;
		try {
			if (_sSubprocessInstanceInfo == null)	{
				Query q = new Query();

				q.addSelectColumn(ProcessAccess.PROC_COL_PROCKEY);
				q.addSelectColumn(ProcessAccess.PROCDEF_COL_PROCLABEL);
				q.addSelectColumn(ProcessAccess.PROC_COL_IID);
				q.addSelectColumn(ProcessAccess.PROC_COL_PIITER);
				q.addSelectColumn(ProcessAccess.PROC_COL_LOOPITER);
				q.addSelectColumn(ProcessAccess.PROCDEF_COL_DEPLVERSION);
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
				q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPITER);
				q.addSelectColumn(ProcessAccess.STEPDEF_COL_TYPE);

				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
						new PSParameter());
				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
						ProcessAccess.PROC_COL_PIID);
				q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=",
						ProcessAccess.PROC_COL_PSTEPID);
				q.addWhereCriterion(ProcessAccess.PROCDEF_COL_PROCKEY, "=",
						ProcessAccess.PROC_COL_PROCKEY);
				// Definition rows are matched on both process key and model version, so each child
				// instance links to the definitions of its own model version.
				q.addWhereCriterion(ProcessAccess.PROCDEF_COL_MODELVERSION, "=",
						ProcessAccess.PROC_COL_MODELVERSION);
				q.addWhereCriterion(ProcessAccess.PROC_COL_STEPITER, "=",
						ProcessAccess.PROCSTEP_COL_STEPITER);
				
				// Step type must be one of the two subprocess-calling types
				CriteriaSet typeSet = new CriteriaSet();
				typeSet.setOperator(2);
				typeSet.addCriterion(ProcessAccess.STEPDEF_COL_TYPE, "=",
						14);
				typeSet.addCriterion(ProcessAccess.STEPDEF_COL_TYPE, "=",
						13);
				q.addWhereCriteria(typeSet);
				q.addWhereCriterion(ProcessAccess.STEPDEF_COL_PROCKEY, "=",
						ProcessAccess.PROC_COL_PROCKEY);
				q.addWhereCriterion(ProcessAccess.STEPDEF_COL_MODELVERSION, "=",
						ProcessAccess.PROC_COL_MODELVERSION);
				
				// q2 is a correlated subquery on TBL_PROCDEF2 returning the highest deployment
				// version for the child's process key and model version. Requiring
				// PROCDEF_COL_DEPLVERSION to equal it keeps one definition per model version; with
				// versions 1, 2 and 3 deployed, only the row for 3 remains.
				Query q2 = new Query();
				Column pd_depVersion = new Column(ProcessAccess.TBL_PROCDEF2, "DEPLOYMENTVERSION");
				Column pd_procKey = new Column(ProcessAccess.TBL_PROCDEF2, "PROCESSKEY");
				Column pd_modelVersion = new Column(ProcessAccess.TBL_PROCDEF2, "MODELVERSION");
				Column pd_depTime = new Column(ProcessAccess.TBL_PROCDEF2, "DEPLOYMENTTIME");
				
				q2.addSelectFunction("MAX", pd_depVersion);
				q2.addFromTable(ProcessAccess.TBL_PROCDEF2);
				q2.addWhereCriterion(pd_procKey, "=",
						ProcessAccess.PROC_COL_PROCKEY);
				q2.addWhereCriterion(pd_modelVersion, "=",
						ProcessAccess.PROC_COL_MODELVERSION);
				
				q.addWhereCriterion(ProcessAccess.PROCDEF_COL_DEPLVERSION, "=", q2);

				q.setQueryDistinct();
				q.addOrderByColumn(ProcessAccess.PROCSTEP_COL_STEPID,
						0);
				q.addOrderByColumn(ProcessAccess.PROCSTEP_COL_STEPITER,
						0);
				q.addOrderByColumn(ProcessAccess.PROC_COL_LOOPITER,
						1);
				
				Debug.logDebugPlus(2, 311,
						119, q.toString());
				
				_sSubprocessInstanceInfo = q.toString();
			}
			Debug.logDebugPlus(4, 0, 119,
					"sql: " + _sSubprocessInstanceInfo);
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), _sSubprocessInstanceInfo);
			ps.clearParameters();
			ps.setString(1, instanceID);
			ResultSet rs = ps.executeQuery();
			BasicList bl = new BasicList(rs);
			// Cache the ListInfo now that it is needed
			if (_liSubprocessInstanceInfo == null) {
				_liSubprocessInstanceInfo = bl.getListInfo();
			}
			return bl;
		} catch (SQLException e) {
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
			throw e;
		} finally {
			if (ps != null)
				ps.close();
		}
	}
	
	/**
	 * Returns the status of each listed instance id found in PRA_PROCESS_RECENT. Unlike the other
	 * methods it never throws: any exception, including one from a null list, is logged, and the
	 * map filled so far is returned, possibly empty.
	 */
	public Map<String, Integer> getSubProcessStatuses(List<String> dynProcesses){
		
		PreparedStatement ps = null;
		Map<String, Integer> map = new HashMap<String, Integer>();
		
		
		try {
			// One bind placeholder per instance id
			String procs = "";
			// For example, three ids give "?,?,?", which is wrapped below as "(?,?,?)", and the
			// binding loop sets placeholders 1 to 3 in list order.
			for(int i=0; i< dynProcesses.size(); i++){ 
				if(i>0){
					procs += ",";
				}
				procs += "?";
			}
			
			procs = "(" + procs + ")";
			String query = "SELECT DISTINCT INSTANCEID, STATUS FROM PRA_PROCESS_RECENT WHERE INSTANCEID IN ";
			query += procs;
			
			Debug.logDebugPlus(4, 313, 120, query.toString());
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
			for(int i=0; i< dynProcesses.size(); i++){
				ps.setString(i + 1, dynProcesses.get(i));
			}
			
			ResultSet rs = ps.executeQuery();
			
			// DISTINCT applies to the id and status pair, so an id recorded with two statuses
			// yields two rows, and put keeps whichever is read last.
			while(rs.next()){
				String id = rs.getString(1);
				int status = rs.getInt(2);
				map.put(id, status);
			}
			
		} catch (Exception e) {
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
		} finally {
			// Errors from close are ignored, so the map is still returned.
			try{
				if (ps != null)
					ps.close();
			}catch (Exception e) {}
		}
		
		return map;
	}
	

}
