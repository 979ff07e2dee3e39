/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

public class SnmpCommunicationException extends Exception {
    public enum SnmpCommunicationExceptionReason {
        TIME_OUT
    }

    private final SnmpCommunicationExceptionReason reason;

    public SnmpCommunicationException(SnmpCommunicationExceptionReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public SnmpCommunicationExceptionReason getReason() {
        return reason;
    }
}
