/*
 * Holds the outcome of one finished job and answers each status question by passing the stored
 * status word back to the matching native decoder. Every query follows the same steps. It
 * allocates a fresh error buffer and out value, calls the native function, hands the return code
 * to NativeDrmaaHelper.convertError, and only then reads the out value. Nothing is cached, so each
 * call goes to the native library again, and the object has no mutable state.
 */
package com.zalvevio.drmaa;

import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.util.Map;

import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.JobInfo;

public class JobInfoImpl implements JobInfo {
	private final NativeDrmaaLibrary nativeLibrary;
	private final String finishedJobId;
	/**
	 * Raw status word from drmaa_wait; Java never interprets its bits and leaves all decoding to
	 * the drmaa_w* functions.
	 */
	private final int stat;

	/**
	 * Package-private: SessionImpl.wait builds it from the job id it read back and the stat out
	 * value.
	 */
	JobInfoImpl(NativeDrmaaLibrary nativeLibrary, String finishedJobId, int stat) {
		super();
		this.nativeLibrary = nativeLibrary;
		this.finishedJobId = finishedJobId;
		this.stat = stat;
	}

	public String getJobId() throws DrmaaException {
		return finishedJobId;
	}

	public Map<String, String> getResourceUsage() throws DrmaaException {
		return null;
	}

	/**
	 * A non-OK return code throws before the out value is read. Native flags count as true when
	 * non-zero.
	 */
	public boolean hasExited() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		IntByReference exited = new IntByReference();
		// stat is passed by value; the native side writes only into exited and error_diagnosis.
		int res = nativeLibrary.drmaa_wifexited(exited, stat, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return (exited.getValue() != 0);
	}

	public int getExitStatus() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		IntByReference exitStatus = new IntByReference();
		int res = nativeLibrary.drmaa_wexitstatus(exitStatus, stat, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return exitStatus.getValue();
	}

	public boolean hasSignaled() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		IntByReference signaled = new IntByReference();
		int res = nativeLibrary.drmaa_wifsignaled(signaled, stat, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return (signaled.getValue() != 0);
	}

	public String getTerminatingSignal() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		// The signal name goes into a fixed OUTPUT_BUFFER_SIZE buffer, and Native.toString reads it
		// up to the first NUL byte.
		byte[] termination_signal = new byte[NativeDrmaaLibrary.OUTPUT_BUFFER_SIZE];
		// Unlike the flag queries, the result here is text, so a byte buffer and its length are
		// passed instead of an IntByReference.
		int res = nativeLibrary.drmaa_wtermsig(termination_signal, termination_signal.length, stat, error_diagnosis,
				error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return Native.toString(termination_signal);
	}

	public boolean hasCoreDump() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		IntByReference core_dumped = new IntByReference();
		int res = nativeLibrary.drmaa_wcoredump(core_dumped, stat, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return (core_dumped.getValue() != 0);
	}

	public boolean wasAborted() throws DrmaaException {
		byte[] error_diagnosis = new byte[NativeDrmaaLibrary.ERROR_BUFFER_SIZE];
		IntByReference was_aborted = new IntByReference();
		int res = nativeLibrary.drmaa_wifaborted(was_aborted, stat, error_diagnosis, error_diagnosis.length);
		NativeDrmaaHelper.convertError(res, error_diagnosis);
		return (was_aborted.getValue() != 0);

	}

	@Override
	public String toString() {
		return "JobInfoImpl [nativeLibrary=" + nativeLibrary + ", finishedJobId=" + finishedJobId + ", stat=" + stat
				+ "]";
	}

}
