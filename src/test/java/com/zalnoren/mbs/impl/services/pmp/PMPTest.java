/*
 * Launches a framework with the PMP bundle on port 14490, and before each test opens a client
 * session and a reference to the Administration service; both are closed afterwards. The tests
 * reach the server only through remote calls. That covers the whole path from frame encoding over
 * the socket to the reflected service method and back, including errors, streams, large values and
 * events.
 */
package com.zalnoren.mbs.impl.services.pmp;

import static org.junit.Assert.*;

import com.zalnoren.mbs.framework.Launcher;
import com.zalnoren.mbs.services.pmp.PMPConnection;
import com.zalnoren.mbs.services.pmp.PMPException;
import com.zalnoren.mbs.services.pmp.PMPService;
import com.zalnoren.mbs.services.pmp.RemoteObject;
import com.zalnoren.util.event.EventListener;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the framework with the PMP bundle through the launcher and works as a client.
 */
public class PMPTest {
	static final String URI = "socket://localhost:14490";
	Framework fw;
	PMPConnection conn;
	RemoteObject admin;

	@Before
	public void launch() throws Exception {
		System.setProperty("mbs.pmp.port", "14490");
		fw = Launcher.launch(null);
		// connect uses only the socket, so an unstarted PMPServiceImpl serves as the client.
		conn = new PMPServiceImpl().connect(URI);
		admin = conn.getReference(Administration.class.getName(), null);
	}

	@After
	public void stop() throws Exception {
		conn.disconnect("done");
		fw.stop();
		fw.waitForStop(10000);
	}

	@Test
	public void startAndStop() throws Exception {
		BundleContext bc = fw.getBundleContext();
		// Bundle 1 is the PMP bundle here.
		assertEquals(Bundle.ACTIVE, bc.getBundle(1).getState());
		assertNotNull(bc.getAllServiceReferences(PMPService.class.getName(), null));
		assertNotNull(bc.getAllServiceReferences(Administration.class.getName(), null));
		new Socket("localhost", 14490).close();
		// The port must refuse connections as soon as the bundle's stop returns.
		bc.getBundle(1).stop();
		try {
			new Socket("localhost", 14490);
			fail();
		} catch (IOException exc) {
		}
		// The session ends as well, and the client notices asynchronously, so the test polls up to
		// 100 times at 50 ms, 5 seconds in all.
		for (int i = 0; conn.isConnected() && i < 100; i++) {
			Thread.sleep(50);
		}
		assertFalse(conn.isConnected());
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		assertTrue(conn.isConnected());
		assertEquals(URI, conn.getURI());
		assertNotNull(conn.getSessionID());
		conn.disconnect("bye");
		assertFalse(conn.isConnected());
		try {
			conn.getReference(Administration.class.getName(), null);
			fail();
		} catch (PMPException exc) {
			assertEquals("not connected", exc.getMessage());
		}
	}

	@Test
	public void connectErrors() {
		String[] uris = {"socket://localhost:14491", "http://localhost:14490"};
		for (int i = 0; i < uris.length; i++) {
			try {
				new PMPServiceImpl().connect(uris[i]);
				fail(uris[i]);
			} catch (PMPException exc) {
			}
		}
	}

	@Test
	public void remoteCall() throws Exception {
		RemoteObject ro = conn.getReference(Administration.class.getName(), null, 1);
		// The property is read in the server's JVM, which here is the test's own JVM.
		assertEquals(System.getProperty("java.version"), ro.invoke("getSystemProperty", new Object[] {"java.version"}));
	}

	@Test
	public void remoteErrors() throws Exception {
		String[] classes = {"no.such.Service", Administration.class.getName()};
		for (int i = 0; i < classes.length; i++) {
			try {
				// The first class is unknown; the second exists but is registered by bundle 1, not
				// by bundle 0.
				conn.getReference(classes[i], null, i == 0 ? -1 : 0);
				fail(classes[i]);
			} catch (PMPException exc) {
				assertTrue(exc.getMessage(), exc.getMessage().startsWith("No such service"));
			}
		}
		// Null args match only methods without parameters, and a String "1" fits no startBundle
		// parameter; the last two messages come from the service's own exceptions.
		assertError("No such method: noSuchMethod", "noSuchMethod", null);
		assertError("No such method: startBundle", "startBundle", new Object[] {"1"});
		assertError("No Such Bundle", "startBundle", new Object[] {Long.valueOf(9999)});
		assertError("Invalid Bundle Id", "getBundleStartLevel", new Object[] {Long.valueOf(9999)});
	}

