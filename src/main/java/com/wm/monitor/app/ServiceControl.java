package com.wm.monitor.app;

import com.softwareag.net.IPAddressUtil;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.resubmit.ResubmitData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.AuditUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;

/**
 * ServiceControl (service resubmission for monitoring)
 */
public class ServiceControl implements Constants, TableConstants {

	// Constants
	private static final String LOCAL_RESUBMIT = "local"; // local resubmit

	/**
	 * Determines if a pipeline can be resubmitted, and resubmits it.
	 * 
	 * Resubmission is performed under the privilege
	 * "webm.func.priv.services.resubmit". If the user has the additional
	 * privilege "webm.func.priv.services.modify.resubmit", the service can be
	 * resubmitted with the given data. Otherwise the stored (original)
	 * pipeline is used in the resubmission.
	 */
	public static boolean resubmit(String cid, IData resubmissionData,
			String serverid) throws MonitorException {
		// Delegates with the privilege checks enforced; callers cannot bypass them through this
		// overload.
		return resubmit(cid, resubmissionData, serverid, false);
	}

	/**
	 * Determines if a pipeline can be resubmitted, and resubmits it.
	 * 
	 * Resubmission is performed under the privilege
	 * "webm.func.priv.services.resubmit". If the user has the additional
	 * privilege "webm.func.priv.services.modify.resubmit", the service can be
	 * resubmitted with the given data. Otherwise the stored (original)
	 * pipeline is used in the resubmission. Setting the bypass skips both
	 * privilege checks. If no data is given, the stored pipeline is used.
	 */
	public static boolean resubmit(String cid, IData resubmissionData,
			String serverid, boolean bypassCheck) throws MonitorException {

		boolean resubmitStatus = false;
		String username = com.wm.app.b2b.server.Service.getUser().getName();

		// check resubmission privileges
		String priv = "webm.func.priv.services.resubmit";
		// With bypassCheck set, the privilege lookup is skipped entirely, so the resubmittable
		// check below is the only gate.
		boolean can = (bypassCheck ? true : Permissions.isPrivilegeGranted(priv));
		// check the service can be resubmitted
		can = can && Service.isResubmittable(cid);
		if (can) {
			// check permission to alter input pipeline
			String modpriv = "webm.func.priv.services.modify.resubmit";
			boolean canMod = (bypassCheck ? true : Permissions.isPrivilegeGranted(modpriv));
			// Without the modify privilege, supplied data is silently replaced by the stored
			// pipeline rather than rejected.
			if (!canMod || resubmissionData == null)
				resubmissionData = Service.getPipeline(cid);
			// Returns false without throwing when the service is absent from the details table or
			// outside the user's service filter.
			if (rsb(cid, username, serverid, resubmissionData))
				resubmitStatus = true;
		}

		// return status
		return resubmitStatus;
	}

	/**
	 * Determines if a pipeline can be resubmitted, and resubmits it.
	 * 
	 * Resubmission is performed under the privilege
	 * "webm.func.priv.services.resubmit". If the user has the additional
	 * privilege "webm.func.priv.services.modify.resubmit", the given edits are
	 * applied to the stored pipeline before resubmission. Otherwise the
	 * unedited (original) pipeline is used in the resubmission.
	 */
	public static boolean resubmit(String cid, String resubmissionEdits,
			String serverid) throws MonitorException {
		// Delegates with the privilege checks enforced; callers cannot bypass them through this
		// overload.
		return resubmit(cid, resubmissionEdits, serverid, false);
	}

	/**
	 * Determines if a pipeline can be resubmitted, and resubmits it.
	 * 
	 * Resubmission is performed under the privilege
	 * "webm.func.priv.services.resubmit". If the user has the additional
	 * privilege "webm.func.priv.services.modify.resubmit", the given edits are
	 * applied to the stored pipeline before resubmission. Otherwise the
	 * unedited (original) pipeline is used in the resubmission. Setting the
	 * bypass skips both privilege checks.
	 */
	public static boolean resubmit(String cid, String resubmissionEdits,
			String serverid, boolean bypassCheck) throws MonitorException {
		boolean resubmitStatus = false;
		String username = com.wm.app.b2b.server.Service.getUser().getName();

		// check resubmission privileges
		String priv = "webm.func.priv.services.resubmit";
		boolean can = (bypassCheck ? true : Permissions.isPrivilegeGranted(priv));

		// check the service can be resubmitted
		can = can && Service.isResubmittable(cid);
		// Edits are always applied to a freshly loaded stored pipeline, never to caller-supplied
		// data.
		if (can) {
			// get input pipeline
			IData resubmissionData = Service.getPipeline(cid);

			// process edits
			String modpriv = "webm.func.priv.services.modify.resubmit";
			boolean canMod = (bypassCheck ? true : Permissions.isPrivilegeGranted(modpriv));
			// A null or empty edit string leaves the stored pipeline unchanged, which is the same
			// as a plain resubmit.
			if (canMod && resubmissionEdits != null
					&& resubmissionEdits.length() > 0)
				MonitorUtil.applyEdits(resubmissionData, resubmissionEdits);
			if (rsb(cid, username, serverid, resubmissionData))
				resubmitStatus = true;
		}

		// return status
		return resubmitStatus;
	}

