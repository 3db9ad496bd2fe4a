package com.zalvevio.grid.model;

/**
 * Used to throw exceptions regarding problems with restarting the grid service.
 */
public class GridServiceRestartException extends GridException {
	private static final long serialVersionUID = -1795698442847931272L;

	public GridServiceRestartException(String message) { super(message); }
	/**
	 * Keeps the underlying exception as the cause of the restart failure.
	 */
	public GridServiceRestartException(String message, Exception e) { super(message, e); }
}
