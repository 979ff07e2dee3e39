package sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.snmp4j.smi.VariableBinding;

import sytaria.StandIn.Handler;

/** Connect, system info, capabilities, walk, disconnect, the rest. */
public class ConnectTest {

	/**
	 * Connects and requires the answer to be true, so that a test can go on to read the branch and
	 * model from the node.
	 */
	private static RaritanPduNodeMgmt connected(RaritanPduNodeMgmt node) throws Exception {
		Handler h = new Handler();
		node.connect(h);
		assertEquals(true, h.result());
		return node;
	}

	@Test
	public void connectPicksBranchAndModelOverEachVersion() throws Exception {
		RaritanPduNodeMgmt v1 = connected(StandIn.node(StandIn.PX2, "SNMP_PROTOCOL", "V1"));
		assertEquals(MibBranch.RARITAN_PX2_PDU, v1.config.getBranch());
		assertEquals("Raritan PX2-5496 PDU", v1.nodeInfo.deviceModel);
		// The same properties file reached through the name ending in 10161 lands on a unit that
		// answers on the PX branch, so the branch follows the unit that answers and not the file.
		RaritanPduNodeMgmt v2c = connected(StandIn.node(StandIn.PX2, "DISTINGUISHED_NAME", "Raritan Chain PDU - 10161"));
		assertEquals(MibBranch.RARITAN_PX_PDU, v2c.config.getBranch());
		RaritanPduNodeMgmt shaAes = connected(StandIn.node(StandIn.PX));
		assertEquals("Raritan PX-5365 PDU", shaAes.nodeInfo.deviceModel);
		RaritanPduNodeMgmt md5Des = connected(StandIn.node(StandIn.PX, "SNMP_ADDRESS", "127.0.0.2",
				"DISTINGUISHED_NAME", "Raritan Chain PDU - 161", "SNMP_AUTHENTICATION_PROTOCOL", "MD5",
				"SNMP_ENCRYPTION_PROTOCOL", "DES"));
		assertEquals(MibBranch.RARITAN_PX_PDU, md5Des.config.getBranch());
	}

	@Test
	public void noAgentGivesCommunicationError() throws Exception {
		Handler h = new Handler();
		// No agent listens on 50509. A one-second timeout keeps the wait short, and the wait must
		// end in PluginCommunicationException.
		StandIn.node(StandIn.PX2, "DISTINGUISHED_NAME", "Raritan Chain PDU - 50509", "REQUESTED_TIMEOUT", "1").connect(h);
		assertTrue(h.error() instanceof PluginCommunicationException);
	}

	@Test
	public void privacyLeftWithoutAuthenticationIsRefusedWithoutShowingItsPassword() throws Exception {
		RaritanPduNodeMgmt node = StandIn.node(StandIn.PX);
		Properties p = StandIn.load(StandIn.PX);
		// The node is built from the PX file's v3 settings, then given properties with an empty
		// authentication password and no encryption password. The error that connect reports must
		// not contain the privacy password text.
		p.setProperty("SNMP_AUTHENTICATION_PASSWORD", "");
		p.remove("SNMP_ENCRYPTION_PASSWORD");
		node.setNodeProperties(p);
		Handler h = new Handler();
		node.connect(h);
		assertFalse(h.error().getMessage().contains("privpass123"));
	}

	@Test
	public void sysInfoOfBothBranches() throws Exception {
		RaritanPduNodeMgmt px2 = connected(StandIn.node(StandIn.PX2));
		Handler h = new Handler();
		px2.getNodeSysInfo(h);
		NodeSysInfo info = (NodeSysInfo) h.result();
		assertEquals("3.5.0.5-43403", info.nodeFirmwareVer);
		assertEquals("00:0d:5d:0a:0b:01", info.nodeMacAddress);
		// The platform id is expected to be the MAC address itself.
		assertEquals(info.nodeMacAddress, info.nodePlatformId);
		assertEquals("Rack A1 master", info.nodeDesc);
		assertEquals("RACK-A1", info.assetTag);
		// The phase count is checked on the node field and not in the returned info.
		assertEquals(1, px2.phaseNumber);
		assertEquals(20, info.outletNumber);
		assertEquals(32, info.pduRating);
		assertEquals("PDU", info.deviceType);
		assertEquals("Raritan Chain PDU - 161", info.distinguishedName);

		RaritanPduNodeMgmt px = connected(StandIn.node(StandIn.PX));
		px.getNodeSysInfo(h = new Handler());
		info = (NodeSysInfo) h.result();
		assertEquals("01.05.08", info.nodeFirmwareVer);
		assertEquals(2, px.phaseNumber);
		assertEquals(10, info.outletNumber);
		assertEquals(16, info.pduRating);
		// This node answers under the name ending in 10161, while the PX2 node above keeps 161.
		assertEquals("Raritan Chain PDU - 10161", info.distinguishedName);
	}

