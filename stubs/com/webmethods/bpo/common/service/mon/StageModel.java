// Stand-in for the portal's monitoring contract type StageModel (com.webmethods.bpo.common.service.mon):
// a plain holder of one stage of a process model version and its start and end milestones.
package com.webmethods.bpo.common.service.mon;

public class StageModel {
	private String modelId;
	private String modelVersion;
	private int deploymentVersion;
	private String stageId;
	private String stageName;
	private String description;
	private int type;
	private int condition;
	private long duration;
	private int stopTracking;
	private String startMilestoneId;
	private String startMilestoneName;
	private int startMilestoneType;
	private String startMilestoneStepId;
	private int startMilestoneState;
	private String endMilestoneId;
	private String endMilestoneName;
	private int endMilestoneType;
	private String endMilestoneStepId;
	private int endMilestoneState;

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public int getDeploymentVersion() {
		return deploymentVersion;
	}

	public void setDeploymentVersion(int deploymentVersion) {
		this.deploymentVersion = deploymentVersion;
	}

	public String getStageId() {
		return stageId;
	}

	public void setStageId(String stageId) {
		this.stageId = stageId;
	}

	public String getStageName() {
		return stageName;
	}

	public void setStageName(String stageName) {
		this.stageName = stageName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCondition() {
		return condition;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getStopTracking() {
		return stopTracking;
	}

	public void setStopTracking(int stopTracking) {
		this.stopTracking = stopTracking;
	}

	public String getStartMilestoneId() {
		return startMilestoneId;
	}

	public void setStartMilestoneId(String startMilestoneId) {
		this.startMilestoneId = startMilestoneId;
	}

	public String getStartMilestoneName() {
		return startMilestoneName;
	}

	public void setStartMilestoneName(String startMilestoneName) {
		this.startMilestoneName = startMilestoneName;
	}

	public int getStartMilestoneType() {
		return startMilestoneType;
	}

	public void setStartMilestoneType(int startMilestoneType) {
		this.startMilestoneType = startMilestoneType;
	}

	public String getStartMilestoneStepId() {
		return startMilestoneStepId;
	}

	public void setStartMilestoneStepId(String startMilestoneStepId) {
		this.startMilestoneStepId = startMilestoneStepId;
	}

	public int getStartMilestoneState() {
		return startMilestoneState;
	}

	public void setStartMilestoneState(int startMilestoneState) {
		this.startMilestoneState = startMilestoneState;
	}

	public String getEndMilestoneId() {
		return endMilestoneId;
	}

	public void setEndMilestoneId(String endMilestoneId) {
		this.endMilestoneId = endMilestoneId;
	}

	public String getEndMilestoneName() {
		return endMilestoneName;
	}

	public void setEndMilestoneName(String endMilestoneName) {
		this.endMilestoneName = endMilestoneName;
	}

	public int getEndMilestoneType() {
		return endMilestoneType;
	}

	public void setEndMilestoneType(int endMilestoneType) {
		this.endMilestoneType = endMilestoneType;
	}

	public String getEndMilestoneStepId() {
		return endMilestoneStepId;
	}

	public void setEndMilestoneStepId(String endMilestoneStepId) {
		this.endMilestoneStepId = endMilestoneStepId;
	}

	public int getEndMilestoneState() {
		return endMilestoneState;
	}

	public void setEndMilestoneState(int endMilestoneState) {
		this.endMilestoneState = endMilestoneState;
	}
}
