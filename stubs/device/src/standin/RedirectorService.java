package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the redirector service that the client attaches to when it does not run its own
 * redirector (redirector.embedded=false): it knows the local devices (the ones it is started
 * with, e.g. stand-in devices on their own ports) and runs a redirector to each one attached.
 *
 * Start: java -cp target/test-classes standin.RedirectorService port=9100
 *        "devices=1=USB Mass Storage 1@127.0.0.1:9001"
 *
 * Protocol: one connection per request, on 127.0.0.1; the client sends one text line and the
 * service answers one line.
 *   LIST       the devices as id=name@host:port, separated by commas
 *   ATTACH id  the local port of a redirector that relays both ways to the device (the same port
 *              while it stays attached), 0 for an unknown id
 *   DETACH id  OK; that redirector stops listening
 */
public class RedirectorService {
    final int port;
    final String devices;
    final Map<String, ServerSocket> attached = new HashMap<String, ServerSocket>();
    ServerSocket server;
    /** The requests served, one line each. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public RedirectorService(int port, String devices) {
        this.port = port;
        this.devices = devices;
    }

    public static void main(String[] args) throws IOException {
        int port = 9100;
        String devices = "1=USB Mass Storage 1@127.0.0.1:9001";
        for (String arg : args) {
            if (arg.startsWith("port="))
                port = Integer.parseInt(arg.substring(5));
            else if (arg.startsWith("devices="))
                devices = arg.substring(8);
        }
        RedirectorService service = new RedirectorService(port, devices);
        service.start();
        System.out.println("Stand-in redirector service listening on 127.0.0.1:" + service.getPort());
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                    String[] words = request.split(" ");
                    String reply = "OK";
                    if (words[0].equals("LIST"))
                        reply = devices;
                    else if (words[0].equals("ATTACH"))
                        reply = "" + attach(words[1]);
                    else if (words[0].equals("DETACH"))
                        detach(words[1]);
                    log.add(request + " -> " + reply);
                    if (!words[0].equals("LIST"))
                        System.out.println("redirector service: " + request + " -> " + reply);
                    new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(reply);
                } catch (IOException | RuntimeException e) {
                }
            }
        }, "redirector service");
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        server.close();
        for (String id : new ArrayList<String>(attached.keySet()))
            detach(id);
    }

    synchronized int attach(String id) throws IOException {
        if (attached.containsKey(id))
            return attached.get(id).getLocalPort();
        String address = null;
        for (String device : devices.split(","))
            if (device.startsWith(id + "="))
                address = device.substring(device.lastIndexOf('@') + 1);
        if (address == null)
            return 0;
        String host = address.substring(0, address.indexOf(':'));
        int devicePort = Integer.parseInt(address.substring(address.indexOf(':') + 1));
        ServerSocket relay = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        attached.put(id, relay);
        Thread acceptor = new Thread(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket client = relay.accept();
                    try {
                        Socket device = new Socket(host, devicePort);
                        pipe(client, device);
                        pipe(device, client);
                    } catch (IOException e) {
                        client.close();
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }, "redirector " + id);
        acceptor.setDaemon(true);
        acceptor.start();
        return relay.getLocalPort();
    }

    synchronized void detach(String id) throws IOException {
        ServerSocket relay = attached.remove(id);
        if (relay != null)
            relay.close();
    }

    static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
            }
            try {
                from.close();
                to.close();
            } catch (IOException e) {
            }
        }, "redirector pipe");
        t.setDaemon(true);
        t.start();
    }
}
