package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * BundleProperties class holds the info about a bundle. This info can be serialised 
 * and later deserialised on the client machine. Thus you can get Bundle information
 * from a remote machine. BundleProperties is the equivalent of  <code> Bundle </code> 
 * Object for which you cannot get a reference.
 * 
 */

public final class BundleProperties implements Externalizable {
	
    protected long bid;
    protected String location;
    protected int state;
    protected Dictionary manifestHeaders;
    protected String[] servArray;

    /**
     * Leaves every field unset; readObject fills them.
     */
    public BundleProperties () {
        
    }

    public BundleProperties (long id, 
    			String loc, 
    			int st, 
    			Dictionary dict, 
    			String[] servArray) {
        this.bid = id;
        this.location = loc;
        this.state = st;
        this.manifestHeaders = dict;
        this.servArray = servArray;
    }

    /**
     * Wire order is id, location, state, then a header count and key/value pairs, then a service
     * count and names. readObject must read in exactly this order. location, manifestHeaders and
     * servArray must not be null, and writeUTF rejects strings over 65535 encoded bytes.
     */
    public void writeObject (OutputStream oStream) throws Exception {
        DataOutputStream dos = new DataOutputStream (oStream);
        dos.writeLong (this.bid);		                //write the bundle id
        dos.writeUTF (this.location);	                //write the bundle location
        dos.writeInt (this.state);		                //write the bundle state
        dos.writeInt(this.manifestHeaders.size());
        Enumeration enumKeys = this.manifestHeaders.keys();
        String key;
        while(enumKeys.hasMoreElements()){
	        key = enumKeys.nextElement().toString();
	        dos.writeUTF (key);	                    //get the key of one of the headers
	        dos.writeUTF (this.manifestHeaders.get(key).toString());
        }
        dos.writeInt(servArray.length);
        for(int i = 0; i < servArray.length; i++){
        	dos.writeUTF(servArray[i]);
        }
    }

    public void readObject (InputStream iStream) throws Exception {
        try{
	        DataInputStream dis = new DataInputStream (iStream);
	        this.bid = dis.readLong ();	            //read the bundle id
	        this.location = dis.readUTF ();             //read the bundle location
	        this.state = dis.readInt ();	            //read the bundle state
	        int size = dis.readInt();
	        this.manifestHeaders = new Hashtable(size+4);
	        String key;
	        String value;
	        for(int i = 0; i < size; i++){
	        	key = dis.readUTF ();                       //get the key of one of the headers
	        	value = dis.readUTF ();
	        	// Keys are lower-cased on read, so callers must look headers up by lower-case
	        	// name, e.g. "bundle-name".
	        	this.manifestHeaders.put(key.toLowerCase(), value);
	        }
	        int length = dis.readInt();
	        servArray = new String[length];
	        for(int i = 0; i < servArray.length; i++){
	        	servArray[i] = dis.readUTF();
	        }
        }catch(Exception exc){
        	throw exc;
        }
    }
}
