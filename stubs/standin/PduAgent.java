/*
 * Stand-in for a Raritan PX or PX2 PDU, a device that can't be had here. An SNMP agent over SNMP4J
 * on one UDP port per unit, each unit answering from its own data file in stubs/ (one binding a
 * line: OID, type INTEGER, STRING or HEX, value). GET, GETNEXT and SET over those bindings; v1 and
 * v2c with the community, v3 with the one USM user of its settings (stubs/pdu-agent.properties).
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import ni.snmplib.SnmpImplBase;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class PduAgent implements CommandResponder {
    private final Snmp snmp;
    private final String address;
    private final OctetString community;
    private final Map<TransportMapping<?>, TreeMap<OID, Variable>> units = new HashMap<>();

    public PduAgent(Properties settings) {
        address = settings.getProperty("address");
        community = new OctetString(settings.getProperty("community"));
        USM usm = new USM(SnmpImplBase.protocols(), new OctetString(MPv3.createLocalEngineID()), 0);
        OctetString user = new OctetString(settings.getProperty("user"));
        usm.addUser(user, new UsmUser(user,
                "MD5".equals(settings.getProperty("authProtocol")) ? AuthMD5.ID : AuthSHA.ID,
                new OctetString(settings.getProperty("authPassword")),
                "DES".equals(settings.getProperty("privProtocol")) ? PrivDES.ID : PrivAES128.ID,
                new OctetString(settings.getProperty("privPassword"))));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        snmp = new Snmp(dispatcher);
        snmp.addCommandResponder(this);
    }

    /** Serves one unit from its data file on address/port. */
    public synchronized void serve(int port, String dataFile) throws IOException {
        TreeMap<OID, Variable> data = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length < 3 || f[0].startsWith("#"))
                continue;
            data.put(new OID(f[0]), f[1].equals("INTEGER") ? new Integer32(Integer.parseInt(f[2]))
                    : f[1].equals("HEX") ? OctetString.fromHexString(f[2], ':') : new OctetString(f[2]));
        }
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(address + "/" + port));
        units.put(transport, data);
        snmp.addTransportMapping(transport);
        transport.listen();
    }

    @Override
    public synchronized <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        TreeMap<OID, Variable> data = units.get(event.getTransportMapping());
        PDU request = event.getPDU();
        int model = event.getMessageProcessingModel();
        if (data == null || request == null || (model != MessageProcessingModel.MPv3
                && !community.equals(new OctetString(event.getSecurityName()))))
            return;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        List<VariableBinding> vbs = new ArrayList<>();
        for (int i = 0; i < request.size(); i++) {
            OID oid = request.get(i).getOid();
            Variable value;
            switch (request.getType()) {
            case PDU.GET:
                value = data.get(oid);
                vbs.add(new VariableBinding(oid, value != null ? value : Null.noSuchInstance));
                break;
            case PDU.GETNEXT:
                Map.Entry<OID, Variable> next = data.higherEntry(oid);
                value = next == null ? null : next.getValue();
                vbs.add(next != null ? new VariableBinding(next.getKey(), value) : new VariableBinding(oid, Null.endOfMibView));
                break;
            case PDU.SET:
                value = request.get(i).getVariable();
                // A SET stores whatever value and type it is sent under any OID, adding OIDs that
                // were not in the data file, and always answers without an error; a real agent
                // keeping to its MIBs refuses writes to read-only or unknown objects with an error
                // status such as notWritable or noCreation.
                data.put(oid, value);
                vbs.add(request.get(i));
                break;
            default:
                // Any other request type, GETBULK included, gets no response here at all, while a
                // real SNMP v2c or v3 agent must answer GETBULK.
                return;
            }
            // v1 answers a missing binding with noSuchName and the request's own bindings
            if (value == null && model == MessageProcessingModel.MPv1) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                vbs = new ArrayList<>(request.getVariableBindings());
                break;
            }
        }
        response.setVariableBindings(vbs);
        try {
            event.getMessageDispatcher().returnResponsePdu(model, event.getSecurityModel(), event.getSecurityName(),
                    event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(),
                    new StatusInformation());
        } catch (Exception e) {
            System.err.println("PDU stand-in: no answer sent: " + e);
        }
        event.setProcessed(true);
    }

    /** Arguments: port=data-file pairs; without any, the units listed in the settings. */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/pdu-agent.properties")) {
            settings.load(in);
        }
        PduAgent agent = new PduAgent(settings);
        List<String> units = new ArrayList<>(List.of(args));
        if (units.isEmpty())
            units.addAll(List.of(settings.getProperty("units").split("\\s+")));
        for (String unit : units) {
            String[] portFile = unit.split("=", 2);
            agent.serve(Integer.parseInt(portFile[0]), portFile[1]);
            System.out.println("PDU stand-in: " + portFile[1] + " on " + agent.address + "/" + portFile[0]);
        }
        Thread.currentThread().join();
    }
}
