/* Stand-in for the DRMAA 1.0 Java API (org.ggf.drmaa), written in the form this project calls it. */
package org.ggf.drmaa;

public interface Session {
	/** drmaa_control's terminate action. */
	int TERMINATE = 4;
	/** drmaa_wait's timeout that waits until the job ends. */
	long TIMEOUT_WAIT_FOREVER = -1;

	void init(String contactString) throws DrmaaException;

	void exit() throws DrmaaException;

	String getContact() throws DrmaaException;

	Version getVersion() throws DrmaaException;

	JobTemplate createJobTemplate() throws DrmaaException;

	String runJob(JobTemplate jobTemplate) throws DrmaaException;

	void deleteJobTemplate(JobTemplate jobTemplate) throws DrmaaException;

	int getJobProgramStatus(String jobName) throws DrmaaException;

	JobInfo wait(String jobName, long timeout) throws DrmaaException;

	void control(String jobName, int operation) throws DrmaaException;

	String getDrmsInfo() throws DrmaaException;

	String getDrmaaImplementation() throws DrmaaException;
}
