/*
 * Holds the plugin-wide settings for Raritan PDUs reached over SNMP, and in each instance picks
 * OIDs from either the PX or the PX2 MIB list. Static capability sets and the property descriptor
 * table say what the plugin offers and which connection properties a node carries. The constructor
 * fixes the branch, and every instance getter switches on it: RARITAN_PX_PDU goes to static
 * PXMIBList methods, and PX2 or any other value goes to PX2MIBList, either statically or through
 * the px2Mib instance. Call setPhaseNumber and setOutletNumber before the getters that build
 * per-phase or per-outlet OID arrays, because both counts start at 0.
 */
package sytaria;

import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import java.util.regex.Pattern;

/**
 * One instance serves one device branch, while the static members are shared by every instance.
 */
public class RaritanPduConfig {
    /**
     * Set only in the constructor, with no setter, so each getter's choice between the PX and PX2
     * lists stays the same for the life of the instance.
     */
    private MibBranch branch;
    /**
     * Created only when the branch is RARITAN_PX2_PDU and null otherwise, so any method that calls
     * through it works only on a PX2 instance.
     */
    public PX2MIBList px2Mib;
    
    /**
     * NO_VALUE is -1 and DEFAULT_VALUE is 0; the phase and outlet counts below start at
     * DEFAULT_VALUE.
     */
    public static final int NO_VALUE = -1;
    public static final int DEFAULT_VALUE = 0;
    public static final int START = 1;
    public static final int PX_ON_STATE = 1;
    public static final int OID_ENTERPRISE = 6; 
    public static final int GENERIC = 7; 
    /**
     * The value 7 is shared by OID_ENTERPRISE's neighbours GENERIC, PX2_SENSOR_ON and DEGREE_C, so
     * these constants are not unique codes; each one means something only where its own reading is
     * compared.
     */
    public static final int PX2_SENSOR_ON = 7; 
    public static final int DEGREE_C = 7;
    public static final int DEGREE_F = 14;
    public static final int HUMIDITY = 9;
    public static final String STATE_ENABLE = "enabled";
    /**
     * The final modifier fixes only the array reference, not its elements, so a write to any
     * element by a caller would be seen by every user of this class.
     */
    public static final int[] snmpTrapOID = {1, 3, 6, 1, 6, 3, 1, 1, 4, 1, 0};
    public static final int OUTLET_MAX_VBS_IN_PACKAGE = 8;
    /**
     * These sets are built empty here and filled in the static block below, which runs after these
     * initializers because static initializers run in textual order; each monitoring set is paired
     * with a matching event set.
     */
    public static NodeCapabilities outletSwitchCapabilities     = new NodeCapabilities();
    public static NodeCapabilities outletSwitchEventCapabilities = new NodeCapabilities();
    public static NodeCapabilities powerMonitoringCapabilities  = new NodeCapabilities();
    public static NodeCapabilities powerMonitoringEventCapabilities = new NodeCapabilities();
    public static NodeCapabilities outletMonitoringCapabilities = new NodeCapabilities();
    public static NodeCapabilities outletMonitoringEventCapabilities = new NodeCapabilities();
    public static NodeCapabilities sensorEventCapabilites = new NodeCapabilities(); 
    
    static {
        //outlet switching
        outletSwitchCapabilities.addCapability(NodeCapabilityType.OUTLET_STATE_MONITORING);
        outletSwitchCapabilities.addCapability(NodeCapabilityType.OUTLET_STATE_CONTROL);
        outletSwitchEventCapabilities.addCapability(NodeCapabilityType.PDU_OUTLET_ON_EVENT);
        outletSwitchEventCapabilities.addCapability(NodeCapabilityType.PDU_OUTLET_OFF_EVENT);
        //power
        powerMonitoringCapabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
        powerMonitoringCapabilities.addCapability(NodeCapabilityType.REAL_TIME_MONITORING);
        powerMonitoringEventCapabilities.addCapability(NodeCapabilityType.PDU_OVERLOAD_EVENT);
        powerMonitoringEventCapabilities.addCapability(NodeCapabilityType.PDU_HIGH_LOAD_EVENT);
        powerMonitoringEventCapabilities.addCapability(NodeCapabilityType.PDU_LOW_LOAD_EVENT);
        //outlet monitoring
        outletMonitoringCapabilities.addCapability(NodeCapabilityType.REAL_TIME_OUTLET_MONITORING);
        outletMonitoringEventCapabilities.addCapability(NodeCapabilityType.PDU_OUTLET_OVERLOAD);
        outletMonitoringEventCapabilities.addCapability(NodeCapabilityType.PDU_OUTLET_HIGH_LOAD);
        outletMonitoringEventCapabilities.addCapability(NodeCapabilityType.PDU_OUTLET_LOW_LOAD);
        //sensor events
        sensorEventCapabilites.addCapability(NodeCapabilityType.PDU_SENSOR_EVENT);
    }
    /**
     * This set is declared after the first static block, and its own block follows it; a block
     * that named the field by its simple name before the declaration would be an illegal forward
     * reference. It holds the same two capabilities as powerMonitoringCapabilities, but in a
     * separate object.
     */
    public static NodeCapabilities plugincapabilities  = new NodeCapabilities();
    
