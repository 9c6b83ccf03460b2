/*
 * Creates a PMPServiceImpl when the bundle starts and passes the stop call to that same instance.
 */
package com.zalnoren.mbs.impl.services.pmp;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * PMP Activator.
 */

public class PMPActivator implements BundleActivator {

	PMPServiceImpl service;
	
	public void start(BundleContext bx) {
		service = new PMPServiceImpl();
		service.start(bx);
	}
	
	public void stop(BundleContext bx) {
		service.stop(bx);
	}
}
