/*
 * Manages one SNMP-reachable power distribution unit for the plugin framework. Node properties are
 * validated and stored, then turned into session parameters by setParam. Most operations then send
 * an asynchronous getNext, get or set whose callback gets a CallbackContext holding the handler,
 * this object and the operation. A node is an SNMP address plus a port read from the distinguished
 * name; ports 161 and 50500 count as one unit and other ports as chained units. Trap bytes are
 * parsed into platform events, with sensor readings scaled through per-serial-number tables.
 * config is never assigned here, so it must be set before any method that reads it.
 */
package sytaria;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.NodeProxy;
import com.intel.dcm.intf.plugin.PDUMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InstantaneousHumidityData;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTrapParser;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * One object serves all four plugin interfaces, and every method shares the single snmp session
 * and the mutable fields below. A later setNodeProperties call therefore changes what every
 * following request targets.
 */
public class RaritanPduNodeMgmt implements NodeMgmt, NodeMonitoring, PDUMgmt, NodeProxy {
	
	/**
	 * Created by the constructor. It has no address, port, credentials or timeout until setParam
	 * passes them in.
	 */
	public SnmpSession snmp;

	/**
	 * Supplies the MIB branch and the OIDs for most requests. Every config-driven method
	 * dereferences it, so it must be set before those methods run.
	 */
	public RaritanPduConfig config;
	/**
	 * Set only at the end of setProperties from the protocol property. setParam switches on it to
	 * choose the V1, V2C or V3 session setup.
	 */
	private SnmpVersion version;
	/**
	 * Text accepted by InetAddress.getByName. setProperties compares it as a string to detect an
	 * address change.
	 */
	private String ipAddress;
	/**
	 * Defaults to 161, is replaced by the number matched in DISTINGUISHED_NAME, and is forced back
	 * to 161 by getProxiedDevices. isSlave, recognize and parsePlatformEvent use it to tell the
	 * main unit from chained ones.
	 */
	public int port = 161;
	/**
	 * Handed to the session unchanged. setProperties replaces it with REQUESTED_TIMEOUT and
	 * reports a change only when the value differs.
	 */
	private int snmpTimeout = 2;
	/**
	 * Refreshed by getExternalSensorCount. A value of zero makes getAverageHumidityValue return
	 * null without walking the sensor table.
	 */
	public int externalSensorCount = 0;
	public NodeSysInfo nodeInfo = new NodeSysInfo();

	/**
	 * Holds the stored community, user, passwords and protocol names. setProperties compares new
	 * input against these values to detect a change, and setParam reads the session credentials
	 * from them.
	 */
	Properties properties = new Properties();

	/**
	 * These flags are not set in this class. outletPowerEnable gates getOutletPower, and
	 * outletBranchGetNext picks getNext over get for the RARITAN_PX_PDU branch in getOutletState.
	 */
	public boolean outletSwitchEnable = false;
	public boolean outletPowerEnable = false;
	public boolean outletBranchGetNext = false;
	/**
	 * Cached outlet count, where zero means not yet known. A non-zero value lets getOutletNumber
	 * answer at once, and setOutletState uses it as the upper bound for an outlet.
	 */
	public int outletNumber = 0;
	public int phaseNumber = 0;
	/**
	 * All six factors start at the PXMIBList defaults for power, current and voltage.
	 */
	public int powerFactor = PXMIBList.powerFactor;
	public int phaseLoadFactor = PXMIBList.currentFactor;
	public int phaseVoltageFactor = PXMIBList.voltageFactor;
	public int outletLoadFactor = PXMIBList.currentFactor;
	public int outletVoltageFactor = PXMIBList.voltageFactor;
	public int outletPowerFactor = PXMIBList.powerFactor;
	
	/**
	 * Used with matches(), so the whole label must fit: "I2" gives phase 2, while "I2a" leaves the
	 * phase index at 0.
	 */
	public final static Pattern inletLabelpattern = Pattern.compile("I(\\d+)");
	/**
	 * The leading O is optional, so both "O12" and "12" give outlet 12.
	 */
	public final static Pattern outletLabelpattern = Pattern.compile("O?(\\d+)");
	/**
	 * The loop in setProperties checks these keys in this order. A missing address is therefore
	 * reported before a missing protocol.
	 */
	String[] mandatoryProperties = { EntityProperty.SNMP_ADDRESS.toString(),
			EntityProperty.SNMP_PROTOCOL.toString() };
	/**
	 * Pairs a sensor's divisor with its unit code so that trap readings can be brought back to
	 * whole units.
	 */
	class SensorProperty {
		int valueUnitDivisor = 1;
		int unit = 0;
		
		/**
		 * Example for the first branch: divisor 10 and value 253 give 25.3, which rounds to 25.
		 * Any other unit comes back raw, and its divisor is ignored.
		 */
		int scale(int value) {
			// units 7 and 9 are only scaled by the divisor, unit 14 is converted from Fahrenheit
			if (unit == RaritanPduConfig.DEGREE_C || unit == RaritanPduConfig.HUMIDITY)
				return Math.round((float) value / valueUnitDivisor);
			// Example: divisor 10 and value 770 give (770 - 320) / 18.0 = 25.0, so 25. The
			// subtraction runs in int, and the division in double because of the 1.8.
			if (unit == RaritanPduConfig.DEGREE_F)
				return Math.round((float)((value-32*valueUnitDivisor)/(1.8*valueUnitDivisor)));
			
			return value;
		}
		
		SensorProperty(int valueUnitDivisor, int unit){
			this.valueUnitDivisor = valueUnitDivisor;
			this.unit = unit;
		}
	}
	/**
	 * Both tables are keyed by sensor serial number. A second add with the same serial replaces
	 * the earlier entry, and Hashtable rejects null keys or values by throwing
	 * NullPointerException.
	 */
	Hashtable<String, SensorProperty> tempSensors = new Hashtable<String, SensorProperty>();
	Hashtable<String, SensorProperty> humiSensors = new Hashtable<String, SensorProperty>();
	
