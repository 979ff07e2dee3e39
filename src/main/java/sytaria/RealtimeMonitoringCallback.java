/*
 * Collects one real-time snapshot of a PDU over a chain of asynchronous SNMP requests and hands it
 * to the caller's handler. The constructor builds a PduRealTimeInfo sized from the node's phase
 * and outlet counts. Each reply to onResponse is parsed into that object, and a finally block then
 * calls sendNextCommand. sendNextCommand picks the next Operation on the shared CallbackContext
 * and sends the next request with this object as listener. Outlet queries are paged by queryIndex,
 * and when the sequence ends getSensorData reads external sensors synchronously before the filled
 * object is passed to handleEvent. An error reply stops the chain and reports an exception
 * instead.
 */
package sytaria;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PduOutletInfo;
import com.intel.dcm.intf.plugin.helpers.PduPhaseInfo;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;
import com.intel.dcm.intf.plugin.helpers.PduSensorInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.Date;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * This class is used for realtime pdu / outlet bulk node information
 * asynchronously.
 * 
 */
public class RealtimeMonitoringCallback implements SnmpGetResponseListener {
    /**
     * Source of phase and outlet counts, scale factors, feature flags and the SNMP session;
     * onResponse also writes its externalSensorCount, which getSensorData later reads.
     */
    RaritanPduNodeMgmt node;
    /**
     * Single result object filled in place across all replies of one sequence and handed to the
     * caller at the end; it is built only in the constructor, so values from earlier replies stay
     * in it.
     */
    PduRealTimeInfo realTimeData;
    /**
     * 1-based first outlet of the next outlet page; sendNextCommand advances it by
     * OUTLET_MAX_VBS_IN_PACKAGE and sets it back to 1 once it passes outletNumber, so each outlet
     * action starts again at outlet 1.
     */
    private int queryIndex = 1;

    /**
     * The node's phase and outlet counts must already be set, since they fix the array sizes that
     * every later index is checked against.
     */
    public RealtimeMonitoringCallback(RaritanPduNodeMgmt node) {
        this.node = node;
        initRealTimeInfo(node.phaseNumber, node.outletNumber);
    }

    /**
     * Pre-creates one entry per phase and outlet carrying the node's unit divisors, so response
     * parsing only fills measured values; a count of zero yields an empty array.
     */
    private void initRealTimeInfo(int phaseNumber, int outletNumber) {
        realTimeData = new PduRealTimeInfo();
        realTimeData.setTime(new Date());
        realTimeData.setOutletNumber(outletNumber);
        realTimeData.setPowerUnitDivisor(node.powerFactor);

        PduPhaseInfo[] phaseInfo = new PduPhaseInfo[phaseNumber];
        for (int i = 0; i < phaseNumber; i++) {
            phaseInfo[i] = new PduPhaseInfo();
            phaseInfo[i].loadUnitDivisor = node.phaseLoadFactor;
            phaseInfo[i].voltageUnitDivisor = node.phaseVoltageFactor;
        }
        realTimeData.setPhaseData(phaseInfo);

        PduOutletInfo[] outletInfo = new PduOutletInfo[outletNumber];
        for (int i = 0; i < outletNumber; i++) {
            outletInfo[i] = new PduOutletInfo();
            // Outlet entries carry 1-based indices to match SNMP instance numbers, which
            // onResponse turns into array positions by subtracting 1.
            outletInfo[i].index = i + 1;
            outletInfo[i].loadUnitDivisor = node.outletLoadFactor;
            outletInfo[i].voltageUnitDivisor = node.outletVoltageFactor;
            outletInfo[i].powerUnitDivisor = node.outletPowerFactor;
        }
        realTimeData.setOutletData(outletInfo);
    }