    static {
        plugincapabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
        plugincapabilities.addCapability(NodeCapabilityType.REAL_TIME_MONITORING);
      
    }

    /**
     * Both counts stay 0 until set, so getPowerOIDs returns an empty array and the outlet OID
     * builders receive a count of 0.
     */
    private int phaseNumber = DEFAULT_VALUE;
    private int outletNumber = DEFAULT_VALUE;
    /**
     * This field is not final, but the DISTINGUISHED_NAME default in properties copies it once
     * when the class loads, so a later change does not reach that default; chainPattern also
     * repeats the text literally, so the two must stay in sync.
     */
    public static String RARITAN_DN_PREFIX = "Raritan Chain PDU - ";
    /**
     * The lookbehind is not part of the match, so for "Raritan Chain PDU - 161" Matcher.find()
     * yields just "161", the part after the prefix; a string without the prefix gives no match.
     */
    public static final Pattern chainPattern = Pattern.compile("(?<=Raritan Chain PDU - ).+");

    /**
     * Each PropertyEx pairs a property name with its Options: the address and protocol are
     * mandatory, the protocol is limited to the V1|V2C|V3 selection, both passwords are write-only
     * and hidden, PLATFORM_ID is write-once and unique, and the community string and user carry no
     * options at all.
     */
    public static PropertyEx[] properties = new PropertyEx[] { 
                                               new PropertyEx
                                               ("SNMP_COMMUNITY_STRING", new Option[] {}),
                                               new PropertyEx
                                               ("SNMP_USER", new Option[] {}),
                                               new PropertyEx
                                               ("SNMP_ADDRESS", new Option[] { new Option(
                                                OptionType.MANDATORY, "True") }),
                                               new PropertyEx
                                               ("SNMP_PROTOCOL", new Option[] { new Option(
                                                OptionType.MANDATORY, "True"), new Option(OptionType.SELECTION,
                                                "V1|V2C|V3") }),
                                               new PropertyEx
                                               ("SNMP_AUTHENTICATION_PASSWORD", new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "WRITE_ONLY"),
                                                new Option(OptionType.HIDDEN, "True") }),
                                               new PropertyEx
                                               ("SNMP_ENCRYPTION_PASSWORD", new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "WRITE_ONLY"),
                                                new Option(OptionType.HIDDEN, "True") }),
                                               new PropertyEx
                                               ("SNMP_AUTHENTICATION_PROTOCOL", new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_WRITE") }),
                                               new PropertyEx
                                               ("SNMP_ENCRYPTION_PROTOCOL", new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_WRITE") }),
                                               new PropertyEx
                                               ("PLATFORM_ID", new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
                                                new Option(OptionType.UNIQUE, "True") }),
                                               new PropertyEx
                                               ("DEVICE_TYPE", new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                                                new Option(OptionType.DEFAULT, "PDU") }),
                                               new PropertyEx
                                               ("DEVICE_MODEL", new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                                                new Option(OptionType.DEFAULT, "Unknown") }),
                                               new PropertyEx
                                               (EntityProperty.ASSET_TAG.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                                               new PropertyEx
                                               ("REQUESTED_TIMEOUT", new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
                                                new Option(OptionType.DEFAULT, "2") }),
                                               new PropertyEx
                                               (EntityProperty.NODE_IDRAC_TYPE.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                                               new PropertyEx
                                               (EntityProperty.BLADE_FORM_FACTOR.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                                               new PropertyEx
                                               (EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                                               new PropertyEx
                                               (EntityProperty.IDRAC_TAG.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                                               new PropertyEx
                                               (EntityProperty.FIRMWARE_VERSION.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                                               new PropertyEx
                                               (EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                                               new PropertyEx
                                               (EntityProperty.BMC_GUID.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
                                               new PropertyEx
                                               (EntityProperty.OUTLET_NUM.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY" )}),
                                               new PropertyEx
                                               (EntityProperty.PDU_RATING.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_ONLY" )}),
                                               new PropertyEx
                                               (EntityProperty.DISTINGUISHED_NAME.toString(), new Option[] {
                                                new Option(OptionType.ACCESS_MODE, "READ_WRITE" ),
                                                new Option(OptionType.DEFAULT, RARITAN_DN_PREFIX + "161") })
                                                

                                               };
    
    /**
     * Only the PX2 branch gets a PX2MIBList instance, which holds the state used by the non-static
     * PX2 getters; other branches leave px2Mib null.
     */
    public RaritanPduConfig(MibBranch branch) {
        this.branch = branch;
        if (branch == MibBranch.RARITAN_PX2_PDU) {
            px2Mib = new PX2MIBList();
        } 
    }
    
    public MibBranch getBranch() {
        return branch;
    }
    
    public void setPhaseNumber(int pn){
        phaseNumber = pn;
    }
    
    public void setOutletNumber(int on){
        outletNumber = on;
    }
    
    /**
     * Both model-OID getters are static, so they need no instance and ignore any branch.
     */
    public static int[] getPXModelOID() {
        return PXMIBList.getModelOID();
    }
    
    public static int[] getPX2ModelOID() {
        return PX2MIBList.getModelOID();
    }
    
    /**
     * Switching on a null branch throws NullPointerException, and any enum value other than
     * RARITAN_PX_PDU falls through to the PX2 list; the other getters below follow the same
     * pattern.
     */
    public int[] getFirmwareVerOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getFirmwareVerOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getFirmwareVerOID();
        }
    }
    
    /**
     * getDiscriptionOID is the name of the method on both lists, spelled as it stands.
     */
    public int[] getDescriptionOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getDiscriptionOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getDiscriptionOID();
        }
    }

    public int[] getAssetTagOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getAssetTagOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getAssetTagOID();
        }
    }

    public int[] getMacAddressOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getMacAddressOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getMacAddressOID();
        }
    }

    /**
     * Unlike the other getters, this one does not check the branch and always calls px2Mib, so it
     * needs a PX2 instance.
     */
    public int[] getPowerFactorOID() {
        return px2Mib.getPowerFactorOID();
    }
   
    /**
     * The PX branch ignores the calculated flag. On PX2, true asks the px2Mib instance for its
     * power OID, and false returns the static phase OID instead.
     */
    public int[] getPowerOID(boolean calculated){
        switch(branch){
            case RARITAN_PX_PDU:
                return PXMIBList.getPowerOID();
            case RARITAN_PX2_PDU:
            default:
                if(calculated)
                   return px2Mib.getPowerOID();
                return PX2MIBList.getPhaseOID();
        }
    }

    /**
     * PX yields a single row from getPowerOID(true). PX2 yields one row per phase with 1-based
     * phase numbers, so phaseNumber 3 gives rows for phases 1, 2 and 3 at indexes 0 to 2. A
     * phaseNumber of 0 gives an empty array, and a negative one such as NO_VALUE throws
     * NegativeArraySizeException.
     */
    public int[][] getPowerOIDs() {
        switch(branch){
        case RARITAN_PX_PDU:
            return new int[][] {getPowerOID(true)};
        case RARITAN_PX2_PDU:
        default:
            int[][] inletOids = new int [phaseNumber][];
            for (int p = 0; p < phaseNumber; p++) {
                inletOids[p] = px2Mib.getPhasePowerOID(p + 1);
            }
            return inletOids;
        }
    }
    
    /**
     * The phase-count and outlet-count OIDs are static on both lists, so they can be read before
     * any count is set here.
     */
    public int[] getPhaseNumberOID(){
        switch(branch){
            case RARITAN_PX_PDU:
                return PXMIBList.getPhaseNumberOID();
            case RARITAN_PX2_PDU:
            default:
                return PX2MIBList.getPhaseNumberOID();
        }
    }
    
    public int[] getOutletNumberOID(){
        switch(branch){
            case RARITAN_PX_PDU:
                return PXMIBList.getOutletNumberOID();
            case RARITAN_PX2_PDU:
            default:
                return PX2MIBList.getOutletNumberOID();
        }        
    }

    /**
     * The index is passed to the list unchanged; any conversion between zero-based and one-based
     * numbering happens inside the list that is called.
     */
    public int[] getOutletStateOID(int index) {
        switch (branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getOutletStateByIndexOID(index);
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getOutletStateByIndexOID(index);
        }
    }
    
    /**
     * Unlike the other getters this returns a String: PX reads a static constant, and PX2 asks the
     * instance.
     */
    public String getPowerOnOffOID() {
        switch (branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.POWER_ON_OFF_OID;
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getPowerOnOffOid();
        }
    }
    
    /**
     * Both branches size the result from phaseNumber, so call setPhaseNumber first, or the lists
     * build their arrays for 0 phases.
     */
    public int[][] getDeviceLevelOIDs() {
        switch (branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getDeviceLevelOIDs(phaseNumber);
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getDeviceLevelOIDs(phaseNumber);
        }
    }
    
    /**
     * Returns the rows that getOutletOIDs builds from the start index and the current
     * outletNumber; PX2 uses the capOnOff reading where PX uses operational state.
     */
    public int[][] getOutletStateOIDs(int index) {
        switch (branch) {
        case RARITAN_PX_PDU:
            // outletNumber is 0 until setOutletNumber is called. The last argument picks the
            // reading with a constant of the list that is called.
            return PXMIBList.getOutletOIDs(index, outletNumber, PXMIBList.outletOperationalState);
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getOutletOIDs(index, outletNumber, PX2MIBList.outletCapOnOff);
        }
    }
    
    public int[] getOutletPowerOID(int index) {
        switch (branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getOutletPowerByIndexOID(index);
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getOutletPowerOID(index);
        }
    }

    /**
     * Current, voltage and power below follow the same shape as the state rows, and only the
     * reading constant passed to getOutletOIDs changes for each branch.
     */
    public int[][] getOutletCurrentOIDs(int index) {
        switch (branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getOutletOIDs(index, outletNumber, PXMIBList.outletCurrent);
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getOutletOIDs(index, outletNumber, PX2MIBList.rmsCurrent);
        }
    }
    
    public int[][] getOutletVoltageOIDs(int index) {
        switch (branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getOutletOIDs(index, outletNumber, PXMIBList.outletVoltage);
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getOutletOIDs(index, outletNumber, PX2MIBList.rmsVoltage);
        }
    }
    
    public int[][] getOutletPowerOIDs(int index) {
        switch (branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getOutletOIDs(index, outletNumber, PXMIBList.outletActivePower);
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getOutletOIDs(index, outletNumber, PX2MIBList.activePower);
        }
    }
    
    /**
     * REALTIME_OUTLET_STATE and GET_OUTLET_STATE share the state rows. Every Operation not listed,
     * including any value added later, falls through to the power rows, and a null operation
     * throws NullPointerException.
     */
    public int[][] getOutletOIDs(Operation operation, int index) {
        switch(operation) {
        case REALTIME_OUTLET_STATE:
        case GET_OUTLET_STATE:
            return getOutletStateOIDs(index);
        case REALTIME_OUTLET_CURRENT:
            return getOutletCurrentOIDs(index);
        case REALTIME_OUTLET_VOLTAGE:
            return getOutletVoltageOIDs(index);
        default:
            return getOutletPowerOIDs(index);
        }
    }

    /**
     * The outlet name OID needs the px2Mib instance on PX2, as the state, power and outlet row
     * getters do.
     */
    public int[] getOutletNameOID(int index) {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getOutletNameByIndexOID(index);
        case RARITAN_PX2_PDU:
        default:
            return px2Mib.getOutletNameOID(index);
        }
    }

    /**
     * The rating OID is static on both lists, so no instance state or counts are needed.
     */
    public int[] getPduRatingOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getPduRatingOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getPduRatingOID();
        } 
    }

    /**
     * The external sensor getters all call static methods on both lists, so they work without
     * px2Mib.
     */
    public int[] getExternalSensorCountOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getExternalSensorCountOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getExternalSensorCountOID();
        } 
    }

    /**
     * On PX2 the serial number comes from getSensorSerialNumberOID, which has no External in its
     * name, unlike the PX method.
     */
    public int[] getExternalSensorSerialNumberOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getExternalSensorSerialNumberOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getSensorSerialNumberOID();
        } 
    }
    
    public int[] getExternalSensorNameOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getExternalSensorNameOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getExternalSensorNameOID();
        } 
    }
    
    public int[] getExternalSensorUnitsOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getExternalSensorUnitsOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getExternalSensorUnitsOID();
        } 
    }
    
    public int[] getExternalSensorDecimalDigitsOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getExternalSensorDecimalDigitsOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getExternalSensorDecimalDigitsOID();
        }
    }
    
    /**
     * On PX2 the sensor value comes from the measurements value OID, while PX reads its external
     * sensor value OID.
     */
    public int[] getExternalSensorValueOID() {
        switch(branch) {
        case RARITAN_PX_PDU:
            return PXMIBList.getExternalSensorValueOID();
        case RARITAN_PX2_PDU:
        default:
            return PX2MIBList.getMeasurementsSensorValueOID();
        } 
    }
}
