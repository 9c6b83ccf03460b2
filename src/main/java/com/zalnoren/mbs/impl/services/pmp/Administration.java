/*
 * Exposes a bundle context and the PermissionAdmin, PackageAdmin and StartLevel services as one
 * remote object, turning framework objects into strings, ids and BundleProperties so results can
 * be sent to a client. The constructor looks each service up once. Start level methods fall back
 * to defaults when their service is absent, while permission methods expect the caller to have
 * checked isPermissionAdminRegistered. Bundle operations take a numeric id, resolve it through the
 * context and throw when nothing matches.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.Remote;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;
import org.osgi.service.startlevel.StartLevel;

/**
 * Administration class offers the remote functionality of
 * PermissionAdmin and few other functionalities.
 */

public final class Administration implements Remote {
	
	private BundleContext bc;
	/**
	 * One shared exception instance, thrown by the start, stop, uninstall and update methods
	 * whenever an id matches no bundle.
	 */
	private final BundleException NSB = new BundleException("No Such Bundle");
	private PackageAdmin packageAdmin;
	private PermissionAdmin permissionAdmin;
	private StartLevel stLevel;

    public Administration (BundleContext bc) {
        this.bc = bc;
        
        // Each service is looked up only here; one that is not registered at this moment leaves
        // its field null for the life of this object.
        ServiceReference ref = bc.getServiceReference (PermissionAdmin.class.getName ());
        if (ref != null) {
            permissionAdmin = (PermissionAdmin) bc.getService (ref);
        }
        
        ref = bc.getServiceReference (PackageAdmin.class.getName ());
        if (ref != null) {
        	packageAdmin = (PackageAdmin) bc.getService (ref);
        }
        
        ref = bc.getServiceReference (StartLevel.class.getName ());
        if (ref != null) {
        	stLevel = (StartLevel) bc.getService (ref);
        }
        
        // Publishes the PackageAdmin, possibly null, through a static field of XPackageInfo, so it
        // is shared by all instances and replaced whenever another Administration is built.
        XPackageInfo.pkgAdmin = this.packageAdmin;
    }

    /**
     * Declares this class itself as the only interface callers may invoke remotely.
     */
    public Class[] remoteInterfaces () {
        return new Class[] {Administration.class};
    }

    public boolean isPermissionAdminRegistered () {
        return permissionAdmin != null;
    }
    
    public boolean isPackageAdminRegistered () {
        return packageAdmin != null;
    }

    public String [] getPermissions (String location) {
        // Relies on permissionAdmin being non-null. Each PermissionInfo is sent as its encoded
        // string, and a null result, meaning no permissions are set for the location, is passed on
        // as null rather than as an empty array.
        PermissionInfo[] infos = permissionAdmin.getPermissions(location);
        String[] eInfos = null;
        if (infos != null) {
        	eInfos = new String[infos.length];
	        for (int i = 0; i < infos.length; i ++) {
	            eInfos[i] = infos[i].getEncoded ();
	        }
        }

        return eInfos;
    }

    public void setPermissions (String location, 
    		String [] ePerms) {
        // Decodes each string back into a PermissionInfo; a null array stays null, which
        // PermissionAdmin takes as removing the location's permissions.
        PermissionInfo[] perms = null;
        if (ePerms != null) {
        	perms = new PermissionInfo[ePerms.length];
	        for (int i = 0; i < ePerms.length; i ++) {
	            perms[i] = new PermissionInfo (ePerms [i]);
	        }
        }
        
        permissionAdmin.setPermissions(location, perms);
    }
 
    public String [] getLocations () {
        return permissionAdmin.getLocations ();
    }
 
    public String [] getDefaultPermissions () {
        // Same encoding as getPermissions; the result is null when no default permissions are set.
        PermissionInfo[] perms = permissionAdmin.getDefaultPermissions();
        String[] ePerms = null;
        if (perms != null) {
        	ePerms = new String[perms.length];
        	for (int i = 0; i < perms.length; i ++) {
        		ePerms[i] = perms[i].getEncoded();
        	}
        }

        return ePerms;
    }
 
    public void setDefaultPermissions (String [] permissions)	{
        // A null array is passed through as null, which PermissionAdmin takes as clearing the
        // default permissions.
        PermissionInfo[] perms = null;
        if (permissions != null) {
        	perms = new PermissionInfo[permissions.length];
        	for (int i = 0; i < permissions.length; i ++) {
        		perms[i] = new PermissionInfo(permissions[i]);
        	}
        }
        	
        permissionAdmin.setDefaultPermissions(perms);
    }

    public long installBundle (String location) throws BundleException {
    	// Returns the new bundle's id, which the other bundle methods here accept.
    	Bundle bundle = bc.installBundle(location);
        return bundle.getBundleId();
    }

    public long installBundle (String location, InputStream content) throws BundleException {
    	Bundle bundle = bc.installBundle(location, content);
    	try{
    		// The stream is closed after a successful install, and any failure while closing is
    		// ignored so the id is still returned.
    		content.close();
    	}catch(Exception exc){}
        return bundle.getBundleId();
    }
    
