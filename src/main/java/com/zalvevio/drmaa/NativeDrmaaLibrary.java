/*
 * Declares the native DRMAA C functions as a JNA Library interface, together with the return
 * codes, attribute names and other string constants that go with them. SessionImpl loads it
 * through Native.loadLibrary and calls the methods directly. JNA binds each method to the native
 * symbol of the same name, so renaming a method breaks the binding. String results come back
 * through caller-supplied byte arrays paired with their length, and the int each wrapper gets back
 * is a status code that it passes to NativeDrmaaHelper.convertError.
 */
package com.zalvevio.drmaa;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

interface NativeDrmaaLibrary extends Library {

	/**
	 * Sizes of the byte arrays the wrappers allocate for error text and string results; the length
	 * passed alongside each array is what bounds the native write.
	 */
	int ERROR_BUFFER_SIZE = 1024;
	int OUTPUT_BUFFER_SIZE = 1024;

	// error codes for DRMAA functions
	int DRMAA_OK = 0;
	/**
	 * These values must equal the codes the native library returns, because convertError switches
	 * on them to pick an exception.
	 */
	int DRMAA_ERRNO_INTERNAL_ERROR = 1;
	int DRMAA_ERRNO_DRM_COMMUNICATION_FAILURE = 2;
	int DRMAA_ERRNO_AUTH_FAILURE = 3;
	int DRMAA_ERRNO_INVALID_ARGUMENT = 4;
	int DRMAA_ERRNO_NO_ACTIVE_SESSION = 5;
	int DRMAA_ERRNO_NO_MEMORY = 6;
	int DRMAA_ERRNO_INVALID_CONTACT_STRING = 7;
	int DRMAA_ERRNO_DEFAULT_CONTACT_STRING_ERROR = 8;
	int DRMAA_ERRNO_DRMS_INIT_FAILED = 10;
	int DRMAA_ERRNO_ALREADY_ACTIVE_SESSION = 11;
	int DRMAA_ERRNO_DRMS_EXIT_ERROR = 12;
	int DRMAA_ERRNO_INVALID_ATTRIBUTE_FORMAT = 13;
	int DRMAA_ERRNO_INVALID_ATTRIBUTE_VALUE = 14;
	int DRMAA_ERRNO_CONFLICTING_ATTRIBUTE_VALUES = 15;
	int DRMAA_ERRNO_TRY_LATER = 16;
	int DRMAA_ERRNO_DENIED_BY_DRM = 17;
	int DRMAA_ERRNO_INVALID_JOB = 18;
	int DRMAA_ERRNO_RESUME_INCONSISTENT_STATE = 19;
	int DRMAA_ERRNO_SUSPEND_INCONSISTENT_STATE = 20;
	int DRMAA_ERRNO_HOLD_INCONSISTENT_STATE = 21;
	int DRMAA_ERRNO_RELEASE_INCONSISTENT_STATE = 22;
	int DRMAA_ERRNO_EXIT_TIMEOUT = 23;
	int DRMAA_ERRNO_NO_RUSAGE = 24;

	// DRMAA attribute names
	String DRMAA_BLOCK_EMAIL = "drmaa_block_email";
	/**
	 * Attribute names are sent unchanged as the name argument of drmaa_set_attribute or
	 * drmaa_set_vector_attribute; the drmaa_v_ ones, such as DRMAA_V_ARGV and DRMAA_V_ENV in
	 * SimpleJobTemplateImpl, go through the vector call.
	 */
	String DRMAA_DEADLINE_TIME = "drmaa_deadline_time";
	String DRMAA_DURATION_HLIMIT = "drmaa_duration_hlimit";
	String DRMAA_DURATION_SLIMIT = "drmaa_duration_slimit";
	String DRMAA_ERROR_PATH = "drmaa_error_path";
	String DRMAA_INPUT_PATH = "drmaa_input_path";
	String DRMAA_JOB_CATEGORY = "drmaa_job_category";
	String DRMAA_JOB_NAME = "drmaa_job_name";
	String DRMAA_JOIN_FILES = "drmaa_join_files";
	String DRMAA_JS_STATE = "drmaa_js_state";
	String DRMAA_NATIVE_SPECIFICATION = "drmaa_native_specification";
	String DRMAA_OUTPUT_PATH = "drmaa_output_path";
	String DRMAA_REMOTE_COMMAND = "drmaa_remote_command";
	String DRMAA_START_TIME = "drmaa_start_time";
	String DRMAA_TRANSFER_FILES = "drmaa_transfer_files";
	String DRMAA_V_ARGV = "drmaa_v_argv";
	String DRMAA_V_EMAIL = "drmaa_v_email";
	String DRMAA_V_ENV = "drmaa_v_env";
	String DRMAA_WCT_HLIMIT = "drmaa_wct_hlimit";
	String DRMAA_WCT_SLIMIT = "drmaa_wct_slimit";
	String DRMAA_WD = "drmaa_wd";

