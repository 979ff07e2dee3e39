/*
 * Supplies SNMP OIDs, as int arrays, for a PDU MIB layout in which each table value is addressed
 * as entry.column.index, and groups them into batched request lists. Every member is static, so no
 * PDU id enters any OID. Getters either return a shared constant array or extend a prefix with
 * OID.append. getDeviceLevelOIDs builds the inlet request list, and getOutletOIDs builds the
 * per-batch outlet list stepped through by the outlet queries.
 */
package sytaria;

import java.util.LinkedList;

import org.snmp4j.smi.OID;

public class PXMIBList {

	private static final int[] pduInfoEntry = {1, 3, 6, 1, 4, 1, 13742, 4, 1, 1};
	private static final int firmwareVer = 1;
	private static final int assetTag = 2;
	private static final int macAddress = 6;
	private static final int model = 12;
	private static final int description = 13;	
	private static final int pduRating = 25;
	private static final int outletSwitching = 28;

	/**
	 * Fixed factors held as constants in this class, whereas PX2MIBList exposes factor OIDs to be
	 * read instead.
	 */
	public static final int powerFactor = 1;
	public static final int currentFactor = 1000;
	public static final int voltageFactor = 1000;

	private static final int[] unitActivePower = {1,3,6,1,4,1,13742,4,1,3,1,3};

	private static final int[] inletCount = {1,3,6,1,4,1,13742,4,1,20,1};
	private static final int[] inletEntry = {1,3,6,1,4,1,13742,4,1,20,2,1};
	public static final int inletCurrent = 7;
	public static final int inletVoltage = 8;

	/**
	 * Outlet table columns below are appended to outletEntry, before the outlet number.
	 */
	private static final int[] outletCount = {1,3,6,1,4,1,13742,4,1,2,1};
	private static final int[] outletEntry = {1,3,6,1,4,1,13742,4,1,2,2,1};
	public static final int outletName = 2;
	public static final int outletOperationalState = 3;
	public static final int outletCurrent = 4;
	public static final int outletVoltage = 6;
	public static final int outletActivePower = 7;
	
	
	/**
	 * External Sensors
	 */
	private static final int[] externalSensorCount = {1, 3, 6, 1, 4, 1, 13742, 4, 3, 1};
	private static final int[] externalSensorEntry = {1,3,6,1,4,1,13742,4,3,3,1};
	private static final int externalSensorType = 2;
	private static final int externalSensorSerialNumber = 3;
	private static final int externalSensorName = 4;
	private static final int externalSensorUnits = 16;
	private static final int externalSensorDecimalDigits = 17;
	private static final int externalSensorState = 40;
	private static final int externalSensorValue = 41;


	public static final int FIRST_CHILD = 1;
	/**
	 * String prefix with a trailing dot so an outlet number can be concatenated directly; it is
	 * public and not final, so any class can reassign it.
	 */
	public static String POWER_ON_OFF_OID = "1.3.6.1.4.1.13742.4.1.2.2.1.3.";
	public static final int outletOnOff = 23;


	//MIB data

	public static int[] getModelOID() {
		return new OID(pduInfoEntry).append(model).toIntArray();
	}

	public static int[] getFirmwareVerOID() {
		return new OID(pduInfoEntry).append(firmwareVer).toIntArray();
	}

	public static int[] getAssetTagOID() {		
		return new OID(pduInfoEntry).append(assetTag).toIntArray();
	}

	public static int[] getMacAddressOID() {
		return new OID(pduInfoEntry).append(macAddress).toIntArray();
	}

	public static int[] getDiscriptionOID() {		
		return new OID(pduInfoEntry).append(description).toIntArray();
	}

	public static int[] getPowerOID() {		
		return unitActivePower;
	}

	public static int[] getPhaseNumberOID(){		
		return inletCount;
	}

	public static int[] getPhaseOID(){
		return inletEntry;
	}

	public static int[] getPhaseCurrentByIndexOID(int i){
		// Column comes before index here: the current of inlet 2 is inletEntry.7.2.
		return new OID(inletEntry).append(inletCurrent).append(i).toIntArray();
	}

	public static int[] getPhaseVoltageByIndexOID(int i) {		
		return new OID(inletEntry).append(inletVoltage).append(i).toIntArray();
	}

	public static int[] getOutletSwitchCapOID() {		
		return new OID(pduInfoEntry).append(outletSwitching).toIntArray();
	}

	public static int[] getOutletNumberOID() {
		// Returns the class's own array rather than a copy, like every getter here that returns a
		// constant directly, so a caller's write is seen by every later caller.
		return outletCount;
	}

	public static int[] getOutletOID() {	
		return outletEntry;
	}


