/* Stand-in for the DRMAA 1.0 Java API (org.ggf.drmaa), written in the form this project calls it. */
package org.ggf.drmaa;

public abstract class SessionFactory {
	public abstract Session getSession();
}
