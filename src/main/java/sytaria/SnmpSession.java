/*
 * Wraps one SNMP v1, v2c or v3 client behind a common set of calls. Each set...Param method
 * creates and configures the client for its version and records the version. Every later call
 * switches on that version to build the matching request type and forward it. get, getNext and set
 * reply asynchronously to a listener given with a CallbackContext, while synGet and synGetNext
 * return the response directly and walk passes its result to a NodeCommEventHandler. One parameter
 * method must run first, since a null version makes each switch throw NullPointerException.
 */
package sytaria;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.io.IOException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpV1Impl;
import ni.snmplib.SnmpV1PayloadReq;
import ni.snmplib.SnmpV2CImpl;
import ni.snmplib.SnmpV2CPayloadReq;
import ni.snmplib.SnmpV3Impl;
import ni.snmplib.SnmpV3PayloadReq;

import org.snmp4j.smi.VariableBinding;

/**
 * Wrapper class for snmp implement
 */
public class SnmpSession {
    /**
     * Only the client matching version is used; calling another parameter method later switches
     * version while the earlier client stays referenced.
     */
    private SnmpV1Impl v1;
    private SnmpV2CImpl v2c;
    private SnmpV3Impl v3;

    /**
     * Null until a parameter method runs; selects the client in every call.
     */
    protected SnmpVersion version;

    public void setV1Param(String ipAddress, int port, String communityString,
            int snmpTimeout) throws IOException {
        version = SnmpVersion.V1;
        v1 = new SnmpV1Impl();
        v1.setTimeout(snmpTimeout);
        // The library address is host and port joined by a slash, for example host/161.
        v1.setAddress(ipAddress + "/" + port);
        v1.setCommunity(communityString);
    }

    public void setV2CParam(String ipAddress, int port,
            String communityString, int snmpTimeout) throws IOException {
        version = SnmpVersion.V2C;
        v2c = new SnmpV2CImpl();
        v2c.setTimeout(snmpTimeout);
        v2c.setAddress(ipAddress + "/" + port);
        v2c.setCommunity(communityString);
    }

    public void setV3Param(String ipAddress, int port, String user,
            SnmpAlgorithm authAlg, String authPass, SnmpAlgorithm privAlg,
            String privPass, int snmpTimeout)
            throws PluginInitializationException, IOException,
            SnmpCommunicationException, PluginIllegalArgumentException {
        version = SnmpVersion.V3;
        v3 = new SnmpV3Impl();
        v3.setTimeout(snmpTimeout);
        v3.setAddress(ipAddress + "/" + port);
        // security level: 2 = auth + priv, 1 = auth only, 0 = none
        byte secLevel;
        // Privacy without authentication is rejected; the other three combinations each map to a
        // security level.
        if (authPass != null) {
            if (privPass != null) {
                secLevel = 2;
            } else {
                secLevel = 1;
            }
        } else {
            if (privPass != null) {
                // The privacy password is masked in the message; authPass is always null in this
                // branch.
                throw new PluginInitializationException("Auth["
                        + authPass + "]" + "and " + "Priv[******]"
                        + "are mismatch");
            } else {
                secLevel = 0;
            }
        }
        v3.setUSMParam(secLevel, user, authAlg, authPass, privAlg, privPass);
    }

