package com.wm.monitor.db.querygeneration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class: Query.java
 * Package: com.wm.monitor.db.querygeneration.Query
 * A SELECT statement. toString gives its SQL text:
 * SELECT [DISTINCT] list  FROM tables  WHERE criteria  ORDER BY columns
 * (two blanks before each clause, one blank at the end). The FROM list holds the tables added
 * with addFromTable and the tables of the columns used in the query; in a subquery the tables
 * of the enclosing query are not repeated, so a column of the outer query correlates. Where
 * criteria are joined by AND in the order they were added, so the ? placeholders stand in that
 * order.
 */
public class Query {
	private boolean distinct = false;
	private final List<Object> select = new ArrayList<Object>();
	private final List<Table> from = new ArrayList<Table>();
	private final List<Object> where = new ArrayList<Object>();
	private final List<Column> orderBy = new ArrayList<Column>();
	private final List<Boolean> descending = new ArrayList<Boolean>();

	public Query() {
	}

	public Query(Column[] columns) {
		for (int i = 0; i < columns.length; i++)
			addSelectColumn(columns[i]);
	}

	public void setQueryDistinct() {
		distinct = true;
	}

	public void addSelectColumn(Column column) {
		select.add(column);
	}

	public void addSelectColumn(Table table, String name) {
		select.add(new Column(table, name));
	}

	public void addSelectFunction(Function function) {
		select.add(function);
	}

	/** Selects e.g. MAX(t3.DEPLOYMENTVERSION). */
	public void addSelectFunction(String name, Column column) {
		select.add(new Function(name, column));
	}

	public void addFromTable(Table table) {
		addTable(from, table);
	}

	public void addWhereCriterion(Criterion criterion) {
		where.add(criterion);
	}

	public void addWhereCriterion(Object left, String operator, Object value) {
		where.add(new Criterion(left, operator, value));
	}

	public void addWhereCriteria(CriteriaSet set) {
		where.add(set);
	}

	/** order 0 sorts ascending, 1 descending. */
	public void addOrderByColumn(Column column, int order) {
		if (order != 0 && order != 1)
			throw new QueryGenerationException("Not a sort order: " + order);
		orderBy.add(column);
		descending.add(Boolean.valueOf(order == 1));
	}

	/** Adds the table of a Table, Column or Function to the list, once. */
	static void addTable(List<Table> tables, Object o) {
		Table t = null;
		if (o instanceof Table)
			t = (Table) o;
		else if (o instanceof Column)
			t = ((Column) o).getTable();
		else if (o instanceof Function)
			t = ((Function) o).getTable();
		if (t != null && !tables.contains(t))
			tables.add(t);
	}

	/** The SQL text without the closing blank; outer holds the tables of the enclosing queries. */
	String toSQL(Set<Table> outer) {
		List<Table> used = new ArrayList<Table>();
		for (Object o : select)
			addTable(used, o);
		for (Object o : where) {
			if (o instanceof Criterion)
				((Criterion) o).addTables(used);
			else
				((CriteriaSet) o).addTables(used);
		}
		for (Column c : orderBy)
			addTable(used, c);
		List<Table> tables = new ArrayList<Table>(from);
		for (Table t : used) {
			if (!outer.contains(t))
				addTable(tables, t);
		}
		Set<Table> scope = new HashSet<Table>(outer);
		scope.addAll(tables);

		StringBuilder sb = new StringBuilder("SELECT ");
		if (distinct)
			sb.append("DISTINCT ");
		if (select.isEmpty())
			sb.append('*');
		for (int i = 0; i < select.size(); i++) {
			Object o = select.get(i);
			if (i > 0)
				sb.append(", ");
			sb.append(o instanceof Column ? ((Column) o).toSelectString() : o.toString());
		}
		if (!tables.isEmpty()) {
			sb.append("  FROM ");
			for (int i = 0; i < tables.size(); i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(tables.get(i));
			}
		}
		StringBuilder w = new StringBuilder();
		for (Object o : where) {
			String s = o instanceof Criterion ? ((Criterion) o).toSQL(scope) : ((CriteriaSet) o).toSQL(scope);
			if (s.length() == 0)
				continue;
			if (w.length() > 0)
				w.append(" AND ");
			w.append(s);
		}
		if (w.length() > 0)
			sb.append("  WHERE ").append(w);
		for (int i = 0; i < orderBy.size(); i++) {
			sb.append(i == 0 ? "  ORDER BY " : ", ");
			sb.append(orderBy.get(i)).append(descending.get(i).booleanValue() ? " DESC" : " ASC");
		}
		return sb.toString();
	}

	public String toString() {
		return toSQL(new HashSet<Table>()) + " ";
	}
}