	/**
	 * Registers or replaces the scaling for one temperature sensor. scaleTemp uses it when a
	 * sensor trap is turned into a message.
	 */
	public void addTempSensor(String serialNumber, int valueUnitDivisor, int unit){
		SensorProperty sensor = new SensorProperty(valueUnitDivisor, unit);
		tempSensors.put(serialNumber, sensor);
	}
	
	public void addHumiSensor(String serialNumber, int valueUnitDivisor, int unit){
		SensorProperty sensor = new SensorProperty(valueUnitDivisor, unit);
		humiSensors.put(serialNumber, sensor);
	}
	
	/**
	 * For an unregistered serial the lookup gives null and scale throws NullPointerException.
	 * parsePlatformEvent catches that and returns an event without a message.
	 */
	public int scaleTemp(String serialNumber, int value) {
		SensorProperty sensor = tempSensors.get(serialNumber);
		return sensor.scale(value);
	}
	
	public int scaleHumi(String serialNumber, int value) {
		SensorProperty sensor = humiSensors.get(serialNumber);
		return sensor.scale(value);
	}

	/**
	 * Validates nodeProperties and returns true when the address, protocol, credentials, timeout
	 * or port differ from what is stored. It throws for a missing address or protocol, an address
	 * that cannot be resolved, an unknown protocol, a missing community (V1/V2C) or user (V3), or
	 * an encryption password without an authentication password. version and ipAddress are written
	 * only at the end. properties, snmpTimeout and port are written as each one is checked, so an
	 * exception leaves those earlier writes in place.
	 */
	private boolean setProperties(Properties nodeProperties) throws PluginIllegalArgumentException {
		String newAddress = null;
		SnmpVersion version = null;
		String newCommunityName = null;
		
		String newUser = null;
		String newAuthPass = null;
		String newPrivPass = null;
		String newAuthProt = null;
		String newPrivProt = null;
		
		boolean ret = false;
		for (String prop : mandatoryProperties) {
			// The key check and the empty-value check come apart: a key mapped to an empty string
			// passes containsKey and then fails the next test.
			if (!nodeProperties.containsKey(prop))
				throw new PluginIllegalArgumentException(prop + " cann't be empty");
			
			String tmpProp = nodeProperties.getProperty(prop);
			if (tmpProp == null || tmpProp.isEmpty())
				throw new PluginIllegalArgumentException(prop + " cann't be empty");

			// There are only two mandatory keys, so the else branch below always handles
			// SNMP_PROTOCOL.
			if (prop.equalsIgnoreCase(EntityProperty.SNMP_ADDRESS.toString())) {
				try {
					// getByName also resolves host names, which may mean a lookup. An unknown host
					// throws, and the catch turns that into PluginIllegalArgumentException.
					InetAddress host = InetAddress.getByName(tmpProp);
					if (host != null) {
						newAddress = tmpProp;
						// The comparison is on the text, so switching between a host name and its
						// numeric address counts as a change.
						if (!newAddress.equals(ipAddress))
							ret = true;
					} else
						newAddress = null;
				} catch (Exception e) {
					throw new PluginIllegalArgumentException("Invalid SNMP Address");
				}
			}

			else {
				// Matching is case-insensitive against each enum's toString, so "v2c" matches V2C
				// when that is its text.
				if (SnmpVersion.V1.toString().equalsIgnoreCase(tmpProp))
					version = SnmpVersion.V1;
				else if (SnmpVersion.V2C.toString().equalsIgnoreCase(tmpProp))
					version = SnmpVersion.V2C;
				else if (SnmpVersion.V3.toString().equalsIgnoreCase(tmpProp))
					version = SnmpVersion.V3;
				else
					throw new PluginIllegalArgumentException("Snmp Protocol is invalid");
				// On the first call this.version is still null, so equals is false and a change is
				// always reported.
				if (!version.equals(this.version))
					ret = true;
				
				// The authentication password counts only when its key is present. A missing key
				// leaves the stored value as it is and is not a change, while an empty value means
				// removal.
				if (nodeProperties.containsKey(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString())) {
					newAuthPass = nodeProperties
							.getProperty(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString());
					if (newAuthPass != null && newAuthPass.length() == 0)
						newAuthPass = null;
					Object oldAuthPass = properties.get(EntityProperty.SNMP_AUTHENTICATION_PASSWORD
							.toString());
					if (newAuthPass != null && oldAuthPass == null)
						ret = true;
					if (newAuthPass == null && oldAuthPass != null)
						ret = true;
					if (newAuthPass != null
							&& oldAuthPass != null
							&& !newAuthPass.equals(oldAuthPass))
						ret = true;
					
					// The authentication protocol is read only inside the password branch. A
					// protocol given without a password key is therefore ignored, and dropping a
					// protocol is not seen as a change.
					if (nodeProperties.containsKey(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL.toString())) {
						String oldAuthAlg = properties.getProperty(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL
								.toString());
						newAuthProt = nodeProperties.getProperty(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL
								.toString());
						if (newAuthProt != null && oldAuthAlg == null)
							ret = true;
						if (newAuthProt != null
								&& oldAuthAlg != null
								&& !newAuthProt.equals(oldAuthAlg))
							ret = true;
					}
				}
				
				// Same rules as for authentication: an absent key keeps the stored password, and
				// an empty one clears it.
				if (nodeProperties.containsKey(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString())) {
					newPrivPass = nodeProperties
							.getProperty(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString());
					if (newPrivPass != null && newPrivPass.length() == 0)
						newPrivPass = null;
					Object oldPrivPass = properties.get(EntityProperty.SNMP_ENCRYPTION_PASSWORD
							.toString());
					if (newPrivPass != null && oldPrivPass == null)
						ret = true;
					if (newPrivPass == null && oldPrivPass != null)
						ret = true;
					if (newPrivPass != null
							&& oldPrivPass != null
							&& !newPrivPass.equals(oldPrivPass))
						ret = true;
					
					if (nodeProperties.containsKey(EntityProperty.SNMP_ENCRYPTION_PROTOCOL.toString())) {
						String oldPrivAlg = properties.getProperty(EntityProperty.SNMP_ENCRYPTION_PROTOCOL
								.toString());
						newPrivProt = nodeProperties.getProperty(EntityProperty.SNMP_ENCRYPTION_PROTOCOL
								.toString());
						if (newPrivProt != null && oldPrivAlg == null)
							ret = true;
						if (newPrivProt != null
								&& oldPrivAlg != null
								&& !newPrivProt.equals(oldPrivAlg))
							ret = true;
					}
				}
				
				// V1 and V2C need a community string, and V3 needs a user name. Each is stored as
				// soon as it passes its check.
				if (version != SnmpVersion.V3) {
					if (!nodeProperties.containsKey(EntityProperty.SNMP_COMMUNITY_STRING
							.toString()))
						throw new PluginIllegalArgumentException(
								"SNMP V1/V2C: community name is missing");
					tmpProp = nodeProperties
							.getProperty(EntityProperty.SNMP_COMMUNITY_STRING.toString());
					if (tmpProp == null || tmpProp.length() == 0)
						throw new PluginIllegalArgumentException(
								"SNMP V1/V2C: community name is missing");
					newCommunityName = tmpProp;

					Object oldCommunityName = properties.get(EntityProperty.SNMP_COMMUNITY_STRING.toString());
					if (oldCommunityName == null)
						ret = true;
					else if (!newCommunityName.equals(oldCommunityName))
						ret = true;
					properties.put(EntityProperty.SNMP_COMMUNITY_STRING.toString(),
							newCommunityName);
				} else { 
					if (!nodeProperties.containsKey(EntityProperty.SNMP_USER.toString()))
						throw new PluginIllegalArgumentException(
								"SNMP V3: snmp user is missing");
					tmpProp = nodeProperties.getProperty(EntityProperty.SNMP_USER.toString());
					
					if (tmpProp == null || tmpProp.length() == 0)
						throw new PluginIllegalArgumentException(
								"SNMP V3: user name is missing");
					newUser = tmpProp;
					Object oldUser = properties.get(EntityProperty.SNMP_USER.toString());
					if (oldUser == null)
						ret = true;
					else if (!newUser.equals(oldUser))
						ret = true;

					// newAuthPass is null whenever its key is absent, even if a password is
					// already stored. A V3 update that supplies an encryption password must
					// therefore also supply the authentication password.
					if (newPrivPass != null && newAuthPass == null)
						throw new PluginIllegalArgumentException(
								"SNMP V3: encryption without authentication is not required");
					
					if (newUser != null)
						properties.put(EntityProperty.SNMP_USER.toString(), newUser);
					// Present but empty removes the stored password, while an absent key keeps it.
					// The protocol entries below are only ever added or replaced, never removed.
					if (newAuthPass != null)
						properties.put(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString(),
								newAuthPass);
					else if (nodeProperties.containsKey(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString()))
						properties.remove(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString());
					if (newPrivPass != null)
						properties.put(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString(),
								newPrivPass);
					else if (nodeProperties.containsKey(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString()))
						properties.remove(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString());
					if (newAuthProt != null)
						properties.put(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL.toString(),
								newAuthProt);
					if (newPrivProt != null)
						properties.put(EntityProperty.SNMP_ENCRYPTION_PROTOCOL.toString(),
								newPrivProt);
				}
			}
		}

		if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
			// A non-numeric timeout throws NumberFormatException, which is not converted into
			// PluginIllegalArgumentException.
			int newTimeout = Integer.parseInt(nodeProperties
					.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
			if (snmpTimeout != newTimeout) {
				snmpTimeout = newTimeout;
				ret = true;
			}
		}

		if (nodeProperties.containsKey(EntityProperty.DISTINGUISHED_NAME.toString())) {
			String distinguishedName = nodeProperties.getProperty(EntityProperty.DISTINGUISHED_NAME
					.toString());
			// The port comes from the whole first match of chainPattern, not from a capture group.
			// That text must parse as an integer.
			Matcher m = RaritanPduConfig.chainPattern.matcher(distinguishedName);
			if (!m.find())
				throw new PluginIllegalArgumentException("Invalid DISTINGUISHED_NAME");
			try {
				int newPort = Integer.parseInt(m.group());
				if (this.port != newPort) {
					this.port  = newPort;
					ret = true;
				}
			} catch (Exception e) {
				throw new PluginIllegalArgumentException("Invalid DISTINGUISHED_NAME");
			}
		}

		// Committed only after every check has passed.
		this.version = version;
		this.ipAddress = newAddress;
		return ret;
	}

