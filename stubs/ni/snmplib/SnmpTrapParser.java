/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/** A whole SNMPv1 trap message: version, community, then the trap PDU. */
public class SnmpTrapParser {
    private final PDUv1 pdu = new PDUv1();

    public SnmpTrapParser(byte[] rawTrapMessage) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(rawTrapMessage));
        BER.decodeHeader(in, new BER.MutableByte());
        new Integer32().decodeBER(in);
        new OctetString().decodeBER(in);
        pdu.decodeBER(in);
    }

    public int getGenericTrap() {
        return pdu.getGenericTrap();
    }

    public int getSpecificTrap() {
        return pdu.getSpecificTrap();
    }

    public int getVariableNumber() {
        return pdu.size();
    }

    public VariableBinding getVariable(int i) {
        return pdu.get(i);
    }

    public String getAgentAddr() {
        return pdu.getAgentAddress().toString();
    }
}
