/* Stand-in for the DRMAA 1.0 Java API (org.ggf.drmaa), written in the form this project calls it. */
package org.ggf.drmaa;

import java.util.Map;

public interface JobInfo {
	String getJobId() throws DrmaaException;

	Map<String, String> getResourceUsage() throws DrmaaException;

	boolean hasExited() throws DrmaaException;

	int getExitStatus() throws DrmaaException;

	boolean hasSignaled() throws DrmaaException;

	String getTerminatingSignal() throws DrmaaException;

	boolean hasCoreDump() throws DrmaaException;

	boolean wasAborted() throws DrmaaException;
}
