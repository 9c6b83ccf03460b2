/*
 * Describes one exported package, looked up through the static pkgAdmin, so it can cross the
 * session as an Externalizable value. writeObject and readObject keep the order name, version,
 * exporter, then importer count and IDs.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * XPackageInfo holds the name and version of an exported package, the id of
 * the bundle that exports it and the ids of the bundles that import it.
 */

public final class XPackageInfo implements Externalizable {

    /**
     * Must be set before XPackageInfo(String) is called, because that constructor dereferences it.
     */
    static PackageAdmin pkgAdmin;

    protected String name;
    protected String version = "";
    protected long exporter = -1;
    protected long[] importers = new long[0];

    public XPackageInfo () {

    }

    public XPackageInfo (String pkg) {
        this.name = pkg;
        ExportedPackage ep = pkgAdmin.getExportedPackage(pkg);
        // A package that nothing exports keeps the defaults: an empty version, exporter -1 and no
        // importers.
        if (ep != null) {
            this.version = ep.getVersion().toString();
            this.exporter = ep.getExportingBundle().getBundleId();
            Bundle[] bundles = ep.getImportingBundles();
            // A null importer array counts as no importers.
            this.importers = new long[bundles == null ? 0 : bundles.length];
            for (int i = 0; i < importers.length; i++) {
                importers[i] = bundles[i].getBundleId();
            }
        }
    }

    public void writeObject (OutputStream oStream) throws Exception {
        DataOutputStream dos = new DataOutputStream (oStream);
        dos.writeUTF (this.name);
        dos.writeUTF (this.version);
        dos.writeLong (this.exporter);
        dos.writeInt (importers.length);
        for (int i = 0; i < importers.length; i++) {
            dos.writeLong (importers[i]);
        }
    }

    public void readObject (InputStream iStream) throws Exception {
        DataInputStream dis = new DataInputStream (iStream);
        this.name = dis.readUTF ();
        this.version = dis.readUTF ();
        this.exporter = dis.readLong ();
        // The count read first sizes the array; for example, 1 followed by one long gives {1}.
        importers = new long[dis.readInt ()];
        for (int i = 0; i < importers.length; i++) {
            importers[i] = dis.readLong ();
        }
    }
}