	void assertError(String message, String method, Object[] args) {
		try {
			admin.invoke(method, args);
			fail(method);
		} catch (PMPException exc) {
			assertEquals(message, exc.getMessage());
		}
	}

	@Test
	public void bundleLifecycle() throws Exception {
		File file = File.createTempFile("bundle", ".jar");
		file.deleteOnExit();
		writeBundle(file, "1.0.0");
		Long id1 = (Long) admin.invoke("installBundle", new Object[] {file.toURI().toString()});
		writeBundle(file, "2.0.0");
		// With only the id, the update reads the same file location again, which now holds version
		// 2.0.0.
		admin.invoke("updateBundle", new Object[] {id1});
		assertEquals("2.0.0", bundle(id1).manifestHeaders.get("bundle-version"));
		// An InputStream and a byte[] travel under different tags, STREAM and BYTES, and reach the
		// service as a ByteArrayInputStream and a byte[].
		admin.invoke("updateBundle", new Object[] {id1, new ByteArrayInputStream(bundleJar("3.0.0"))});
		assertEquals("3.0.0", bundle(id1).manifestHeaders.get("bundle-version"));
		admin.invoke("updateBundle", new Object[] {id1, bundleJar("4.0.0")});
		assertEquals("4.0.0", bundle(id1).manifestHeaders.get("bundle-version"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bundle(id1).writeObject(out);
		try {
			// Reading one byte short of the written form must end in EOFException rather than
			// yield a half-read object.
			new BundleProperties().readObject(new ByteArrayInputStream(out.toByteArray(), 0, out.size() - 1));
			fail("a cut bundle is read");
		} catch (EOFException exc) {
		}

		Long id2 = (Long) admin.invoke("installBundle", new Object[] {"test:stream", new ByteArrayInputStream(bundleJar("1.0.0"))});
		assertEquals(Bundle.INSTALLED, bundle(id2).state);
		admin.invoke("startBundle", new Object[] {id2});
		assertEquals(Bundle.ACTIVE, bundle(id2).state);
		assertEquals(Boolean.TRUE, admin.invoke("isBundlePersistentlyStarted", new Object[] {id2}));
		admin.invoke("stopBundle", new Object[] {id2});
		assertEquals(Bundle.RESOLVED, bundle(id2).state);
		assertEquals(4, ((BundleProperties[]) admin.invoke("getBundles", null)).length);

		// PMPServiceImpl.start registers two services, PMPService before the Administration.
		ServiceProperties[] services = (ServiceProperties[]) admin.invoke("getServices", new Object[] {Long.valueOf(1)});
		assertEquals(2, services.length);
		assertEquals(PMPService.class.getName(), services[0].objectClass[0]);
		assertEquals(1, services[0].bid);

		admin.invoke("uninstallBundle", new Object[] {id2});
		assertNull(admin.invoke("getBundle", new Object[] {id2}));
	}

	BundleProperties bundle(Long id) throws PMPException {
		return (BundleProperties) admin.invoke("getBundle", new Object[] {id});
	}

	static void writeBundle(File file, String version) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bundleJar(version));
		out.close();
	}