    /**
     * Adds each OID to a request of the current version and starts an asynchronous GETNEXT; the
     * result reaches the listener, not a return value.
     */
    public void getNext(int[][] OID, SnmpGetResponseListener listener,
            CallbackContext context) throws PluginInitializationException,
            IOException {
        // There is no default, so only the three enum constants are handled, which covers every
        // SnmpVersion value.
        switch (version) {
        case V1:
            SnmpV1PayloadReq v1req = new SnmpV1PayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v1req.addVar(OID[i]);
            }
            v1.asynGetNext(v1req, listener, context);
            break;
        case V2C:
            SnmpV2CPayloadReq v2creq = new SnmpV2CPayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v2creq.addVar(OID[i]);
            }
            v2c.asynGetNext(v2creq, listener, context);
            break;
        case V3:
            SnmpV3PayloadReq v3req = new SnmpV3PayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v3req.addVar(OID[i]);
            }
            v3.asynGetNext(v3req, listener, context);
            break;
        }
    }

    /**
     * Same flow as getNext but with GET, which reads the exact OIDs rather than their successors.
     */
    public void get(int[][] OID, SnmpGetResponseListener listener,
            CallbackContext context) throws PluginInitializationException,
            IOException {
        switch (version) {
        case V1:
            SnmpV1PayloadReq v1req = new SnmpV1PayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v1req.addVar(OID[i]);
            }
            v1.asynGet(v1req, listener, context);
            break;
        case V2C:
            SnmpV2CPayloadReq v2creq = new SnmpV2CPayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v2creq.addVar(OID[i]);
            }
            v2c.asynGet(v2creq, listener, context);
            break;
        case V3:
            SnmpV3PayloadReq v3req = new SnmpV3PayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v3req.addVar(OID[i]);
            }
            v3.asynGet(v3req, listener, context);
            break;
        }
    }

    /**
     * Blocking GET; the default branch serves V3.
     */
    public SnmpPayloadRespBase synGet(int[][] OID)
            throws PluginInitializationException, IOException,
            SnmpCommunicationException {

        switch (version) {
        case V1:
            SnmpV1PayloadReq v1req = new SnmpV1PayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v1req.addVar(OID[i]);
            }
            return v1.get(v1req);
        case V2C:
            SnmpV2CPayloadReq v2creq = new SnmpV2CPayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v2creq.addVar(OID[i]);
            }
            return v2c.get(v2creq);
        default:
            SnmpV3PayloadReq req = new SnmpV3PayloadReq();
            for (int i = 0; i < OID.length; i++) {
                req.addVar(OID[i]);
            }
            return v3.get(req);
        }
    }

    /**
     * Blocking GETNEXT, used by getSensorData to step through sensor columns; errors are thrown to
     * the caller instead of going to a listener.
     */
    public SnmpPayloadRespBase synGetNext(int[][] OID)
            throws PluginInitializationException, IOException,
            SnmpCommunicationException {
        switch (version) {
        case V1:
            SnmpV1PayloadReq v1req = new SnmpV1PayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v1req.addVar(OID[i]);
            }
            return v1.getNext(v1req);
        case V2C:
            SnmpV2CPayloadReq v2creq = new SnmpV2CPayloadReq();
            for (int i = 0; i < OID.length; i++) {
                v2creq.addVar(OID[i]);
            }
            return v2c.getNext(v2creq);
        default:
            SnmpV3PayloadReq req = new SnmpV3PayloadReq();
            for (int i = 0; i < OID.length; i++) {
                req.addVar(OID[i]);
            }
            return v3.getNext(req);
        }
    }

    /**
     * Sends one binding as an asynchronous SET.
     */
    public void set(VariableBinding vb, SnmpGetResponseListener listener,
            CallbackContext context) throws PluginInitializationException,
            IOException {
        switch (version) {
        case V1:
            SnmpV1PayloadReq v1req = new SnmpV1PayloadReq();
            v1req.addVar(vb);
            v1.asynSet(v1req, listener, context);
            break;
        case V2C:
            SnmpV2CPayloadReq v2creq = new SnmpV2CPayloadReq();
            v2creq.addVar(vb);
            v2c.asynSet(v2creq, listener, context);
            break;
        case V3:
            SnmpV3PayloadReq v3req = new SnmpV3PayloadReq();
            v3req.addVar(vb);
            v3.asynSet(v3req, listener, context);
            break;
        }
    }

    /**
     * Walks from the binding's OID and hands the result to the handler with a null error; failures
     * are thrown to the caller rather than passed to the handler.
     */
    public void walk(VariableBinding vb, NodeCommEventHandler nceh)
            throws PluginInitializationException, IOException {
        switch (version) {
        case V1:
            SnmpV1PayloadReq v1req = new SnmpV1PayloadReq();
            v1req.addVar(vb);
            nceh.handleEvent(v1.walk(v1req, vb.getOid()), null);
            break;
        case V2C:
            SnmpV2CPayloadReq v2creq = new SnmpV2CPayloadReq();
            v2creq.addVar(vb);
            nceh.handleEvent(v2c.walk(v2creq, vb.getOid()), null);
            break;
        case V3:
            SnmpV3PayloadReq v3req = new SnmpV3PayloadReq();
            v3req.addVar(vb);
            nceh.handleEvent(v3.walk(v3req, vb.getOid()), null);
            break;
        }
    }
}
