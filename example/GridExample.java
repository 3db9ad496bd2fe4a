import com.zalvevio.grid.agent.AgentLauncher;
import com.zalvevio.grid.model.GridId;
import com.zalvevio.grid.model.GridJobId;
import com.zalvevio.grid.model.GridJobPreset;
import com.zalvevio.grid.model.GridJobStatus;
import com.zalvevio.grid.model.GridType;
import com.zalvevio.grid.service.IGridService;

import javax.xml.ws.WebServiceException;

/**
 * Launches the grid agent, runs one job on the DRMAA library given, polls its status until it is
 * done, prints it and ends the agent. Arguments: the library's path, the job's executable and the
 * shared work dir that the job gets as its argument.
 */
public class GridExample {
	public static void main(String[] args) throws Exception {
		AgentLauncher launcher = new AgentLauncher(9080);
		launcher.launch();
		IGridService service = launcher.getService();

		GridJobPreset preset = new GridJobPreset();
		preset.setGridId(new GridId(GridType.DRMAA, args[0]));
		preset.setGridExecutablePath(args[1]);
		preset.setGridSharedWorkDir(args[2]);
		preset.setJobName("example job");
		GridJobId jobId = service.runJob(preset);

		GridJobStatus status = service.getJobStatus(jobId);
		while (status.getJobStatus() == GridJobStatus.JobStatus.RUNNING) {
			Thread.sleep(200);
			status = service.getJobStatus(jobId);
		}
		System.out.println(status);

		try {
			service.exit();
		} catch (WebServiceException e) {
			// the agent ends before it answers
		}
	}
}