	static byte[] bundleJar(String version) throws IOException {
		Manifest mf = new Manifest();
		mf.getMainAttributes().putValue("Manifest-Version", "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		mf.getMainAttributes().putValue("Bundle-SymbolicName", "test.bundle");
		mf.getMainAttributes().putValue("Bundle-Version", version);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new JarOutputStream(bytes, mf).close();
		return bytes.toByteArray();
	}

	@Test
	public void permissions() throws Exception {
		assertEquals(Boolean.TRUE, admin.invoke("isPermissionAdminRegistered", null));
		String[] perms = {"(java.io.FilePermission \"/tmp\" \"read\")"};
		// The permissions travel as an ARRAY value whose component type, String, is rebuilt on the
		// server.
		admin.invoke("setPermissions", new Object[] {"test:location", perms});
		assertArrayEquals(perms, (String[]) admin.invoke("getPermissions", new Object[] {"test:location"}));
		assertTrue(Arrays.asList((String[]) admin.invoke("getLocations", null)).contains("test:location"));
		admin.invoke("setDefaultPermissions", new Object[] {perms});
		assertArrayEquals(perms, (String[]) admin.invoke("getDefaultPermissions", null));
	}

	@Test
	public void systemProperties() throws Exception {
		String value = "v".repeat(40000); // a reply longer than 32767 bytes
		admin.invoke("setSystemProperty", new Object[] {"pmp.test", value});
		assertEquals(value, admin.invoke("getSystemProperty", new Object[] {"pmp.test"}));
		assertEquals(value, ((Dictionary) admin.invoke("getSystemProperties", null)).get("pmp.test"));
	}

	@Test
	public void packages() throws Exception {
		assertEquals(Boolean.TRUE, admin.invoke("isPackageAdminRegistered", null));
		XPackageInfo info = (XPackageInfo) admin.invoke("getPackage", new Object[] {"org.osgi.framework"});
		assertEquals("org.osgi.framework", info.name);
		assertEquals(0, info.exporter);
		assertNotEquals("", info.version);
		// Only bundle 1 is expected to import org.osgi.framework, which the framework, bundle 0,
		// exports.
		assertArrayEquals(new long[] {1}, info.importers);
		// A null element is sent as the NULL tag and comes back as null, which fits any object
		// parameter.
		admin.invoke("refreshPackages", new Object[] {null});
	}

	@Test
	public void startLevels() throws Exception {
		admin.invoke("setStartLevel", new Object[] {Integer.valueOf(3)});
		// The start level changes asynchronously, so the test polls for up to 5 seconds.
		for (int i = 0; !Integer.valueOf(3).equals(admin.invoke("getStartLevel", null)) && i < 100; i++) {
			Thread.sleep(50);
		}
		assertEquals(Integer.valueOf(3), admin.invoke("getStartLevel", null));
		admin.invoke("setBundleStartLevel", new Object[] {Long.valueOf(1), Integer.valueOf(2)});
		assertEquals(Integer.valueOf(2), admin.invoke("getBundleStartLevel", new Object[] {Long.valueOf(1)}));
		admin.invoke("setInitialBundleStartLevel", new Object[] {Integer.valueOf(2)});
		assertEquals(Integer.valueOf(2), admin.invoke("getInitialBundleStartLevel", null));
	}

	@Test
	public void shutdown() throws Exception {
		try {
			admin.invoke("shutdown", null);
		} catch (PMPException exc) {
			// the framework may close the session before the reply
		}
		fw.waitForStop(10000);
		assertEquals(Bundle.RESOLVED, fw.getState());
	}

	@Test
	public void events() throws Exception {
		Vector got = new Vector();
		EventListener a = new Recorder("A", got);
		// A listens for a, and B for a and b, so the server's session holds a twice.
		conn.addEventListener(a, new String[] {"a"});
		conn.addEventListener(new Recorder("B", got), new String[] {"a", "b"});
		RemoteObject pmp = conn.getReference(PMPService.class.getName(), null);
		ExternalizableDictionary value = new ExternalizableDictionary();
		value.put("k", "v");
		pmp.invoke("event", new Object[] {"a", value});
		pmp.invoke("event", new Object[] {"b", "x"});
		// No listener asked for c, so the server sends nothing for it.
		pmp.invoke("event", new Object[] {"c", "y"});
		conn.removeEventListener(a, new String[] {"a"});
		// Removing A drops one copy of a at the server, so this event still arrives; only B gets
		// it, because the client queued A's removal ahead of it.
		pmp.invoke("event", new Object[] {"a", "z"});
		for (int i = 0; got.size() < 4 && i < 100; i++) {
			Thread.sleep(50);
		}
		// Each entry joins the name, type, event text and the start level 1 read by a remote call
		// inside event(); the dictionary prints as {k=v}.
		assertEquals(Arrays.asList(new String[] {"Aa{k=v}1", "Ba{k=v}1", "Bbx1", "Baz1"}), got);
	}

	/* records each event with the result of a remote call made from inside event() */
	class Recorder implements EventListener {
		String name;
		Vector got;

		Recorder(String name, Vector got) {
			this.name = name;
			this.got = got;
		}

		public void event(String evType, Object event) {
			try {
				// This remote call works from inside a listener because events run on the
				// Connection thread while the reader thread keeps reading replies.
				got.addElement(name + evType + event + admin.invoke("getStartLevel", null));
			} catch (PMPException exc) {
				got.addElement(exc.toString());
			}
		}
	}
}
