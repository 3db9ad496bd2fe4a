/*
 * Serializable holder for the first port an agent search starts from, defaulting to 9080; the
 * launcher falls back to that default when a search from a higher start port finds nothing.
 */
package com.zalvevio.grid.agent;

import java.io.Serializable;

public class GridAgentConfiguration implements Serializable {
	
	/** Version identifier description. */  
    private static final long serialVersionUID = 1988081697801110785L;
	
    public static final int DEFAULT_START_PORT = 9080;
	/** First port to try for the agent */
	private int agentPortRangeStart;
	
	public GridAgentConfiguration() {
		this.agentPortRangeStart = DEFAULT_START_PORT;
	}

	public GridAgentConfiguration(int port) {
		this.agentPortRangeStart = port;
	}
	public int getAgentPortRangeStart() {
		return agentPortRangeStart;
	}
	public void setAgentPortRangeStart(int startPort) {
		this.agentPortRangeStart = startPort;
	}
}