	// DRMAA submission states
	String DRMAA_SUBMISSION_STATE_ACTIVE = "drmaa_active";
	/**
	 * Values the DRMAA standard defines for the DRMAA_JS_STATE attribute.
	 */
	String DRMAA_SUBMISSION_STATE_HOLD = "drmaa_hold";

	// DRMAA placeholders
	String DRMAA_PLACEHOLDER_HD = "$drmaa_hd_ph$";
	/**
	 * Placeholder tokens that DRMAA lets path values contain, for the DRM to substitute when the
	 * job runs.
	 */
	String DRMAA_PLACEHOLDER_WD = "$drmaa_wd_ph$";
	String DRMAA_PLACEHOLDER_INCR = "$drmaa_incr_ph$";

	int drmaa_get_contact(byte[] contact, int contactLength, byte[] errorDiagnosis, int errorLength);

	/**
	 * contactString is a Java String, which JNA converts to a NUL-terminated C string for the
	 * call.
	 */
	int drmaa_init(String contactString, byte[] errorDiagnosis, int errorLength);

	int drmaa_exit(byte[] errorDiagnosis, int errorLength);

	int drmaa_get_DRMAA_implementation(byte[] implementation, int implementationLength, byte[] errorDiagnosis,
			int errorLength);

	/**
	 * Out values such as major and minor are written through IntByReference, and the wrappers read
	 * them with getValue only after convertError accepts the result.
	 */
	int drmaa_version(IntByReference major, IntByReference minor, byte[] errorDiagnosis, int errorLength);

	/**
	 * The new template comes back as an opaque pointer in jobTemplate; Java never dereferences it
	 * and only passes it back to the set, run and delete calls.
	 */
	int drmaa_allocate_job_template(PointerByReference jobTemplate, byte[] errorDiagnosis, int errorLength);

	int drmaa_set_attribute(Pointer jobTemplate, String name, String value, byte[] errorDiagnosis, int errorLength);

	int drmaa_get_attribute(Pointer jobTemplate, String name, byte[] value, int valueLength, byte[] errorDiagnosis,
			int errorLength);

	int drmaa_set_vector_attribute(Pointer jobTemplate, String name, String[] values, byte[] errorDiagnosis,
			int errorLength);

	int drmaa_run_job(byte[] jobId, int jobIdLength, Pointer jobTemplate, byte[] errorDiagnosis, int errorLength);

	int drmaa_delete_job_template(Pointer jobTemplate, byte[] errorDiagnosis, int errorLength);

	int drmaa_job_ps(String jobName, IntByReference programStatus, byte[] errorDiagnosis, int errorLength);

	/**
	 * timeout is a NativeLong because the C parameter is a long, whose width depends on the
	 * platform. stat receives the status word that the drmaa_w* functions later decode. rusage
	 * receives a handle that SessionImpl.wait frees with drmaa_release_attr_values.
	 */
	int drmaa_wait(String jobName, byte[] jobIdOut, int jobIdOutLength, IntByReference stat, NativeLong timeout,
			PointerByReference rusage, byte[] errorDiagnosis, int errorLength);

	int drmaa_wifexited(IntByReference exited, int stat, byte[] errorDiagnosis, int errorLength);

	int drmaa_wexitstatus(IntByReference exitStatus, int stat, byte[] errorDiagnosis, int errorLength);

	int drmaa_wifsignaled(IntByReference signaled, int stat, byte[] errorDiagnosis, int errorLength);

	int drmaa_wtermsig(byte[] terminationSignal, int terminationSignalLength, int stat, byte[] errorDiagnosis,
			int errorLength);

	int drmaa_wcoredump(IntByReference coreDumped, int stat, byte[] errorDiagnosis, int errorLength);

	int drmaa_wifaborted(IntByReference wasAborted, int stat, byte[] errorDiagnosis, int errorLength);

	int drmaa_control(String jobName, int operation, byte[] errorDiagnosis, int errorLength);

	int drmaa_get_DRM_system(byte[] drmSystem, int drmSystemLength, byte[] errorDiagnosis, int errorLength);

	/**
	 * The only void method: it frees the rusage handle and returns no status code, so there is
	 * nothing to convert.
	 */
	void drmaa_release_attr_values(Pointer rusage);
}
