/*
 * Tests IGridService as a client sees it: one agent, launched on port 19380 before all tests and
 * stopped after them, serves every test through the shared client. Each job runs one script that
 * writes its job name into the work dir given as its first argument and then waits there for a
 * release file, so a job stays RUNNING until the test creates that file or terminates it; awaitEnd
 * then polls until the job ends.
 */
package com.zalvevio.grid.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvevio.grid.agent.AgentLauncher;
import com.zalvevio.grid.model.GridException;
import com.zalvevio.grid.model.GridId;
import com.zalvevio.grid.model.GridJobId;
import com.zalvevio.grid.model.GridJobInfo;
import com.zalvevio.grid.model.GridJobPreset;
import com.zalvevio.grid.model.GridJobStatus;
import com.zalvevio.grid.model.GridJobStatus.JobStatus;
import com.zalvevio.grid.model.GridType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client's jobs: through AgentLauncher, the agent's JVM and SOAP, on the stand-in library. */
class GridServiceTest {
	static final String LIBRARY = System.getProperty("drmaa.library");
	static final GridId GRID = new GridId(GridType.DRMAA, LIBRARY);
	static AgentLauncher launcher;
	static IGridService service;
	@TempDir
	static Path dir;
	static Path script;

	@BeforeAll
	static void launch() throws Exception {
		script = dir.resolve("job.sh");
		Files.writeString(script, "#!/bin/sh\necho \"$JOB_NAME\" > \"$1/name\"\n"
				+ "while [ ! -e \"$1/release\" ]; do sleep 0.05; done\nexit 3\n");
		script.toFile().setExecutable(true);
		launcher = new AgentLauncher(19380);
		launcher.launch();
		service = launcher.getService();
		// Set once on the shared client, so they hold for every test in this class, the error
		// cases included.
		service.setReconnectCount(0);
		service.setReconnectSleep(0);
	}

	@AfterAll
	static void stop() {
		launcher.stop();
	}

	static GridJobPreset preset(GridId gridId, String executable, Path workDir) {
		GridJobPreset preset = new GridJobPreset();
		preset.setGridId(gridId);
		preset.setGridExecutablePath(executable);
		preset.setGridSharedWorkDir(workDir.toString());
		preset.setJobName("my long job name here");
		return preset;
	}

	static GridJobStatus awaitEnd(GridJobId jobId) throws Exception {
		GridJobStatus status = service.getJobStatus(jobId);
		// Polls at most 200 times, 50 ms apart, about 10 seconds; a job still running then comes
		// back as RUNNING, so the caller's assertion fails instead of hanging.
		for (int i = 0; i < 200 && status.getJobStatus() == JobStatus.RUNNING; i++) {
			Thread.sleep(50);
			status = service.getJobStatus(jobId);
		}
		return status;
	}

	@Test
	void runJobRunsThePresetAndGetJobStatusFollowsIt() throws Exception {
		// Each test that runs the script gets its own work dir, so one test's release file cannot
		// end another's job.
		Path work = Files.createDirectory(dir.resolve("run"));
		GridJobId jobId = service.runJob(preset(GRID, script.toString(), work));
		assertEquals(LIBRARY, jobId.getGridId().getLibraryPath());
		assertFalse(jobId.getJobId().isEmpty());
		// Certain to be RUNNING, as the release file is not made yet.
		assertEquals(JobStatus.RUNNING, service.getJobStatus(jobId).getJobStatus());

		Files.createFile(work.resolve("release"));
		GridJobStatus status = awaitEnd(jobId);
		assertEquals(JobStatus.DONE, status.getJobStatus());
		GridJobInfo info = status.getJobInfo();
		assertEquals(jobId.getJobId(), info.getJobId());
		assertTrue(info.isExited());
		assertEquals(3, info.getExitStatus());
		assertEquals(JobStatus.DONE, service.getJobStatus(jobId).getJobStatus());
		// "my long job name here" reaches the script as my_long_job_nam: spaces become underscores
		// and the name is cut to its first 15 characters.
		assertEquals("my_long_job_nam\n", Files.readString(work.resolve("name")));
	}

	@Test
	void terminateJobEndsTheJobWithASignal() throws Exception {
		GridJobId jobId = service.runJob(preset(GRID, script.toString(), Files.createDirectory(dir.resolve("kill"))));
		// The job is never released, so it can only end by this termination.
		service.terminateJob(jobId);
		GridJobStatus status = awaitEnd(jobId);
		assertEquals(JobStatus.FAILED, status.getJobStatus());
		assertTrue(status.getJobInfo().isSignaled());
		assertEquals("SIGTERM", status.getJobInfo().getTerminatingSignal());
	}

	@Test
	void getDRMInfoNamesTheLibrarysSystem() throws Exception {
		assertTrue(service.getDRMInfo(GRID).contains("stand-in"));
	}

	@Test
	void getAgentInfoListsTheServiceOfAGridInUse() throws Exception {
		// Uses GRID first, so that its service is in use when the agent info is read.
		service.getDRMInfo(GRID);
		assertTrue(service.getAgentInfo().contains("DRMAA Service"));
	}

	@Test
	void errorsReachTheClientAsGridExceptions() {
		// An empty executable path is rejected; an OGE or PBSPRO grid id fails with the type's
		// name in the message; job 999 was never run.
		assertThrows(GridException.class, () -> service.runJob(preset(GRID, "", dir)));
		GridException unknownType = assertThrows(GridException.class,
				() -> service.runJob(preset(new GridId(GridType.OGE, LIBRARY), script.toString(), dir)));
		assertEquals("Unknown GRID service type: OGE", unknownType.getMessage());
		unknownType = assertThrows(GridException.class, () -> service.getDRMInfo(new GridId(GridType.PBSPRO, LIBRARY)));
		assertEquals("Unknown GRID service type: PBSPRO", unknownType.getMessage());
		GridJobId unknownJob = new GridJobId();
		unknownJob.setGridId(GRID);
		unknownJob.setJobId("999");
		assertThrows(GridException.class, () -> service.getJobStatus(unknownJob));
	}
}
