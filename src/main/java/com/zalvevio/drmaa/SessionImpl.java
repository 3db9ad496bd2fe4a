/*
 * Implements the DRMAA Session interface by forwarding each call to the native library and
 * converting its return code with NativeDrmaaHelper.convertError. The library handle is loaded
 * once per instance and shared with every JobTemplate and JobInfo this session creates. The class
 * holds no state besides that handle, so any rule about call order (init before work, exit at the
 * end) is left to the native library's return codes.
 */
package com.zalvevio.drmaa;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.JobInfo;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.Session;
import org.ggf.drmaa.Version;

public class SessionImpl implements Session {
	private final NativeDrmaaLibrary nativeLibrary;

	/**
	 * Native.loadLibrary resolves driver as a library name, for example "drmaa".
	 * Native.synchronizedLibrary wraps the result so that calls through this handle run one at a
	 * time under a single lock.
	 */
	public SessionImpl(String driver) {
		nativeLibrary = (NativeDrmaaLibrary) Native.synchronizedLibrary(Native.loadLibrary(driver,
				NativeDrmaaLibrary.class));
	}

	public void init(String contactString) throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		int res = nativeLibrary.drmaa_init(contactString, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
	}

	public void exit() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		int res = nativeLibrary.drmaa_exit(error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);

	}

	/**
	 * String getters here share one shape: a fixed OUTPUT_BUFFER_SIZE buffer filled by the native
	 * call and decoded with Native.toString up to its first NUL byte.
	 */
	public String getContact() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		byte[] contact = new byte[NativeDrmaaLibrary.OUTPUT_BUFFER_SIZE];
		int res = nativeLibrary.drmaa_get_contact(contact, contact.length, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return Native.toString(contact);
	}

	/**
	 * Both numbers come from one native call, and the Version is built only after the return code
	 * passes.
	 */
	public Version getVersion() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		IntByReference majorRef = new IntByReference();
		IntByReference minorRef = new IntByReference();
		int res = nativeLibrary.drmaa_version(majorRef, minorRef, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return new Version(majorRef.getValue(), minorRef.getValue());
	}

	public JobTemplate createJobTemplate() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		PointerByReference ref = new PointerByReference();
		int res = nativeLibrary.drmaa_allocate_job_template(ref, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return new SimpleJobTemplateImpl(nativeLibrary, ref.getValue());

	}

	/**
	 * Only templates made by createJobTemplate work here, because any other JobTemplate fails the
	 * cast with ClassCastException. The Java fields are copied into the native template before
	 * submission, so edits made after createJobTemplate take effect at run time.
	 */
	public String runJob(JobTemplate jobTemplate) throws DrmaaException {
		SimpleJobTemplateImpl jt = (SimpleJobTemplateImpl) jobTemplate;
		byte[] jobId = new byte[NativeDrmaaLibrary.OUTPUT_BUFFER_SIZE];
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		jt.updateNativeJobTemplate();
		int res = nativeLibrary.drmaa_run_job(jobId, jobId.length, jt.getNativeJobTemplate(), error_diagnosis,
				error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return Native.toString(jobId);
	}

	/**
	 * Frees the native template through its pointer; the Java object still holds that pointer
	 * afterwards.
	 */
	public void deleteJobTemplate(JobTemplate jobTemplate) throws DrmaaException {
		SimpleJobTemplateImpl jt = (SimpleJobTemplateImpl) jobTemplate;
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		int res = nativeLibrary.drmaa_delete_job_template(jt.getNativeJobTemplate(), error_diagnosis,
				error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
	}

	/**
	 * The program status is returned exactly as the native side wrote it, with no mapping in Java.
	 */
	public int getJobProgramStatus(String jobName) throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		IntByReference ps = new IntByReference();
		int res = nativeLibrary.drmaa_job_ps(jobName, ps, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return ps.getValue();
	}

	/**
	 * timeout is widened into a NativeLong for the C call, and the job id that comes back may
	 * differ from jobName, so the id read from job_id_out is what JobInfoImpl reports.
	 */
	public JobInfo wait(String jobName, long timeout) throws DrmaaException {
		byte[] job_id_out = new byte[NativeDrmaaLibrary.OUTPUT_BUFFER_SIZE];
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		IntByReference stat = new IntByReference();
		PointerByReference rusage = new PointerByReference();
		int res = nativeLibrary.drmaa_wait(jobName, job_id_out, job_id_out.length, stat, new NativeLong(timeout),
				rusage, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		// This runs only after convertError returns, that is on DRMAA_OK or DRMAA_ERRNO_NO_RUSAGE.
		// JobInfoImpl keeps just the id and stat, so the usage handle is freed at once.
		nativeLibrary.drmaa_release_attr_values(rusage.getValue());
		return new JobInfoImpl(nativeLibrary, Native.toString(job_id_out), stat.getValue());
	}

	/**
	 * operation is passed unchanged as the native control code.
	 */
	public void control(String jobName, int operation) throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		int res = nativeLibrary.drmaa_control(jobName, operation, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
	}

	public String getDrmsInfo() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		// Fixed OUTPUT_BUFFER_SIZE buffer; its length bounds what the native call may write.
		byte[] drm_system = new byte[NativeDrmaaLibrary.OUTPUT_BUFFER_SIZE];
		int res = nativeLibrary.drmaa_get_DRM_system(drm_system, drm_system.length, error_diagnosis,
				error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return Native.toString(drm_system);

	}

	public String getDrmaaImplementation() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		byte[] drmaa_impl = new byte[NativeDrmaaLibrary.OUTPUT_BUFFER_SIZE];
		int res = nativeLibrary.drmaa_get_DRMAA_implementation(drmaa_impl, drmaa_impl.length, error_diagnosis,
				error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return Native.toString(drmaa_impl);
	}

}