    /**
     * Handles one reply: errors end the sequence through the caller's handler; otherwise the
     * bindings are parsed according to the current action and the node's MIB branch, and the next
     * request is sent.
     */
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext) ctx.userObj;
        NodeCommEventHandler nceh = context.getCallerCallback();
        Operation action = context.getAction();
        RaritanPduConfig config = node.config;

        // Transport errors return before sendNextCommand, so no further request is sent and the
        // caller receives no realTimeData.
        if (ctx.error != null) {
            if (ctx.error instanceof SnmpCommunicationException) {
                SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
                // Only a timeout is reported as a communication failure; every other transport
                // error falls through to the generic operation failure below.
                if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT) {
                    nceh.handleEvent(null,
                            new PluginCommunicationException(ctx.error
                                    .getMessage()));
                    return;
                }
            }
            nceh.handleEvent(null,
                    new PluginOperationFailedException("Response error:"
                            + ctx.error.getMessage()));
            return;
        }

        // A positive error index means the agent rejected a binding; the error status becomes the
        // exception message.
        if (response.getErrorIndex() > 0) {
            nceh.handleEvent(null,
                    new PluginOperationFailedException("Response error:"
                            + response.getErrorStatus()));
            return;
        }

        int index = 0;
        switch (action) {
        case REALTIME_PDU_LEVEL:
            PduPhaseInfo[] phaseInfo = realTimeData.getPhaseData();
            try {
                // The PX branch and every other branch place the instance and column at different
                // ends of the OID, so each has its own parsing loop.
                switch (config.getBranch()) {
                case RARITAN_PX_PDU:
                    for (int i = 0; i < response.getVariableNumber(); i++) {
                        VariableBinding vb = response.getVariable(i);
                        // Bindings are matched by OID prefix, so their order in the reply does not
                        // matter and bindings that match nothing are skipped.
                        if (vb.getOid().startsWith(
                                new OID(config.getPowerOID(false)))) {
                            int power = vb.getVariable().toInt();
                            realTimeData.setPower(power);
                        } else if (vb.getOid().startsWith(
                                new OID(PXMIBList.getPhaseOID()))) {
                            // In the PX layout the last sub-identifier is the 1-based phase
                            // instance and the one before it the leaf: an OID ending in .L.3 gives
                            // leaf L and array index 2.
                            int[] tmpOid = vb.getOid().toIntArray();
                            index = tmpOid[tmpOid.length - 1] - 1;
                            int leaf = tmpOid[tmpOid.length - 2];
                            switch (leaf) {
                            case PXMIBList.inletCurrent:
                                phaseInfo[index].load = vb.getVariable()
                                        .toInt();
                                break;
                            case PXMIBList.inletVoltage:
                                phaseInfo[index].voltage = vb.getVariable()
                                        .toInt();
                                break;
                            default:
                            }
                        } else if (vb.getOid().startsWith(
                                new OID(config.getExternalSensorCountOID()))) {
                            // Stored on the node so getSensorData knows how many sensors to
                            // collect.
                            node.externalSensorCount = vb.getVariable().toInt();
                        }
                    }
                    break;

                default:
                    // Here power is reported per phase and summed; two phases reporting 1200 and
                    // 800 give a PDU power of 2000.
                    int power = 0;
                    boolean hasPower = false;
                    for (int i = 0; i < response.getVariableNumber(); i++) {
                        VariableBinding vb = response.getVariable(i);
                        if (vb.getOid().startsWith(
                                new OID(PX2MIBList.getPhaseOID()))) {
                            int[] tmpOid = vb.getOid().toIntArray();
                            // This layout reverses the PX one: the instance is second to last and
                            // the leaf last, so an OID ending in .3.L gives index 2 and leaf L.
                            index = tmpOid[tmpOid.length - 2] - 1;
                            int leaf = tmpOid[tmpOid.length - 1];
                            switch (leaf) {
                            case PX2MIBList.rmsCurrent:
                                phaseInfo[index].load = vb.getVariable()
                                        .toInt();
                                break;
                            case PX2MIBList.rmsVoltage:
                                phaseInfo[index].voltage = vb.getVariable()
                                        .toInt();
                                break;
                            case PX2MIBList.activePower:
                                hasPower = true;
                                power += vb.getVariable().toInt();
                                break;
                            default:
                            }
                        } else if (vb.getOid().startsWith(
                                new OID(config.getExternalSensorCountOID()))) {
                            node.externalSensorCount = vb.getVariable().toInt();
                        }
                    }

                    // Power is set only when some phase reported it, so a reply without
                    // activePower keeps the earlier value instead of writing 0.
                    if (hasPower) {
                        realTimeData.setPower(power);
                    }
                    break;
                }
            } finally {
                // Sending from finally keeps the chain going even when parsing throws, for example
                // on an instance beyond the phase array; the exception still propagates after the
                // send.
                sendNextCommand(context);
            }
            break;
        default:
            // Every outlet action is parsed here; the leaf in each OID, not the action, decides
            // which field is set, so one loop serves state, current, voltage and power pages.
            PduOutletInfo[] outletData = realTimeData.getOutletData();
            try {
                switch (config.getBranch()) {
                case RARITAN_PX_PDU:
                    for (int i = 0; i < response.getVariableNumber(); i++) {
                        VariableBinding vb = response.getVariable(i);
                        if (vb.getOid().startsWith(
                                new OID(PXMIBList.getOutletOID()))) {
                            int[] tmpOid = vb.getOid().toIntArray();
                            index = tmpOid[tmpOid.length - 1] - 1;
                            int leaf = tmpOid[tmpOid.length - 2];
                            int value = vb.getVariable().toInt();
                            switch (leaf) {
                            case PXMIBList.outletOperationalState:
                                // Any state value other than PX_ON_STATE is reported as Off.
                                outletData[index].state = value == RaritanPduConfig.PX_ON_STATE ? "On"
                                        : "Off";
                                break;
                            case PXMIBList.outletCurrent:
                                outletData[index].load = value;
                                break;
                            case PXMIBList.outletVoltage:
                                outletData[index].voltage = value;
                                break;
                            case PXMIBList.outletActivePower:
                                outletData[index].power = value;
                                break;
                            default:
                            }
                        }
                    }
                    break;

                default:
                    for (int i = 0; i < response.getVariableNumber(); i++) {
                        VariableBinding vb = response.getVariable(i);
                        if (vb.getOid().startsWith(
                                new OID(PX2MIBList.getOutletOID()))) {
                            int[] tmpOid = vb.getOid().toIntArray();
                            index = tmpOid[tmpOid.length - 2] - 1;
                            int value = vb.getVariable().toInt();
                            int leaf = tmpOid[tmpOid.length - 1];
                            switch (leaf) {
                            case PX2MIBList.rmsCurrent:
                                outletData[index].load = value;
                                break;
                            case PX2MIBList.rmsVoltage:
                                outletData[index].voltage = value;
                                break;
                            case PX2MIBList.activePower:
                                outletData[index].power = value;
                                break;
                            default:
                            }
                        } else if (vb.getOid().startsWith(
                                new OID(PX2MIBList.getOutletStateOID()))) {
                            // Outlet state sits under its own OID with the outlet instance last,
                            // unlike the measurement rows above where it is second to last.
                            int[] tmpOid = vb.getOid().toIntArray();
                            index = tmpOid[tmpOid.length - 1] - 1;
                            int value = vb.getVariable().toInt();
                            outletData[index].state = value == RaritanPduConfig.PX2_SENSOR_ON ? "On" : "Off";
                        }
                    }
                    break;
                }
            } finally {
                // As above, the next page or action is requested even when parsing fails.
                sendNextCommand(context);
            }
        }
    }

    /**
     * Advances the sequence. After the PDU level, outlet state runs only when switching is
     * enabled, and current, voltage and power only when power reading is enabled. Each outlet
     * action repeats page by page until queryIndex passes outletNumber. The final step collects
     * sensors and delivers realTimeData.
     */
    private void sendNextCommand(CallbackContext context) {
        // queryIndex is not advanced after the PDU level, so the first outlet page starts at
        // outlet 1.
        if (context.getAction() == Operation.REALTIME_PDU_LEVEL) {
            if (node.outletSwitchEnable) {
                context.setAction(Operation.REALTIME_OUTLET_STATE);
            } else if (node.outletPowerEnable) {
                context.setAction(Operation.REALTIME_OUTLET_CURRENT);
            } else {
                getSensorData(node);
                context.getCallerCallback().handleEvent(realTimeData, null);
                return;
            }
        } else {
            // If the page size were 8 with 20 outlets, pages would start at 1, 9 and 17, and then
            // 25 exceeds 20, so the next action begins.
            queryIndex += RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE;
            if (queryIndex > node.outletNumber) {
                queryIndex = 1;// reset index
                switch (context.getAction()) {
                case REALTIME_OUTLET_STATE:
                    if (node.outletPowerEnable) {
                        context.setAction(Operation.REALTIME_OUTLET_CURRENT);
                    } else {
                        getSensorData(node);
                        context.getCallerCallback().handleEvent(realTimeData,
                                null);
                        return;
                    }
                    break;
                case REALTIME_OUTLET_CURRENT:
                    context.setAction(Operation.REALTIME_OUTLET_VOLTAGE);
                    break;
                case REALTIME_OUTLET_VOLTAGE:
                    context.setAction(Operation.REALTIME_OUTLET_POWER);
                    break;
                case REALTIME_OUTLET_POWER:
                    getSensorData(node);
                    context.getCallerCallback().handleEvent(realTimeData, null);
                    return;
                default:
                }
            }
        }

        try {
            // The send uses the context's node, which shadows the field; the action and the page
            // start choose the OIDs.
            RaritanPduNodeMgmt node = context.getNode();
            // Nodes flagged outletBranchGetNext are queried with GETNEXT, others with GET, on the
            // OIDs returned by getOutletOIDs.
            if (node.outletBranchGetNext) {
                node.snmp.getNext(node.config.getOutletOIDs(
                        context.getAction(), queryIndex), this, context);
            } else {
                node.snmp.get(node.config.getOutletOIDs(context.getAction(),
                        queryIndex), this, context);
            }
        } catch (Exception e) {
            // A failed send ends the query with an error for the caller callback.
            PluginLogger.trace(e.getMessage());
            context.getCallerCallback().handleEvent(null,
                    new PluginOperationFailedException(e.getMessage()));
        }
    }

    /**
     * Get the sensor information.
     * 
     * @param node
     */
    public void getSensorData(RaritanPduNodeMgmt node) {

        // Reads external sensors synchronously by stepping through the sensor table columns
        // together: each GETNEXT returns one row, the returned OIDs become the next request, and
        // each row fills one PduSensorInfo.
        ArrayList<PduSensorInfo> temperatureSensorList = new ArrayList<PduSensorInfo>();
        ArrayList<PduSensorInfo> humiditySensorList = new ArrayList<PduSensorInfo>();

        int sensorCount = node.externalSensorCount;
        // With no sensors counted, the method returns before assigning the temperature and
        // humidity arrays, leaving whatever realTimeData already holds.
        if (sensorCount == 0)
            return;

        try {
            RaritanPduConfig config = node.config;

            ArrayList<int[]> nextOids = new ArrayList<int[]>();
            nextOids.add(config.getExternalSensorNameOID());
            nextOids.add(config.getExternalSensorSerialNumberOID());
            nextOids.add(config.getExternalSensorUnitsOID());
            nextOids.add(config.getExternalSensorDecimalDigitsOID());
            nextOids.add(config.getExternalSensorValueOID());
            // Only PX2 adds an availability column; without it every row counts as available.
            if (config.getBranch() == MibBranch.RARITAN_PX2_PDU) {
                nextOids.add(PX2MIBList.getMeasurementsSensorAvailiablityOID());
            }

            // The walk stops once sensorCount available sensors are read, or when a reply matches
            // none of the columns and leaves nextOids empty; unavailable rows do not lower the
            // count.
            while (sensorCount > 0 && nextOids.size() > 0) {
                SnmpPayloadRespBase res = node.snmp.synGetNext(nextOids
                        .toArray(new int[][] {}));
                // Cleared so that only columns which returned a matching binding are requested
                // again.
                nextOids.clear();

                PduSensorInfo sensor = new PduSensorInfo();
                int unit = 0;
                boolean availiablity = true;

                for (int i = 0; i < res.getVariableNumber(); i++) {
                    VariableBinding vb = res.getVariable(i);
                    if (vb.getOid().startsWith(
                            new OID(node.config.getExternalSensorNameOID()))) {
                        sensor.name = vb.getVariable().toString();
                        nextOids.add(vb.getOid().toIntArray());
                    } else if (vb.getOid().startsWith(
                            new OID(node.config
                                    .getExternalSensorSerialNumberOID()))) {
                        sensor.serialNumber = vb.getVariable().toString();
                        nextOids.add(vb.getOid().toIntArray());
                    } else if (vb.getOid().startsWith(
                            new OID(node.config.getExternalSensorUnitsOID()))) {
                        unit = vb.getVariable().toInt();
                        nextOids.add(vb.getOid().toIntArray());
                    } else if (vb.getOid().startsWith(
                            new OID(node.config
                                    .getExternalSensorDecimalDigitsOID()))) {
                        // Decimal digits become a divisor: 1 digit gives 10, so a raw 235 means
                        // 23.5.
                        sensor.valueUnitDivisor = (int) Math.pow(10, vb
                                .getVariable().toInt());
                        nextOids.add(vb.getOid().toIntArray());
                    } else if (vb.getOid().startsWith(
                            new OID(node.config.getExternalSensorValueOID()))) {
                        sensor.value = vb.getVariable().toInt();
                        nextOids.add(vb.getOid().toIntArray());
                    } else if (vb.getOid().startsWith(
                            new OID(PX2MIBList
                                    .getMeasurementsSensorAvailiablityOID()))) {
                        availiablity = vb.getVariable().toInt() == 1;
                        nextOids.add(vb.getOid().toIntArray());
                    }
                }

                // Unavailable rows are dropped and do not count toward sensorCount.
                if (availiablity) {
                    // unit codes: 14 = Fahrenheit, 7 = Celsius, 9 = humidity
                    switch (unit) {
                    case RaritanPduConfig.DEGREE_F:
                        // Fahrenheit is converted in scaled units and then falls through to
                        // Celsius: with divisor 10, a raw 770 (77.0 F) gives (770 - 320) / 1.8 =
                        // 250, that is 25.0 C.
                        sensor.value = (int) Math.round((sensor.value - 32
                                * sensor.valueUnitDivisor) / 1.8);
                    case RaritanPduConfig.DEGREE_C:
                        temperatureSensorList.add(sensor);
                        break;
                    case RaritanPduConfig.HUMIDITY:
                        humiditySensorList.add(sensor);
                        break;
                    // Sensors with other units still lower the count but go into neither list.
                    default:
                    }
                    sensorCount -= 1;
                }
            }

            // Both arrays replace earlier ones, even when empty.
            realTimeData.setTemperature(temperatureSensorList
                    .toArray(new PduSensorInfo[0]));
            realTimeData.setHumidity(humiditySensorList
                    .toArray(new PduSensorInfo[0]));
        } catch (Exception e) {
            // Failures are only logged; the caller still receives realTimeData, with the sensor
            // arrays left unassigned if the walk threw before reaching them.
            PluginLogger.debug("Failed to get sensor data. Error message :"
                    + e.getMessage());
        }
    }
}
