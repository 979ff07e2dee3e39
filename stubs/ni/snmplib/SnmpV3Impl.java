/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;

import java.io.IOException;

import org.snmp4j.UserTarget;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

public class SnmpV3Impl extends SnmpImplBase {

    public SnmpV3Impl() throws IOException {
        super(new UserTarget<UdpAddress>());
    }

    /**
     * secLevel: 0 no authentication, 1 authentication, 2 authentication and privacy. The process
     * has one USM, so the user's entry holds what the last session set for that user name.
     */
    public void setUSMParam(byte secLevel, String user, SnmpAlgorithm authAlg, String authPass,
            SnmpAlgorithm privAlg, String privPass) {
        OctetString name = new OctetString(user);
        OID auth = secLevel >= 1 ? (authAlg == SnmpAlgorithm.SHA ? AuthSHA.ID : AuthMD5.ID) : null;
        OID priv = secLevel == 2 ? (privAlg == SnmpAlgorithm.AES ? PrivAES128.ID : PrivDES.ID) : null;
        usm.removeAllUsers(name);
        usm.addUser(name, new UsmUser(name, auth, auth == null ? null : new OctetString(authPass),
                priv, priv == null ? null : new OctetString(privPass)));
        target.setSecurityName(name);
        target.setSecurityLevel(secLevel == 2 ? SecurityLevel.AUTH_PRIV
                : secLevel == 1 ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
    }
}
