/* Stand-in for the management host's plugin API: only what the plugin's files use. */
package com.intel.dcm.intf.plugin.helpers;

import java.net.InetAddress;
import java.util.Date;

public class PlatformEventData {
    public final NodeCapabilityType type;
    public final Date time;
    public final SeverityLevel severity;
    public final InetAddress address;
    public final String message;
    public final String distinguishedName;

    public PlatformEventData(NodeCapabilityType type, Date time, SeverityLevel severity, InetAddress address,
            String message, String distinguishedName) {
        this.type = type;
        this.time = time;
        this.severity = severity;
        this.address = address;
        this.message = message;
        this.distinguishedName = distinguishedName;
    }
}
