/*
 * Builds nodes through RaritanPduPlugin.createNode from hand-made Properties and checks which sets
 * it refuses with PluginIllegalArgumentException. The refused sets cover a missing or empty
 * address, an address that does not resolve, a missing or unknown protocol, v2c without a
 * community, v3 without a user or with only the encryption password, and a chain name with no
 * port. setNodeProperties is then checked for returning true only when a value that shapes the
 * SNMP session changes.
 */
package sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.Properties;

import org.junit.Test;

/** A node made from its properties, and the properties re-checked. */
public class NodePropertiesTest {
	private final RaritanPduPlugin plugin = new RaritanPduPlugin();

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	static Properties props(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return p;
	}

	private void refused(Properties p) {
		try {
			plugin.createNode(p);
			fail("accepted " + p);
		} catch (PluginIllegalArgumentException expected) {
		}
	}

	@Test
	public void goodV2cNodeIsMadeAndBadOnesRefused() throws Exception {
		RaritanPduNodeMgmt node = plugin.createNode(props("SNMP_ADDRESS", "127.0.0.1", "SNMP_PROTOCOL", "V2C",
				"SNMP_COMMUNITY_STRING", "public"));
		assertEquals(161, node.port);
		// Without a distinguished name the node talks to port 161 as a master.
		assertFalse(node.isSlave());
		refused(props("SNMP_ADDRESS", "127.0.0.1", "SNMP_PROTOCOL", "V2C"));
		refused(props("SNMP_ADDRESS", "127.0.0.1", "SNMP_PROTOCOL", "V3", "SNMP_USER", "u",
				"SNMP_ENCRYPTION_PASSWORD", "privpass123"));
	}

	@Test
	public void eachMissingOrWrongValueIsRefused() {
		refused(props("SNMP_PROTOCOL", "V2C", "SNMP_COMMUNITY_STRING", "public"));
		refused(props("SNMP_ADDRESS", "", "SNMP_PROTOCOL", "V2C", "SNMP_COMMUNITY_STRING", "public"));
		refused(props("SNMP_ADDRESS", "127.0.0.1", "SNMP_COMMUNITY_STRING", "public"));
		// The .invalid top-level domain never resolves, so this address fails lookup.
		refused(props("SNMP_ADDRESS", "no-such-host.invalid", "SNMP_PROTOCOL", "V2C", "SNMP_COMMUNITY_STRING", "public"));
		refused(props("SNMP_ADDRESS", "127.0.0.1", "SNMP_PROTOCOL", "V4", "SNMP_COMMUNITY_STRING", "public"));
		refused(props("SNMP_ADDRESS", "127.0.0.1", "SNMP_PROTOCOL", "V3"));
		// A name with the prefix but no port after it is refused.
		refused(props("SNMP_ADDRESS", "127.0.0.1", "SNMP_PROTOCOL", "V1", "SNMP_COMMUNITY_STRING", "public",
				"DISTINGUISHED_NAME", "Raritan Chain PDU - "));
	}

	@Test
	public void setNodePropertiesSaysWhenTheSessionChanges() throws Exception {
		Properties p = props("SNMP_ADDRESS", "127.0.0.1", "SNMP_PROTOCOL", "V2C", "SNMP_COMMUNITY_STRING", "public");
		RaritanPduNodeMgmt node = plugin.createNode(p);
		// Passing the same properties again reports no change.
		assertFalse(node.setNodeProperties(p));
		p.setProperty("DISTINGUISHED_NAME", "Raritan Chain PDU - 50502");
		assertTrue(node.setNodeProperties(p));
		// The port is taken from the end of the name, and this member port makes isSlave true.
		assertEquals(50502, node.port);
		assertTrue(node.isSlave());
		p.setProperty("SNMP_COMMUNITY_STRING", "private");
		assertTrue(node.setNodeProperties(p));
		assertFalse(node.setNodeProperties(p));
		// emptied v3 passwords are a change once, and are then no longer held
		p = StandIn.load(StandIn.PX);
		node = plugin.createNode(p);
		p.setProperty("SNMP_AUTHENTICATION_PASSWORD", "");
		p.setProperty("SNMP_ENCRYPTION_PASSWORD", "");
		// The first call with emptied passwords returns true and the second returns false, so the
		// emptied values replaced the ones held before.
		assertTrue(node.setNodeProperties(p));
		assertFalse(node.setNodeProperties(p));
	}
}
