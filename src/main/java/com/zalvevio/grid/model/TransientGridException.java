package com.zalvevio.grid.model;

/**
 * A separate GridException subtype, so callers can catch it apart from other grid errors.
 */
public class TransientGridException extends GridException {
	private static final long serialVersionUID = 1190242521203977215L;

	public TransientGridException(String msg) { super(msg); }
	public TransientGridException(String msg, Exception e) { super(msg, e); }
}
