/*
 * Hands out DRMAA sessions through one lazily created factory instance; each session loads the
 * native library named by the driver, and a null or empty driver becomes "drmaa".
 */
package com.zalvevio.drmaa;

import org.ggf.drmaa.Session;
import org.ggf.drmaa.SessionFactory;

public class SessionFactoryImpl extends SessionFactory {

	private static SessionFactoryImpl instance = null;

	public static SessionFactoryImpl getFactory() {
		if (instance == null) {
			instance = new SessionFactoryImpl();
		}
		return instance;
	}

	@Override
	public Session getSession() {
		return getSession("drmaa");
	}

	public Session getSession(String driver) {
		if ((driver == null) || driver.equals("")) {
			driver = "drmaa";
		}
		return new SessionImpl(driver);
	}

}
