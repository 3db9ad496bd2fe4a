/* Stand-in for the DRMAA 1.0 Java API (org.ggf.drmaa), written in the form this project calls it. */
package org.ggf.drmaa;

public class AlreadyActiveSessionException extends DrmaaException {
	private static final long serialVersionUID = 1L;

	public AlreadyActiveSessionException(String message) {
		super(message);
	}
}
