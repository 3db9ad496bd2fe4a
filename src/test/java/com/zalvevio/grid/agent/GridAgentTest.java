/*
 * Starts GridAgent's main in a child JVM with 19180 as its argument and checks that the agent's
 * address then serves a WSDL naming the grid service and its port, stopping the child JVM whatever
 * the outcome.
 */
package com.zalvevio.grid.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvevio.jvm.JvmLauncher;
import com.zalvevio.jvm.JvmProcess;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GridAgentTest {

	@Test
	void startedOnAPortItServesTheGridServiceWsdl() throws Exception {
		JvmLauncher launcher = new JvmLauncher(GridAgent.class.getName());
		launcher.addJvmOption("--add-opens=java.base/java.lang=ALL-UNNAMED");
		launcher.addArgument("19180");
		JvmProcess agent = launcher.run();
		try {
			String wsdl = null;
			// Tries up to 60 times, 250 ms apart, about 15 seconds in all, while the child JVM is
			// still starting and refuses connections; wsdl stays null if it never answers.
			for (int i = 0; i < 60 && wsdl == null; i++) {
				try (InputStream in = new URL(GridAgent.getAddress(19180)).openStream()) {
					wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					Thread.sleep(250);
				}
			}
			assertNotNull(wsdl);
			assertTrue(wsdl.contains("name=\"GridServiceService\""), wsdl);
			assertTrue(wsdl.contains("<port name=\"GridServicePort\""), wsdl);
		} finally {
			agent.stop();
		}
	}
}
