/*
 * Checked base exception for grid errors, with message, message-with-cause and cause-only
 * constructors passed straight to Exception.
 */
package com.zalvevio.grid.model;

public class GridException extends Exception {
	/** Version identifier. */  
    private static final long serialVersionUID = -4769188432261105712L;

	public GridException(String string) { super(string); }
	public GridException(String message, Exception e) { super(message, e); }
	public GridException(Exception e) { super(e); }
}
