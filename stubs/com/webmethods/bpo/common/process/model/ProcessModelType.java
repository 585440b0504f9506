// Stand-in for the process engine's model API: the type of a process model, by its TYPE code in
// the process definition table (IPE is code 6).
package com.webmethods.bpo.common.process.model;

import java.util.HashMap;
import java.util.Map;

public final class ProcessModelType {
	private static final Map<Byte, ProcessModelType> TYPES = new HashMap<>();
	public static final ProcessModelType IPE = valueOf((byte) 6);

	private final Byte code;

	private ProcessModelType(byte code) {
		this.code = Byte.valueOf(code);
	}

	/** The type of a TYPE code; one instance per code. */
	public static synchronized ProcessModelType valueOf(byte code) {
		return TYPES.computeIfAbsent(Byte.valueOf(code), c -> new ProcessModelType(c.byteValue()));
	}

	public Byte getOrdinalValue() {
		return code;
	}

	public String toString() {
		return "ProcessModelType(" + code + ")";
	}
}