	public static int[] getOutletStateByIndexOID(int i) {				
		// The operational state of outlet 5 is outletEntry.3.5; GetOutletStateCallback filters on
		// the bare outletEntry prefix, and the outlet number is again the final sub-identifier.
		return new OID(outletEntry).append(outletOperationalState).append(i).toIntArray();
	}

	public static int[] getOutletCurrentByIndexOID(int i) {	
		return new OID(outletEntry).append(outletCurrent).append(i).toIntArray();
	}

	public static int[] getOutletVoltageByIndexOID(int i) {		
		return new OID(outletEntry).append(outletVoltage).append(i).toIntArray();
	}

	public static int[] getOutletPowerByIndexOID(int i) {		
		return new OID(outletEntry).append(outletActivePower).append(i).toIntArray();
	}

	public static int[][] getDeviceLevelOIDs(int phaseNumber) {
		// Sized for a current and a voltage OID per inlet, plus the sensor count and the unit
		// power, which goes into the last slot first. The loop passes indices counted from 0, so
		// with phaseNumber 2 the array is: current 0, voltage 0, current 1, voltage 1, then the
		// sensor count at index 4 and the unit power at index 5.
		int[][] oids = new int[2*phaseNumber+2][];
		oids[oids.length-1] = getPowerOID();
		int idx = 0;
		for(int i = 0; i<phaseNumber; i++){
			oids[idx++] = getPhaseCurrentByIndexOID(i);
			oids[idx++] = getPhaseVoltageByIndexOID(i);
		}
		oids[idx] =  getExternalSensorCountOID();
		return oids;
	}

	/**
	 * Same batching as PX2MIBList.getOutletOIDs: up to OUTLET_MAX_VBS_IN_PACKAGE outlets from
	 * startOutlet, stopping at numOutlets, and empty when startOutlet exceeds numOutlets. The type
	 * is matched against the column constants; any value other than outletCurrent, outletVoltage
	 * or outletOperationalState, outletActivePower included, yields active power OIDs.
	 */
	public static int[][] getOutletOIDs(int startOutlet, int numOutlets, int type) {
		int i;
		LinkedList<int[]> outletOidList = new LinkedList<int[]>();

		switch (type) {
		case outletCurrent:
			for(i=0; i<RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE; i++) {
				if((startOutlet+i) <= numOutlets)
					outletOidList.add(getOutletCurrentByIndexOID(startOutlet+i));
			}
			break;
		case outletVoltage:
			for(i=0; i<RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE; i++) {
				if((startOutlet+i) <= numOutlets)
					outletOidList.add(getOutletVoltageByIndexOID(startOutlet+i));
			}
			break;
		case outletOperationalState:
			for(i=0; i<RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE; i++) {
				if((startOutlet+i) <= numOutlets)
					outletOidList.add(getOutletStateByIndexOID(startOutlet+i));
			}
			break;
		default: 
			for(i=0; i<RaritanPduConfig.OUTLET_MAX_VBS_IN_PACKAGE; i++) {
				if((startOutlet+i) <= numOutlets)
					outletOidList.add(getOutletPowerByIndexOID(startOutlet+i));
			}
		}

		return outletOidList.toArray(new int[0][]);
	}

	public static int[] getOutletNameOID() {	
		// Column prefix without an index, covering the name of every outlet in the table.
		return new OID(outletEntry).append(outletName).toIntArray();
	}

	public static int[] getOutletNameByIndexOID(int i) {		
		return new OID(outletEntry).append(outletName).append(i).toIntArray();
	}

	public static int[] getPduRatingOID() {		
		return new OID(pduInfoEntry).append(pduRating).toIntArray();
	}
	
	public static int[] getExternalSensorCountOID() {		
		return new OID(externalSensorCount).toIntArray();
	}
	
	public static int[] getExternalSensorSerialNumberOID() {	
		// External-sensor getters return column prefixes with no sensor index appended.
		return new OID(externalSensorEntry).append(externalSensorSerialNumber).toIntArray();
	}
	
	public static int[] getExternalSensorNameOID() {		
		return new OID(externalSensorEntry).append(externalSensorName).toIntArray();
	}
	
	public static int[] getExternalSensorUnitsOID() {		
		return new OID(externalSensorEntry).append(externalSensorUnits).toIntArray();
	}
	
	public static int[] getExternalSensorDecimalDigitsOID() {		
		return new OID(externalSensorEntry).append(externalSensorDecimalDigits).toIntArray();
	}
	
	public static int[] getExternalSensorValueOID() {
		return new OID(externalSensorEntry).append(externalSensorValue).toIntArray();
	}

}
