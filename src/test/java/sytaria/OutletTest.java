/*
 * Checks the outlet calls: getOutletNumber, getOutletState for every outlet, and setOutletState on
 * each branch. On PX the change is read back through the state query, and on PX2 it is read back
 * directly from the outlet's operation OID. The outlet query path asks for OIDs in batches of
 * eight and sends each next batch from the callback of the one before, so a send that fails must
 * end the operation with an error on the handler. The last test checks the batch arithmetic in
 * both MIB lists.
 */
package sytaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.junit.Test;

import sytaria.StandIn.Handler;

/** Outlet count, outlet states, switching; and the batches realtime data shares. */
public class OutletTest {

	/**
	 * Passes 1 as the first argument and expects one state per outlet back.
	 */
	private static String[] states(RaritanPduNodeMgmt node) throws Exception {
		Handler h = new Handler();
		node.getOutletState(1, h);
		return (String[]) h.result();
	}

	private static void set(RaritanPduNodeMgmt node, int port, String state) throws Exception {
		Handler h = new Handler();
		node.setOutletState(port, state, h);
		// result() fails the test if the switch reports an error.
		h.result();
	}

	@Test
	public void outletNumberAskedOnceThenKept() throws Exception {
		RaritanPduNodeMgmt node = StandIn.node(StandIn.PX2);
		Handler h = new Handler();
		node.connect(h);
		h.result();
		node.getOutletNumber(h = new Handler());
		// The first call after connect reads the count and stores it in outletNumber, and the
		// second call must give the same 20.
		assertEquals(20, h.result());
		assertEquals(20, node.outletNumber);
		node.getOutletNumber(h = new Handler());
		assertEquals(20, h.result());
	}

	@Test
	public void statesOfEveryOutlet() throws Exception {
		String[] px2 = states(StandIn.added(StandIn.PX2));
		assertEquals(20, px2.length);
		assertEquals("Off", px2[2]);
		assertEquals("On", px2[19]);
		assertArrayEquals(new String[] { "On", "On", "On", "Off", "On", "On", "On", "On", "On", "On" },
				states(StandIn.added(StandIn.PX)));
	}

	@Test
	public void pxSwitchesTheStateColumn() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX);
		set(node, 4, "on");
		// Ports are numbered from 1, so port 4 is element 3 of the state array.
		assertEquals("On", states(node)[3]);
		set(node, 4, "off");
		assertEquals("Off", states(node)[3]);
		Handler h = new Handler();
		node.setOutletState(99, "on", h);
		// Port 99 lies beyond the PX unit's 10 outlets and is rejected through the handler rather
		// than thrown.
		assertTrue(h.error() instanceof PluginIllegalArgumentException);
	}

	@Test
	public void px2SwitchesTheOperationColumnOfItsPduId() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX2);
		set(node, 3, "ON");
		int[] operation = { 1, 3, 6, 1, 4, 1, 13742, 6, 4, 1, 2, 1, 2, 1, 3 };
		// Reads the value straight from the agent with a synchronous get, so the check does not
		// rely on the plugin's own state query.
		assertEquals(1, node.snmp.synGet(new int[][] { operation }).getVariable(0).getVariable().toInt());
		set(node, 3, "off");
		assertEquals(0, node.snmp.synGet(new int[][] { operation }).getVariable(0).getVariable().toInt());
	}

	@Test
	public void aBatchThatCannotBeSentEndsTheOutletQueriesWithAnError() throws Exception {
		RaritanPduNodeMgmt node = StandIn.added(StandIn.PX2);
		// the first batch's answer, then a session with no parameters, which cannot send the next
		SnmpPayloadRespBase first = node.snmp.synGet(node.config.getOutletStateOIDs(1));
		node.snmp = new SnmpSession();
		SnmpTransmitCtx ctx = new SnmpTransmitCtx();
		Handler h = new Handler();
		ctx.userObj = new CallbackContext(h, node, Operation.GET_OUTLET_STATE);
		// Given the first batch's answer, each callback tries to send the second batch on the
		// session with no parameters. Both must answer with PluginOperationFailedException.
		new GetOutletStateCallback(node).onResponse(first, ctx);
		assertTrue(h.error() instanceof PluginOperationFailedException);
		ctx.userObj = new CallbackContext(h = new Handler(), node, Operation.REALTIME_OUTLET_STATE);
		new RealtimeMonitoringCallback(node).onResponse(first, ctx);
		assertTrue(h.error() instanceof PluginOperationFailedException);
	}

	@Test
	public void outletOidsComeInBatchesOfEight() {
		PX2MIBList px2 = new PX2MIBList();
		// Starting at 9 of 20 outlets gives a full batch, outlets 9 to 16.
		assertEquals(8, px2.getOutletOIDs(9, 20, PX2MIBList.rmsCurrent).length);
		int[][] last = px2.getOutletOIDs(17, 20, PX2MIBList.rmsCurrent);
		// From 17 only outlets 17 to 20 remain, so the batch is cut to 4, and its last entry is
		// outlet 20's current OID.
		assertEquals(4, last.length);
		assertArrayEquals(px2.getOutletCurrentOID(20), last[3]);
		// A start past the outlet count gives an empty batch.
		assertEquals(0, px2.getOutletOIDs(25, 20, PX2MIBList.activePower).length);
		int[][] px = PXMIBList.getOutletOIDs(9, 10, PXMIBList.outletOperationalState);
		// The PX list cuts the same way: from 9 of 10 outlets it gives two OIDs, the second for
		// outlet 10.
		assertEquals(2, px.length);
		assertArrayEquals(PXMIBList.getOutletStateByIndexOID(10), px[1]);
	}
}
