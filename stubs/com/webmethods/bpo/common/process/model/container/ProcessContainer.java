// Stand-in for the process engine's process container: it reads the deployed process models
// (WMPROCESSDEFINITION), their steps (WMSTEPDEFINITION) and transitions
// (WMSTEPTRANSITIONDEFINITION) from its "audit_meta" data source, keeps them in memory, and writes
// the flags of a saved model or deletes a model's rows in the same tables.
package com.webmethods.bpo.common.process.model.container;

import com.webmethods.bpo.common.process.model.IMonProcess;
import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.IProcessStep;
import com.webmethods.bpo.common.process.model.IProcessStepTransition;
import com.webmethods.bpo.common.process.model.ProcessModelType;
import com.webmethods.bpo.common.process.model.ProcessStepType;
import com.webmethods.bpo.common.process.model.view.IProcessStepView;
import com.webmethods.bpo.common.process.model.view.ProcessStepIcon;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.sql.DataSource;

public class ProcessContainer implements IProcessContainer {
	private static final String DS = "audit_meta";
	private final DataSourceManager dsm = new DataSourceManager();
	/** Process key to deployment version to deployment. */
	private final Map<String, TreeMap<Integer, Proc>> cache = new LinkedHashMap<>();

	public DataSourceManager getDataSourceManager() {
		return dsm;
	}

	public synchronized void loadProcess() throws Exception {
		Map<String, TreeMap<Integer, Proc>> loaded = new LinkedHashMap<>();
		for (Proc p : read(null, 0))
			loaded.computeIfAbsent(p.id, k -> new TreeMap<>()).put(p.version, p);
		cache.clear();
		cache.putAll(loaded);
	}

	public synchronized IProcess loadProcess(String id, int deploymentVersion) {
		List<Proc> l;
		try {
			l = read(id, deploymentVersion);
		} catch (SQLException e) {
			throw new IllegalStateException("process " + id + " cannot be read: " + e, e);
		}
		if (l.isEmpty())
			return null;
		Proc p = l.get(0);
		cache.computeIfAbsent(id, k -> new TreeMap<>()).put(p.version, p);
		return p;
	}

	public synchronized Collection<String> getProcessIds() {
		return new ArrayList<>(cache.keySet());
	}

	public synchronized IProcessVersionContainer getProcessById(String id) {
		final TreeMap<Integer, Proc> versions = cache.get(id);
		if (versions == null || versions.isEmpty())
			return null;
		return new IProcessVersionContainer() {
			public IProcess getLatestVersion() {
				return versions.lastEntry().getValue();
			}

			public Map<String, IProcess> getAllLatestModelVersions() {
				Map<String, IProcess> m = new LinkedHashMap<>();
				for (Proc p : versions.values())
					m.put(p.modelVersion, p);
				return m;
			}
		};
	}

	public synchronized IProcess getProcessById(String id, int deploymentVersion) {
		TreeMap<Integer, Proc> versions = cache.get(id);
		return versions == null ? null : versions.get(deploymentVersion);
	}

	public synchronized Collection<IProcess> getProcessByIdAndModelVersion(String id, String modelVersion) {
		List<IProcess> l = new ArrayList<>();
		TreeMap<Integer, Proc> versions = cache.get(id);
		if (versions != null)
			for (Proc p : versions.values())
				if (p.modelVersion != null && p.modelVersion.equals(modelVersion))
					l.add(p);
		return l;
	}

	public void saveProcess(IMonProcess process) throws Exception {
		Proc p = (Proc) process;
		update("UPDATE WMPROCESSDEFINITION SET ENABLED=?, TRACKINGENABLED=?, INSTANCELOGGING=? WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=?",
				p.enabled ? 1 : 0, p.tracking ? 1 : 0, p.logging ? 1 : 0, p.id, p.version);
	}

	public void deleteProcess(IProcess process) throws Exception {
		for (String t : new String[] { "WMPROCESSDEFINITION", "WMSTEPDEFINITION", "WMSTEPTRANSITIONDEFINITION", "WMCUSTOMFIELDDEFINITION", "WMPROCESSIMAGE" })
			update("DELETE FROM " + t + " WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=?", process.getId(), process.getVersion());
	}

	public synchronized void removeProcessesFromCache(List<IProcess> processes) {
		for (IProcess p : processes) {
			TreeMap<Integer, Proc> versions = cache.get(p.getId());
			if (versions != null && versions.remove(p.getVersion()) != null && versions.isEmpty())
				cache.remove(p.getId());
		}
	}

	private DataSource ds() throws SQLException {
		DataSource ds = dsm.getDataSource(DS);
		if (ds == null)
			throw new SQLException("no data source " + DS);
		return ds;
	}