	@Test
	public void capabilitiesFactorsAndSensorsOfPx2() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX2);
		Handler h = new Handler();
		node.getNodeCapabilities(h);
		NodeCapabilities caps = (NodeCapabilities) h.result();
		for (NodeCapabilityType t : new NodeCapabilityType[] { NodeCapabilityType.INSTANT_POWER,
				NodeCapabilityType.OUTLET_STATE_CONTROL, NodeCapabilityType.REAL_TIME_OUTLET_MONITORING,
				NodeCapabilityType.HUMIDITY_MONITORING, NodeCapabilityType.PDU_OVERLOAD_EVENT,
				NodeCapabilityType.PDU_OUTLET_OVERLOAD, NodeCapabilityType.PDU_OUTLET_HIGH_LOAD,
				NodeCapabilityType.PDU_OUTLET_LOW_LOAD, NodeCapabilityType.PDU_SENSOR_EVENT })
			assertTrue(t.toString(), caps.capabilities.contains(t));
		// getNodeCapabilities is expected to set both outlet flags on the node when the PX2 unit
		// reports switching and outlet power.
		assertTrue(node.outletSwitchEnable && node.outletPowerEnable);
		// decimal digits 3, 0 and 1 of the inlet, 3 of the outlets
		assertEquals(1000, node.phaseLoadFactor);
		assertEquals(1, node.phaseVoltageFactor);
		assertEquals(10, node.powerFactor);
		assertEquals(1000, node.outletLoadFactor);
		// Two temperature sensors and one humidity sensor end up registered on the node, matching
		// the readings the realtime tests later expect.
		assertEquals(2, node.tempSensors.size());
		assertEquals(1, node.humiSensors.size());
	}

	@Test
	public void capabilitiesOfPx() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX);
		Handler h = new Handler();
		node.getNodeCapabilities(h);
		NodeCapabilities caps = (NodeCapabilities) h.result();
		assertTrue(caps.capabilities.contains(NodeCapabilityType.PDU_OUTLET_ON_EVENT));
		assertTrue(caps.capabilities.contains(NodeCapabilityType.HUMIDITY_MONITORING));
		// On the PX branch, humidity and outlet-on events are offered but the overload event is
		// not.
		assertTrue(!caps.capabilities.contains(NodeCapabilityType.PDU_OVERLOAD_EVENT));
		assertEquals(1, node.tempSensors.size());
	}

	@Test
	public void walkGivesEveryBindingUnderTheOid() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX);
		Handler h = new Handler();
		node.snmpWalk(h, "1.3.6.1.4.1.13742.4.1.20.2.1.7");
		@SuppressWarnings("unchecked")
		List<VariableBinding> vbs = (List<VariableBinding>) h.result();
		// The expected string lists both instances under the column with their values, in OID
		// order, and nothing past the end of the column.
		assertEquals("[1.3.6.1.4.1.13742.4.1.20.2.1.7.1 = 4200, 1.3.6.1.4.1.13742.4.1.20.2.1.7.2 = 3100]", vbs.toString());
	}

	@Test
	public void disconnectUnsupportedAndNullHandler() throws Exception {
		RaritanPduNodeMgmt node = StandIn.node(StandIn.PX2);
		Handler h = new Handler();
		// Disconnect is called without any prior connect and still answers true.
		node.disconnect(h);
		assertEquals(true, h.result());
		node.getNodeSysInfoBottomHalf(h = new Handler());
		// The bottom half of the system info completes with a null result rather than an error.
		assertNull(h.result());
		node.getHealthData(h = new Handler());
		assertTrue(h.error() instanceof PluginUnsupportedOperationException);
		// A null handler is refused by an exception thrown at once, since no handler is there to
		// carry the error.
		try {
			node.getFanFailureMeasurement(null);
			fail();
		} catch (PluginIllegalArgumentException expected) {
		}
	}
}
