/*
 * Checks the monitoring calls on nodes that have already been connected, described and given
 * capabilities, so that the scale factors and sensor lists are in place. Instant power, realtime
 * data and humidity are read through a StandIn.Handler, while getOutletPower returns its value
 * directly, with -1 for a node that was never set up. The last test registers sensors by hand to
 * check temperature scaling and the case with no humidity sensor.
 */
package sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.intel.dcm.intf.plugin.helpers.InstantaneousHumidityData;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.PduOutletInfo;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;

import org.junit.Test;

import sytaria.StandIn.Handler;

/** Instant power, realtime data, one outlet's power, humidity. */
public class MonitoringTest {

	private static int instantPower(RaritanPduNodeMgmt node) throws Exception {
		Handler h = new Handler();
		node.getNodeInstantaneousPowerData(h);
		return ((InstantaneousPowerData) h.result()).data;
	}

	private static PduRealTimeInfo realtime(RaritanPduNodeMgmt node) throws Exception {
		Handler h = new Handler();
		node.getRealTimePduData(h);
		return (PduRealTimeInfo) h.result();
	}

	private static int humidity(RaritanPduNodeMgmt node) throws Exception {
		Handler h = new Handler();
		node.getPDUhumidity(h);
		return ((InstantaneousHumidityData) h.result()).averageHumidity;
	}

	@Test
	public void instantPowerIsDividedByThePowerFactor() throws Exception {
		// The PX2 realtime power is 19550 with a divisor of 10, so the instant power is 19550 / 10
		// = 1955. The PX unit's figure comes through as the same 1650 its realtime data shows.
		assertEquals(1955, instantPower(StandIn.added(StandIn.PX2)));
		assertEquals(1650, instantPower(StandIn.added(StandIn.PX)));
	}

	@Test
	public void realtimeDataOfPx2() throws Exception {
		PduRealTimeInfo data = realtime(StandIn.added(StandIn.PX2));
		assertEquals(19550, data.getPower());
		assertEquals(10, data.getPowerUnitDivisor());
		assertEquals(8500, data.getPhaseData()[0].load);
		assertEquals(230, data.getPhaseData()[0].voltage);
		PduOutletInfo[] outlets = data.getOutletData();
		assertEquals("Off", outlets[2].state);
		assertEquals("On", outlets[19].state);
		// outlet 17 is in the third batch of 8
		assertEquals(17, outlets[16].index);
		assertEquals(1700, outlets[16].load);
		assertEquals(230, outlets[16].voltage);
		// Outlet 17 reads 1700 with a load divisor of 1000, that is 1.7, and 1.7 × 230 gives the
		// 391 expected as its power.
		assertEquals(391, outlets[16].power);
		assertEquals(1000, outlets[16].loadUnitDivisor);
		// 23.5 C, then 77.0 F as 25.0 C
		assertEquals(235, data.getTemperature()[0].value);
		assertEquals(250, data.getTemperature()[1].value);
		assertEquals("Exhaust air", data.getTemperature()[1].name);
		// A humidity of 45.5 % is carried as 455 with a divisor of 10.
		assertEquals(455, data.getHumidity()[0].value);
		assertEquals(10, data.getHumidity()[0].valueUnitDivisor);
	}

	@Test
	public void realtimeDataOfPx() throws Exception {
		PduRealTimeInfo data = realtime(StandIn.added(StandIn.PX));
		assertEquals(1650, data.getPower());
		assertEquals(3100, data.getPhaseData()[1].load);
		assertEquals(231000, data.getPhaseData()[1].voltage);
		assertEquals("Off", data.getOutletData()[3].state);
		assertEquals(1500, data.getOutletData()[9].load);
		assertEquals(300, data.getOutletData()[9].power);
		assertEquals(221, data.getTemperature()[0].value);
		assertEquals(40, data.getHumidity()[0].value);
	}

	@Test
	public void outletPowerOrMinusOne() throws Exception {
		RaritanPduNodeMgmt px2 = StandIn.added(StandIn.PX2);
		assertEquals(69, px2.getOutletPower(3));
		assertEquals(90, StandIn.added(StandIn.PX).getOutletPower(3));
		RaritanPduNodeMgmt unknown = StandIn.node(StandIn.PX2);
		// A node that has not gone through connect, sysinfo and capabilities has no outlet data,
		// and the call yields -1 instead of throwing.
		assertEquals(-1, unknown.getOutletPower(3));
	}

	@Test
	public void humidityIsTheTruncatedAverage() throws Exception {
		// 45.5 % reads as 45
		assertEquals(45, humidity(StandIn.added(StandIn.PX2)));
		assertEquals(40, humidity(StandIn.added(StandIn.PX)));
	}

	@Test
	public void sensorScaling() throws Exception {
		RaritanPduNodeMgmt node = StandIn.node(StandIn.PX2);
		node.addTempSensor("c", 10, 7);
		node.addTempSensor("f", 10, 14);
		node.addTempSensor("k", 10, 3);
		// Sensor c turns 455 into 46, that is 45.5 rounded up. Sensor f turns 770 into 25, the
		// same 77.0 F as 25 C seen in the realtime test. Sensor k returns the reading unchanged.
		assertEquals(46, node.scaleTemp("c", 455));
		assertEquals(25, node.scaleTemp("f", 770));
		assertEquals(455, node.scaleTemp("k", 455));
		// With no humidity sensor added, the average is null rather than zero.
		assertNull(node.getAverageHumidityValue());
	}
}
