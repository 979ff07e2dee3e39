/*
 * Collects the on/off state of every outlet of a PDU by handling one SNMP response per batch of
 * outlets and issuing the next batch from the same listener. Each onResponse call either reports
 * an error to the caller's NodeCommEventHandler or fills outletState from the returned bindings.
 * It then calls sendNextCommand, which advances queryIndex and either requests the next batch with
 * get or getNext or hands the finished array to the handler. Because queryIndex and outletState
 * live in the instance, one instance serves a single full pass over the outlets.
 */
package sytaria;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetOutletStateCallback implements SnmpGetResponseListener {

	RaritanPduNodeMgmt node;
	/**
	 * One slot per outlet, indexed by outlet number minus one; a slot that no binding filled stays
	 * null when the array is handed over.
	 */
	String[] outletState;
	/**
	 * First outlet number of the batch whose response is being handled; it grows by one batch size
	 * per response.
	 */
	private int queryIndex = 1;

	public GetOutletStateCallback(RaritanPduNodeMgmt node) {
		this.node = node;
		this.outletState = new String[node.outletNumber];
	}

	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		CallbackContext context = (CallbackContext) ctx.userObj;

		NodeCommEventHandler nceh = context.getCallerCallback();
		RaritanPduConfig config = this.node.config;

		// Any transport error ends the pass: the handler gets a null result plus an exception, and
		// no further batch is requested. A timeout is reported as a communication failure, every
		// other error as an operation failure.
		if (ctx.error != null) {
			if (ctx.error instanceof SnmpCommunicationException) {
				SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
				if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT) {
					nceh.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
			}
			nceh.handleEvent(null, new PluginOperationFailedException("Response error:"
				+ ctx.error.getMessage()));
			return;
		}

		// An error index in the response ends the pass in the same way, carrying the error status
		// in the message.
		if (response.getErrorIndex() > 0) {
			nceh.handleEvent(null, new PluginOperationFailedException("Response error:"
				+ response.getErrorStatus()));
			return;
		}

		int index = 0;

		try {
			switch (config.getBranch()) {
			case RARITAN_PX_PDU:
				for (int i = 0; i < response.getVariableNumber(); i++) {
					VariableBinding vb = response.getVariable(i);
					if (vb.getOid().startsWith(new OID(PXMIBList.getOutletOID()))) {
						int[] tmpOid = vb.getOid().toIntArray();
						// The last OID sub-identifier is the outlet number, so a binding ending in
						// .5 fills outletState[4].
						index = tmpOid[tmpOid.length - 1] - 1;
						int value = vb.getVariable().toInt();
						// Any value other than the on constant is recorded as "Off".
						outletState[index] = (value == RaritanPduConfig.PX_ON_STATE ? "On" : "Off");
					}
				}
				break;
			default:
				for (int i = 0; i < response.getVariableNumber(); i++) {
					VariableBinding vb = response.getVariable(i);
					int[] tmpOid = vb.getOid().toIntArray();
					index = tmpOid[tmpOid.length - 1] - 1;
					int value = vb.getVariable().toInt();
					if (vb.getOid().startsWith(new OID(PX2MIBList.getOutletStateOID()))) {
						outletState[index] = (value == RaritanPduConfig.PX2_SENSOR_ON ? "On" : "Off");
					}
				}
				break;
			}
		} finally {
			this.sendNextCommand(context);
		}
	}

	private void sendNextCommand(CallbackContext context) {
		queryIndex += RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE;
		// Example with a batch size of 4 and 10 outlets: queryIndex goes 1, 5, 9, 13, and at 13
		// the filled array is delivered instead of a fourth request.
		if (queryIndex > this.node.outletNumber) {
			context.getCallerCallback().handleEvent(this.outletState, null);
			return;
		}
		try {
			RaritanPduNodeMgmt node = context.getNode();
			// The node's flag chooses getNext over get for the same OID list built by the config
			// from the action and queryIndex.
			if(node.outletBranchGetNext) {
				node.snmp.getNext(node.config.getOutletOIDs(context.getAction(), queryIndex), this, context);
			} else {
				node.snmp.get(node.config.getOutletOIDs(context.getAction(), queryIndex), this, context);
			}
		} catch (Exception e) {
			PluginLogger.trace(e.getMessage());
			context.getCallerCallback().handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}

}
