/*
 * Mutable bean of string settings for a grid job, plus the GridId it belongs to; each accessor
 * reads or writes its field directly, with no checks.
 */
package com.zalvevio.grid.model;

/**
 * GridJobPreset represents a preset used by the grid system.
 */
public class GridJobPreset {	
	private String jobName;
	private String gridExecutablePath;
	private String nativeSpecification;
	private String jobCategory;
	private String gridSharedWorkDir;
	private GridId gridId;
	
	/**
	 * Each string field starts empty, not null, so callers can use it at once; gridId alone stays
	 * null until it is set.
	 */
	public GridJobPreset() { 
		jobName = ""; 
		gridExecutablePath = ""; 
		nativeSpecification = "";
		jobCategory = "";
		gridSharedWorkDir = "";
	}

	public String getGridExecutablePath() {
		return gridExecutablePath;
	}
	
	public void setGridExecutablePath(String gridExecutablePath) {
		this.gridExecutablePath = gridExecutablePath;
	}
	
	public String getNativeSpecification() {
		return nativeSpecification;
	}
	
	public void setNativeSpecification(String nativeSpecification) {
		this.nativeSpecification = nativeSpecification;
	}
	
	public String getJobCategory() {
		return jobCategory;
	}
	
	public void setJobCategory(String category) {
		this.jobCategory = category;
	}
	
	public String getGridSharedWorkDir() {
		return gridSharedWorkDir;
	}
	
	public void setGridSharedWorkDir(String gridSharedWorkDir) {
		this.gridSharedWorkDir = gridSharedWorkDir;
	}

	public GridId getGridId() {
		return gridId;
	}
	
	/**
	 * The GridId is kept by reference, so a later setType or setLibraryPath on it also changes
	 * this preset's grid identity.
	 */
	public void setGridId(GridId gridId) {
		this.gridId = gridId;
	}
	
	public String getJobName() {
		return jobName;
	}
	
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

}