	/**
	 * Resubmit helper: resubmits the given pipeline for the context ID via the
	 * matching remote alias, then publishes an audit and logs the resubmit.
	 */
	public static boolean rsb(String cid, String username, String serverid,
			IData resubmissionData) throws MonitorException {
		// resubmit helper
		boolean rsb = false;
		IDataCursor cResubmitPipe = null;
		try {
			// determine details
			ServiceAccess sac = new ServiceAccess();
			BasicList bl = sac.getDetails(cid);

			// get details if available
			if (bl.getRowCount() > 0) {
				// Only the first row is used if the details query returns several rows for the
				// context ID.
				bl.first();
				Object[] row = bl.getRow();
				String sname = (String) row[bl.getIndex("SERVICENAME")];

				// apply user filter
				List fa = Permissions.getFilterAllowance("User", username,
						"serviceFilter");
				// INCLUDEALL is a wildcard entry; otherwise the service name must appear literally
				// in the user's filter list.
				if (fa.contains("INCLUDEALL")
						|| fa.contains(sname)) {
					// determines root and parent cids
					String rcid = (String) row[bl.getIndex("ROOTCONTEXTID")];
					String pcid = (String) row[bl.getIndex("PARENTCONTEXTID")];

					// create resubmission data element
					String[] cidarr = new String[] { cid };
					IData systemData = Service.getSystemData(cid);
					ResubmitData resubmitData = new ResubmitData(cidarr,
							username, sname, resubmissionData, systemData);
					Object[] rd = new Object[] { resubmitData };

					// get server ID if not given
					if (serverid == null || serverid.length() == 0)
						serverid = (String) row[bl.getIndex("SERVERID")];

					// get server alias
					String alias = null;
					try {
						// Alias lookup pings every remote alias until one matches, so this call
						// can be slow when aliases are unreachable.
						alias = getRemoteAlias(serverid);
					} catch (Exception e) {
						throw new MonitorException(e);
					}

					// invoke resubmit (no return values.) of the document
					try {
						// resubmit
						IData resubmitPipe = IDataFactory.create();
						cResubmitPipe = resubmitPipe.getCursor();
						// The pipeline carries only the alias, the target service and the resubmit
						// data; remoteInvoke routes it to the alias.
						cResubmitPipe.insertAfter("$alias", alias);
						cResubmitPipe.insertAfter("$service",
								"wm.server.dispatcher:resubmit");
						cResubmitPipe.insertAfter("resubmissionData", rd);
						// The cursor is destroyed here and again in finally; both calls reach the
						// same cursor.
						cResubmitPipe.destroy();
						com.wm.app.b2b.server.Service.doInvoke(
								"wm.monitor.util", "remoteInvoke", resubmitPipe);
						// Success is recorded as soon as the invoke returns; a failure in the
						// audit or log steps still throws rather than returning false.
						rsb = true;

						// publish the audit of the resubmission
						String reqSvr = ServerAPI.getServerName() + ":" + ServerAPI.getCurrentPort();
						AuditUtil.publishAudit(rcid, pcid, cid, sname,
								username, reqSvr);

						// log the resubmission
						IData control = IDataFactory.create();
						ValuesEmulator.put(control, "contextID", cid);
						ValuesEmulator.put(control, "serverID", serverid);
						com.wm.app.b2b.server.Service.doInvoke(NSName.create("wm.monitor.pmControl:logServiceResubmit"), control);

					} catch (MonitorException e) {
						// Rethrown unchanged so that a MonitorException is not wrapped twice.
						throw e;
					} catch (Exception e) {
						throw new MonitorException(e);
					}
				}
			}
		} catch (SQLException e) {
			throw new MonitorException(e);
		} finally {
			if (cResubmitPipe != null)
				cResubmitPipe.destroy();
		}

		// return
		return rsb;
	}

