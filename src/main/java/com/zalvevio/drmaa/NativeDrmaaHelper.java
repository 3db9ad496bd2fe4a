/*
 * Turns the integer return code of a native DRMAA call into Java control flow. Success returns
 * normally, and each failure code throws an exception whose message is the text the native side
 * wrote into the error buffer. Each wrapper in JobInfoImpl, SessionImpl and SimpleJobTemplateImpl
 * that gets a return code calls convertError right after the native call and before reading any
 * out value, so a failed call never hands back data. The switch cases use the code constants
 * declared in NativeDrmaaLibrary.
 */
package com.zalvevio.drmaa;

import com.sun.jna.Native;

import org.ggf.drmaa.AlreadyActiveSessionException;
import org.ggf.drmaa.AuthorizationException;
import org.ggf.drmaa.ConflictingAttributeValuesException;
import org.ggf.drmaa.DefaultContactStringException;
import org.ggf.drmaa.DeniedByDrmException;
import org.ggf.drmaa.DrmCommunicationException;
import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.DrmsExitException;
import org.ggf.drmaa.DrmsInitException;
import org.ggf.drmaa.ExitTimeoutException;
import org.ggf.drmaa.HoldInconsistentStateException;
import org.ggf.drmaa.InternalException;
import org.ggf.drmaa.InvalidAttributeFormatException;
import org.ggf.drmaa.InvalidAttributeValueException;
import org.ggf.drmaa.InvalidContactStringException;
import org.ggf.drmaa.InvalidJobException;
import org.ggf.drmaa.NoActiveSessionException;
import org.ggf.drmaa.ReleaseInconsistentStateException;
import org.ggf.drmaa.ResumeInconsistentStateException;
import org.ggf.drmaa.SuspendInconsistentStateException;
import org.ggf.drmaa.TryLaterException;

class NativeDrmaaHelper {

	/**
	 * The message is built with Native.toString, which reads error_diagnosis only up to its first
	 * NUL byte, so text beyond it is dropped.
	 */
	public static void convertError(int res, byte[] error_diagnosis) throws DrmaaException {
		switch (res) {
		case NativeDrmaaLibrary.DRMAA_OK:
			return;		
		// Most codes map to the org.ggf.drmaa exception of the matching name, and all of these
		// extend DrmaaException, so callers can catch either the specific type or the base class.
		case NativeDrmaaLibrary.DRMAA_ERRNO_INTERNAL_ERROR:
			throw new InternalException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_DRM_COMMUNICATION_FAILURE:
			throw new DrmCommunicationException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_AUTH_FAILURE:
			throw new AuthorizationException(Native.toString(error_diagnosis));
		// This code is mapped differently: it throws Java's unchecked IllegalArgumentException,
		// which a catch of DrmaaException does not stop.
		case NativeDrmaaLibrary.DRMAA_ERRNO_INVALID_ARGUMENT:
			throw new IllegalArgumentException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_NO_ACTIVE_SESSION:
			throw new NoActiveSessionException(Native.toString(error_diagnosis));
		// This code is also mapped differently: it throws OutOfMemoryError, an Error rather than
		// an Exception, so it passes through a catch of DrmaaException as well.
		case NativeDrmaaLibrary.DRMAA_ERRNO_NO_MEMORY:
			throw new OutOfMemoryError(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_INVALID_CONTACT_STRING:
			throw new InvalidContactStringException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_DEFAULT_CONTACT_STRING_ERROR:
			throw new DefaultContactStringException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_DRMS_INIT_FAILED:
			throw new DrmsInitException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_ALREADY_ACTIVE_SESSION:
			throw new AlreadyActiveSessionException(Native.toString(error_diagnosis)); 
		case NativeDrmaaLibrary.DRMAA_ERRNO_DRMS_EXIT_ERROR:
			throw new DrmsExitException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_INVALID_ATTRIBUTE_FORMAT:
			throw new InvalidAttributeFormatException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_INVALID_ATTRIBUTE_VALUE:
			throw new InvalidAttributeValueException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_CONFLICTING_ATTRIBUTE_VALUES:
			throw new ConflictingAttributeValuesException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_TRY_LATER:
			throw new TryLaterException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_DENIED_BY_DRM:
			throw new DeniedByDrmException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_INVALID_JOB:
			throw new InvalidJobException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_RESUME_INCONSISTENT_STATE:
			throw new ResumeInconsistentStateException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_SUSPEND_INCONSISTENT_STATE:
			throw new SuspendInconsistentStateException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_HOLD_INCONSISTENT_STATE:
			throw new HoldInconsistentStateException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_RELEASE_INCONSISTENT_STATE:
			throw new ReleaseInconsistentStateException(Native.toString(error_diagnosis));
		case NativeDrmaaLibrary.DRMAA_ERRNO_EXIT_TIMEOUT:
			throw new ExitTimeoutException(Native.toString(error_diagnosis));
		// Besides DRMAA_OK, this is the only code that returns normally, so SessionImpl.wait still
		// goes on to release the usage handle and build its JobInfoImpl.
		case NativeDrmaaLibrary.DRMAA_ERRNO_NO_RUSAGE:
			return; // missing resource usage data is not treated as an error
		// Any code without its own case, such as one the native library returns beyond these
		// constants, throws the base DrmaaException with the buffer text.
		default:
			throw new DrmaaException(Native.toString(error_diagnosis));
		}

	}

}
