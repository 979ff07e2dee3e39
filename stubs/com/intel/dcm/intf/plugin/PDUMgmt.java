/* Stand-in for the management host's plugin API: only what the plugin's files use. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.*;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

/** Outlets, realtime data and humidity of a PDU. */
public interface PDUMgmt {
    void getOutletNumber(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;
    int getOutletPower(int outletIndex) throws PluginIllegalArgumentException, PluginInitializationException;
    void getOutletState(int outletNumber, NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;
    void getRealTimePduData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;
    void setOutletState(int port, String state, NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;
    void getPDUhumidity(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