    public void startBundle (long id) throws BundleException {
    	// A null lookup result means the id matches no installed bundle, which is reported through
    	// the shared NSB exception; the stop, uninstall and update methods follow the same
    	// pattern.
    	Bundle bundle = bc.getBundle(id);
    	if(bundle!=null){
    		bundle.start();
    	}else{
    		throw NSB;
    	}
    }
    
    public void stopBundle (long id) throws BundleException {
    	Bundle bundle = bc.getBundle(id);
    	if(bundle!=null){
    		bundle.stop();
    	}else{
    		throw NSB;
    	}
    }

    public void uninstallBundle (long id) throws BundleException {
    	Bundle bundle = bc.getBundle(id);
    	if(bundle!=null){
    		bundle.uninstall();
    	}else{
    		throw NSB;
    	}
    }

    public void updateBundle (long id) throws BundleException {
    	Bundle bundle = bc.getBundle(id);
    	if(bundle!=null){
    		bundle.update();
    	}else{
    		throw NSB;
    	}
    }

    public void updateBundle (long id, InputStream is) throws BundleException {
    	Bundle bundle = bc.getBundle(id);
    	if(bundle!=null){
    		bundle.update(is);
    	}else{
    		throw NSB;
    	}
    }
    
    public void updateBundle (long id, byte[] content) throws BundleException {
    	Bundle bundle = bc.getBundle(id);
    	if(bundle!=null){
    		// Wraps the bytes in a stream so the same Bundle.update(InputStream) path is used.
    		bundle.update(new ByteArrayInputStream(content));
    	}else{
    		throw NSB;
    	}
    }
 
    public BundleProperties[] getBundles()	{
        // Builds one BundleProperties per installed bundle, whose service list holds the
        // objectClass names of every service that bundle registered, flattened in order.
        Bundle[] allBundles = bc.getBundles();
        BundleProperties[] bProps = new BundleProperties[allBundles.length];

        String[] classNames;
        int j,k,counter,length,size;
        ServiceReference[] sRef;
        String[] strArr;
        Vector temp = new Vector();
                
        for(int i = 0; i < bProps.length; i++){
        	sRef = allBundles[i].getRegisteredServices();
        	if(sRef != null){
        		length = 0;
        		// The first pass sums the objectClass array lengths so the flat array can be sized
        		// exactly. For example, services with {A, B} and {C} give a length of 3 and then
        		// [A, B, C].
        		for(j=0; j<sRef.length; j++){
        			strArr = (String[])sRef[j].getProperty("objectClass");
        			length+=strArr.length;
        			temp.addElement(strArr);
        		}
        		classNames = new String[length];
        		
        		counter = 0;
        		size = temp.size();
        		for(j=0; j < size; j++){
        			strArr = (String[])temp.elementAt(j);
        			for(k=0;k<strArr.length; k++){
        				classNames[counter] = strArr[k];
        				counter++;
        			}
        		}
        		// temp is reused across bundles, so it must be emptied here. Otherwise the next
        		// bundle's copy loop would also walk these arrays and overrun its own smaller
        		// array.
        		temp.removeAllElements();
        	}else{
        		// A bundle with no registered services gets an empty array, never null, so
        		// BundleProperties can write its length.
        		classNames = new String[0];
        	}
            bProps[i] = new BundleProperties(allBundles[i].getBundleId(),
                                             allBundles[i].getLocation(),
                                             allBundles[i].getState(),
                                             allBundles[i].getHeaders(),
                                             classNames);
        }

        return bProps;
    }
 
    public BundleProperties getBundle(long id) {
        // Single-bundle form of getBundles using the same flattening, except that an unknown id
        // returns null instead of throwing.
        Bundle bundle = bc.getBundle(id);
        
        if(bundle==null){
        	return null;
        }
        
        ServiceReference[] sRef = bundle.getRegisteredServices();
        Vector temp = new Vector();
        
        String[] classNames;
        int j,k,counter,length,size;
        String[] strArr;
                
    	if(sRef != null){
    		length = 0;
    		for(j=0; j<sRef.length; j++){
    			strArr = (String[])sRef[j].getProperty("objectClass");
    			length+=strArr.length;
    			temp.addElement(strArr);
    		}
    		classNames = new String[length];
    		
    		counter = 0;
    		size = temp.size();
    		for(j=0; j < size; j++){
    			strArr = (String[])temp.elementAt(j);
    			for(k=0;k<strArr.length; k++){
    				classNames[counter] = strArr[k];
    				counter++;
    			}
    		}
    		temp.removeAllElements();
    	}else{
    		classNames = new String[0];
    	}
        
        BundleProperties bProps = new BundleProperties(bundle.getBundleId(),
								                         bundle.getLocation(),
								                         bundle.getState(),
								                         bundle.getHeaders(),
								                         classNames);
        return bProps;
    }

    public void setSystemProperty (String propsName, String value)	{
        // A null name or value is ignored, because Properties cannot hold null keys or values.
        if (propsName != null && value != null){
        	System.getProperties().put(propsName, value);
        }
    }

