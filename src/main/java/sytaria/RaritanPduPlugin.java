package sytaria;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.Properties;

/**
 * The plugin's start, called by the host: the node properties it accepts, the capabilities it
 * offers, and one node per PDU it manages.
 */
public class RaritanPduPlugin {

	public PropertyEx[] getProperties() {
		return RaritanPduConfig.properties;
	}

	public NodeCapabilities getPluginCapabilities() {
		return RaritanPduConfig.plugincapabilities;
	}

	public RaritanPduNodeMgmt createNode(Properties nodeProperties) throws PluginIllegalArgumentException {
		return new RaritanPduNodeMgmt(nodeProperties);
	}
}
