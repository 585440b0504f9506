package com.wm.monitor.db.querygeneration;

/**
 * Class: QueryGenerationException.java
 * Package: com.wm.monitor.db.querygeneration.QueryGenerationException
 * Raised when a query cannot be built from what it was given (an unknown operator, a date that
 * cannot be read). Unchecked, so building a query needs no try block.
 */
public class QueryGenerationException extends RuntimeException {

	public QueryGenerationException(String message) {
		super(message);
	}
}