	/**
	 * Validates and stores the properties but sends nothing. setParam must run, as connect and
	 * getProxiedDevices do, before the session has a target.
	 */
	protected RaritanPduNodeMgmt(Properties nodeProperties) throws PluginIllegalArgumentException {
		setProperties(nodeProperties);
		snmp = new SnmpSession();
	}

	/**
	 * Copies the current address, port, stored credentials and timeout into the session for the
	 * chosen version. For V3 the stored protocol text must equal an SnmpAlgorithm constant name,
	 * or valueOf throws IllegalArgumentException. A missing protocol is passed as null.
	 */
	protected void setParam() throws IOException, PluginInitializationException, SnmpCommunicationException, PluginIllegalArgumentException {
		
		switch (version) {
		case V1:
			snmp.setV1Param(ipAddress, port,
					properties.getProperty(EntityProperty.SNMP_COMMUNITY_STRING.toString()),
					snmpTimeout);
			break;
		case V2C:
			snmp.setV2CParam(ipAddress, port,
					properties.getProperty( EntityProperty.SNMP_COMMUNITY_STRING.toString()),
					snmpTimeout);
			break;
		case V3:
			SnmpAlgorithm authAlg = null;
			SnmpAlgorithm privAlg = null;
			String tmp = properties.getProperty(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL
					.toString());
			if (tmp != null)
				authAlg = SnmpAlgorithm.valueOf(tmp);
			tmp = properties.getProperty(EntityProperty.SNMP_ENCRYPTION_PROTOCOL.toString());
			if (tmp != null)
				privAlg = SnmpAlgorithm.valueOf(tmp);
			
			snmp.setV3Param(
					ipAddress,
					port,
					properties.getProperty(EntityProperty.SNMP_USER.toString()),
					authAlg,
					properties
							.getProperty(EntityProperty.SNMP_AUTHENTICATION_PASSWORD.toString()),
					privAlg,
					properties.getProperty(EntityProperty.SNMP_ENCRYPTION_PASSWORD.toString()),
					snmpTimeout);
			break;
		default:
		}
	}

