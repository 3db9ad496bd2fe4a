package com.zalvevio.jvm;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a main class in a child JVM, run by the java of this JVM's java.home. The child's class
 * path is the added entries followed by this JVM's own class path.
 */
public class JvmLauncher {
	private final String mainClassName;
	private final List<String> classpath = new ArrayList<String>();
	private final List<String> jvmOptions = new ArrayList<String>();
	private final List<String> arguments = new ArrayList<String>();
	private boolean redirectStdout;
	private boolean redirectStderr;

	public JvmLauncher(String mainClassName) {
		this.mainClassName = mainClassName;
	}

	/**
	 * Adds the jar or folder that holds the class. A class of the JDK itself, from no file, adds
	 * nothing.
	 */
	public void addClasspath(Class<?> cls) {
		CodeSource source = cls.getProtectionDomain().getCodeSource();
		if (source == null || !"file".equals(source.getLocation().getProtocol()))
			return;
		try {
			classpath.add(new File(source.getLocation().toURI()).getPath());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Adds the jar or folder that holds the named class; a class that can't be loaded adds nothing.
	 */
	public void addClasspath(String className) {
		try {
			addClasspath(Class.forName(className, false, JvmLauncher.class.getClassLoader()));
		} catch (ClassNotFoundException e) {
			// not on this JVM's class path, so there is nothing to hand on
		}
	}

	public void addJvmOption(String option) {
		jvmOptions.add(option);
	}

	public void addArgument(String argument) {
		arguments.add(argument);
	}

	/**
	 * When true, the child's standard output goes to this process's; otherwise it is discarded.
	 */
	public void setRedirectStdout(boolean redirectStdout) {
		this.redirectStdout = redirectStdout;
	}

	public void setRedirectStderr(boolean redirectStderr) {
		this.redirectStderr = redirectStderr;
	}

	public JvmProcess run() throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(jvmOptions);
		List<String> path = new ArrayList<String>(classpath);
		path.add(System.getProperty("java.class.path"));
		command.add("-cp");
		command.add(String.join(File.pathSeparator, path));
		command.add(mainClassName);
		command.addAll(arguments);
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectOutput(redirectStdout ? Redirect.INHERIT : Redirect.DISCARD);
		builder.redirectError(redirectStderr ? Redirect.INHERIT : Redirect.DISCARD);
		return new JvmProcess(builder.start());
	}
}
