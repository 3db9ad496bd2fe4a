/*
 * A plain bean of six fields, filled through its setters and read through its getters, with no
 * checks and no derived values; in GridServiceTest a job's status carries one, with exited set and
 * exit status 3 for a job that exits, and signaled set with "SIGTERM" for one that is terminated.
 */
package com.zalvevio.grid.model;

/**
 * How a finished job ended, as the DRMAA wait reported it. Strings start empty.
 */
public class GridJobInfo {
	private String jobId;
	private boolean exited;
	private int exitStatus;
	private boolean signaled;
	private String terminatingSignal;
	private boolean aborted;

	public GridJobInfo() {
		jobId = "";
		terminatingSignal = "";
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public boolean isExited() {
		return exited;
	}

	public void setExited(boolean exited) {
		this.exited = exited;
	}

	public int getExitStatus() {
		return exitStatus;
	}

	public void setExitStatus(int exitStatus) {
		this.exitStatus = exitStatus;
	}

	public boolean isSignaled() {
		return signaled;
	}

	public void setSignaled(boolean signaled) {
		this.signaled = signaled;
	}

	public String getTerminatingSignal() {
		return terminatingSignal;
	}

	public void setTerminatingSignal(String terminatingSignal) {
		this.terminatingSignal = terminatingSignal;
	}

	public boolean isAborted() {
		return aborted;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	@Override
	public String toString() {
		// Prints all six fields in declaration order; an unset signal prints as nothing after its
		// equals sign, because the constructor starts it empty rather than null.
		return "GridJobInfo [jobId=" + jobId + ", exited=" + exited + ", exitStatus=" + exitStatus + ", signaled="
				+ signaled + ", terminatingSignal=" + terminatingSignal + ", aborted=" + aborted + "]";
	}
}