	/**
	 * Given the host, port provided by the target service, compare it against
	 * reachable remote server aliases to see which alias matches. Falls back
	 * to the local alias if none matches.
	 */
	public static String getRemoteAlias(String server) throws MonitorException {
		// locals
		String alias = null;
		String alternateAlias = null;

		boolean notfound = true;
		IDataCursor cAliasList = null;
		IDataCursor cAliases = null;
		IDataCursor cAliasInfo = null;

		try {
			// parse the target server - MUST be host:port format
			int idx = server.indexOf(':');
			// A server string without ':' makes indexOf return -1, and substring then throws; the
			// outer catch wraps that error.
			String rsbhost = server.substring(0, idx);
			String rsbhostip = "";
			try {
				InetAddress ia = InetAddress.getByName(rsbhost);
				// If the name cannot be resolved, rsbhostip stays "" and only the literal
				// host:port comparison can match.
				rsbhostip = ia.getHostAddress();
			} catch (UnknownHostException e) {
				// ignore
			}
			String rsbport = server.substring(idx + 1);

			// debug
			Debug.logDebugPlus(5, 0, 120, "target " + server + ": " + rsbhost
					+ ", " + rsbhostip + ", " + rsbport);

			// locals
			String host = null;
			String hostip = null;
			String port = null;

			// create list-alias IData doc
			IData params = IDataFactory.create();

			// invoke the remote server list service
			IData aliasList = com.wm.app.b2b.server.Service.doInvoke(
					"wm.server.remote", "serverList", params);

			// extract servers IData doc
			cAliasList = aliasList.getCursor();
			if (cAliasList.first("servers")) {
				// extract each server IData doc
				IData aliases = (IData) cAliasList.getValue();
				cAliases = aliases.getCursor();
				// The do/while reads the first entry before calling next, so an empty servers list
				// is not guarded here.
				cAliases.first();
				do {
					// get fields of each aliasinfo doc
					IData aliasInfo = (IData) cAliases.getValue();
					cAliasInfo = aliasInfo.getCursor();

					// extract alias name
					if (cAliasInfo.first("alias"))
						alias = cAliasInfo.getValue().toString();

					// extract host and port
					if (cAliasInfo.first("host")) {
						host = (String) cAliasInfo.getValue();
						try {
							InetAddress ia = InetAddress.getByName(host);
							hostip = ia.getHostAddress();
						} catch (UnknownHostException e) {
							// An unresolvable alias host gets "", which would equal an unresolved
							// target IP, so the port then decides the match.
							hostip = "";
						}
					}
					if (cAliasInfo.first("port"))
						port = cAliasInfo.getValue().toString();
					// host and port are carried over from the previous alias when this one lacks
					// those keys.
					String svr = host + ":" + port;

					// debug
					Debug.logDebugPlus(5, 0, 120, "alias " + alias + ": "
							+ host + ", " + hostip + ", " + port);

					// create the remote alias info doc
					IData remotePing = IDataFactory.create();
					IDataCursor pingCursor = remotePing.getCursor();
					pingCursor.insertAfter("$alias", alias);
					pingCursor.insertAfter("$service", "wm.server:ping");
					pingCursor.destroy();
					try {
						// ping that server alias to determine if it's
						// reachable
						Debug.logDebugPlus(5, 0, 120,
								"Pinging alias " + alias + " to find its status");
						// Only aliases that answer the ping can be selected; an alias that fails
						// the ping is skipped even when its host and port match.
						com.wm.app.b2b.server.Service.doInvoke(
								"wm.monitor.util", "remoteInvoke", remotePing);
						Debug.logDebugPlus(5, 0, 120, "Server alias " + alias
								+ " ping successful");

						// at this point, compare host information
						if ((rsbhostip.equals(hostip) && rsbport.equals(port))
								|| server.equals(svr)) {
							alternateAlias = alias;
							notfound = false;
							break;
						}
					} catch (Exception e) {
						// ignore
						Debug.logDebugPlus(5, 0, 120,
								"Server alias " + alias + " not reachable");
					}
					cAliasInfo.destroy();
				} while (cAliases.next() && notfound);
				cAliases.destroy();

				// When a servers list exists but no alias matches, the result falls back to local
				// resubmission instead of failing.
				if (null == alternateAlias) {
					alternateAlias = LOCAL_RESUBMIT;
					notfound = false;
					Debug.logDebugPlus(5, 0, 120,
							"Resubmitting locally as remote aliases are not reachable");
				}
			}
			cAliasList.destroy();
		} catch (Exception e) {
			throw new MonitorException(e);
		} finally {
			if (cAliasList != null)
				cAliasList.destroy();
			if (cAliases != null)
				cAliases.destroy();
			if (cAliasInfo != null)
				cAliasInfo.destroy();
		}

		// This is reached only when the alias-list response has no servers key.
		if (notfound)
			throw new MonitorException(PkgUtil.msg(205, server));

		// debug
		Debug.logDebugPlus(5, 0, 120, "Server alias " + alias + " selected");

		return alternateAlias;
	}

