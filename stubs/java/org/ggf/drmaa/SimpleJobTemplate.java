/* Stand-in for the DRMAA 1.0 Java API (org.ggf.drmaa), written in the form this project calls it. */
package org.ggf.drmaa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the attributes in fields; an attribute never set stays empty. */
public class SimpleJobTemplate implements JobTemplate {
	protected String remoteCommand = "";
	protected String jobName = "";
	protected String jobCategory = "";
	protected String nativeSpecification = "";
	protected String outputPath = "";
	protected List<String> args = new ArrayList<String>();
	protected Map<String, String> jobEnvironment = new HashMap<String, String>();

	public void setRemoteCommand(String remoteCommand) {
		this.remoteCommand = remoteCommand;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setNativeSpecification(String nativeSpecification) {
		this.nativeSpecification = nativeSpecification;
	}

	public void setJobCategory(String jobCategory) {
		this.jobCategory = jobCategory;
	}

	public void setArgs(List<String> args) {
		this.args = args;
	}

	public void setJobEnvironment(Map<String, String> jobEnvironment) {
		this.jobEnvironment = jobEnvironment;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
}
