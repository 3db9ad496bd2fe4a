package com.zalvevio.grid.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class AgentLauncherTest {

	static void assertNothingListens(int port) {
		assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
	}

	@Test
	void launchStartsAnAgentThatAnswersAndStopEndsIt() throws Exception {
		AgentLauncher launcher = new AgentLauncher(19280);
		launcher.launch();
		try {
			assertEquals(19280, launcher.getAgentPort());
			assertTrue(launcher.getService().getAgentInfo().startsWith("Grid Agent"));
		} finally {
			launcher.stop();
		}
		assertNothingListens(19280);
	}
}
