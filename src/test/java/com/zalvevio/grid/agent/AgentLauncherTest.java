package com.zalvevio.grid.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentLauncherTest {

	static void assertNothingListens(int port) {
		assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
	}

	/** The agents' JVMs: the children of this JVM. */
	static List<ProcessHandle> agents() {
		return ProcessHandle.current().children().filter(ProcessHandle::isAlive).collect(Collectors.toList());
	}

	@AfterEach
	void endAgents() {
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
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

	@Test
	void aStartPortHeldByAnotherServerIsPassedOver() throws Exception {
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 65534), 0);
		other.start();
		try {
			AgentLauncher launcher = new AgentLauncher(65534);
			launcher.launch();
			assertEquals(65535, launcher.getAgentPort());
			launcher.stop();
		} finally {
			other.stop(0);
		}
	}

	@Test
	void aFirstLaunchReplacesARunningAgentThatLaterLaunchesReuseUntilItExits() throws Exception {
		AgentLauncher first = new AgentLauncher(19480);
		first.launch();
		ProcessHandle firstAgent = agents().get(0);

		AgentLauncher second = new AgentLauncher(19480);
		second.launch();
		firstAgent.onExit().get(10, TimeUnit.SECONDS);
		assertEquals(19480, second.getAgentPort());
		List<ProcessHandle> running = agents();
		assertEquals(1, running.size());

		first.launch();
		assertEquals(19480, first.getAgentPort());
		assertEquals(running, agents());

		try {
			first.getService().exit();
		} catch (WebServiceException e) {
			// the agent ends before it answers
		}
		running.get(0).onExit().get(10, TimeUnit.SECONDS);
		assertNothingListens(19480);
	}
}
