package sytaria;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.PduAgent;

/**
 * The PDU stand-in started once in the test JVM from its own settings and data files: the README's
 * units on 127.0.0.1, the PX unit alone on 127.0.0.2 with MD5 and DES, the PX2 master alone on
 * 127.0.0.3 (on 161 and 50500), a device that is no PDU on 127.0.0.4. Nodes are made through the
 * start.
 */
class StandIn {
	static final String PX2 = "stubs/px2-v2c.properties", PX = "stubs/px-v3.properties";
	private static boolean started;

	static Properties load(String file) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		Properties settings = load("stubs/pdu-agent.properties");
		PduAgent agent = new PduAgent(settings);
		for (String unit : settings.getProperty("units").split(" "))
			agent.serve(Integer.parseInt(unit.split("=")[0]), unit.split("=")[1]);
		settings.setProperty("address", "127.0.0.2");
		settings.setProperty("authProtocol", "MD5");
		settings.setProperty("privProtocol", "DES");
		new PduAgent(settings).serve(161, "stubs/px.txt");
		settings.setProperty("address", "127.0.0.3");
		PduAgent alone = new PduAgent(settings);
		alone.serve(161, "stubs/px2-master.txt");
		alone.serve(50500, "stubs/px2-master.txt");
		settings.setProperty("address", "127.0.0.4");
		Path other = Files.createTempFile("other", ".txt");
		Files.write(other, List.of("1.3.6.1.2.1.1.1.0 STRING not a PDU", "1.3.6.1.4.1.99999.1.0 INTEGER 5"));
		new PduAgent(settings).serve(161, other.toString());
	}

	/** A node from a properties file, with some of its properties replaced. */
	static RaritanPduNodeMgmt node(String file, String... keyValues) throws Exception {
		start();
		Properties p = load(file);
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return new RaritanPduPlugin().createNode(p);
	}

	/** A node that has done what a host does when it adds one: connect, sysinfo, capabilities. */
	static RaritanPduNodeMgmt added(String file, String... keyValues) throws Exception {
		RaritanPduNodeMgmt node = node(file, keyValues);
		Handler h = new Handler();
		node.connect(h);
		assertTrue((Boolean) h.result());
		node.getNodeSysInfo(h = new Handler());
		h.result();
		node.getNodeCapabilities(h = new Handler());
		h.result();
		return node;
	}

	/** Waits for the one answer an operation gives through its handler. */
	static class Handler implements NodeCommEventHandler {
		private final CountDownLatch done = new CountDownLatch(1);
		Object result;
		Exception error;

		@Override
		public void handleEvent(Object result, Exception error) {
			this.result = result;
			this.error = error;
			done.countDown();
		}

		Handler await() throws InterruptedException {
			assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
			return this;
		}

		Exception error() throws InterruptedException {
			return await().error;
		}

		Object result() throws InterruptedException {
			await();
			assertNull(error);
			return result;
		}
	}
}
