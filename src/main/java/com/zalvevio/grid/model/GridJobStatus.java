/*
 * Pairs a job state with a GridJobInfo; the nested enum gives each state a readable description
 * and a numeric id.
 */
package com.zalvevio.grid.model;

public class GridJobStatus {
	
	/**
	 * Ids fall into groups by multiples of 16: 16 to 19 are queued states, 32 to 34 running or
	 * suspended, 48 done and 64 failed, with 0 when the state is unknown.
	 */
	public enum JobStatus {
		UNDETERMINED ("status cannot be determined", 0),
		QUEUED_ACTIVE ("queued and active", 16),
		SYSTEM_ON_HOLD ("queued and in system hold", 17),
		USER_ON_HOLD ("queued and in user hold", 18),
		USER_SYSTEM_ON_HOLD ("queued and in user and system hold", 19),
		RUNNING ("running", 32),
		SYSTEM_SUSPENDED ("system suspended", 33),
		USER_SUSPENDED ("user suspended", 34),
		DONE ("finished normally", 48),
		FAILED ("finished, but failed.", 64);
		
		public String description;
		public int statusId;
		
		private JobStatus (String description, int statusId)
		{
			this.description = description;
			this.statusId = statusId;			
		}
	}
	
	private JobStatus jobStatus;	
	private GridJobInfo jobInfo;
	
	/**
	 * jobStatus stays null until set, so toString prints jobStatus=null for a fresh instance.
	 */
	public GridJobStatus()
	{
		jobInfo = new GridJobInfo();
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public GridJobInfo getJobInfo() {
		return jobInfo;
	}
	
	public void setJobInfo(GridJobInfo jobInfo)
	{
		this.jobInfo = jobInfo;
	}

	@Override
	public String toString() {
		return "GridJobStatus [jobStatus=" + jobStatus + ", jobInfo="
				+ jobInfo + "]";
	}
}
