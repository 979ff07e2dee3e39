/*
 * Builds SNMPv1 trap messages by hand with SNMP4J and passes their bytes to parsePlatformEvent,
 * checking the event type, message and distinguished name that come out. PX2 traps carry a binding
 * whose value is the port of the unit that sent them. The name built from that port must be
 * recognised by the node for that unit and not by others, and 161 and 50500 count as the same
 * unit. A trap that maps to no event, such as a generic trap or a load state with no event, gives
 * null.
 */
package sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/** A raw SNMPv1 trap parsed into an event, named so that the right node recognises it. */
public class TrapTest {
	/**
	 * Prefixes of the PX2 and PX enterprise subtrees; each test appends the column and the
	 * instance.
	 */
	static final String PX2 = "1.3.6.1.4.1.13742.6.", PX = "1.3.6.1.4.1.13742.4.";

	static VariableBinding vb(String oid, Variable value) {
		return new VariableBinding(new OID(oid), value);
	}

	static VariableBinding vb(String oid, int value) {
		return vb(oid, new Integer32(value));
	}

	/** The bytes of a whole SNMPv1 trap message. */
	static byte[] trap(int generic, int specific, VariableBinding... vbs) throws Exception {
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(new OID("1.3.6.1.4.1.13742"));
		pdu.setAgentAddress(new IpAddress("127.0.0.1"));
		// Generic trap 6 is enterpriseSpecific, which leaves the specific number to select the PX2
		// or PX event.
		pdu.setGenericTrap(generic);
		pdu.setSpecificTrap(specific);
		pdu.addAll(vbs);
		Integer32 version = new Integer32(0);
		OctetString community = new OctetString("public");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BER.encodeHeader(out, BER.SEQUENCE, version.getBERLength() + community.getBERLength() + pdu.getBERLength());
		version.encodeBER(out);
		community.encodeBER(out);
		pdu.encodeBER(out);
		return out.toByteArray();
	}

