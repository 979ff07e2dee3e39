/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

public interface SnmpGetResponseListener {
    /** response is null when ctx.error says why no answer came. */
    void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx);
}
