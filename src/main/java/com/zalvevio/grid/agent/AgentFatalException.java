/*
 * Checked grid exception built from a message or a wrapped cause; the launcher throws it when no
 * free agent port can be found.
 */
package com.zalvevio.grid.agent;

import com.zalvevio.grid.model.GridException;

public class AgentFatalException extends GridException {
	private static final long serialVersionUID = 1787411248142651533L;
	public AgentFatalException(String message) { super(message); }
	public AgentFatalException(Exception e) { super(e); }
}
