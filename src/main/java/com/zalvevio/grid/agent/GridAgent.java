/*
 * Publishes a GridService as a SOAP endpoint on localhost at the given port and keeps the JVM
 * alive until a full day passes without messages. A logical handler added to the binding
 * interrupts a watchdog thread on each message. The watchdog waits one day; an interrupt makes it
 * start a new wait, and a wait that ends without one stops the process with System.exit. main
 * takes the port from its first argument and adds a shutdown hook that only logs.
 */
package com.zalvevio.grid.agent;

import com.zalvevio.grid.service.GridService;
import com.sun.xml.ws.fault.SOAPFaultBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.MessageContext;

public class GridAgent {
	private final Endpoint endpoint;
	private final Thread shutdownThread;
	
	/**
	 * The launcher builds its client from this same URL, so agent and client always agree on the
	 * address for a given port.
	 */
	public static String getAddress(int port) {
		return "http://localhost:"+port+"/Grid?wsdl";
	}
	public static void main(String[] args) throws Exception {
		// args[0] must be a decimal port number; a missing or non-numeric argument throws before
		// anything is published.
		new GridAgent(Integer.parseInt(args[0]));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() { System.err.println("Shutting down"); }
		});
		System.err.println("Everything setup, running...");
	}
	
	public GridAgent(int portNumber) {
		System.err.println("Starting GridAgent on port "+portNumber);
		endpoint = Endpoint.create(new GridService());
		SOAPFaultBuilder.captureStackTrace = true;
		List<Handler> handlerChain = endpoint.getBinding().getHandlerChain();
		handlerChain.add(new MessageHandler());
		System.err.println("Setting handler chain");
		// JAX-WS hands out a copy of the handler chain, so the changed list must be set back for
		// MessageHandler to take effect.
		endpoint.getBinding().setHandlerChain(handlerChain);
		System.err.println("Publishing service at "+getAddress(portNumber));
		endpoint.publish(getAddress(portNumber));		
		shutdownThread = new Thread() {
			public void run() {
				// After each interrupt the loop enters wait again, so every message restarts the
				// full one-day countdown.
				while (true) {
					try {
						synchronized (this) {
							// exit after one day without incoming messages
							wait(TimeUnit.DAYS.toMillis(1));			
							System.err.println("Terminating Grid Agent due to inactivity");									
							System.exit(0);
						}
						return;
					} catch (InterruptedException e) {}
				}
			}
		};
		System.err.println("Starting shutdown thread");
		shutdownThread.start();
		System.err.println("GridAgent ready");
	}
	
	private class MessageHandler implements LogicalHandler {
		public boolean handleMessage(MessageContext context) {
			// Every inbound or outbound message resets the inactivity timer. Faults do not.
			// A message may arrive before the constructor has made the shutdown thread.
			if (shutdownThread != null)
				shutdownThread.interrupt();
			return true;
		}
		
		public boolean handleFault(MessageContext context) {
			return true;
		}
		
		public void close(MessageContext context) { }
	}
}