	@Test
	public void unitStateChangeGivesLoadEvent() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX2);
		PlatformEventData event = node.parsePlatformEvent(trap(6, 60, vb(PX2 + "5.1.3.1.3.1.1", 6),
				vb(PX2 + "0.0.18", 161)));
		assertEquals(NodeCapabilityType.PDU_OVERLOAD_EVENT, event.type);
		assertTrue(node.recognize(event.distinguishedName));
	}

	@Test
	public void pxOutletTrapIsNamedForThisNode() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX);
		PlatformEventData event = node.parsePlatformEvent(trap(6, 23,
				vb(PX + "1.2.2.1.2.4", new OctetString("Outlet 4")), vb(PX + "1.2.2.1.3.4", 1)));
		assertEquals(NodeCapabilityType.PDU_OUTLET_ON_EVENT, event.type);
		assertEquals("Outlet Index:4, Outlet Name:Outlet 4", event.message);
		// This trap carries no port binding, and the event takes this node's own name ending in
		// 10161.
		assertEquals("Raritan Chain PDU - 10161", event.distinguishedName);
		assertTrue(node.recognize(event.distinguishedName));
	}

	@Test
	public void sensorAlarmCarriesTheScaledReading() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX2);
		PlatformEventData event = node.parsePlatformEvent(trap(6, 66,
				vb(PX2 + "3.6.3.1.3.1.1", new OctetString("AEI7100001")), vb(PX2 + "0.0.10", 0x0A),
				vb(PX2 + "5.5.3.1.4.1.1", 235), vb(PX2 + "5.5.3.1.3.1.1", 6), vb(PX2 + "0.0.2", 5),
				vb(PX2 + "0.0.18", 161)));
		assertEquals(NodeCapabilityType.PDU_SENSOR_EVENT, event.type);
		// The reading 235 is shown as 24, that is 23.5 rounded. Event state 6 and previous state 5
		// are printed with their state names.
		assertEquals("Sensor type: temperature, sensor serial number: AEI7100001, sensor reading: 24, "
				+ "event type: aboveUpperCritical(6), previous type: aboveUpperWarning(5)", event.message);
		assertTrue(node.recognize(event.distinguishedName));
	}

	@Test
	public void loadStatesOfInletAndOutletTrapsAndTheOutletName() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX2);
		VariableBinding port = vb(PX2 + "0.0.18", 161);
		PlatformEventData event = node.parsePlatformEvent(trap(6, 61,
				vb(PX2 + "3.3.3.1.2.1.1", new OctetString("I1")), vb(PX2 + "5.2.3.1.3.1.1.1", 5), port));
		// Inlet trap 61 with state 5 gives a high load event, with the inlet number in the
		// message.
		assertEquals(NodeCapabilityType.PDU_HIGH_LOAD_EVENT, event.type);
		assertEquals("PDU inlet:1", event.message);
		assertEquals(NodeCapabilityType.PDU_LOW_LOAD_EVENT,
				node.parsePlatformEvent(trap(6, 60, vb(PX2 + "5.2.3.1.3.1.1.1", 3), port)).type);
		// State 4 maps to no event, so null is returned.
		assertNull(node.parsePlatformEvent(trap(6, 60, vb(PX2 + "5.2.3.1.3.1.1.1", 4), port)));
		event = node.parsePlatformEvent(trap(6, 63,
				vb(PX2 + "3.5.3.1.2.1.5", new OctetString("O5")), vb(PX2 + "5.4.3.1.3.1.5.1", 6), port));
		assertEquals(NodeCapabilityType.PDU_OUTLET_OVERLOAD, event.type);
		assertEquals("Outlet Index:5, Outlet Name:Outlet 5", event.message);
		// Under the same outlet trap 63, state 2 gives the outlet low-load event instead of
		// overload.
		assertEquals(NodeCapabilityType.PDU_OUTLET_LOW_LOAD, node.parsePlatformEvent(trap(6, 63,
				vb(PX2 + "3.5.3.1.2.1.5", new OctetString("5")), vb(PX2 + "5.4.3.1.3.1.5.1", 2), port)).type);
	}

	@Test
	public void genericTrapsGiveNoEventAndPortsNameTheUnit() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX2);
		// Generic trap 2, linkDown, gives no event.
		assertNull(node.parsePlatformEvent(trap(2, 0, vb("1.3.6.1.2.1.2.2.1.1.1", 1))));
		VariableBinding overload = vb(PX2 + "5.2.3.1.3.1.1.1", 6);
		// 161 and 50500 are one unit
		PlatformEventData event = node.parsePlatformEvent(trap(6, 60, overload, vb(PX2 + "0.0.18", 50500)));
		assertEquals("Raritan Chain PDU - 50500", event.distinguishedName);
		// For port 50500 the message is empty rather than null.
		assertEquals("", event.message);
		assertTrue(node.recognize(event.distinguishedName));
		RaritanPduNodeMgmt on50500 = StandIn.added(StandIn.PX2, "SNMP_ADDRESS", "127.0.0.3", "DISTINGUISHED_NAME",
				"Raritan Chain PDU - 50500");
		// The node named for 50500 likewise recognises a trap sent with port 161.
		assertTrue(on50500.recognize(on50500.parsePlatformEvent(trap(6, 60, overload, vb(PX2 + "0.0.18", 161))).distinguishedName));
		event = node.parsePlatformEvent(trap(6, 60, overload, vb(PX2 + "0.0.18", 50501)));
		assertEquals("Raritan Chain PDU - 50501", event.distinguishedName);
		// For the member on 50501 the message is null, and only a node named for 50501 recognises
		// the event.
		assertNull(event.message);
		assertFalse(node.recognize(event.distinguishedName));
		assertTrue(StandIn.node(StandIn.PX2, "DISTINGUISHED_NAME", "Raritan Chain PDU - 50501")
				.recognize(event.distinguishedName));
	}
}
