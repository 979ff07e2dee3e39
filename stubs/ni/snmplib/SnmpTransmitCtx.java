/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

public class SnmpTransmitCtx {
    /** The object handed to the asynchronous call. */
    public Object userObj;
    public Exception error;
}