	/**
	 * Finds the user and password of the remote alias whose host and port
	 * match the given server.
	 * 
	 * @param server host and port of the target server
	 * @return array of user and password
	 * @throws MonitorException if no matching alias with credentials is found
	 */
	public static String[] getAliasInfo(String server) throws MonitorException {
		// locals
		String host = null;
		String hostip = null;
		String port = null;
		String user = null;
		String pass = null;

		// Index 0 holds the user and index 1 the password.
		String[] result = new String[2];

		boolean notfound = true;

		// create list-alias IData doc
		IData params = IDataFactory.create();

		// split the target server into host and port
		final String[] splitHostAndPortString = IPAddressUtil
				.splitHostAndPortString(server);

		try {
			// parse the target server - MUST be host:port format
			String rsbhost = splitHostAndPortString[0];
			String rsbhostip = "";
			try {
				InetAddress ia = InetAddress.getByName(rsbhost);
				rsbhostip = ia.getHostAddress();
			} catch (UnknownHostException e) {
				// ignore
			}
			// Unlike getRemoteAlias, splitting is delegated to IPAddressUtil.
			String rsbport = splitHostAndPortString[1];

			// invoke the remote server aliases service
			IData aliasIData = com.wm.app.b2b.server.Service.doInvoke(
					"wm.server.remote", "getServerAliases", params);

			// extract servers IData doc
			IDataCursor aliasCursor = aliasIData.getCursor();

			if (aliasCursor.first("servers")) {
				String[] alias = (String[]) aliasCursor.getValue();

				// Compare each one ...
				for (int i = 0; i < alias.length && notfound; i++) {
					// create params with the alias
					IData aliasParams = IDataFactory.create();
					IDataCursor pcursor = aliasParams.getCursor();
					pcursor.insertAfter("alias", alias[i]);
					pcursor.destroy();

					// Retrieve the remote alias values
					IData aliasVals = com.wm.app.b2b.server.Service.doInvoke(
							"wm.server.remote", "getAliasValues", aliasParams);
					IDataCursor aliasValsCursor1 = aliasVals.getCursor();
					if (aliasValsCursor1.first("aliasValues")) {
						IData aliasRecord = (IData) aliasValsCursor1.getValue();

						if (aliasRecord != null) {
							IDataCursor aliasValsCursor = aliasRecord
									.getCursor();

							// Compare host and port
							if (aliasValsCursor.first("host")) {
								host = (String) aliasValsCursor.getValue();
								try {
									InetAddress ia = InetAddress
											.getByName(host);
									hostip = ia.getHostAddress();
								} catch (UnknownHostException e) {
									hostip = "";
								}
							}
							if (aliasValsCursor.first("port")) {
								// use toString because the port value is not always a String
								port = aliasValsCursor.getValue().toString();
							}

							// Built with IPAddressUtil so the string has the same form as the
							// server argument when the two are compared.
							String svr = IPAddressUtil.concatHostAndPortString(
									host, port);

							// at this point, compare host information
							if ((rsbhostip.equals(hostip) && rsbport
									.equals(port)) || server.equals(svr)) {
								// matching alias found - find user / pass
								// now.
								if (aliasValsCursor.first("user")) {
									user = (String) aliasValsCursor.getValue();
								}
								if (aliasValsCursor.first("pass")) {
									pass = (String) aliasValsCursor.getValue();
								}

								// A matching alias without both credentials does not end the
								// search; later aliases are still checked.
								if (user != null && pass != null) {
									result[0] = user;
									result[1] = pass;
									notfound = false;
								}
							}

							// Done. Clean up this cursor.
							aliasValsCursor.destroy();
						}
					}
					aliasValsCursor1.destroy();
				}
			}

			aliasCursor.destroy();

		} catch (Exception e) {
			throw new MonitorException(e);
		}

		// Throw exception here: couldn't find it.
		if (notfound)
			throw new MonitorException(PkgUtil.msg(205, server));

		return result;
	}
}
