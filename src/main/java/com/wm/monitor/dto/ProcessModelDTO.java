/*
 * Builds a per-version summary of a process model from one database row: identifiers, enabled
 * flags, instance counts by state, a health message chosen by comparing the total with a
 * threshold, and the model image fetched through ModelImageDAOImpl. The copy constructor turns one
 * such row into an aggregate whose versions list starts with that row, and addToInstancesCount
 * then folds the counters of further rows into it. toString prints the version list, so nested
 * summaries appear inside the aggregate's text.
 */
package com.wm.monitor.dto;

import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.ModelImageDAO;
import com.wm.monitor.daoimpl.ModelImageDAOImpl;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProcessModelDTO {

    private String modelId;
    private String modelName;
    private String modelVersion;
    private Boolean executionEnabled;
    private Boolean trackingEnabled;
    private Integer totalInstances;
    private Integer runningInstances;
    private Integer erroredInstances;
    private String imageStream;
    private String healthIndicator;
    /**
     * Created lazily by getVersions, so callers can add to it without a null check; setVersions
     * may store null again, and the next getVersions call replaces it with a fresh empty list.
     */
    private List<ProcessModelDTO> versions;
    private ProcessImageDTO imageInfo;
    private Integer deploymentVersion;
    private Integer completedInstances;
    private Integer otherInstances;


    public List<ProcessModelDTO> getVersions() {
        if (versions == null) {
            versions = new ArrayList<ProcessModelDTO>();
        }
        return versions;
    }

    public void setVersions(List<ProcessModelDTO> versions) {
        this.versions = versions;
    }

    /**
     * Reads every column by name, so the query feeding it must supply all of them, and a missing
     * column fails with SQLException. The constructor also runs a DAO lookup for the image, so
     * each row built costs one extra call.
     */
    public ProcessModelDTO(ResultSet rs) throws SQLException, MonitorException, IOException{
        setModelId(rs.getString("MODELID"));
        setModelName(rs.getString("PROCESSLABEL"));
        setModelVersion(rs.getString("MODELVERSION"));
        // Only a stored value of exactly 1 counts as enabled; 0, 2 or SQL NULL (which getInt reads
        // as 0) all give false.
        setExecutionEnabled(rs.getInt("EXECUTION_ENABLED") == 1 ? true : false);
        setTrackingEnabled(rs.getInt("TRACKINGENABLED") == 1 ? true : false);
        // getInt returns 0 for SQL NULL, so every counter is non-null after this constructor,
        // which addToInstancesCount relies on when it unboxes them.
        setTotalInstances(rs.getInt("TOTALINSTANCES"));
        setRunningInstances(rs.getInt("RUNNINGINSTANCES"));
        setErroredInstances(rs.getInt("FAILEDINSTANCES"));
        
        setCompletedInstances(rs.getInt("COMPLETEDINSTANCES"));
        setOtherInstances(rs.getInt("OTHERINSTANCES"));

        // Under the same NULL rule a missing threshold reads as 0, which puts any positive total
        // into the top band below.
        int numberThreshold = rs.getInt("THRESHOLD_NUMBER");

        String totalInstances = "";
        try {             		
            totalInstances = getTotalInstances().toString();
        } catch (NumberFormatException e) {            
            totalInstances = "";
        }

        String numThreshold = "";
        try {
            numThreshold = "" + Integer.toString(numberThreshold);
        } catch (NumberFormatException e) {
            numThreshold = "";
        }

        // Both values are passed as message arguments to whichever of the three message codes is
        // chosen.
        Object[] strings = {totalInstances, numThreshold};
        // Health indicator depends on how close the instance count is to the threshold
        setHealthIndicator(PkgUtil.msg(3000,strings));
        // The divisions are integer divisions done before Math.ceil, so the bounds are whole
        // numbers: with threshold 100 they are 25 and 75, a total of 50 gives 3001, 80 gives 3002,
        // and totals of exactly 25, exactly 75 or below 25 keep 3000. With threshold 10 the bounds
        // are 2 and 6.
        if (getTotalInstances() > Math.ceil(numberThreshold / 4) && getTotalInstances() < Math.ceil(numberThreshold / 4 * 3)) {
            setHealthIndicator(PkgUtil.msg(3001,strings));
        } else if (getTotalInstances() > Math.ceil(numberThreshold / 4 * 3)) {
            setHealthIndicator(PkgUtil.msg(3002,strings));
        }
        setDeploymentVersion(rs.getInt("DEPLOYMENTVERSION"));
        

        // A new DAO is created for each row; if it finds no image for this id and version,
        // imageInfo stays null.
        ModelImageDAO modelImage=new ModelImageDAOImpl();
        ProcessImageDTO imageDTO = modelImage.getImageDataByModelVersion(getModelId(),getModelVersion());
        if (imageDTO != null) {
            setImageInfo(imageDTO);
        }
    }

    /**
     * Copies the source's fields except modelVersion and imageStream, so the aggregate has no
     * single version of its own; the source object itself, not a copy, becomes the first entry in
     * versions.
     */
    public ProcessModelDTO(ProcessModelDTO pma) {
        modelId = pma.modelId;
        modelName = pma.modelName;
        totalInstances = pma.totalInstances;
        runningInstances = pma.runningInstances;
        erroredInstances = pma.erroredInstances;
        completedInstances = pma.completedInstances;
        otherInstances = pma.otherInstances;
        executionEnabled = pma.executionEnabled;
        healthIndicator = pma.healthIndicator;
        imageInfo = pma.imageInfo;
        deploymentVersion = pma.deploymentVersion;
        trackingEnabled = pma.trackingEnabled;

        getVersions().add(pma);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Calls getVersions rather than reading the field, so printing also creates the empty list
        // when none existed; each entry is printed through its own toString.
        sb.append("[\nmodelId = " + modelId + " ; modelVersion = " + modelVersion + " ; totalInstances = " + totalInstances + "\n\t Version = " + getVersions() + "\n]");
        return sb.toString();
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public Boolean getExecutionEnabled() {
        return executionEnabled;
    }

    public void setExecutionEnabled(Boolean executionEnabled) {
        this.executionEnabled = executionEnabled;
    }

    public Boolean getTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(Boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public Integer getTotalInstances() {
        return totalInstances;
    }

    public void setTotalInstances(Integer totalInstances) {
        this.totalInstances = totalInstances;
    }

    public Integer getRunningInstances() {
        return runningInstances;
    }

    public void setRunningInstances(Integer runningInstances) {
        this.runningInstances = runningInstances;
    }

    public Integer getErroredInstances() {
        return erroredInstances;
    }

    public void setErroredInstances(Integer erroredInstances) {
        this.erroredInstances = erroredInstances;
    }

    public String getImageStream() {
        return imageStream;
    }

    public void setImageStream(String imageStream) {
        this.imageStream = imageStream;
    }

    public String getHealthIndicator() {
        return healthIndicator;
    }

    public void setHealthIndicator(String healthIndicator) {
        this.healthIndicator = healthIndicator;
    }

    public ProcessImageDTO getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ProcessImageDTO imageInfo) {
        this.imageInfo = imageInfo;
    }

    public Integer getDeploymentVersion() {
        return deploymentVersion;
    }

    public void setDeploymentVersion(Integer deploymentVersion) {
        this.deploymentVersion = deploymentVersion;
    }

    public Integer getCompletedInstances() {
        return completedInstances;
    }

    public void setCompletedInstances(Integer completedInstances) {
        this.completedInstances = completedInstances;
    }

    public Integer getOtherInstances() {
        return otherInstances;
    }

    public void setOtherInstances(Integer otherInstances) {
        this.otherInstances = otherInstances;
    }

    /**
     * Adds the other row's five counters into this object's. All ten values are unboxed and must
     * be non-null, which holds for objects built by the ResultSet constructor and for copies of
     * them. The health indicator is not recomputed when the totals change, and pma is not added to
     * versions here.
     */
    public void addToInstancesCount(ProcessModelDTO pma) {
        totalInstances += pma.totalInstances;
        runningInstances += pma.runningInstances;
        erroredInstances += pma.erroredInstances;
        completedInstances += pma.completedInstances;
        otherInstances += pma.otherInstances;
    }
}
