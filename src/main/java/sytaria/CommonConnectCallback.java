/*
 * Turns the asynchronous SNMP responses of a node's connect sequence and simple reads into events
 * on the caller's handler. Each response carries a CallbackContext in ctx.userObj that names the
 * handler, the node and the Operation being answered, and onResponse branches on that Operation.
 * The steps share state on the RaritanPduNodeMgmt node. The connect step replaces node.config with
 * a PX or PX2 configuration, which later steps read for their OIDs. The capability step stores
 * scaling factors and outlet flags that the power read then uses, and it runs a synchronous sensor
 * walk through getSensorData before reporting.
 */
package sytaria;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Has no fields: every value it needs arrives through the transmit context, so one instance can
 * answer any node.
 */
public class CommonConnectCallback implements SnmpGetResponseListener {

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        // The sender must store a CallbackContext in userObj; any other object makes this cast
        // throw ClassCastException before the handler is told anything.
        CallbackContext context = (CallbackContext) ctx.userObj;
        NodeCommEventHandler nceh = context.getCallerCallback();
        RaritanPduNodeMgmt node = context.getNode();
        Operation action = context.getAction();
        // config is read before the switch, so in CONNECT_CONNECT it still holds the previous
        // configuration while node.config is replaced; other cases see the configuration an
        // earlier connect set.
        RaritanPduConfig config = node.config;

        NodeSysInfo nodeInfo = node.nodeInfo;

        // A timeout becomes PluginCommunicationException. Any other error, including a non-timeout
        // SnmpCommunicationException, becomes PluginOperationFailedException. Either way the
        // result passed is null and nothing else runs.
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

