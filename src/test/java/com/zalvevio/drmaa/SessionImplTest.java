/*
 * Tests the DRMAA Session binding against the native library named by the drmaa.library system
 * property, with a session initialised before each test and exited after it. Jobs are shell
 * scripts written to a temporary folder that wait on a release file, so their running state can be
 * checked before they end; other tests drive termination, the mapping of library errors to
 * exceptions, and the reading of raw wait statuses.
 */
package com.zalvevio.drmaa;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Native;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.ggf.drmaa.AlreadyActiveSessionException;
import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.DrmsInitException;
import org.ggf.drmaa.ExitTimeoutException;
import org.ggf.drmaa.InvalidJobException;
import org.ggf.drmaa.JobInfo;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.NoActiveSessionException;
import org.ggf.drmaa.Session;
import org.ggf.drmaa.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the binding against the stand-in library that the build makes. */
class SessionImplTest {
	static final String LIBRARY = System.getProperty("drmaa.library");
	/**
	 * The DRMAA program states that getJobProgramStatus returns here: a job that exits reports
	 * DONE, one ended by TERMINATE reports FAILED.
	 */
	static final int RUNNING = 0x20, DONE = 0x30, FAILED = 0x40;

	final Session session = SessionFactoryImpl.getFactory().getSession(LIBRARY);
	@TempDir
	Path dir;

	@BeforeEach
	void init() throws DrmaaException {
		session.init("");
	}

	@AfterEach
	void exit() throws DrmaaException {
		// A test that exits the session itself, as failuresOfTheLibraryBecomeTheirExceptions does,
		// makes this call throw, so only that exception is swallowed.
		try {
			session.exit();
		} catch (NoActiveSessionException e) {
			// the test ended the session itself
		}
	}

	@Test
	void describesTheSessionAndTheLibrary() throws DrmaaException {
		assertFalse(session.getContact().isEmpty());
		Version version = session.getVersion();
		assertEquals(1, version.getMajor());
		assertEquals(0, version.getMinor());
		assertTrue(session.getDrmsInfo().contains("stand-in"));
		assertTrue(session.getDrmaaImplementation().contains("stand-in"));
	}

	@Test
	void runsAJobAndWaitsForItsExitStatus() throws Exception {
		Path script = dir.resolve("job.sh");
		// The script waits for the file named by its first argument, then echoes the job name, its
		// second argument and GREETING, and exits with 3.
		Files.writeString(script, "#!/bin/sh\nwhile [ ! -e \"$1\" ]; do sleep 0.05; done\n"
				+ "echo \"$JOB_NAME $2 $GREETING\"\nexit 3\n");
		script.toFile().setExecutable(true);
		Path release = dir.resolve("release"), output = dir.resolve("out.txt");
		JobTemplate template = session.createJobTemplate();
		template.setRemoteCommand(script.toString());
		template.setArgs(List.of(release.toString(), "second"));
		template.setJobEnvironment(Map.of("GREETING", "hello"));
		template.setJobName("first job");
		// The output path in the [hostname]:path form with no host, so the job's standard output
		// lands in out.txt.
		template.setOutputPath(":" + output);
		String id = session.runJob(template);
		session.deleteJobTemplate(template);

		// Certain to be RUNNING, since the release file does not exist yet.
		assertEquals(RUNNING, session.getJobProgramStatus(id));
		Files.createFile(release);
		JobInfo info = session.wait(id, Session.TIMEOUT_WAIT_FOREVER);
		assertEquals(id, info.getJobId());
		assertTrue(info.hasExited());
		assertEquals(3, info.getExitStatus());
		assertFalse(info.hasSignaled());
		assertEquals(DONE, session.getJobProgramStatus(id));
		// The job name "first job" reaches the script as first_job, its space turned into an
		// underscore.
		assertEquals("first_job second hello\n", Files.readString(output));
	}

	@Test
	void terminateEndsTheJobWithSigterm() throws DrmaaException {
		JobTemplate template = session.createJobTemplate();
		template.setRemoteCommand("sleep");
		template.setArgs(List.of("30"));
		String id = session.runJob(template);
		// A zero timeout returns at once, and sleep 30 is still running, so the wait times out.
		assertThrows(ExitTimeoutException.class, () -> session.wait(id, 0));
		session.control(id, Session.TERMINATE);
		JobInfo info = session.wait(id, Session.TIMEOUT_WAIT_FOREVER);
		assertEquals(FAILED, session.getJobProgramStatus(id));
		assertFalse(info.hasExited());
		assertTrue(info.hasSignaled());
		assertEquals("SIGTERM", info.getTerminatingSignal());
	}

	@Test
	void failuresOfTheLibraryBecomeTheirExceptions() throws DrmaaException {
		// Job 999 was never started, the second init meets the active session, and a template with
		// no remote command is rejected with the library's own text; after exit, any call finds no
		// session.
		assertThrows(InvalidJobException.class, () -> session.getJobProgramStatus("999"));
		assertThrows(AlreadyActiveSessionException.class, () -> session.init(""));
		DrmaaException noCommand = assertThrows(DrmaaException.class,
				() -> session.runJob(session.createJobTemplate()));
		assertEquals("job rejected: the template has no drmaa_remote_command", noCommand.getMessage());
		session.exit();
		assertThrows(NoActiveSessionException.class, () -> session.getJobProgramStatus("1"));
	}

	@Test
	void convertErrorFollowsTheCBindingsCodes() {
		// The diagnosis goes in as bytes, as a native buffer holds it; an unmapped code such as 99
		// gives a plain DrmaaException carrying that text, while code 24 throws nothing.
		byte[] diagnosis = Native.toByteArray("why");
		assertThrows(DrmsInitException.class, () -> NativeDrmaaHelper.convertError(10, diagnosis));
		assertThrows(AlreadyActiveSessionException.class, () -> NativeDrmaaHelper.convertError(11, diagnosis));
		assertThrows(InvalidJobException.class, () -> NativeDrmaaHelper.convertError(18, diagnosis));
		assertDoesNotThrow(() -> NativeDrmaaHelper.convertError(24, diagnosis));
		DrmaaException unknown = assertThrows(DrmaaException.class, () -> NativeDrmaaHelper.convertError(99, diagnosis));
		assertEquals(DrmaaException.class, unknown.getClass());
		assertEquals("why", unknown.getMessage());
	}

	@Test
	void anyNonZeroNativeFlagIsTrue() throws DrmaaException {
		// killed by SIGSEGV with a core dump: WCOREDUMP gives 128
		JobInfo info = new JobInfoImpl(Native.load(LIBRARY, NativeDrmaaLibrary.class), "1", 0x80 | 11);
		// The status is 0x80 | 11, that is 139: signal 11 reads back as SIGSEGV, and the core dump
		// flag comes out true although its native value is 128, not 1.
		assertTrue(info.hasCoreDump());
		assertEquals("SIGSEGV", info.getTerminatingSignal());
	}
}
