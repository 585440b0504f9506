// Stand-in for the runtime repository's model definition step kind UserTask.
package com.wm.app.dbo.model.definition;

public class UserTask extends RunnableStep {
	private String taskTypeId;

	public String getTaskTypeId() {
		return taskTypeId;
	}

	public void setTaskTypeId(String taskTypeId) {
		this.taskTypeId = taskTypeId;
	}
}
