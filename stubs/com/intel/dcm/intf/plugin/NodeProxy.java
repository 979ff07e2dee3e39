/* Stand-in for the management host's plugin API: only what the plugin's files use. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

/** A node that stands for other devices behind it. */
public interface NodeProxy {
    void getProxiedDevices(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    boolean isSlave();
}
