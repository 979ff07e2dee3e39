package sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import sytaria.StandIn.Handler;

/** The unit on 161 and the members of its daisy chain. */
public class ChainTest {

	private static NodeInfo[] proxied(RaritanPduNodeMgmt node) throws Exception {
		Handler h = new Handler();
		node.getProxiedDevices(h);
		return (NodeInfo[]) h.result();
	}

	@Test
	public void px2ChainListsMasterAndMembersUntilOneSaysNoMore() throws Exception {
		NodeInfo[] units = proxied(StandIn.node(StandIn.PX2));
		assertEquals(3, units.length);
		String[] models = { "PX2-5496", "PX2-5104", "PX2-1190" };
		String[] names = { "161", "50501", "50502" };
		for (int i = 0; i < 3; i++) {
			assertEquals("Raritan " + models[i] + " PDU", units[i].sysInfo.deviceModel);
			assertEquals("Raritan Chain PDU - " + names[i], units[i].sysInfo.distinguishedName);
			assertEquals("PDU", units[i].sysInfo.deviceType);
		}
		assertEquals("Rack A2 member", units[1].sysInfo.nodeDesc);
		// Each entry carries the capabilities of its own unit: the third reports outlet monitoring
		// but not outlet switching, unlike the second.
		assertEquals(true, units[0].caps.capabilities.contains(NodeCapabilityType.HUMIDITY_MONITORING));
		assertEquals(true, units[1].caps.capabilities.contains(NodeCapabilityType.OUTLET_STATE_CONTROL));
		assertEquals(false, units[2].caps.capabilities.contains(NodeCapabilityType.OUTLET_STATE_CONTROL));
		assertEquals(true, units[2].caps.capabilities.contains(NodeCapabilityType.REAL_TIME_OUTLET_MONITORING));
	}

	@Test
	public void afterListingTheNodeTalksToTheUnitOn161Again() throws Exception {
		RaritanPduNodeMgmt node = StandIn.node(StandIn.PX2);
		// Listing talks to each member's port in turn. Afterwards the port and master state must
		// be those of 161 again, or later calls on this node would reach a member.
		proxied(node);
		assertEquals(161, node.port);
		assertFalse(node.isSlave());
		Handler h = new Handler();
		node.getNodeSysInfo(h);
		NodeSysInfo info = (NodeSysInfo) h.result();
		assertEquals("Raritan Chain PDU - 161", info.distinguishedName);
		assertEquals("RACK-A1", info.assetTag);
	}

	@Test
	public void pxAloneAndASilentMemberEndTheList() throws Exception {
		NodeInfo[] px = proxied(StandIn.node(StandIn.PX, "SNMP_ADDRESS", "127.0.0.2", "SNMP_AUTHENTICATION_PROTOCOL",
				"MD5", "SNMP_ENCRYPTION_PROTOCOL", "DES"));
		assertEquals(1, px.length);
		assertEquals("Raritan PX-5365 PDU", px[0].sysInfo.deviceModel);
		assertEquals("Raritan Chain PDU - 161", px[0].sysInfo.distinguishedName);
		assertNotNull(px[0].caps);
		// a master whose member on 50501 does not answer
		NodeInfo[] master = proxied(StandIn.node(StandIn.PX2, "SNMP_ADDRESS", "127.0.0.3", "REQUESTED_TIMEOUT", "1"));
		assertEquals(1, master.length);
		assertNull(master[0].sysInfo.nodeFirmwareVer);
	}

	@Test
	public void aDeviceWithoutAModelGetsOneAnswerAnError() throws Exception {
		List<Exception> answers = new CopyOnWriteArrayList<>();
		// A latch of two that must not reach zero within two seconds shows the handler is called
		// once and not a second time after the error.
		CountDownLatch second = new CountDownLatch(2);
		StandIn.node(StandIn.PX2, "SNMP_ADDRESS", "127.0.0.4").getProxiedDevices((result, error) -> {
			answers.add(error);
			second.countDown();
		});
		assertFalse(second.await(2, TimeUnit.SECONDS));
		assertEquals(1, answers.size());
		assertTrue(answers.get(0) instanceof PluginOperationFailedException);
	}
}
