/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

public class SnmpV2CImpl extends SnmpImplBase {

    public SnmpV2CImpl() throws IOException {
        super(new CommunityTarget<UdpAddress>());
        target.setVersion(SnmpConstants.version2c);
    }

    public void setCommunity(String community) {
        ((CommunityTarget<UdpAddress>) target).setCommunity(new OctetString(community));
    }
}
