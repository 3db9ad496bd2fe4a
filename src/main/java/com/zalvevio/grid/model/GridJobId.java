/*
 * Mutable bean pairing a grid identity with a job id string; the job id starts empty and the grid
 * id null.
 */
package com.zalvevio.grid.model;

public class GridJobId {
	private GridId gridId;
	private String jobId;
	
	public GridJobId() {
		jobId = "";
	}
	
	public GridId getGridId() {
		return gridId;
	}

	public void setGridId(GridId gridId) {
		this.gridId = gridId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
}
