package sytaria;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * Handed with each request to the SNMP library and back to the response callback: who to answer,
 * for which node, and which step of the operation the reply belongs to.
 */
public class CallbackContext {
	private NodeCommEventHandler callerCallback;
	private RaritanPduNodeMgmt node;
	private Operation action;

	public CallbackContext(NodeCommEventHandler callerCallback, RaritanPduNodeMgmt node, Operation action) {
		this.callerCallback = callerCallback;
		this.node = node;
		this.action = action;
	}

	public NodeCommEventHandler getCallerCallback() {
		return callerCallback;
	}

	public RaritanPduNodeMgmt getNode() {
		return node;
	}

	public Operation getAction() {
		return action;
	}

	public void setAction(Operation action) {
		this.action = action;
	}
}
