/*
 * Builds a parameterised SQL query with the querygeneration classes and runs it on the
 * ProcessAudit alias against four rows inserted once. It checks that placeholders are bound in the
 * order their criteria were added. It also checks that the database type is looked up by alias.
 */
package com.wm.monitor.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.Field;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.QueryGenerationException;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.test.TestDatabase;
import java.sql.ResultSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryTest {
	@BeforeAll
	static void rows() throws Exception {
		TestDatabase.ensure();
		// Keys and statuses differ, so each criterion below picks distinct rows among q1 to q4.
		TestDatabase.execute("INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, PROCESSKEY, STATUS, AUDITTIMESTAMP) VALUES "
				+ "('q1', 'QA', 1, 10), ('q2', 'QA', 4, 20), ('q3', 'QB', 2, 30), ('q4', 'QC', 4, 40);");
	}

	@Test
	void builtQueryBindsParametersInTheOrderTheyWereAdded() throws Exception {
		Table t = new Table("PRA_PROCESS_RECENT");
		Column iid = new Column(t, "INSTANCEID"), key = new Column(t, "PROCESSKEY"), status = new Column(t, "STATUS");
		Query q = new Query();
		q.addSelectColumn(iid);
		InList keys = new InList();
		keys.addField(new Field(new PSParameter()));
		keys.addField(new Field(new PSParameter()));
		// The two IN placeholders come first, so they are bound as parameters 1 and 2.
		q.addWhereCriterion(key, "IN", keys);
		CriteriaSet either = new CriteriaSet();
		either.setOperator(2);
		either.addCriterion(status, "=", new PSParameter());
		either.addCriterion(iid, "=", new PSParameter());
		// The keys select q1, q2 and q3, and the set matches q2 (status 4) or q3 (by id). Getting
		// 2 rows shows that operator 2 joins the set's criteria with OR.
		q.addWhereCriteria(either);
		// The first row is q3, not q2, so direction 1 sorts descending.
		q.addOrderByColumn(iid, 1);
		ISPreparedStatement ps = new ISPreparedStatement(new ISDataSource("ProcessAudit"), q.toString());
		try {
			ps.setString(1, "QA");
			ps.setString(2, "QB");
			ps.setInt(3, 4);
			ps.setString(4, "q3");
			BasicList bl = new BasicList(ps.executeQuery());
			assertEquals(2, bl.getRowCount());
			bl.next();
			assertEquals("q3", bl.getRow()[bl.getIndex("INSTANCEID")]);
		} finally {
			ps.close();
		}
		// An operator outside the accepted ones is rejected when the criterion is added, before
		// any SQL is built.
		assertThrows(QueryGenerationException.class, () -> q.addWhereCriterion(key, "; DROP", "x"));
	}

	@Test
	void databaseTypeComesFromTheConnection() {
		int type = DbUtil.getDBTypeForAlias("ProcessAudit");
		assertNotEquals(2, type);
		assertNotEquals(5, type);
		// An alias with no data source gives -1.
		assertEquals(-1, DbUtil.getDBTypeForAlias("NoSuchAlias"));
	}
}
