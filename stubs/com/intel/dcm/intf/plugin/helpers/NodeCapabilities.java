/* Stand-in for the management host's plugin API: only what the plugin's files use. */
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

public class NodeCapabilities {
    public final EnumSet<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) { capabilities.add(type); }

    public void addCapabilities(NodeCapabilities other) { capabilities.addAll(other.capabilities); }

    @Override
    public NodeCapabilities clone() {
        NodeCapabilities copy = new NodeCapabilities();
        copy.addCapabilities(this);
        return copy;
    }

    @Override
    public String toString() { return capabilities.toString(); }
}
