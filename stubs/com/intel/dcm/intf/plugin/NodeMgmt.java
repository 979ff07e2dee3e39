/* Stand-in for the management host's plugin API: only what the plugin's files use. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.*;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.net.InetAddress;
import java.util.Properties;

/** Connection, identity, power control and events of a node. */
public interface NodeMgmt {
    boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException;
    void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    byte[] getNodeSNMPEngineID();
    void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void setNodePowerOnOffState(NodeCommEventHandler nceh, SystemOnStatusData systemStatus, boolean isGraceful) throws PluginIllegalArgumentException;
    void executeNodePowerControl(NodeCommEventHandler nceh, PowerControlOption option) throws PluginIllegalArgumentException;
    void getNodeSelState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info) throws PluginIllegalArgumentException;
    void getStaticCUPSData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void snmpWalk(NodeCommEventHandler nceh, String oid) throws PluginIllegalArgumentException;
    PlatformEventData parsePlatformEvent(byte[] rawEvent) throws PluginIllegalArgumentException;
    boolean recognize(String dn);
    void registerOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException;
    void deregisterOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException;
    void recycleNodeEventResource(NodeCommEventHandler nceh, String pefResource) throws PluginIllegalArgumentException;
    void sendTestPlatformEvent(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void setNodeEventsDestinationAddress(NodeCommEventHandler nceh, InetAddress address) throws PluginIllegalArgumentException;
    void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress) throws PluginIllegalArgumentException;
}
