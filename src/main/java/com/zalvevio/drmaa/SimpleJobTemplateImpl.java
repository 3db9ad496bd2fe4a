/*
 * Extends the library's SimpleJobTemplate so that its Java fields can be copied into a native job
 * template held by pointer. The pointer and the library handle come from
 * SessionImpl.createJobTemplate. updateNativeJobTemplate pushes the fields through the two private
 * setAttribute overloads, and SessionImpl.runJob calls it just before submitting, so the native
 * template only reflects the fields as of the last run.
 */
package com.zalvevio.drmaa;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.SimpleJobTemplate;

public class SimpleJobTemplateImpl extends SimpleJobTemplate {
	private final Pointer nativeJobTemplate;
	private final NativeDrmaaLibrary nativeLibrary;

	SimpleJobTemplateImpl(NativeDrmaaLibrary nativeLibrary, Pointer nativeJobTemplate) {
		this.nativeLibrary = nativeLibrary;
		this.nativeJobTemplate = nativeJobTemplate;
	}

	Pointer getNativeJobTemplate() {
		return nativeJobTemplate;
	}

	/**
	 * value must be non-null. An empty string is skipped, so the native attribute keeps whatever
	 * it held before.
	 */
	private void setAttribute(String name, String value) throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		if (value.equals("")) {
			return;
		}
		int res = nativeLibrary.drmaa_set_attribute(nativeJobTemplate, name, value, error_diagnosis,
				error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
	}

	/**
	 * An empty list is skipped in the same way; otherwise the list is copied into a String array,
	 * which JNA passes as a NULL-terminated char** vector.
	 */
	private void setAttribute(String name, List<String> values) throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		if (values.size() == 0) {
			return;
		}
		String[] valueArray = values.toArray(new String[0]);
		int res = nativeLibrary.drmaa_set_vector_attribute(nativeJobTemplate, name, valueArray, error_diagnosis,
				error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
	}

	public void updateNativeJobTemplate() throws DrmaaException {
		// The fields read here are the protected fields inherited from SimpleJobTemplate.
		setAttribute(NativeDrmaaLibrary.DRMAA_REMOTE_COMMAND, remoteCommand);
		// jobName must be set, and spaces become underscores. Example: "my long job name here" (21
		// chars) becomes "my_long_job_nam" (15).
		String shortJobName = jobName.replace(' ', '_');
		// job names longer than 15 characters are cut down to 15
		if (shortJobName.length() > 15) {
			shortJobName = shortJobName.substring(0, 15);
		}
		setAttribute(NativeDrmaaLibrary.DRMAA_JOB_NAME, shortJobName);

		setAttribute(NativeDrmaaLibrary.DRMAA_JOB_CATEGORY, jobCategory);
		setAttribute(NativeDrmaaLibrary.DRMAA_V_ARGV, args);
		setAttribute(NativeDrmaaLibrary.DRMAA_NATIVE_SPECIFICATION, nativeSpecification);
		setAttribute(NativeDrmaaLibrary.DRMAA_OUTPUT_PATH, outputPath);

		// Each environment entry becomes "key=value", for example key PATH with value /bin gives
		// "PATH=/bin". Order follows the map's key iteration, and an empty map sends nothing.
		List<String> env = new ArrayList<String>();
		Iterator<String> stringIter = jobEnvironment.keySet().iterator();
		while (stringIter.hasNext()) {
			String key = stringIter.next();
			String entry = key + "=" + jobEnvironment.get(key);
			env.add(entry);
		}
		setAttribute(NativeDrmaaLibrary.DRMAA_V_ENV, env);

	}

}
