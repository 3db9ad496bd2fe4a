package com.zalvevio.grid.agent;

import com.zalvevio.drmaa.SessionImpl;
import com.zalvevio.grid.service.IGridService;
import com.zalvevio.jvm.JvmLauncher;
import com.zalvevio.jvm.JvmProcess;
import com.sun.jna.Native;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Starts a GridAgent JVM, or reuses one already running, on the first usable port at or above
 * startPort, and holds the web service client for it.
 */
public class AgentLauncher {
	private JvmProcess process = null;
	private IGridService service = null;
	private int startPort;
	
	/**
	 * This is static, so all launchers share it, and each new launcher resets it to true.
	 */
	private static boolean firstLaunch;
	/**
	 * agentPort is the last settled port. currentAgentPort is the last port found, where a new
	 * agent starts and the client connects. They differ only after a probe timed out.
	 */
	private int agentPort;
	private int currentAgentPort;
	
	public AgentLauncher(int startPort) {
		this.startPort = startPort;
		this.agentPort = startPort;
		firstLaunch = true;
	}

	public int getAgentPort() {
		return agentPort;
	}
	
	public int getCurrentAgentPort() {
		return currentAgentPort;
	}
	
	private IGridService connectToService(int port) throws MalformedURLException {
		URL url = new URL(GridAgent.getAddress(port));
		ServiceConfiguration serviceConfiguration = new ServiceConfiguration(url);			
		return serviceConfiguration.getGridServiceServerPort();
	}
	
	/**
	 * loop from startPort and up until we find an unused port.
	 */
	private void findAvailablePort() throws AgentFatalException {
		// portRetry allows a port whose exit call failed to be probed once more before the search
		// moves on.
		boolean portRetry =false;
		int port = startPort;
		// After any agent times out, later ports update only currentAgentPort. agentPort keeps its
		// last settled value.
		boolean temporaryPort = false;
		// Ports up to 65535 are probed.
		while (port <= 65535) {
			boolean nextPort = true;
			try {
				// if we can open a socket here, port is in use
				Socket s = new Socket(InetAddress.getByName("localhost"), port);
				s.close();
			} catch (Exception e) {
				currentAgentPort = port;
				if (!temporaryPort)
					agentPort = currentAgentPort;
				return; // available port
			}
			try {
				// Connect to the port with a new client that just exits
				final IGridService tempService = connectToService(port);
				// On the first launch, any agent found is told to exit and the search continues.
				// Later launches try to reuse the agent instead.
				if (firstLaunch) {
					try {
						System.err.println("Calling exit on service");
						// The 10 second limit keeps a hung agent from blocking the search.
						final TimeoutExecutor<Void> executor = new TimeoutExecutor<Void>(10000);
						executor.execute(new Runnable<Void>() {
							public Void run() {
								System.err.println("Exit");
								tempService.exit();
								return null;
							}
						});
					}
					catch (TimeoutException e) {
						System.err.println("tempService.exit timed out!");		
						temporaryPort = true;
					}
					catch (Exception e) {
						// The first failure retries this port. A second failure moves on.
						nextPort = portRetry;
					}
				} else { // not first launch
					TimeoutExecutor<String> executor = new TimeoutExecutor<String>(10000);
					try {
						String s = executor.execute(new Runnable<String>() {
							public String run() { return tempService.getAgentInfo(); }
						});						
						System.err.println("Running agent: "+s);
						// An empty info string counts as no agent, and the search continues.
						if (s.length() > 0) {
							// We have a connection, so we must be on the right port
							service = tempService;
							currentAgentPort = port;
							if (!temporaryPort)
								agentPort = currentAgentPort;
							return; // ok!
						}
					}
					catch(TimeoutException e) {
						temporaryPort = true;
					}
				}
			} catch (Throwable t) { 
				// connection failure on other port(s) than open, try again later
			}
			if (nextPort) {
				++port;
				portRetry = false;
			} else
				portRetry = true;
		} // end port search loop
		// If a start above 9080 runs out of ports, the search runs once more from 9080. A start at
		// or below 9080 fails instead.
		if (startPort > GridAgentConfiguration.DEFAULT_START_PORT) {
			startPort = GridAgentConfiguration.DEFAULT_START_PORT;
			findAvailablePort();
		} else
			throw new AgentFatalException("Failed to start GridAgent: No available ports");
	}
	
	/**
	 * Like java.lang.Runnable, but it returns a value and may throw.
	 */
	private interface Runnable<T>{
		T run() throws Exception;
	}
	
	/**
	 * A Timeout Executor. Executes a given Runnable for a specified number of milliseconds. 
	 * Throws a TimeoutException if the Runnable didn't finish.
	 */
	private class TimeoutExecutor<T> {
		
