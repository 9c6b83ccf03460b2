/*
 * Stand-in for the product's framework: starts Equinox with the framework's
 * PackageAdmin, installs and starts the PMP bundle, and exits when the
 * framework stops.
 */
package com.zalnoren.mbs.framework;

import com.zalnoren.mbs.framework.packages.PackageAdmin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Launcher {

	/** Starts the framework with the bundle at location (default: the classes folder). */
	public static Framework launch(String location) throws Exception {
		Map config = new HashMap(System.getProperties());
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.zalnoren.mbs.framework.packages");
		config.put(Constants.FRAMEWORK_STORAGE, "target/osgi");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework fw = ((FrameworkFactory) ServiceLoader.load(FrameworkFactory.class).iterator().next()).newFramework(config);
		fw.start();
		BundleContext bc = fw.getBundleContext();
		final Object pa = bc.getService(bc.getServiceReference(org.osgi.service.packageadmin.PackageAdmin.class.getName()));
		bc.registerService(PackageAdmin.class.getName(), Proxy.newProxyInstance(PackageAdmin.class.getClassLoader(),
				new Class[] {PackageAdmin.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				try {
					return m.invoke(pa, args);
				} catch (InvocationTargetException exc) {
					throw exc.getTargetException();
				}
			}
		}), null);
		bc.installBundle(location == null ? "reference:" + new File("target/classes").toURI() : location).start();
		return fw;
	}

	public static void main(String[] args) throws Exception {
		launch(args.length > 0 ? args[0] : null).waitForStop(0);
		System.exit(0);
	}
}
