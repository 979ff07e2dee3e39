package sytaria;

import static org.junit.Assert.assertEquals;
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

/** Job 15: a raw SNMPv1 trap parsed into an event, named so that the right node recognises it. */
public class TrapTest {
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
		assertEquals("Raritan Chain PDU - 10161", event.distinguishedName);
		assertTrue(node.recognize(event.distinguishedName));
	}
}
