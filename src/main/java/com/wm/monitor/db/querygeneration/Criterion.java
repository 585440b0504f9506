package com.wm.monitor.db.querygeneration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class: Criterion.java
 * Package: com.wm.monitor.db.querygeneration.Criterion
 * One condition: a Column or Function, an operator and a value. The value may be another Column
 * or Function (a join), a PSParameter (?), an InList, a Range (for BETWEEN), a Query (a
 * subquery in parentheses), or a value written as a literal (see Field). A null value with = or
 * != is written IS NULL / IS NOT NULL.
 */
public class Criterion {
	private static final String[] OPERATORS = { "=", "!=", "<>", "<", ">", "<=", ">=", "LIKE",
			"NOT LIKE", "IN", "NOT IN", "BETWEEN", "NOT BETWEEN" };

	private final Object left;
	private final String operator;
	private final Object value;

	public Criterion(Object left, String operator, Object value) {
		if (!(left instanceof Column) && !(left instanceof Function))
			throw new QueryGenerationException("Not a column or function: " + left);
		this.left = left;
		this.operator = checkOperator(operator);
		this.value = value;
	}

	private static String checkOperator(String operator) {
		if (operator != null) {
			String op = operator.trim().replaceAll("\\s+", " ").toUpperCase();
			for (int i = 0; i < OPERATORS.length; i++) {
				if (OPERATORS[i].equals(op))
					return op;
			}
		}
		throw new QueryGenerationException("Not an operator: " + operator);
	}

	/** Adds the tables of the columns of this criterion (not those of a subquery). */
	void addTables(List<Table> tables) {
		Query.addTable(tables, left);
		Query.addTable(tables, value);
	}

	/** The SQL text; scope holds the tables of the enclosing queries, for a subquery. */
	String toSQL(Set<Table> scope) {
		StringBuilder sb = new StringBuilder(left.toString()).append(' ');
		if (value == null && (operator.equals("=") || operator.equals("!=") || operator.equals("<>")))
			return sb.append(operator.equals("=") ? "IS NULL" : "IS NOT NULL").toString();
		sb.append(operator).append(' ');
		if (value instanceof Query)
			sb.append('(').append(((Query) value).toSQL(scope)).append(')');
		else if (value instanceof InList || value instanceof Range || value instanceof Column
				|| value instanceof Function)
			sb.append(value);
		else if (operator.endsWith("IN"))
			sb.append('(').append(Field.literal(value)).append(')');
		else
			sb.append(Field.literal(value));
		return sb.toString();
	}

	public String toString() {
		return toSQL(new HashSet<Table>());
	}
}
