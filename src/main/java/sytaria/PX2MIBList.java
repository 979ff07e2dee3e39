/*
 * Builds SNMP OIDs, as int arrays, for nameplate, configuration, inlet, outlet and external-sensor
 * values of one PDU MIB layout, and for the state variables listed under trap constants. Static
 * getters return a fixed prefix, either a shared constant array or a prefix extended by one column
 * number with snmp4j's OID.append. Instance getters also append the PDU id held in pduId, then an
 * inlet or outlet number and, for measurements, a sensor number. getDeviceLevelOIDs and
 * getOutletOIDs gather these per-item OIDs into request lists.
 */
package sytaria;

import java.util.LinkedList;

import org.snmp4j.smi.OID;

public class PX2MIBList {

	/**
	 * The nameplate getters append column numbers such as leafPduId, model, assetTag or pduRating
	 * to this entry prefix.
	 */
	private static final int[] nameplateEntry = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 2, 1, 1};
	private static final int leafPduId = 1;
	private static final int model = 3;
	private static final int assetTag = 4;
	private static final int pduRating = 6;

	private static final int[] unitConfigurationEntry = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 2, 2, 1};
	private static final int inletCount = 2;
	private static final int outletCount = 4;
	private static final int macAddress = 11;
	private static final int description = 13;
	private static final int pduDaisychainMemberType = 41;
	private static final int cascadedDeviceConnected = 58;
	private static final int managedExternalSensorCount = 42;

	private static final int[] controllerConfigurationEntry = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 2, 3, 1};
	private static final int firmwareVer = 6;

	/**
	 * PDU id appended right after the table prefix in every OID built by an instance getter; it
	 * starts at 1 and changes only through setPduId.
	 */
	private int pduId = 1;
	/**
	 * Inlet or outlet number used where a getter always targets the first one; it is static and
	 * not final, so a write changes it for every instance.
	 */
	protected static int FIRST_CHILD = 1;

	// MEASUREMENT AND SENSOR INFO
	public static final int rmsCurrent = 1;
	public static final int rmsVoltage = 4;
	public static final int activePower = 5;
	public static final int outletCapOnOff = 14;

	private static final int[] inletFactor = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 3, 4, 1, 7};
	private static final int[] outletFactor = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 5, 4, 1, 7};

	private static final int[] measurementsInletSensorValue = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 2, 3, 1, 4};
	private static final int[] outletDeviceCapabilities = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 5, 3, 1, 10};
	private static final int[] outletMeasurementValueEntry = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 4, 3, 1, 4};
	private static final int[] outletSwitchingState = {1, 3, 6, 1, 4, 1, 13742, 6, 4, 1, 2, 1, 3}; // 7 means on
	/**
	 * String form of the switching-control column prefix with a trailing dot; getPowerOnOffOid
	 * adds the PDU id and another dot so an outlet number can be concatenated directly.
	 */
	public static String POWER_ON_OFF_OID = "1.3.6.1.4.1.13742.6.4.1.2.1.2.";

	//trap constants
	private static final int[] externalSensorConfigurationEntry = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 6, 3, 1};
	private static final int externalSensorName = 4;
	private static final int externalSensorUnits = 16;
	private static final int externalSensorDecimalDigits = 17;

	public static final int pduSensorStateChange = 60;
	public static final int inletSensorStateChange = 61;
	public static final int outletSensorStateChange = 63;
	public static final int externalSensorStateChange = 66;

	private static final int[] measurementsUnitSensorState = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 1, 3, 1, 3};
	private static final int[] measurementsInletSensorState = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 2, 3, 1, 3};
	private static final int[] measurementsOutletSensorState = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 4, 3, 1, 3};
	private static final int[] inletLabel = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 3, 3, 1, 2};
	private static final int[] outletLabel = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 5, 3, 1, 2};
	private static final int[] outletName = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 5, 3, 1, 3};

	private static final int[] pduName = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 2, 2, 1, 13};
	private static final int[] oldSensorState = {1, 3, 6, 1, 4, 1, 13742, 6, 0, 0, 2};
	private static final int[] sensorNumber = {1, 3, 6, 1, 4, 1, 13742, 6, 0, 0, 8};
	private static final int[] typeOfSensor = {1, 3, 6, 1, 4, 1, 13742, 6, 0, 0, 10};
	private static final int[] portNumber = {1, 3, 6, 1, 4, 1, 13742, 6, 0, 0, 18};
	private static final int[] measurementSensorTimeStamp = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 5, 3, 1, 5};
	private static final int[] measurementsSensorValue = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 5, 3, 1, 4};
	private static final int[] measurementsSensorState = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 5, 3, 1, 3};
	private static final int[] measurementsSensorAvailiablity = {1, 3, 6, 1, 4, 1, 13742, 6, 5, 5, 3, 1, 2};
	private static final int[] sensorSerialNumber = {1, 3, 6, 1, 4, 1, 13742, 6, 3, 6, 3, 1, 3};

	public static final int belowLowerCritical = 2;
	public static final int belowLowerWarning = 3;
	public static final int aboveUpperWarning = 5;
	public static final int aboveUpperCritical = 6;

	// -------------------------------------------------- //
	// ----------------- NAMEPLATE INFORMATION ---------------- //

	public static int[] getModelOID() {
		return new OID(nameplateEntry).append(model).toIntArray();
	}

	public static int[] getFirmwareVerOID() {
		return new OID(controllerConfigurationEntry).append(firmwareVer).toIntArray();
	}

	public static int[] getPduIdOID() {
		return new OID(nameplateEntry).append(leafPduId).toIntArray();
	}

	/**
	 * Must be called before any instance getter that is meant for a PDU other than id 1; static
	 * getters never read this value.
	 */
	public void setPduId(int pduId) {
		this.pduId = pduId;
	}

	public static int[] getAssetTagOID() {
		return new OID(nameplateEntry).append(assetTag).toIntArray();
	}

	public static int[] getMacAddressOID() {
		return new OID(unitConfigurationEntry).append(macAddress).toIntArray();
	}
	public static int[] getDiscriptionOID() {
		return new OID(unitConfigurationEntry).append(description).toIntArray();
	}


	// ------------------------ MEASUREMENT INFO ---------------------------- //

	public int[] getPowerOID() {
		// Inlet sensor OIDs take the form prefix.pduId.inlet.(sensor minus one); with pduId 1 and
		// the first inlet this is measurementsInletSensorValue followed by .1.1.4.
		return new OID(measurementsInletSensorValue).append(pduId).append(FIRST_CHILD).append(activePower-1).toIntArray();
	}

	public static int[] getFactorOID() {
		// Returns the class's own array, not a copy, so a caller that writes into it changes what
		// every later call returns; every getter here that returns a constant array directly
		// behaves the same way.
		return inletFactor;
	}

	public  int[] getCurrentFactorOID() {
		return new OID(inletFactor).append(pduId).append(FIRST_CHILD).append(rmsCurrent-1).toIntArray();
	}

	public  int[] getVoltageFactorOID() {
		return new OID(inletFactor).append(pduId).append(FIRST_CHILD).append(rmsVoltage-1).toIntArray();
	}
	
	public  int[] getPowerFactorOID() {
		return new OID(inletFactor).append(pduId).append(FIRST_CHILD).append(activePower-1).toIntArray();
	}
	
	
	public static int[] getPhaseNumberOID(){
		return new OID(unitConfigurationEntry).append(inletCount).toIntArray();
	}
	
	
	
	
	public static int[] getPhaseOID(){
		return measurementsInletSensorValue;
	}
	
	public  int[] getPhaseCurrentOID(int i){
		// For inlet 2 and pduId 1, rmsCurrent gives the suffix .1.2.0.
		return new OID(measurementsInletSensorValue).append(pduId).append(i).append(rmsCurrent-1).toIntArray();
	}

	public  int[] getPhaseVoltageOID(int i) {
		return new OID(measurementsInletSensorValue).append(pduId).append(i).append(rmsVoltage-1).toIntArray();
	}

	
	public static int[] getOutletCapabilityOID() {
		return outletDeviceCapabilities;
	}
	
	public static int[] getOutletNumberOID() {
		return new OID(unitConfigurationEntry).append(outletCount).toIntArray();
	}

	public String getPowerOnOffOid(){
		// With pduId 3 the result is POWER_ON_OFF_OID followed by "3.", ready for an outlet number
		// to be appended.
		return POWER_ON_OFF_OID+pduId+".";
	}
	
	public static int[] getOutletFactorOID() {
		return outletFactor;
	}
	
	public int[] getOutletCurrentFactorOID() {
		return new OID(outletFactor).append(pduId).append(FIRST_CHILD).append(rmsCurrent-1).toIntArray();
	}
	
	public int[] getOutletVoltageFactorOID() {
		return new OID(outletFactor).append(pduId).append(FIRST_CHILD).append(rmsVoltage-1).toIntArray();
	}
	
	public int[] getOutletPowerFactorOID() {
		return new OID(outletFactor).append(pduId).append(FIRST_CHILD).append(activePower-1).toIntArray();
	}
	
	public static int[] getOutletOID() {
		// Prefix of the whole outlet measurement column, with no PDU id, outlet or sensor
		// appended.
		return outletMeasurementValueEntry;
	}

	public int[] getOutletNameOID(int index) {
		return new OID(outletName).append(pduId).append(index).toIntArray();
	}

	public static int[] getOutletStateOID() {
		// GetOutletStateCallback matches response bindings against this prefix and reads the last
		// sub-identifier as the outlet number.
		return outletSwitchingState;
	}
	
	public int[] getOutletStateByIndexOID(int index) {
		// Produces prefix.pduId.outlet with no sensor number, so the outlet number is the final
		// sub-identifier.
		return new OID(outletSwitchingState).append(pduId).append(index).toIntArray();
	}

	public int[] getOutletCurrentOID(int index) {
		// Here the sensor constant is appended unchanged, while the inlet getters append it minus
		// one; for outlet 4 and pduId 1 the suffix is .1.4.1.
		return new OID(outletMeasurementValueEntry).append(pduId).append(index).append(rmsCurrent).toIntArray();
	}
	
	public int[] getOutletVoltageOID(int index) {
		return new OID(outletMeasurementValueEntry).append(pduId).append(index).append(rmsVoltage).toIntArray();
	}
	
	public int[] getOutletPowerOID(int index) {
		return new OID(outletMeasurementValueEntry).append(pduId).append(index).append(activePower).toIntArray();
	}

	public int[][] getDeviceLevelOIDs(int phaseNumber) {
		// Three OIDs per inlet plus one trailing slot, with inlets numbered from 1. With
		// phaseNumber 2 the array has 7 entries: current, voltage and power of inlet 1, the same
		// for inlet 2, then the external sensor count at index 6. A phaseNumber of 0 yields only
		// the sensor-count OID.
		int[][] oids = new int[ phaseNumber*3+1][];
		int idx = 0;
		for (int i = 0; i < phaseNumber; i++) {
			oids[idx++] = getPhaseCurrentOID(i+1);
			oids[idx++] = getPhaseVoltageOID(i+1);
			oids[idx++] = getPhasePowerOID(i+1);
		}
		oids[idx] = getExternalSensorCountOID();
		return oids;
	}
	public int[] getPhasePowerOID(int i) {
		return new OID(measurementsInletSensorValue).append(pduId).append(i).append(activePower-1).toIntArray();
	}
	
	/**
	 * Returns one batch of outlet OIDs from startOutlet onwards: at most OUTLET_MAX_VBS_IN_PACKAGE
	 * of them and none past numOutlets. With a batch size of 4, startOutlet 9 and numOutlets 10,
	 * only outlets 9 and 10 are included, and a startOutlet above numOutlets gives an empty array.
	 * rmsCurrent, rmsVoltage and outletCapOnOff select current, voltage and switching state; any
	 * other type falls through to active power.
	 */
	public  int[][] getOutletOIDs(int startOutlet, int numOutlets, int type) {

		LinkedList<int[]> outletOidList = new LinkedList<int[]>();

		switch (type) {
		case rmsCurrent:
			for (int i = 0; i < RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE; i++) {
				if ((startOutlet + i) <= numOutlets)
					outletOidList.add(getOutletCurrentOID(startOutlet + i));
			}
			break;
		case rmsVoltage:
			for (int i = 0; i < RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE; i++) {
				if ((startOutlet + i) <= numOutlets)
					outletOidList.add(getOutletVoltageOID(startOutlet + i));
			}
			break;
		case outletCapOnOff:
			for (int i = 0; i < RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE; i++) {
				if ((startOutlet + i) <= numOutlets)
					outletOidList.add(getOutletStateByIndexOID(startOutlet + i));
			}
			break;
		default:
			for (int i = 0; i < RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE; i++) {
				if ((startOutlet + i) <= numOutlets)
					outletOidList.add(getOutletPowerOID(startOutlet + i));
			}
		}

		return outletOidList.toArray(new int[0][]);
	}
	
	
	
	public static int[] getUnitStateTrapOID() {
		// The trap getters return bare column prefixes, with no PDU id or index appended.
		return measurementsUnitSensorState;
	}
	
	public static int[] getInletStateTrapOID() {
		return measurementsInletSensorState;
	}
	
	public static int[] getOutletStateTrapOID() {
		return measurementsOutletSensorState;
	}
	
	public static int[] getInletLabelOID() {
		return inletLabel;
	}
	
	public static int[] getOutletLabelOID() {
		return outletLabel;
	}
	
	public static int[] getPduRatingOID() {
		return new OID(nameplateEntry).append(pduRating).toIntArray();
	}
	
	public static int[] getDaisyChainTypeOID() {
		return new OID(unitConfigurationEntry).append(pduDaisychainMemberType).toIntArray();
	}

	public static int[] getCascadedConnectedOID() {
		return new OID(unitConfigurationEntry).append(cascadedDeviceConnected).toIntArray();
	}

	public static int[] getPduNameOID() {		
		return pduName;
	}
	
	public static int[] getOldSensorStateOID() {
		return oldSensorState;
	}
	
	public static int[] getSensorNumberOID() {
		return sensorNumber;
	}
	
	public static int[] getTypeOfSensorOID() {		
		return typeOfSensor;
	}
	
	public static int[] getPortNumberOID() {
		return portNumber;
	}
	
	public static int[] getMeasurementSensorTimeStampOID() {
		return measurementSensorTimeStamp;
	}
	
	public static int[] getMeasurementsSensorValueOID() {
		return measurementsSensorValue;
	}
	
	public static int[] getMeasurementsSensorStateOID() {
		return measurementsSensorState;
	}
	
	public static int[] getMeasurementsSensorAvailiablityOID() {		
		return measurementsSensorAvailiablity;
	}
	
	public static int[] getSensorSerialNumberOID() {
		return sensorSerialNumber;
	}
	
	public static int[] getExternalSensorCountOID() {
		// Built by static getters, so these external-sensor OIDs do not depend on pduId and carry
		// no sensor index.
		return new OID(unitConfigurationEntry).append(managedExternalSensorCount).toIntArray();
	}
	
	public static int[] getExternalSensorNameOID() {
		return new OID(externalSensorConfigurationEntry).append(externalSensorName).toIntArray();
	}
	
	public static int[] getExternalSensorUnitsOID() {
		return new OID(externalSensorConfigurationEntry).append(externalSensorUnits).toIntArray();
	}
	
	public static int[] getExternalSensorDecimalDigitsOID() {
		return new OID(externalSensorConfigurationEntry).append(externalSensorDecimalDigits).toIntArray();
	}

}
