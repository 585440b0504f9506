package com.wm.monitor.db.querygeneration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class: CriteriaSet.java
 * Package: com.wm.monitor.db.querygeneration.CriteriaSet
 * A group of criteria and nested sets, written in parentheses and joined by the set's operator:
 * 1 AND (the default), 2 OR. An empty set is left out of the SQL. A set is held once: adding the
 * same set again changes nothing.
 */
public class CriteriaSet {
	private static final int AND = 1;
	private static final int OR = 2;

	private int operator = AND;
	private final List<Object> criteria = new ArrayList<Object>();

	public void setOperator(int operator) {
		if (operator != AND && operator != OR)
			throw new QueryGenerationException("Not a criteria set operator: " + operator);
		this.operator = operator;
	}

	public void addCriterion(Object left, String operator, Object value) {
		criteria.add(new Criterion(left, operator, value));
	}

	public void addCriteria(CriteriaSet set) {
		if (set != this && !criteria.contains(set))
			criteria.add(set);
	}

	public int getCriteriaSize() {
		return criteria.size();
	}

	void addTables(List<Table> tables) {
		for (Object c : criteria) {
			if (c instanceof Criterion)
				((Criterion) c).addTables(tables);
			else
				((CriteriaSet) c).addTables(tables);
		}
	}

	String toSQL(Set<Table> scope) {
		StringBuilder sb = new StringBuilder();
		for (Object c : criteria) {
			String s = c instanceof Criterion ? ((Criterion) c).toSQL(scope) : ((CriteriaSet) c).toSQL(scope);
			if (s.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(operator == OR ? " OR " : " AND ");
			sb.append(s);
		}
		return sb.length() == 0 ? "" : "(" + sb + ")";
	}

	public String toString() {
		return toSQL(new HashSet<Table>());
	}
}