	/**
	 * Applies the current parameters and sends one getNext on both model OIDs, whose answer goes
	 * to CommonConnectCallback as CONNECT_CONNECT. Only a null handler throws; any other failure
	 * is logged and passed to the handler.
	 */
	@Override
	public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();
		
		try {
			setParam();
			// Asking for both model OIDs in one request lets a single reply show which MIB
			// answers.
			snmp.getNext(new int[][] { RaritanPduConfig.getPXModelOID(), RaritanPduConfig.getPX2ModelOID() }, new CommonConnectCallback(),
					new CallbackContext(nceh, this, Operation.CONNECT_CONNECT));

		} catch (Exception e) {
			String errorMessage = ("Failed in connect operation " + ipAddress + " : " + e
					.getMessage());
			PluginLogger.debug(errorMessage);
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}

	/**
	 * Does not touch the session. It only reports success through the handler.
	 */
	@Override
	public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();
		nceh.handleEvent(true, null);
	}

	/**
	 * Fetches firmware, MAC, description, asset tag, phase count, outlet count and rating in one
	 * getNext. The reply goes to CommonConnectCallback as CONNECT_GET_SYSTEM_INFO.
	 */
	@Override
	public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

		if (nceh == null)
			throw new PluginIllegalArgumentException();

		try {
			snmp.getNext(new int[][] { config.getFirmwareVerOID(), config.getMacAddressOID(),
					config.getDescriptionOID(), config.getAssetTagOID(),
					config.getPhaseNumberOID(), config.getOutletNumberOID(),
					config.getPduRatingOID() }, new CommonConnectCallback(),
					new CallbackContext(nceh, this, Operation.CONNECT_GET_SYSTEM_INFO));
		} catch (Exception e) {
			String errorMessage = "Failed in getNodeSysInfo " + ipAddress + " : "
					+ e.getMessage();
			PluginLogger.debug(errorMessage);
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}

	}

	/**
	 * Nothing further is fetched here. The handler gets a null result and no error at once.
	 */
	@Override
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {

		if (nceh == null)
			throw new PluginIllegalArgumentException();
		nceh.handleEvent(null, null);
	}

	/**
	 * Rejects null, then returns setProperties' change flag. Session parameters are not updated
	 * here; that happens on the next setParam.
	 */
	@Override
	public boolean setNodeProperties(Properties nodeProperties)
			throws PluginIllegalArgumentException, PluginInitializationException {

		if (nodeProperties == null)
			throw new PluginIllegalArgumentException();

		return setProperties(nodeProperties);
	}

	@Override
	public void getNodePowerMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Power readings come from config.getPowerOIDs, and the reply goes to the shared callback as
	 * MONITORING_POWER.
	 */
	@Override
	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {

		if (nceh == null)
			throw new PluginIllegalArgumentException();

		try {
			snmp.getNext(config.getPowerOIDs(), new CommonConnectCallback(),
					new CallbackContext(nceh, this, Operation.MONITORING_POWER));
		} catch (Exception e) {

			String errorMessage = "Failed in getNodePowerData " + ipAddress + " : "
					+ e.getMessage();
			PluginLogger.debug(errorMessage);
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}

	@Override
	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);

	}

	@Override
	public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerOnOffState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {

		unSupportFunction(nceh);

	}

	@Override
	public void getNodeSelState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Shared by every operation this class does not support. A null handler throws, and otherwise
	 * the handler gets PluginUnsupportedOperationException.
	 */
	private void unSupportFunction(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();

		nceh.handleEvent(null, new PluginUnsupportedOperationException());
	}

	/**
	 * No engine ID is kept by this class, so callers always get null.
	 */
	@Override
	public byte[] getNodeSNMPEngineID() {
		return null;
	}

	/**
	 * Sends a branch-specific probe for outlet features. RARITAN_PX_PDU reads outlet 1's state and
	 * power. Every other branch reads the outlet capability, PDU id, the six factor OIDs, and the
	 * first outlet's state and current.
	 */
	@Override
	public void getNodeCapabilities(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();

		 try{
			 
			 // Any branch other than RARITAN_PX_PDU, including RARITAN_PX2_PDU, takes the default
			 // case.
			 switch(config.getBranch()){
			 case RARITAN_PX_PDU:
				 snmp.getNext(new int[][]{PXMIBList.getOutletStateByIndexOID(1), PXMIBList.getOutletPowerByIndexOID(1)}, new CommonConnectCallback(),
	                 new CallbackContext(nceh, this, Operation.CONNECT_GET_CAPABILITY));
				 break;

			default:
				 snmp.getNext(new int[][]{ PX2MIBList.getOutletCapabilityOID(), PX2MIBList.getPduIdOID(), config.px2Mib.getPowerFactorOID(),
						 config.px2Mib.getCurrentFactorOID(),
						 config.px2Mib.getVoltageFactorOID(),
						 config.px2Mib.getOutletCurrentFactorOID(),
						 config.px2Mib.getOutletVoltageFactorOID(),
						 config.px2Mib.getOutletPowerFactorOID(),
						 config.px2Mib.getOutletStateByIndexOID(PX2MIBList.FIRST_CHILD),
						 config.px2Mib.getOutletCurrentOID(PX2MIBList.FIRST_CHILD) }, new CommonConnectCallback(),
	                 new CallbackContext(nceh, this, Operation.CONNECT_GET_CAPABILITY));
				 break;
			 }
            
        } catch (Exception e) {
            String errorMessage = ("Failed in get node capability " + ipAddress + " : " + e.getMessage());
            PluginLogger.debug(errorMessage);
            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
	}

	@Override
	public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setNodePowerOnOffState(NodeCommEventHandler nceh, SystemOnStatusData systemStatus,
			boolean isGraceful) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getStaticCUPSData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getLoadfactors(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void deregisterOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Turns raw trap bytes into a PlatformEventData, or null when the trap does not apply. That
	 * covers a generic trap other than OID_ENTERPRISE, an unhandled specific trap, a state without
	 * a mapped event, an unsupported sensor type, or any parse failure. It collects the binding
	 * values, maps the specific trap and state to a capability type, then picks the message and
	 * distinguished name by comparing the trap's port with this node's port.
	 */
	@Override
	public PlatformEventData parsePlatformEvent(byte[] rawEvent)
			throws PluginIllegalArgumentException {
		if (rawEvent == null) {
			throw new PluginIllegalArgumentException("rawEvent is null");
		}

		try {
			SnmpTrapParser parse = new SnmpTrapParser(rawEvent);
			int trap = parse.getGenericTrap();
			int specTrap = parse.getSpecificTrap();
			
			if (trap != RaritanPduConfig.OID_ENTERPRISE)
				return null;
			
			NodeCapabilityType capType = null;
			int state = 0;
			int phaseIndex = 0;
			int outletIndex = 0;
			// A trap without a port binding comes from the unit this node talks to.
			int portNumber = port;
			int sensorType = 0;
			int sensorValue = 0;
			int sensorState = 0;
			int oldSensorState = 0;
			String sensorSerialNumber = null;
			String outletName = null;
			String message = "";
			
			// Only the RARITAN_PX_PDU branch uses the older outlet on/off trap. Every other branch
			// reads the state-change bindings.
			switch (config.getBranch()){
			case RARITAN_PX_PDU:
				// Any other specific trap leaves capType null, so the method returns null.
				switch (specTrap) {
				case PXMIBList.outletOnOff:
					for (int i = 0; i < parse.getVariableNumber(); i++) {
						VariableBinding vb = parse.getVariable(i);
						OID oid = vb.getOid();
						
						// The outlet index is the last sub-identifier of the name binding's OID.
						if (oid.startsWith(new OID(PXMIBList.getOutletNameOID()))) {
							int[] oidArray = oid.toIntArray();
							outletIndex = oidArray[oidArray.length-1];
							outletName = vb.getVariable().toString();                                
						} else if (oid.startsWith(new OID(PXMIBList.getOutletOID()))){
							int value = vb.getVariable().toInt();
							// Any value other than PX_ON_STATE counts as an off event.
							capType = value == RaritanPduConfig.PX_ON_STATE ? NodeCapabilityType.PDU_OUTLET_ON_EVENT : NodeCapabilityType.PDU_OUTLET_OFF_EVENT;
						}
					}
					message = "Outlet Index:" + outletIndex + ", Outlet Name:" + outletName;
					break;
				default:
					break;
				}
				break;
			default:
				// Every binding is read before the trap type is looked at. If several bindings
				// share a prefix, the last one wins.
				for (int i = 0; i < parse.getVariableNumber(); i++) {
					VariableBinding vb = parse.getVariable(i);
					OID oid = vb.getOid();

					// Unit, inlet and outlet state bindings all feed the same state variable,
					// which the switch below reads.
					if (oid.startsWith(new OID(PX2MIBList.getUnitStateTrapOID())) ||
							oid.startsWith(new OID(PX2MIBList.getInletStateTrapOID())) || 
							oid.startsWith(new OID(PX2MIBList.getOutletStateTrapOID()))) {
						state = vb.getVariable().toInt();
					} else if (oid.startsWith(new OID(PX2MIBList.getInletLabelOID()))) {
						String inletLabel = vb.getVariable().toString();
						Matcher m = inletLabelpattern.matcher(inletLabel);
						if (m.matches()) {
							phaseIndex = Integer.valueOf(m.group(1));
						}
					} else if (oid.startsWith(new OID(PX2MIBList.getOutletLabelOID()))) {
						String outletLabel = vb.getVariable().toString();
						Matcher m = outletLabelpattern.matcher(outletLabel);
						if (m.matches()) {
							outletIndex = Integer.valueOf(m.group(1));
						}
					} else if (oid.startsWith(new OID(PX2MIBList.getPortNumberOID()))) {
						// Overrides the default taken from this node's port, so events from
						// chained units carry their own port.
						portNumber = vb.getVariable().toInt();
					} else if (oid.startsWith(new OID(PX2MIBList.getSensorSerialNumberOID()))) {
						sensorSerialNumber = vb.getVariable().toString();
					} else if (oid.startsWith(new OID(PX2MIBList.getMeasurementsSensorValueOID()))) {
						sensorValue = vb.getVariable().toInt();
					} else if (oid.startsWith(new OID(PX2MIBList.getMeasurementsSensorStateOID()))) {
						sensorState = vb.getVariable().toInt();
					} else if (oid.startsWith(new OID(PX2MIBList.getOldSensorStateOID()))) {
						oldSensorState = vb.getVariable().toInt();
					} else if (oid.startsWith(new OID(PX2MIBList.getTypeOfSensorOID()))) {
						sensorType = vb.getVariable().toInt();
					}
				}
				
				switch (specTrap) {
				// There is no break here, so inlet traps fall through and use the PDU state
				// mapping. They get a message only when an inlet label was matched.
				case PX2MIBList.inletSensorStateChange: //PDU overloaded or recovered
					if (phaseIndex != 0)
						message = "PDU inlet:" + phaseIndex;
				case PX2MIBList.pduSensorStateChange: //PDU state change
					// Normal and any unlisted state leave capType null, and such a trap produces
					// no event.
					switch (state) {
					case PX2MIBList.belowLowerCritical:
					case PX2MIBList.belowLowerWarning:
						capType = NodeCapabilityType.PDU_LOW_LOAD_EVENT;
						break;
					case PX2MIBList.aboveUpperWarning:
						capType = NodeCapabilityType.PDU_HIGH_LOAD_EVENT;
						break;
					case PX2MIBList.aboveUpperCritical:
						capType = NodeCapabilityType.PDU_OVERLOAD_EVENT;
						break;
					default:
						break;
					}
					break;
				// Same threshold mapping as above, but to outlet event types. The message then
				// gets the outlet index.
				case PX2MIBList.outletSensorStateChange: //Outlet current or voltage overloaded or recovered
					switch (state) {
					case PX2MIBList.belowLowerCritical:
					case PX2MIBList.belowLowerWarning:
						capType = NodeCapabilityType.PDU_OUTLET_LOW_LOAD;
						break;
					case PX2MIBList.aboveUpperWarning:
						capType = NodeCapabilityType.PDU_OUTLET_HIGH_LOAD;
						break;
					case PX2MIBList.aboveUpperCritical:
						capType = NodeCapabilityType.PDU_OUTLET_OVERLOAD;
						break;
					default:
						break;
					}
					// A synchronous get inside trap parsing. A null or empty name is left out,
					// giving for example "Outlet Index:3".
					outletName = getOutletName(outletIndex);
					message = "Outlet Index:" + outletIndex;
					if (outletName != null && !outletName.isEmpty())
						message += ", Outlet Name:" + outletName;
					break;
				// Only types 0x0A and 0x0B pass, which sensortTypetoString names temperature and
				// humidity. Any other sensor trap yields null.
				case PX2MIBList.externalSensorStateChange: // Sensor alarm 
					if (sensorType != 0x0A  && sensorType != 0x0B)
						return null;
					capType = NodeCapabilityType.PDU_SENSOR_EVENT;
					// Building the message can throw, for example when the serial has no
					// registered scaling. The event is then returned without a message, using the
					// port rules below but skipping the own-port check.
					try {
						message = "Sensor type: " + sensortTypetoString(sensorType) + ", "
							+ "sensor serial number: " + sensorSerialNumber + ", "
							+ "sensor reading: " + sensorValueToString(sensorType, sensorValue, sensorSerialNumber) + ", "
							+ "event type: " + eventTypetoString(sensorState) + ", "
							+ "previous type: " + eventTypetoString(oldSensorState);
					} catch (Exception e){
						if (portNumber == 161 || portNumber == 50500)
							return new PlatformEventData(capType, new Date(), SeverityLevel.CUSTOM, InetAddress.getByName(parse.getAgentAddr()), null, RaritanPduConfig.RARITAN_DN_PREFIX + 50500);
						return new PlatformEventData(capType, new Date(), SeverityLevel.CUSTOM, InetAddress.getByName(parse.getAgentAddr()), null, RaritanPduConfig.RARITAN_DN_PREFIX + portNumber);
					}
					break;
				}
				break;
			}

			// Reached with null for every trap or state that found no event type.
			if(capType == null)
				return null;
			
			// A trap for this node's own port carries the full message under that port's name.
			if (this.port == portNumber)
				return new PlatformEventData(capType, new Date(), SeverityLevel.CUSTOM, InetAddress.getByName(parse.getAgentAddr()), message, RaritanPduConfig.RARITAN_DN_PREFIX + portNumber);
					
			// Ports 161 and 50500 are treated as one device. A node on either of them gets the
			// message, and any other node none, both under the name for 50500, which nodes on
			// either port recognise.
			if (portNumber == 161 || portNumber == 50500){
				if (this.port == 161 || this.port == 50500)
					return new PlatformEventData(capType, new Date(), SeverityLevel.CUSTOM, InetAddress.getByName(parse.getAgentAddr()), message, RaritanPduConfig.RARITAN_DN_PREFIX + 50500);
				return new PlatformEventData(capType, new Date(), SeverityLevel.CUSTOM, InetAddress.getByName(parse.getAgentAddr()), null, RaritanPduConfig.RARITAN_DN_PREFIX + 50500);
			}
			// A chained port that is not this node's gets an event with no message under its own
			// name.
			return new PlatformEventData(capType, new Date(), SeverityLevel.CUSTOM, InetAddress.getByName(parse.getAgentAddr()), null, RaritanPduConfig.RARITAN_DN_PREFIX + portNumber);
		} catch (Exception e) {
			// unparseable trap here
			return null;
		}
	}
	
	/**
	 * Scales through the registered table for the type. Any other type gives "0".
	 */
	private String sensorValueToString(int type, int value, String sensorSerialNumber) {
		int scaledValue = 0;
		if (type == 0x0A)
			scaledValue = scaleTemp(sensorSerialNumber, value);
		else if (type ==0x0B)
			scaledValue = scaleHumi(sensorSerialNumber, value);
		return scaledValue + "";
	}

	/**
	 * Returns null for types other than the two accepted. parsePlatformEvent filters those out
	 * before calling.
	 */
	private String sensortTypetoString(int type) {
		if (type == 0x0A)
			return "temperature";
		if (type ==0x0B)
			return "humidity";
		return null;
	}
	
	/**
	 * Maps state codes 2 to 6 to their names, and any other code to "undefined(-1)".
	 */
	private String eventTypetoString(int type) {
		if (type == 2)
			return "belowLowerCritical(2)";
		if (type == 3)
			return "belowLowerWarning(3)";
		if (type == 4)
			return "normal(4)";
		if (type == 5)
			return "aboveUpperWarning(5)";
		if (type == 6)
			return "aboveUpperCritical(6)";
		return "undefined(-1)";
		
	}
	
	/**
	 * A blocking get of one outlet's name. It returns null on an error index above zero, when no
	 * binding is under the requested OID, or on any exception, and each failure is logged.
	 */
	private String getOutletName(int index) {
		try {
			SnmpPayloadRespBase response = snmp.synGet(new int[][] {config.getOutletNameOID(index)});
			if(response.getErrorIndex() > 0) {
				PluginLogger.error("Get outlet name for index " + index + " failed with " + response.getErrorText());
				return null;
			}
			for (int i = 0; i < response.getVariableNumber(); i++) {
				VariableBinding vb = response.getVariable(i);
				if (vb.getOid().startsWith(new OID (config.getOutletNameOID(index)))) {
					return vb.getVariable().toString();
				}
			}
			return null;
		} catch (Exception e) {
			PluginLogger.error("Get outlet name for index " + index + " failed with " + e.toString());
			return null;
		}
	}

	@Override
	public void recycleNodeEventResource(NodeCommEventHandler nceh, String pefResource)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void registerOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void sendTestPlatformEvent(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);

	}

	@Override
	public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh, InetAddress address)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Answers from the cache when outletNumber is non-zero. Otherwise it sends a getNext on the
	 * outlet-count OID with GET_OUTLET_NUMBER, and the result arrives through the callback.
	 */
	@Override
	public void getOutletNumber(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();
	
		if (outletNumber != 0){
			nceh.handleEvent(outletNumber, null);
			return;
		}
		
		try {
            snmp.getNext(new int[][] { config.getOutletNumberOID() }, new CommonConnectCallback(),
                    new CallbackContext(nceh, this, Operation.GET_OUTLET_NUMBER));

        } catch (Exception e) {
            String errorMessage = "Failed to get outlet number " + ipAddress + " : " + e.getMessage();
            PluginLogger.debug(errorMessage);
            nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
        }
	}

	/**
	 * A blocking read of one outlet's power, returned raw with no factor applied. NO_VALUE comes
	 * back when outletPowerEnable is false, on an error index, when no matching binding is found,
	 * or on an exception.
	 */
	@Override
	public int getOutletPower(int outletIndex) throws PluginIllegalArgumentException, PluginInitializationException {
		if (outletPowerEnable){
			int[] outletPowerOid = config.getOutletPowerOID(outletIndex);
		
			try {
				SnmpPayloadRespBase response = snmp.synGet(new int[][] {outletPowerOid});
				if(response.getErrorIndex() > 0) {
					PluginLogger.error("Fail to get outlet power for index " + outletIndex + ", failed with " + response.getErrorText());
					return RaritanPduConfig.NO_VALUE;
				}
				for (int i = 0; i < response.getVariableNumber(); i++) {
					VariableBinding vb = response.getVariable(i);
					if (vb.getOid().startsWith(new OID (outletPowerOid))) {
						return vb.getVariable().toInt();
					}
				}
				return RaritanPduConfig.NO_VALUE;
			} catch (Exception e) {
				PluginLogger.error("Fail to get outlet power for index " + outletIndex + ", failed with " + e.toString());
				return RaritanPduConfig.NO_VALUE;
			}
		} else {
			return RaritanPduConfig.NO_VALUE;
		}
	}

	/**
	 * Requests are built from config.getOutletStateOIDs(1), whatever outletNumber is passed. For a
	 * branch other than the two listed, nothing is sent and the handler gets no event.
	 */
	@Override
	public void getOutletState(int outletNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException, PluginInitializationException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();


		try {
			switch( config.getBranch()){
			case RARITAN_PX_PDU:
				// For RARITAN_PX_PDU, outletBranchGetNext chooses a getNext over a get.
				// RARITAN_PX2_PDU always uses get.
				if (outletBranchGetNext)
					snmp.getNext(config.getOutletStateOIDs(1), new GetOutletStateCallback(this),
							new CallbackContext(nceh, this, Operation.GET_OUTLET_STATE));
				else
					snmp.get(config.getOutletStateOIDs(1), new GetOutletStateCallback(this),
							new CallbackContext(nceh, this, Operation.GET_OUTLET_STATE));
				break;
			case RARITAN_PX2_PDU:
				snmp.get(config.getOutletStateOIDs(1), new GetOutletStateCallback(this),
							new CallbackContext(nceh, this, Operation.GET_OUTLET_STATE));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			String errorMessage = "Failed in getNodeSysInfo " + ipAddress + " : "
					+ e.getMessage();
			PluginLogger.debug(errorMessage);
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	
	}

	/**
	 * Reads the device-level OIDs in one getNext. The reply goes to RealtimeMonitoringCallback as
	 * REALTIME_PDU_LEVEL.
	 */
	@Override
	public void getRealTimePduData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException, PluginInitializationException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();

		try {
			snmp.getNext(config.getDeviceLevelOIDs(), new RealtimeMonitoringCallback(this),
					new CallbackContext(nceh, this, Operation.REALTIME_PDU_LEVEL));
		} catch (Exception e) {
			String errorMessage = "Failed in getNodeSysInfo " + ipAddress + " : "
					+ e.getMessage();
			PluginLogger.debug(errorMessage);
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}

	/**
	 * The port parameter here shadows the field and is an outlet number. Only the upper bound is
	 * checked, against outletNumber, so while that is still 0 every positive outlet is rejected.
	 */
	@Override
	public void setOutletState(int port, String state, NodeCommEventHandler nceh)
		throws PluginIllegalArgumentException, PluginInitializationException{
		if (nceh == null)
			throw new PluginIllegalArgumentException();

		if (port > outletNumber) {
			nceh.handleEvent(null, new PluginIllegalArgumentException("Port is out of range!"));
			return;
		}

		// The OID text is the string from getPowerOnOffOID with the outlet number appended, and
		// the OID constructor parses it.
		String oid = config.getPowerOnOffOID() + port;
		// Example: "on" or "ON" gives 1. "OFF" or any other text, including null, gives 0.
		int control = "ON".equalsIgnoreCase(state) ? 1 : 0;
		try {
			VariableBinding vb = new VariableBinding(new OID(oid), new Integer32(control));
			snmp.set(vb, 
					new CommonConnectCallback(),
					new CallbackContext(nceh, this, Operation.POWER_ON_OFF));
		} catch (Exception e) {
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		} 
	}


	@Override
	public void getNodeSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

		unSupportFunction(nceh);
	}

	@Override
	public void executeNodePowerControl(NodeCommEventHandler nceh,
			PowerControlOption option) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
		
	}

	/**
	 * Ports 161 and 50500 mean the main unit. Any other port from the distinguished name marks a
	 * chained unit.
	 */
	@Override
	public boolean isSlave() {
		return port != 161 && port != 50500;
	}

	/**
	 * Lists the devices reachable through this unit. It first sets port to 161 for good, so from
	 * then on this node talks to the main unit and is recognised as it. The model OIDs and the
	 * daisy-chain type go out in one getNext to EnumerationDevicesCallback.
	 */
	@Override
	public void getProxiedDevices(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();
		
		try {
			port = 161;
			setParam();
			snmp.getNext(new int[][] { RaritanPduConfig.getPXModelOID(), RaritanPduConfig.getPX2ModelOID(),
					PX2MIBList.getDaisyChainTypeOID()}, new EnumerationDevicesCallback(), new CallbackContext(nceh, this,
					Operation.CONNECT_CONNECT));

		} catch (Exception e) {
			String errorMessage = ("Failed in connect operation " + ipAddress + " : " + e
					.getMessage());
			PluginLogger.debug(errorMessage);
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}

	@Override
	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Matches the name built from this node's port. A node on 161 or 50500 also matches the 50500
	 * name that parsePlatformEvent gives both. Example: port 161 accepts the 161 and 50500 names,
	 * and port 3 accepts only the 3 name.
	 */
	@Override
	public boolean recognize(String dn) {
		if (dn == null)
			return false;
		if (dn.equals(RaritanPduConfig.RARITAN_DN_PREFIX + port))
			return true;
		if (port == 161 || port == 50500){
			if (dn.equals(RaritanPduConfig.RARITAN_DN_PREFIX + 50500))
				return true;
		}
		return false;
	}

	@Override
	public void getFanFailureMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Starts a walk at the given OID, and the session's walk sends the results to the handler.
	 * Failures are logged and reported as PluginOperationFailedException.
	 */
	@Override
	public void snmpWalk(NodeCommEventHandler nceh, String oid) throws PluginIllegalArgumentException {
		OID startOid = new OID(oid);
		VariableBinding vb = new VariableBinding();
		vb.setOid(startOid);
		try {
			snmp.walk(vb, nceh);
		} catch (Exception e) {
			PluginLogger.error("Fail to snmp walk with " + e.toString());
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}

	/**
	 * Runs the blocking average at once and reports either the data or a failure. A null result
	 * becomes "Fail to get humidity data.".
	 */
	@Override
	public void getPDUhumidity(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null)
			throw new PluginIllegalArgumentException();
		
		try {
			InstantaneousHumidityData data = getAverageHumidityValue();
			if (data == null)
				nceh.handleEvent(null, new PluginOperationFailedException("Fail to get humidity data."));
			else
				nceh.handleEvent(data, null);
		} catch (Exception e) {
			PluginLogger.error("Fail to get humidity data with " + e.toString());
			nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}
	
	/**
	 * Walks the external sensor columns in step with repeated getNext calls. Each round asks again
	 * from the OIDs the previous round returned, and the loop ends when a reply has no binding
	 * under any column prefix. Example: two available humidity rows reading 455 and 475 with one
	 * decimal digit give 45.5 and 47.5, whose average 46.5 is truncated to 46.
	 */
	public InstantaneousHumidityData getAverageHumidityValue() {
		// Returns null on any error or when no available humidity sensor is found.
		try {
			
			// Refreshes externalSensorCount first. With zero sensors nothing is walked.
			getExternalSensorCount();
			if (externalSensorCount == 0)
				return null;
			double averageHumidityValue = 0.0;
			int availableHumiditySensor = 0;
			// This local copy shadows the field but refers to the same object.
			RaritanPduConfig config = this.config;
			ArrayList<int[]> nextOids = new ArrayList<int[]>();
			nextOids.add(config.getExternalSensorUnitsOID());
			nextOids.add(config.getExternalSensorDecimalDigitsOID());
			nextOids.add(config.getExternalSensorValueOID());
			// Only the RARITAN_PX2_PDU branch walks the availability column.
			if(config.getBranch() == MibBranch.RARITAN_PX2_PDU)
				nextOids.add(PX2MIBList.getMeasurementsSensorAvailiablityOID());

			// A round that leaves the table returns OIDs outside every prefix, so nothing is added
			// and the loop stops.
			while (nextOids.size() > 0) {
				SnmpPayloadRespBase res = snmp.synGetNext(nextOids.toArray(new int[0][]));
				nextOids.clear();
				
				double value = 0.0;
				int valueUnitDivisor = 0;
				int unit = 0;
				boolean availiablity = true;
				for (int i = 0; i < res.getVariableNumber(); i++) {
					VariableBinding vb = res.getVariable(i);
					if (vb.getOid().startsWith(new OID (this.config.getExternalSensorUnitsOID()))) {
						unit = vb.getVariable().toInt();
						nextOids.add(vb.getOid().toIntArray());
					} else if (vb.getOid().startsWith(new OID (this.config.getExternalSensorDecimalDigitsOID()))) {
						// The column holds a number of decimal digits. One digit gives 10, and a
						// raw value of 455 then becomes 45.5.
						valueUnitDivisor = (int)Math.pow(10, vb.getVariable().toInt());
						nextOids.add(vb.getOid().toIntArray());
					} else if (vb.getOid().startsWith(new OID (this.config.getExternalSensorValueOID()))) {
						value = vb.getVariable().toInt();
						nextOids.add(vb.getOid().toIntArray());
					} else if (vb.getOid().startsWith(new OID (PX2MIBList.getMeasurementsSensorAvailiablityOID()))) {
						availiablity = vb.getVariable().toInt() == 1;
						nextOids.add(vb.getOid().toIntArray());
					}
				}
				// Unit 9 is counted as humidity here. Rows without the availability column, which
				// is every branch but PX2, count as available because the flag is reset to true
				// each round.
				if (availiablity && unit == RaritanPduConfig.HUMIDITY) {
					averageHumidityValue += (value / valueUnitDivisor);
					availableHumiditySensor++;
				}
			}
			if (availableHumiditySensor == 0)
				return null;
			// The average is of available humidity rows only, and it is truncated rather than
			// rounded when stored.
			averageHumidityValue /= availableHumiditySensor;
			InstantaneousHumidityData data = new InstantaneousHumidityData();
			data.averageHumidity = (int) averageHumidityValue;
			return data;
		} catch (Exception e) {
			String msg = "Failed to get sensor data. Error message :" + e.getMessage();
			PluginLogger.debug(msg);
			return null;
		}
	}

	/**
	 * A blocking getNext on the count OID. If no returned binding falls under that OID, the
	 * previous count stays in place.
	 */
	private void getExternalSensorCount() throws PluginInitializationException, IOException, SnmpCommunicationException {
		SnmpPayloadRespBase res = snmp.synGetNext(new int[][]{config.getExternalSensorCountOID()});
		for (int i = 0; i < res.getVariableNumber(); i++) {
			VariableBinding vb = res.getVariable(i);
			if (vb.getOid().startsWith(new OID(config.getExternalSensorCountOID()))) {
				externalSensorCount = vb.getVariable().toInt();
			}
		}
	}
}
