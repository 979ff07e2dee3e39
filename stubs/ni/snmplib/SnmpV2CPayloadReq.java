/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

public class SnmpV2CPayloadReq extends SnmpPayloadReq {
}