        // An error status or error index above zero also ends the call with a failed operation,
        // before any binding is read.
        if (response.getErrorIndex() > 0 || response.getErrorStatus() > 0) {
            nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorText()));
            return;
        }

        switch (action) {
            // The first binding under the PX or PX2 model OID decides the MIB branch and the model
            // text, and later bindings are not looked at. The model value is wrapped with a fixed
            // prefix and suffix.
            case CONNECT_CONNECT: {
                String model = null;
                for (int i = 0; i < response.getVariableNumber(); i++) {
                    VariableBinding vb = response.getVariable(i);
                    if (vb.getOid().startsWith(new OID(RaritanPduConfig.getPXModelOID()))) {
                        node.config = new RaritanPduConfig(MibBranch.RARITAN_PX_PDU);
                        model = vb.getVariable().toString();
                        break;
                    } else if (vb.getOid().startsWith(new OID(RaritanPduConfig.getPX2ModelOID()))) {
                        node.config = new RaritanPduConfig(MibBranch.RARITAN_PX2_PDU);
                        model = vb.getVariable().toString();
                        break;
                    }
                }
                // A response with neither model OID leaves node.config unchanged and reports
                // failure instead of true.
                if (model != null) {
                    nodeInfo.deviceModel = "Raritan " + model + " PDU";
                    nceh.handleEvent(true, null);
                } else {
                    nceh.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
                }
                break;
            }
            // Bindings are matched by OID prefix, so their order in the response does not matter.
            // A binding matching nothing is skipped, and fields without a binding keep their
            // earlier values.
            case CONNECT_GET_SYSTEM_INFO: {
                nodeInfo.deviceType = "PDU";
                nodeInfo.distinguishedName = RaritanPduConfig.RARITAN_DN_PREFIX + node.port;
                for (int i = 0; i < response.getVariableNumber(); i++) {
                    VariableBinding vb = response.getVariable(i);
                    String temp = vb.getVariable().toString();
                    if (vb.getOid().startsWith(new OID(config.getFirmwareVerOID()))) {
                        nodeInfo.nodeFirmwareVer = temp;
                    } else if (vb.getOid().startsWith(new OID(config.getMacAddressOID()))) {
                        nodeInfo.nodeMacAddress = temp;
                        // The MAC address doubles as the platform id.
                        nodeInfo.nodePlatformId = temp;
                    } else if (vb.getOid().startsWith(new OID(config.getDescriptionOID()))) {
                        nodeInfo.nodeDesc = temp;
                    } else if (vb.getOid().startsWith(new OID(config.getAssetTagOID()))) {
                        nodeInfo.assetTag = temp;
                    } else if (vb.getOid().startsWith(new OID(config.getPhaseNumberOID()))) {
                        int phaseNumber = vb.getVariable().toInt();
                        node.phaseNumber = phaseNumber;
                        // The phase count is kept on both the node and the configuration; the
                        // outlet count below also goes to nodeInfo.
                        config.setPhaseNumber(phaseNumber);
                    } else if (vb.getOid().startsWith(new OID(config.getOutletNumberOID()))) {
                        int outletNumber = vb.getVariable().toInt();
                        node.outletNumber = outletNumber;
                        nodeInfo.outletNumber = outletNumber;
                        config.setOutletNumber(outletNumber);
                    } else if (vb.getOid().startsWith(new OID(config.getPduRatingOID()))) {
                        // On the PX branch the integer is divided by 1000 with truncation: 16000
                        // gives 16, and 16999 also gives 16.
                        if (config.getBranch() == MibBranch.RARITAN_PX_PDU) {
                            int pduRating = vb.getVariable().toInt();
                            nodeInfo.pduRating = pduRating / 1000;
                        } else {
                            // On PX2 the value is text; its last character is dropped and the rest
                            // parsed, so "32A" gives 32. A value that does not parse, or an empty
                            // string, is ignored and pduRating keeps its previous value.
                            String pduRatingStr = vb.getVariable().toString();
                            try {
                                nodeInfo.pduRating = Integer.valueOf(pduRatingStr.substring(0, pduRatingStr.length() - 1));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // The node's own nodeInfo object is delivered, the same reference the node keeps.
                nceh.handleEvent(nodeInfo, null);
                break;
            }
            case CONNECT_GET_CAPABILITY: {
                // The result starts from the power-monitoring capability set. Humidity is added
                // only if the node already has a humidity reading, and that check runs before
                // getSensorData further down in this case.
                NodeCapabilities capabilities = RaritanPduConfig.powerMonitoringCapabilities.clone();
                if (node.getAverageHumidityValue() != null) {
                    capabilities.addCapability(NodeCapabilityType.HUMIDITY_MONITORING);
                }
                switch (config.getBranch()) {
                    case RARITAN_PX_PDU: {
                        // On PX, outlet support follows from which subtrees the returned bindings
                        // fall under: outlet 1 or 2 state means switching, and outlet 1 or 2 power
                        // means outlet monitoring.
                        for (int i = 0; i < response.getVariableNumber(); i++) {
                            VariableBinding vb = response.getVariable(i);
                            OID oid = vb.getOid();
                            if (oid.startsWith(new OID(PXMIBList.getOutletStateByIndexOID(1)))
                                    || oid.startsWith(new OID(PXMIBList.getOutletStateByIndexOID(2)))) {
                                node.outletSwitchEnable = true;
                                capabilities.addCapabilities(RaritanPduConfig.outletSwitchCapabilities);
                                capabilities.addCapabilities(RaritanPduConfig.outletSwitchEventCapabilities);
                                // Use first outlet index for getNext condition
                                if (oid.startsWith(new OID(PXMIBList.getOutletStateByIndexOID(1)))) {
                                    node.outletBranchGetNext = true;
                                }
                            } else if (oid.startsWith(new OID(PXMIBList.getOutletPowerByIndexOID(1)))
                                    || oid.startsWith(new OID(PXMIBList.getOutletPowerByIndexOID(2)))) {
                                node.outletPowerEnable = true;
                                capabilities.addCapabilities(RaritanPduConfig.outletMonitoringCapabilities);
                                // Use first outlet index for getNext condition
                                if (oid.startsWith(new OID(PXMIBList.getOutletPowerByIndexOID(1)))) {
                                    node.outletBranchGetNext = true;
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        // PX2 always gets power-monitoring events; outlet abilities come from the
                        // outlet capability bit string.
                        capabilities.addCapabilities(RaritanPduConfig.powerMonitoringEventCapabilities);
                        for (int i = 0; i < response.getVariableNumber(); i++) {
                            VariableBinding vb = response.getVariable(i);
                            if (vb.getOid().startsWith(new OID(PX2MIBList.getOutletCapabilityOID()))) {
                                String cap = vb.getVariable().toString();
                                // Bit positions count from 1 at the top bit of the first byte.
                                // Position 14 is mask 0x04 of the second byte and position 5 is
                                // mask 0x08 of the first. A value of 08:04 turns into
                                // 0000100000000100, which enables both switching and outlet
                                // monitoring.
                                cap = toBinaryString(cap);
                                int index = 14;
                                if (cap.charAt(index - 1) == '1') {
                                    node.outletSwitchEnable = true;
                                    capabilities.addCapabilities(RaritanPduConfig.outletSwitchCapabilities);
                                }
                                index = 5;
                                if (cap.charAt(index - 1) == '1') {
                                    node.outletPowerEnable = true;
                                    capabilities.addCapabilities(RaritanPduConfig.outletMonitoringCapabilities);
                                    capabilities.addCapabilities(RaritanPduConfig.outletMonitoringEventCapabilities);
                                }
                            } else if (vb.getOid().startsWith(new OID(PX2MIBList.getFactorOID()))) {
                                // The last OID element names the measured quantity and the value
                                // is a decimal exponent: a value of 2 under the active-power leaf
                                // sets powerFactor to 100. Leaves other than the three listed are
                                // ignored.
                                int[] oidArray = vb.getOid().toIntArray();
                                int value = vb.getVariable().toInt();
                                int leaf = oidArray[oidArray.length - 1];
                                switch (leaf) {
                                    case PX2MIBList.rmsCurrent:
                                        node.phaseLoadFactor = (int) Math.pow(10, value);
                                        break;
                                    case PX2MIBList.rmsVoltage:
                                        node.phaseVoltageFactor = (int) Math.pow(10, value);
                                        break;
                                    case PX2MIBList.activePower:
                                        node.powerFactor = (int) Math.pow(10, value);
                                        break;
                                }
                            } else if (vb.getOid().startsWith(new OID(PX2MIBList.getOutletFactorOID()))) {
                                // Same decoding as above, but the factors go to the per-outlet
                                // fields.
                                int[] oidArray = vb.getOid().toIntArray();
                                int value = vb.getVariable().toInt();
                                int leaf = oidArray[oidArray.length - 1];
                                switch (leaf) {
                                    case PX2MIBList.rmsCurrent:
                                        node.outletLoadFactor = (int) Math.pow(10, value);
                                        break;
                                    case PX2MIBList.rmsVoltage:
                                        node.outletVoltageFactor = (int) Math.pow(10, value);
                                        break;
                                    case PX2MIBList.activePower:
                                        node.outletPowerFactor = (int) Math.pow(10, value);
                                        break;
                                }
                            } else if (vb.getOid().startsWith(new OID(PX2MIBList.getPduIdOID()))) {
                                // The id is stored on the configuration's px2Mib instance, not on
                                // the node.
                                node.config.px2Mib.setPduId(vb.getVariable().toInt());
                            } else if (vb.getOid().startsWith(new OID(node.config.px2Mib.getOutletStateByIndexOID(PX2MIBList.FIRST_CHILD))) // read 1st outlet for getNext condition
                                    || vb.getOid().startsWith(new OID(node.config.px2Mib.getOutletCurrentOID(PX2MIBList.FIRST_CHILD)))) // read 1st outlet for getNext condition
                            {
                                node.outletBranchGetNext = true;
                            }
                        }
                        break;
                    }
                }// End switch
                // The sensor walk is synchronous and runs inside this callback before the event is
                // sent. Sensor event capabilities are added whether or not the walk found a
                // sensor.
                getSensorData(node);
                capabilities.addCapabilities(RaritanPduConfig.sensorEventCapabilites);
                nceh.handleEvent(capabilities, null);
                break;
            }
            case MONITORING_POWER: {
                // The integer values of all bindings are summed, so bindings of 1200 and 1300
                // total 2500. The sum is then divided by powerFactor with integer division: 2500
                // with a factor of 10 reports 250.
                int power = 0;
                for (int i = 0; i < response.getVariableNumber(); i++) {
                    VariableBinding vb = response.getVariable(i);
                    // One binding outside the getPowerOID(false) subtree fails the whole read,
                    // even if earlier ones were already summed.
                    if (!vb.getOid().startsWith(new OID(config.getPowerOID(false)))) {
                        nceh.handleEvent(null, new PluginOperationFailedException("wrong OID " + vb.getOid().toString() + " is returned"));
                        return;
                    }
                    power += vb.getVariable().toInt();
                }
                InstantaneousPowerData instantPower = new InstantaneousPowerData();
                instantPower.data = power / node.powerFactor;
                nceh.handleEvent(instantPower, null);
                break;
            }
            case GET_OUTLET_NUMBER: {
                // Each matching binding updates node.outletNumber and sends its own event, so a
                // response with several bindings calls the handler several times, and a response
                // with none sends nothing.
                for (int i = 0; i < response.getVariableNumber(); i++) {
                    VariableBinding vb = response.getVariable(i);
                    if (!vb.getOid().startsWith(new OID(config.getOutletNumberOID()))) {
                        nceh.handleEvent(null, new PluginOperationFailedException("wrong OID " + vb.getOid().toString() + " is returned"));
                        return;
                    }
                    int outletNumber = vb.getVariable().toInt();
                    node.outletNumber = outletNumber;
                    nceh.handleEvent(outletNumber, null);
                }
                break;
            }
            default: {
                // Operations without a case here get a null result and a null error.
                nceh.handleEvent(null, null);
                break;
            }
        }

    }

    /**
     * Decodes a colon-separated hex string into one bit string, eight characters per byte, most
     * significant bit first: "0a:ff" becomes 0000101011111111. Integer.toBinaryString drops
     * leading zeros, hence the padding loop. Masking with 0xFF keeps a negative byte from turning
     * into a 32-bit string.
     */
    public static String toBinaryString(String cap) {
        OctetString bits = OctetString.fromHexString(cap, ':');
        byte[] b = bits.getValue();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String bs = Integer.toBinaryString(b[i] & 0xFF);

            int prefixLength = 8 - bs.length();
            for (int j = 0; j < prefixLength; j++) {
                sb.append('0');
            }
            sb.append(bs);
        }
        return sb.toString();
    }

    /**
     * Walks the external-sensor serial, unit and decimal-digit columns in parallel with
     * synchronous GetNext requests, feeding each returned OID back as the next start. Each round
     * can register one temperature or humidity sensor on the node.
     */
    public void getSensorData(RaritanPduNodeMgmt node) {
        try {
            RaritanPduConfig config = node.config;
            ArrayList<int[]> nextOids = new ArrayList<int[]>();
            nextOids.add(config.getExternalSensorSerialNumberOID());
            nextOids.add(config.getExternalSensorUnitsOID());
            nextOids.add(config.getExternalSensorDecimalDigitsOID());

            String serialNumber = null;
            int valueUnitDivisor = 1;
            int unit = 0;

            boolean invalidSensor = false;//if get unrelated oid from device, it is unknownSensor.
            // The walk ends when a response has no bindings, so nothing is queued, or when a
            // binding lies outside the three columns, which is how GetNext shows the end of a
            // table. serialNumber, unit and the divisor carry over between rounds, so a round
            // missing a column reuses the previous value.
            while (nextOids.size() > 0 && !invalidSensor) {
                SnmpPayloadRespBase res = node.snmp.synGetNext(nextOids.toArray(new int[0][]));
                nextOids.clear();
                for (int i = 0; i < res.getVariableNumber(); i++) {
                    VariableBinding vb = res.getVariable(i);
                    if (vb.getOid().startsWith(new OID(node.config.getExternalSensorSerialNumberOID()))) {
                        serialNumber = vb.getVariable().toString();
                        nextOids.add(vb.getOid().toIntArray());
                    } else if (vb.getOid().startsWith(new OID(node.config.getExternalSensorUnitsOID()))) {
                        unit = vb.getVariable().toInt();
                        nextOids.add(vb.getOid().toIntArray());
                    } else if (vb.getOid().startsWith(new OID(node.config.getExternalSensorDecimalDigitsOID()))) {
                        // Decimal digits become a divisor: 1 digit gives 10 and 2 give 100.
                        valueUnitDivisor = (int) Math.pow(10, vb.getVariable().toInt());
                        nextOids.add(vb.getOid().toIntArray());
                    } else {
                        invalidSensor = true;
                        break;
                    }
                }

                // A round cut short by an unknown OID registers nothing. Units other than the two
                // temperature codes and the humidity code are dropped.
                if (serialNumber != null && !serialNumber.isEmpty() && !invalidSensor) {
                    // temperature units
                    if (unit == RaritanPduConfig.DEGREE_C || unit == RaritanPduConfig.DEGREE_F) {
                        node.addTempSensor(serialNumber, valueUnitDivisor, unit);
                    } else if (unit == RaritanPduConfig.HUMIDITY) {
                        node.addHumiSensor(serialNumber, valueUnitDivisor, unit);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed synchronous request, is only logged at debug level.
            // Sensors added before it stay registered, and the caller still sends the capability
            // event.
            PluginLogger.debug("Failed to get sensor data. Error message :" + e.getMessage());
        }
    }
}