	private void update(String sql, Object... values) throws SQLException {
		try (Connection c = ds().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	/** The deployments (all, or the one of id and version) with their steps and transitions. */
	private List<Proc> read(String id, int version) throws SQLException {
		String where = id == null ? "" : " WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=?";
		Map<String, Proc> procs = new LinkedHashMap<>();
		try (Connection c = ds().getConnection()) {
			try (ResultSet rs = query(c, "SELECT PROCESSKEY, DEPLOYMENTVERSION, MODELVERSION, PROCESSLABEL, TYPE, DESCRIPTION, CREATEDBY, PROCESSPATH, ENABLED, TRACKINGENABLED, INSTANCELOGGING, DEPLOYMENTTIME, THRESHOLD_NUMBER FROM WMPROCESSDEFINITION"
					+ where + " ORDER BY PROCESSKEY, DEPLOYMENTVERSION", id, version)) {
				while (rs.next()) {
					Proc p = new Proc();
					p.id = rs.getString(1);
					p.version = rs.getInt(2);
					p.modelVersion = rs.getString(3);
					p.name = rs.getString(4);
					p.type = ProcessModelType.valueOf((byte) rs.getInt(5));
					p.description = rs.getString(6);
					p.createdBy = rs.getString(7);
					p.path = rs.getString(8);
					p.enabled = rs.getInt(9) == 1;
					p.tracking = rs.getInt(10) == 1;
					p.logging = rs.getInt(11) == 1;
					long t = rs.getLong(12);
					p.deployed = rs.wasNull() ? null : new Date(t);
					p.threshold = rs.getInt(13);
					procs.put(p.id + "|" + p.version, p);
				}
			}
			try (ResultSet rs = query(c, "SELECT PROCESSKEY, DEPLOYMENTVERSION, STEPID, STEPLABEL, DESCRIPTION, TYPE, INLINESTEPID, REFSTEPID, ICON FROM WMSTEPDEFINITION"
					+ where + " ORDER BY PROCESSKEY, DEPLOYMENTVERSION, STEPID", id, version)) {
				while (rs.next()) {
					Proc p = procs.get(rs.getString(1) + "|" + rs.getInt(2));
					if (p == null)
						continue;
					Step s = new Step(rs.getString(3), rs.getString(4), rs.getString(5), new ProcessStepType((byte) rs.getInt(6)),
							rs.getString(7), rs.getString(8), rs.getBytes(9));
					p.steps.put(s.id, s);
				}
			}
			try (ResultSet rs = query(c, "SELECT PROCESSKEY, DEPLOYMENTVERSION, SOURCESTEPID, TARGETSTEPID, LEVELCHANGE FROM WMSTEPTRANSITIONDEFINITION"
					+ where, id, version)) {
				while (rs.next()) {
					Proc p = procs.get(rs.getString(1) + "|" + rs.getInt(2));
					Step from = p == null ? null : (Step) p.steps.get(rs.getString(3));
					Step to = p == null ? null : (Step) p.steps.get(rs.getString(4));
					if (from != null && to != null)
						from.out.add(new Trans(from, to, rs.getInt(5)));
				}
			}
		}
		return new ArrayList<>(procs.values());
	}

	private static ResultSet query(Connection c, String sql, String id, int version) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		ps.closeOnCompletion();
		if (id != null) {
			ps.setString(1, id);
			ps.setInt(2, version);
		}
		return ps.executeQuery();
	}

	private static final class Proc implements IProcess {
		String id, modelVersion, name, description, createdBy, path;
		int version, threshold;
		ProcessModelType type;
		boolean enabled, tracking, logging;
		Date deployed;
		final LinkedHashMap<String, IProcessStep> steps = new LinkedHashMap<>();

		public String getId() { return id; }
		public String getName() { return name; }
		public String getModelVersion() { return modelVersion; }
		public ProcessModelType getModelType() { return type; }
		public String getDescription() { return description; }
		public String getCreatedBy() { return createdBy; }
		public String getProcessPath() { return path; }
		public int getVersion() { return version; }
		public boolean getIsEnabled() { return enabled; }
		public void setIsEnabled(boolean b) { enabled = b; }
		public boolean getTrackingEnabled() { return tracking; }
		public void setTrackingEnabled(boolean b) { tracking = b; }
		public boolean getIsInstanceLogging() { return logging; }
		public void setIsInstanceLogging(boolean b) { logging = b; }
		public Date getDeploymentTime() { return deployed; }
		public int getThresholdCount() { return threshold; }
		public java.util.HashMap<String, IProcessStep> getProcessSteps() { return steps; }

		public String toString() {
			return "Process(" + id + ", deployment " + version + ", model version " + modelVersion + ")";
		}
	}

	private static final class Step implements IProcessStep {
		final String id, name, description, inline, ref;
		final ProcessStepType type;
		final byte[] icon;
		final List<IProcessStepTransition> out = new ArrayList<>();

		Step(String id, String name, String description, ProcessStepType type, String inline, String ref, byte[] icon) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.type = type;
			this.inline = inline;
			this.ref = ref;
			this.icon = icon;
		}

		public String getId() { return id; }
		public String getName() { return name; }
		public String getDescription() { return description; }
		public ProcessStepType getType() { return type; }
		public String getInlineStepId() { return inline; }
		public String getReferencedStepId() { return ref; }
		public List<IProcessStepTransition> getOutboundStepTransitions() { return out; }

		public IProcessStepView getProcessStepView() {
			if (icon == null)
				return null;
			final ProcessStepIcon i = new ProcessStepIcon(icon);
			return () -> i;
		}
	}

	private static final class Trans implements IProcessStepTransition {
		final Step from, to;
		final int level;

		Trans(Step from, Step to, int level) {
			this.from = from;
			this.to = to;
			this.level = level;
		}

		public IProcessStep getSourceStep() { return from; }
		public IProcessStep getTargetStep() { return to; }
		public int getLevelChange() { return level; }
	}
}
