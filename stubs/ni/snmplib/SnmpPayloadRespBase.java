/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

/** The answer to one request. */
public class SnmpPayloadRespBase {
    private final PDU pdu;

    SnmpPayloadRespBase(PDU pdu) {
        this.pdu = pdu;
    }

    public int getErrorIndex() {
        return pdu.getErrorIndex();
    }

    public int getErrorStatus() {
        return pdu.getErrorStatus();
    }

    public String getErrorText() {
        return pdu.getErrorStatusText();
    }

    public int getVariableNumber() {
        return pdu.size();
    }

    public VariableBinding getVariable(int i) {
        return pdu.get(i);
    }
}
