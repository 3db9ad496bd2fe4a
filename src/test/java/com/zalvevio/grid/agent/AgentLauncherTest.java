/*
 * Tests AgentLauncher against real agent JVMs, which the launcher starts as children of the test
 * JVM: agents are found through ProcessHandle, ports are checked with plain sockets, and every
 * child is destroyed after each test so a failed test leaves no port held for the next. Two tests
 * put another server on the start port, an HTTP server or an in-process SOAP endpoint, to make the
 * launcher move on.
 */
package com.zalvevio.grid.agent;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvevio.grid.service.GridService;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentLauncherTest {

	static void assertNothingListens(int port) {
		// A refused connection shows that no server is bound to the port any more.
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
			// 65534 is held by the HTTP server, so the launcher takes the next port, 65535.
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
		// Waits up to 10 seconds for the first agent to end, else get throws a TimeoutException.
		firstAgent.onExit().get(10, TimeUnit.SECONDS);
		assertEquals(19480, second.getAgentPort());
		List<ProcessHandle> running = agents();
		assertEquals(1, running.size());

		// Relaunching the first launcher now finds the second's agent and uses it: same port, same
		// single child.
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

	/** An agent whose exit call hangs until it is released. */
	@WebService(name = "GridService", serviceName = "GridServiceService", portName = "GridServicePort",
			targetNamespace = "http://service.grid.zalvevio.com/")
	public static class HungAgent extends GridService {
		/**
		 * exit blocks on this latch, so a caller's exit call gets no answer until the test counts
		 * it down.
		 */
		final CountDownLatch release = new CountDownLatch(1);

		@Override
		public void exit() {
			try {
				release.await();
			} catch (InterruptedException e) {
				// released by the interrupt
			}
		}
	}

	@Test
	void anAgentWhoseExitHangsIsPassedOverAndTheClientTalksToTheNewAgent() throws Exception {
		HungAgent hung = new HungAgent();
		Endpoint endpoint = Endpoint.publish(GridAgent.getAddress(19580), hung);
		try {
			AgentLauncher launcher = new AgentLauncher(19580);
			launcher.launch();
			// The exit call to the hung agent on 19580 gets no answer, so the launcher passes it
			// over and settles on the next port, 19581.
			assertEquals(19581, launcher.getCurrentAgentPort());
			hung.release.countDown();
			// the exit call that timed out ends now, and must not interrupt the caller
			assertDoesNotThrow(() -> Thread.sleep(1000));
			endpoint.stop();
			assertTrue(launcher.getService().getAgentInfo().startsWith("Grid Agent"));
			launcher.stop();
		} finally {
			// Also releases the latch and stops the endpoint when an assertion failed earlier;
			// counting down a latch already at zero does nothing.
			hung.release.countDown();
			endpoint.stop();
		}
	}
}
