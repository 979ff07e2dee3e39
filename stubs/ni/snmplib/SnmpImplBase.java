/* Replacement for the host's SNMP library: only the members the plugin calls, handing the protocol work to SNMP4J. */
package ni.snmplib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;

/**
 * What the three versions share: one SNMP4J session for the process, blocking requests, and
 * asynchronous ones that run on a pool thread, so a listener may make blocking requests itself.
 */
public abstract class SnmpImplBase {
    static Snmp snmp;
    static USM usm;
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "snmp-response");
        t.setDaemon(true);
        return t;
    });

    protected final Target<UdpAddress> target;

    protected SnmpImplBase(Target<UdpAddress> target) throws IOException {
        this.target = target;
        session();
    }

    /** MD5, SHA and DES are not all among SNMP4J's defaults any more, but the host names them. */
    public static SecurityProtocols protocols() {
        SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        protocols.addPrivacyProtocol(new PrivDES());
        return protocols;
    }

    private static synchronized void session() throws IOException {
        if (snmp != null)
            return;
        // Its own USM and engine ID, so an agent in the same process keeps its own.
        usm = new USM(protocols(), new OctetString(MPv3.createLocalEngineID()), 0);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
        snmp.listen();
    }

    public void setTimeout(int seconds) {
        target.setTimeout(seconds * 1000L);
    }

    public void setAddress(String address) {
        target.setAddress(new UdpAddress(address));
    }

    private SnmpPayloadRespBase send(List<VariableBinding> vbs, int type)
            throws IOException, SnmpCommunicationException {
        PDU pdu = DefaultPDUFactory.createPDU(target, type);
        pdu.addAll(vbs.toArray(new VariableBinding[0]));
        ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
        if (event.getError() != null)
            throw new IOException(event.getError());
        if (event.getResponse() == null)
            throw new SnmpCommunicationException(SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT,
                    "No answer from " + target.getAddress());
        return new SnmpPayloadRespBase(event.getResponse());
    }

    private void asyn(SnmpPayloadReq req, int type, SnmpGetResponseListener listener, Object userObj) {
        pool.execute(() -> {
            SnmpTransmitCtx ctx = new SnmpTransmitCtx();
            ctx.userObj = userObj;
            SnmpPayloadRespBase response = null;
            try {
                response = send(req.vbs, type);
            } catch (Exception e) {
                ctx.error = e;
            }
            listener.onResponse(response, ctx);
        });
    }

    public SnmpPayloadRespBase get(SnmpPayloadReq req) throws IOException, SnmpCommunicationException {
        return send(req.vbs, PDU.GET);
    }

    public SnmpPayloadRespBase getNext(SnmpPayloadReq req) throws IOException, SnmpCommunicationException {
        return send(req.vbs, PDU.GETNEXT);
    }

    public void asynGet(SnmpPayloadReq req, SnmpGetResponseListener listener, Object userObj) {
        asyn(req, PDU.GET, listener, userObj);
    }

    public void asynGetNext(SnmpPayloadReq req, SnmpGetResponseListener listener, Object userObj) {
        asyn(req, PDU.GETNEXT, listener, userObj);
    }

    public void asynSet(SnmpPayloadReq req, SnmpGetResponseListener listener, Object userObj) {
        asyn(req, PDU.SET, listener, userObj);
    }

    /** Every binding under root, in order, by GETNEXT from the request's binding. */
    public List<VariableBinding> walk(SnmpPayloadReq req, OID root) throws IOException {
        List<VariableBinding> result = new ArrayList<VariableBinding>();
        OID next = req.vbs.get(0).getOid();
        try {
            while (true) {
                SnmpPayloadRespBase response = send(List.of(new VariableBinding(next)), PDU.GETNEXT);
                if (response.getErrorStatus() != 0)
                    return result;
                VariableBinding vb = response.getVariable(0);
                if (vb.isException() || !vb.getOid().startsWith(root))
                    return result;
                result.add(vb);
                next = vb.getOid();
            }
        } catch (SnmpCommunicationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
