/*
 * Builds the list of PDU nodes behind one address from an identification response. The first model
 * binding picks the PX or PX2 branch. A synchronous GetNext then reads MAC, description, asset tag
 * and outlet data for the main unit, and setResNodeInfo turns those bindings into a NodeInfo. When
 * the daisy-chain flag reads 1, the node's port is stepped from SLAVE_PORT_START toward MAX_PORT,
 * each step re-running setParam and the same request, until a unit's cascaded-connected value is
 * not 1 or a request fails. The finally block always restores port 161 and delivers the collected
 * array unless an error event was already sent.
 */
package sytaria;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class EnumerationDevicesCallback implements SnmpGetResponseListener {

    /**
     * Cascaded units are probed on ports 50501 through 50507 inclusive, so at most seven are added
     * besides the main unit. Both fields are public, static and not final, so any code can change
     * the range for every instance.
     */
    public static int MAX_PORT = 50507;
    public static int SLAVE_PORT_START = 50501;

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext) ctx.userObj;
        NodeCommEventHandler nceh = context.getCallerCallback();
        RaritanPduNodeMgmt node = context.getNode();

        // Same mapping as the connect callback: a timeout becomes PluginCommunicationException,
        // everything else becomes PluginOperationFailedException, and the result is null.
        if (ctx.error != null) {
            if (ctx.error instanceof SnmpCommunicationException) {
                SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
                if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT) {
                    nceh.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                    return;
                }
            }
            nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            return;
        }

        if (response.getErrorIndex() > 0 || response.getErrorStatus() > 0) {
            nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorStatus()));
            return;
        }

        // Created outside the try so the finally block can see it. An empty list is still
        // delivered when an exception ends enumeration before any unit is added.
        ArrayList<NodeInfo> nodeList = new ArrayList<NodeInfo>();

        try {
            RaritanPduConfig config = null;
            String model = null;
            boolean daisyChain = false;
            NodeInfo nodeInfo = new NodeInfo();
            for (int i = 0; i < response.getVariableNumber(); i++) {
                VariableBinding vb = response.getVariable(i);
                String temp = vb.getVariable().toString();
                // The config == null test lets only the first model binding set the branch and
                // model; a later one for the other branch is ignored.
                if (vb.getOid().startsWith(new OID(RaritanPduConfig.getPXModelOID())) && config == null) {
                    config = new RaritanPduConfig(MibBranch.RARITAN_PX_PDU);
                    model = temp;
                } else if (vb.getOid().startsWith(new OID(RaritanPduConfig.getPX2ModelOID())) && config == null) {
                    config = new RaritanPduConfig(MibBranch.RARITAN_PX2_PDU);
                    model = temp;
                } else if (vb.getOid().startsWith(new OID(PX2MIBList.getDaisyChainTypeOID()))) {
                    // A value that is not a number throws here; the outer catch logs it and the
                    // finally delivers the still empty list.
                    daisyChain = Integer.valueOf(temp) == 1;
                }
            }
            if (model == null) {
                nceh.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
                nodeList = null;
                return;
            }

            int[][] infos = getRequestInfos(config, node);
            // This second request is synchronous and is made from inside the callback.
            SnmpPayloadRespBase res = node.snmp.synGetNext(infos);
            if (res.getErrorIndex() > 0 || res.getErrorStatus() > 0) {
                nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + res.getErrorStatus()));
                nodeList = null;
                return;
            }

            nodeInfo.sysInfo = new NodeSysInfo();
            nodeInfo.caps = new NodeCapabilities();

            setResNodeInfo(res, nodeInfo, config);

            // Overwrites any model that setResNodeInfo took from the PX2 model binding with the
            // text from the first response.
            nodeInfo.sysInfo.deviceModel = "Raritan " + model + " PDU";
            nodeInfo.sysInfo.distinguishedName = RaritanPduConfig.RARITAN_DN_PREFIX + node.port;
            nodeInfo.sysInfo.deviceType = "PDU";
            // node.config is switched only after the main unit's data has been read, and cascaded
            // units reuse this same config.
            node.config = config;
            if (node.getAverageHumidityValue() != null) {
                nodeInfo.caps.addCapability(NodeCapabilityType.HUMIDITY_MONITORING);
            }
            nodeList.add(nodeInfo);

            // From here on, node.port is reused as the cursor over cascaded units, until the
            // finally block points the node back at 161.
            node.port = SLAVE_PORT_START;
            if (daisyChain) {
                boolean cascadedConnected = true;
                // Each pass re-points the session with setParam before sending. A slave is
                // appended even when its cascaded-connected value is not 1; that value only stops
                // the next pass. For PX units no cascaded binding is requested, so the loop ends
                // after one slave.
                while (cascadedConnected && node.port <= MAX_PORT) {
                    try {
                        node.setParam();
                        infos = getRequestInfos(config, node);
                        res = node.snmp.synGetNext(infos);

                        if (res.getErrorIndex() > 0 || res.getErrorStatus() > 0) {
                            PluginLogger.debug("Fail to get cascade connected OID, failed with " + res.getErrorText());
                            // Returning here still runs the finally, so the units found so far are
                            // delivered without an error.
                            return;
                        }
                        NodeInfo slave = new NodeInfo();
                        slave.sysInfo = new NodeSysInfo();
                        slave.caps = new NodeCapabilities();
                        cascadedConnected = setResNodeInfo(res, slave, config);
                        // The DN carries the cascaded port, so the first slave's DN ends in 50501.
                        slave.sysInfo.distinguishedName = RaritanPduConfig.RARITAN_DN_PREFIX + node.port;
                        slave.sysInfo.deviceType = "PDU";
                        if (node.getAverageHumidityValue() != null) {
                            slave.caps.addCapability(NodeCapabilityType.HUMIDITY_MONITORING);
                        }
                        nodeList.add(slave);
                        node.port++;
                        //Stop to test cascade when get cascadedConnected != 1
                    } catch (Exception e) {
                        PluginLogger.debug("Fail to get device info: " + e.getMessage());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            PluginLogger.debug("Failed to enumerate device(s). Error message :" + e.getMessage());
        } finally {
            node.port = 161;
            try {
                node.setParam();
            } catch (Exception e) {
                PluginLogger.debug("Failed to point the session back at port 161: " + e.getMessage());
            }
            // This runs on every exit from the try. The early returns that already sent an error
            // event clear the list, so nothing more is delivered for them.
            if (nodeList != null)
                nceh.handleEvent(nodeList.toArray(new NodeInfo[0]), null);
        }

    }

    /**
     * Builds the GetNext start OIDs for one unit. PX asks for outlet 1 state and power plus MAC,
     * description and asset tag. PX2 asks for the cascaded-connected flag, model and outlet
     * capability plus the same three.
     */
    private int[][] getRequestInfos(RaritanPduConfig config, RaritanPduNodeMgmt node) {
        int[][] infos;
        switch (config.getBranch()) {
            case RARITAN_PX_PDU: {
                infos = new int[][]{PXMIBList.getOutletStateByIndexOID(1), PXMIBList.getOutletPowerByIndexOID(1),
                    config.getMacAddressOID(), config.getDescriptionOID(), config.getAssetTagOID()
                };
                break;
            }
            default: {
                infos = new int[][]{PX2MIBList.getCascadedConnectedOID(), RaritanPduConfig.getPX2ModelOID(),
                    PX2MIBList.getOutletCapabilityOID(), config.getMacAddressOID(), config.getDescriptionOID(),
                    config.getAssetTagOID()
                };
                break;
            }
        }
        return infos;
    }

    /**
     * Fills nodeInfo from a response by OID prefix and returns true only when a PX2
     * cascaded-connected binding reads 1; nodeInfo.sysInfo and nodeInfo.caps must already be set.
     * The common fields are tried first, so a binding under MAC, description or asset tag never
     * reaches the branch checks.
     */
    private boolean setResNodeInfo(SnmpPayloadRespBase res, NodeInfo nodeInfo, RaritanPduConfig config) {
        boolean cascadedConnected = false;
        for (int i = 0; i < res.getVariableNumber(); i++) {
            VariableBinding vb = res.getVariable(i);
            String temp = vb.getVariable().toString();
            if (vb.getOid().startsWith(new OID(config.getMacAddressOID()))) {
                nodeInfo.sysInfo.nodeMacAddress = temp;
                nodeInfo.sysInfo.nodePlatformId = temp;
            } else if (vb.getOid().startsWith(new OID(config.getDescriptionOID()))) {
                nodeInfo.sysInfo.nodeDesc = temp;
            } else if (vb.getOid().startsWith(new OID(config.getAssetTagOID()))) {
                nodeInfo.sysInfo.assetTag = temp;
            } else {
                switch (config.getBranch()) {
                    case RARITAN_PX_PDU: {
                        if (vb.getOid().startsWith(new OID(PXMIBList.getOutletStateByIndexOID(1)))
                                || vb.getOid().startsWith(new OID(PXMIBList.getOutletStateByIndexOID(2)))) {
                            nodeInfo.caps.addCapabilities(RaritanPduConfig.outletSwitchCapabilities);
                        } else if (vb.getOid().startsWith(new OID(PXMIBList.getOutletPowerByIndexOID(1)))
                                || vb.getOid().startsWith(new OID(PXMIBList.getOutletPowerByIndexOID(2)))) {
                            nodeInfo.caps.addCapabilities(RaritanPduConfig.outletMonitoringCapabilities);
                        }
                        break;
                    }
                    default: {
                        if (vb.getOid().startsWith(new OID(PX2MIBList.getOutletCapabilityOID()))) {
                            // Uses the same bit positions as CommonConnectCallback, 14 for
                            // switching and 5 for outlet monitoring, but adds only the base
                            // capability sets, not their event sets.
                            String cap = CommonConnectCallback.toBinaryString(temp);
                            int index = 14;
                            if (cap.charAt(index - 1) == '1') {
                                nodeInfo.caps.addCapabilities(RaritanPduConfig.outletSwitchCapabilities);
                            }
                            index = 5;
                            if (cap.charAt(index - 1) == '1') {
                                nodeInfo.caps.addCapabilities(RaritanPduConfig.outletMonitoringCapabilities);
                            }
                        } else if (vb.getOid().startsWith(new OID(RaritanPduConfig.getPX2ModelOID()))) {
                            nodeInfo.sysInfo.deviceModel = "Raritan " + temp + " PDU";
                        } else if (vb.getOid().startsWith(new OID(PX2MIBList.getCascadedConnectedOID()))) {
                            // A non-numeric value throws NumberFormatException out of this method,
                            // and either catch in onResponse then ends enumeration.
                            cascadedConnected = Integer.valueOf(temp) == 1;
                        }
                        break;
                    }
                }// End switch
            }
        }
        // Power monitoring is added last on every call, whatever the response held.
        nodeInfo.caps.addCapabilities(RaritanPduConfig.powerMonitoringCapabilities.clone());
        return cascadedConnected;
    }
}