    public String getSystemProperty (String propsName) {
        // Returns an empty string both for a null name and for a property that is not set.
        return propsName==null?"":System.getProperty(propsName, new String());
    }

    public void shutdown ()	{
        try {
            // Sets mbs.sysmode before stopping the system bundle (id 0). If that bundle cannot be
            // obtained or stopped, the JVM is ended directly.
            System.getProperties().put ("mbs.sysmode", "true");
            Bundle bundle = bc.getBundle(Constants.SYSTEM_BUNDLE_ID);
            bundle.stop();
        } catch (Exception exc) {
            System.exit (0);
        }
    }

    public Dictionary getSystemProperties () {
        // Only entries whose key and value are both Strings are copied into the
        // ExternalizableDictionary; all others are skipped.
        ExternalizableDictionary props = new ExternalizableDictionary();
        Dictionary systemProps = System.getProperties();
        Enumeration keys = systemProps.keys();
        Object obj;
        Object value;
        while(keys.hasMoreElements()){
        	obj = keys.nextElement();
        	value = systemProps.get(obj);
        	if(obj instanceof String && value instanceof String){
        		props.put(obj, value);
        	}
        }
        return props;
    }
 
    public XPackageInfo getPackage (String pkg) {
        // Each call builds a new XPackageInfo for the given package name.
        return new XPackageInfo (pkg);
    }

    public void refreshPackages (long[] bids) {
        try {
            // Ids that match no bundle are dropped. If none remain, or bids is null, null is
            // passed on, which PackageAdmin treats as refreshing every bundle updated or
            // uninstalled since the last refresh.
            Vector v = new Vector (2, 1);

            if (bids != null) {
                Bundle b;
                for (int j = 0, len = bids.length; j < len; j ++) {
                    b = bc.getBundle (bids[j]);
                    if (b != null) {
                        v.addElement (b);
                    }
                }
            }
            Bundle[] bs = null;
            if (v.size () > 0) {
                bs = new Bundle [v.size ()];
                v.copyInto (bs);
            }

            ((org.osgi.service.packageadmin.PackageAdmin) packageAdmin)
            		.refreshPackages (bs);
        } catch (Throwable th) {
            // Any failure, including packageAdmin being null or not an OSGi PackageAdmin, surfaces
            // as this IllegalArgumentException, and the original cause is not attached.
            throw new IllegalArgumentException (
            		"PackagesAdmin.refreshPackages() is not available!");
        }
    }

    public int getStartLevel () {
        // Without a StartLevel service, every start level query here reports 1 and every setter
        // returns without effect.
        return stLevel == null ? 1 : stLevel.getStartLevel ();
    }

    public void setStartLevel (int startlevel) {
        if (stLevel != null) {
        	stLevel.setStartLevel (startlevel);
        }
    }

    public int getBundleStartLevel (long bId) {
        // The service is checked before the id, so an unknown id throws only when StartLevel is
        // present.
        if (stLevel == null) {
        	return 1;
        }

        Bundle bundle = bc.getBundle(bId);
        if (bundle == null) {
        	throw new IllegalArgumentException ("Invalid Bundle Id");
        }

        return stLevel.getBundleStartLevel (bundle);
    }

    public void setBundleStartLevel (long bId, int startlevel) {
        if (stLevel == null) {
        	return;
        }

        Bundle bundle = bc.getBundle(bId);
        if (bundle == null) {
        	throw new IllegalArgumentException ("Invalid Bundle Id");
        }
        
        stLevel.setBundleStartLevel (bundle, startlevel);
    }

    public int getInitialBundleStartLevel () {
        return stLevel == null ? 1 : stLevel.getInitialBundleStartLevel ();
    }

    public void setInitialBundleStartLevel (int startlevel) {
        if (stLevel == null) {
        	return;
        }

        stLevel.setInitialBundleStartLevel (startlevel);
    }

    public boolean isBundlePersistentlyStarted (long bId) {
        // Unlike the start level methods, an unknown id throws here even without a StartLevel
        // service.
        Bundle bundle = bc.getBundle(bId);
        if (bundle == null) {
            throw new IllegalArgumentException ("Invalid Bundle Id");
        }
        // Without StartLevel, this falls back to whether the bundle is currently ACTIVE.
        return stLevel == null 
        		? bundle.getState() == Bundle.ACTIVE
        		: stLevel.isBundlePersistentlyStarted(bundle);
    }

	public ServiceProperties[] getServices(long bid)
			throws Exception {
		Bundle bundle = bc.getBundle(bid);
		if(bundle==null)
			throw new IllegalArgumentException ("Invalid Bundle Id");
        ServiceReference[] refs = bundle.getRegisteredServices();
        // A bundle with no registered services yields an empty array, and each entry records the
        // owning bundle id with its reference.
        ServiceProperties[] remoteRefs = 
        		new ServiceProperties[refs==null?0:refs.length];
        for(int i = 0; i<remoteRefs.length; i++){
           	remoteRefs[i] = new ServiceProperties(bid, refs[i]);
        }
		return remoteRefs;
	}
}
