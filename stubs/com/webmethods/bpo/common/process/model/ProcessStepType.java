// Stand-in for the process engine's model API: the type of a step, by its TYPE code in the step
// definition table.
package com.webmethods.bpo.common.process.model;

public final class ProcessStepType {
	private final byte code;

	public ProcessStepType(byte code) {
		this.code = code;
	}

	public byte getOrdinalValue() {
		return code;
	}

	public String toString() {
		return "ProcessStepType(" + code + ")";
	}
}
