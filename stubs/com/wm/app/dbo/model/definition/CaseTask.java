// Stand-in for the runtime repository's model definition step kind CaseTask.
package com.wm.app.dbo.model.definition;

public class CaseTask extends RunnableStep {
	private String caseTypeId;

	public String getCaseTypeId() {
		return caseTypeId;
	}

	public void setCaseTypeId(String caseTypeId) {
		this.caseTypeId = caseTypeId;
	}
}
