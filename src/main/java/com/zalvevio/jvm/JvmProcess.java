package com.zalvevio.jvm;

/**
 * A child JVM started by JvmLauncher.
 */
public class JvmProcess {
	private final Process process;

	JvmProcess(Process process) {
		this.process = process;
	}

	/**
	 * Ends the child JVM and returns once it has ended.
	 */
	public void stop() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
