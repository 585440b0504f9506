// Stand-in for the process engine's model view API: the icon image of a step.
package com.webmethods.bpo.common.process.model.view;

public class ProcessStepIcon {
	private final byte[] icon;

	public ProcessStepIcon(byte[] icon) {
		this.icon = icon;
	}

	public byte[] getIcon() {
		return icon;
	}
}
