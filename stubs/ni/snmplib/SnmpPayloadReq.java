/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/** The bindings of one request. */
public abstract class SnmpPayloadReq {
    final List<VariableBinding> vbs = new ArrayList<VariableBinding>();

    public void addVar(int[] oid) {
        vbs.add(new VariableBinding(new OID(oid)));
    }

    public void addVar(VariableBinding vb) {
        vbs.add(vb);
    }
}
