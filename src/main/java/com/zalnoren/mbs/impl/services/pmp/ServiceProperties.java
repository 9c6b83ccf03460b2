/*
 * Describes one registered service so it can cross the session as an Externalizable value.
 * writeObject and readObject must keep the same field order: bundle ID, service ID, class count
 * and names, then the properties dictionary.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * ServiceProperties holds the info about a service: the id of the bundle that
 * registered it, its id, its classes and its other properties as strings.
 */

public final class ServiceProperties implements Externalizable {

    protected long bid;
    protected long sid;
    protected String[] objectClass;
    protected ExternalizableDictionary properties = new ExternalizableDictionary();

    public ServiceProperties () {

    }

    public ServiceProperties (long bid, ServiceReference ref) {
        this.bid = bid;
        // The service ID and objectClass get their own fields and are left out of the dictionary.
        this.sid = ((Long) ref.getProperty (Constants.SERVICE_ID)).longValue ();
        this.objectClass = (String[]) ref.getProperty (Constants.OBJECTCLASS);
        String[] keys = ref.getPropertyKeys ();
        for (int i = 0; i < keys.length; i++) {
            if (!keys[i].equals (Constants.OBJECTCLASS) && !keys[i].equals (Constants.SERVICE_ID)) {
                // String.valueOf turns each value into text, so a non-string property arrives in
                // its toString form.
                properties.put (keys[i], String.valueOf (ref.getProperty (keys[i])));
            }
        }
    }

    public void writeObject (OutputStream oStream) throws Exception {
        // DataOutputStream writes straight through to oStream, so nothing is held back and no
        // flush is needed.
        DataOutputStream dos = new DataOutputStream (oStream);
        dos.writeLong (this.bid);
        dos.writeLong (this.sid);
        dos.writeInt (objectClass.length);
        for (int i = 0; i < objectClass.length; i++) {
            dos.writeUTF (objectClass[i]);
        }
        properties.writeObject (dos);
    }

    public void readObject (InputStream iStream) throws Exception {
        // DataInputStream reads only the bytes asked for, so the values after this object stay in
        // iStream for the caller.
        DataInputStream dis = new DataInputStream (iStream);
        this.bid = dis.readLong ();
        this.sid = dis.readLong ();
        objectClass = new String[dis.readInt ()];
        for (int i = 0; i < objectClass.length; i++) {
            objectClass[i] = dis.readUTF ();
        }
        properties.readObject (dis);
    }
}
