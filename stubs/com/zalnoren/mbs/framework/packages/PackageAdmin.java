/* Stand-in for the product's framework: its own PackageAdmin service interface. */
package com.zalnoren.mbs.framework.packages;

public interface PackageAdmin extends org.osgi.service.packageadmin.PackageAdmin {
}