		private final long timeoutMillis;
		
		public TimeoutExecutor(long timeoutMillis) {
			this.timeoutMillis = timeoutMillis;
		}
		
		public T execute(final Runnable<T> r) throws Exception {
			final Thread caller = Thread.currentThread(); // we will interrupt this thread when the task is done

			class TaskThread extends Thread {
				protected Exception error;
				protected T result;
				protected volatile boolean done;				
				protected boolean abandoned;

				public TaskThread(){
					done = false;
				}
				
				@Override
				public void run() {
					try {
						result = r.run();
					}
					catch(Exception t) {
						error = t;
					} finally {
						synchronized (this) {
							done = true;
							if (!abandoned)
								caller.interrupt();
						}
					}
				}
				
				public Exception getError() {
					return error;
				}
				
				public T getResult() {
					return result;
				}
				
				public boolean isDone() {
					return done;
				}
			}
			TaskThread task = new TaskThread();
			try {
				task.start(); // start thread and wait for the timeout period
				// interrupted() also clears the flag. A task that finished before this check
				// therefore skips the sleep.
				if (!Thread.interrupted()) {		
					Thread.sleep(timeoutMillis);
					// On timeout the task is only interrupted. It may keep running after the
					// caller gets TimeoutException.
					task.interrupt();
				}						
			} catch (InterruptedException intex) {
				// if the interrupt was caused by the task thread, then the task is done
				// otherwise the task did not finish and a timeout is reported
			}
			synchronized (task) {
				// A task that ends from now on leaves the caller alone; an interrupt that it sent
				// after the sleep is cleared.
				task.abandoned = true;
				Thread.interrupted();
			}

			// result and error are written before the volatile done flag, so they are visible once
			// done reads true.
			if (task.isDone()) {
				if (task.getError()!=null)
					throw task.getError();
				return task.getResult();
			}
			throw new TimeoutException();
		}
	}
	
	/**
	 * Stops any process this launcher started, then either reuses a running agent or starts a new
	 * JVM on the port found.
	 */
	public void launch() throws IOException, InterruptedException, AgentFatalException {
		service = null;
		if (process != null) process.stop();
		findAvailablePort();

		if (firstLaunch) {
			firstLaunch = false;
		}
		// service is non-null here only when findAvailablePort reused an existing agent.
		if (service != null)
			return; // We found a running grid agent. YEHA!
		
		JvmLauncher launcher = new JvmLauncher("com.zalvevio.grid.agent.GridAgent");
		launcher.addClasspath(GridAgent.class);
		launcher.addClasspath(Native.class);
		launcher.addClasspath(SessionImpl.class);
		launcher.addClasspath("com.sun.xml.ws.Closeable");
		launcher.addClasspath("com.sun.net.httpserver.HttpServer");
		launcher.addClasspath("javax.servlet.ServletContext");
		launcher.addClasspath("javax.xml.ws.soap.AddressingFeature$Responses");
		launcher.addJvmOption("--add-opens=java.base/java.lang=ALL-UNNAMED");
		launcher.setRedirectStderr(true);
		launcher.setRedirectStdout(true);
		// The child JVM takes its port from its first argument.
		launcher.addArgument(Integer.toString(currentAgentPort));
		
		process = launcher.run(); 
		URL url = new URL(GridAgent.getAddress(currentAgentPort));
		service = null;
		Exception lastException = new Exception();		
		// Makes up to 10 attempts 500 ms apart, about 5 seconds, while the new JVM publishes its
		// endpoint.
		for (int i = 0; i < 10; i++) {
		try {
			ServiceConfiguration serviceConfiguration = new ServiceConfiguration(url);
			service = serviceConfiguration.getGridServiceServerPort();
			break;
		} catch (Exception e) { 
			lastException = e;
			Thread.sleep(500);
		}
		}
		if (service == null)
		    throw new ConnectException("Failed to connect: "+lastException.getMessage());
	}

	public IGridService getService() {
		return service;
	}
	
	/**
	 * Requires that launch started a process. Otherwise process is null.
	 */
	public void stop() {
		process.stop();
	}
	
	/**
	 * JAX-WS client for the description at the given URL. The service and port names must match
	 * the ones published by GridService.
	 */
	private class ServiceConfiguration extends Service {
		private QName portName = new QName("http://service.grid.zalvevio.com/", "GridServicePort");
		protected ServiceConfiguration(URL wsdlDocumentLocation) {
			super(wsdlDocumentLocation, new QName("http://service.grid.zalvevio.com/", "GridServiceService"));
		}
		public IGridService getGridServiceServerPort() {
			return super.getPort(portName, IGridService.class);
		}
		
	}
}
