/* Stand-in for the DRMAA 1.0 Java API (org.ggf.drmaa), written in the form this project calls it. */
package org.ggf.drmaa;

import java.util.List;
import java.util.Map;

public interface JobTemplate {
	void setRemoteCommand(String remoteCommand) throws DrmaaException;

	void setJobName(String jobName) throws DrmaaException;

	void setNativeSpecification(String nativeSpecification) throws DrmaaException;

	void setJobCategory(String jobCategory) throws DrmaaException;

	void setArgs(List<String> args) throws DrmaaException;

	void setJobEnvironment(Map<String, String> jobEnvironment) throws DrmaaException;

	/** The path has the form [hostname]:path. */
	void setOutputPath(String outputPath) throws DrmaaException;
}
