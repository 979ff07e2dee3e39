/*
 * Stand-in for the management host's part, which can't be had here: it drives the plugin through
 * its start, as a host does, and prints what each operation answers. Run with a node properties
 * file and a list of jobs (see the README).
 */
package standin;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sytaria.RaritanPduNodeMgmt;
import sytaria.RaritanPduPlugin;

public class HostExample {

    /** Takes the first answer an operation gives through its handler. */
    static class Answer implements NodeCommEventHandler {
        final CountDownLatch done = new CountDownLatch(1);
        Object result;
        Exception error;

        @Override
        public synchronized void handleEvent(Object result, Exception error) {
            if (done.getCount() == 0)
                return;
            this.result = result;
            this.error = error;
            done.countDown();
        }
    }

    interface Job {
        void run(Answer answer) throws Exception;
    }

    private final RaritanPduNodeMgmt node;

    HostExample(RaritanPduNodeMgmt node) {
        this.node = node;
    }

    private void run(String name, Job job) {
        Answer answer = new Answer();
        try {
            job.run(answer);
            if (!answer.done.await(30, TimeUnit.SECONDS))
                System.out.println(name + ": no answer");
            else if (answer.error != null)
                System.out.println(name + ": error " + answer.error);
            else
                System.out.println(name + ": " + show(answer.result, "  "));
        } catch (Exception e) {
            System.out.println(name + ": threw " + e);
        }
    }

    /** Runs one job with its arguments; returns how many arguments it took. */
    private int job(String name, List<String> args) throws Exception {
        switch (name) {
        case "connect": run(name, node::connect); return 0;
        case "sysinfo": run(name, node::getNodeSysInfo); return 0;
        case "bottom-half": run(name, node::getNodeSysInfoBottomHalf); return 0;
        case "caps": run(name, node::getNodeCapabilities); return 0;
        case "power": run(name, node::getNodeInstantaneousPowerData); return 0;
        case "realtime": run(name, node::getRealTimePduData); return 0;
        case "outlet-number": run(name, node::getOutletNumber); return 0;
        case "outlets": run(name, a -> node.getOutletState(node.outletNumber, a)); return 0;
        case "humidity": run(name, node::getPDUhumidity); return 0;
        case "chain": run(name, node::getProxiedDevices); return 0;
        case "disconnect": run(name, node::disconnect); return 0;
        case "health": run(name, node::getHealthData); return 0;
        case "walk": run(name + " " + args.get(0), a -> node.snmpWalk(a, args.get(0))); return 1;
        case "set-outlet":
            run(name + " " + args.get(0) + " " + args.get(1),
                    a -> node.setOutletState(Integer.parseInt(args.get(0)), args.get(1), a));
            return 2;
        case "outlet-power":
            System.out.println(name + " " + args.get(0) + ": " + node.getOutletPower(Integer.parseInt(args.get(0))));
            return 1;
        case "trap":
            trap(Integer.parseInt(args.get(0)));
            return 1;
        default:
            System.out.println(name + ": unknown job");
            return 0;
        }
    }

    private void trap(int port) throws Exception {
        System.out.println("trap: waiting on 127.0.0.1/" + port);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port))) {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            socket.receive(packet);
            PlatformEventData event = node.parsePlatformEvent(Arrays.copyOf(packet.getData(), packet.getLength()));
            System.out.println("trap: " + show(event, "  "));
            if (event != null)
                System.out.println("trap: recognize=" + node.recognize(event.distinguishedName) + " isSlave=" + node.isSlave());
        }
    }

    /**
     * An answer in a readable form: a host type by its public fields and getters, on one line
     * unless it holds arrays, which go element by element, a line each.
     */
    static String show(Object o, String indent) throws Exception {
        if (o instanceof String[])
            return Arrays.toString((String[]) o);
        if (o instanceof List)
            o = ((List<?>) o).toArray();
        if (o != null && o.getClass().isArray()) {
            StringBuilder sb = new StringBuilder(Array.getLength(o) + " items");
            for (int i = 0; i < Array.getLength(o); i++)
                sb.append('\n').append(indent).append('[').append(i).append("] ").append(show(Array.get(o, i), indent + "  "));
            return sb.toString();
        }
        if (o == null || o instanceof NodeCapabilities || o instanceof Enum || !o.getClass().getName().startsWith("com.intel.dcm"))
            return String.valueOf(o);
        List<String> parts = new ArrayList<>();
        for (Field f : o.getClass().getFields())
            if (!Modifier.isStatic(f.getModifiers()))
                parts.add(f.getName() + "=" + show(f.get(o), indent + "  "));
        for (Method m : o.getClass().getDeclaredMethods())
            if (m.getName().startsWith("get") && m.getParameterCount() == 0 && Modifier.isPublic(m.getModifiers()))
                parts.add(m.getName().substring(3) + "=" + show(m.invoke(o), indent + "  "));
        String inline = String.join(", ", parts);
        return o.getClass().getSimpleName() + (inline.contains("\n") ? "\n" + indent + String.join("\n" + indent, parts) : " {" + inline + "}");
    }

    public static void main(String[] args) throws Exception {
        RaritanPduPlugin plugin = new RaritanPduPlugin();
        System.out.println("plugin properties:");
        for (PropertyEx p : plugin.getProperties()) {
            StringBuilder options = new StringBuilder();
            for (Option o : p.options)
                options.append(' ').append(o.type).append('=').append(o.value);
            System.out.println("  " + p.name + options);
        }
        System.out.println("plugin capabilities: " + plugin.getPluginCapabilities());

        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        HostExample host = new HostExample(plugin.createNode(properties));
        System.out.println("node created from " + args[0]);
        for (String first : new String[] { "connect", "sysinfo", "caps" })
            host.job(first, List.of());
        List<String> jobs = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        while (!jobs.isEmpty()) {
            String name = jobs.remove(0);
            List<String> rest = jobs;
            int taken = host.job(name, rest);
            rest.subList(0, taken).clear();
        }
    }
}
