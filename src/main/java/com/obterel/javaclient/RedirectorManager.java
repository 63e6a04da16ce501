package com.obterel.javaclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Redirectors that reach local devices: an embedded one that this program runs, or one attached
 * from the redirector service. The embedded one reaches the devices listed in the configuration
 * key redirector.devices; the service (redirector.service, host:port) is asked one text line per
 * connection: LIST (its devices), ATTACH id (the local port of a redirector to that device, 0 when
 * none) or DETACH id. Devices are listed as id=name@host:port, separated by commas.
 */
public class RedirectorManager {
    private static final RedirectorManager instance = new RedirectorManager();
    public int activeId = -1;
    final Map<Integer, ServerSocket> relays = new HashMap<Integer, ServerSocket>();

    public static RedirectorManager getInstance() {
        return instance;
    }

    /** The local devices that the redirector side knows, as server entries flagged 0x8000. */
    public Vector listDevices(boolean embedded) {
        String list = embedded ? config("redirector.devices") : ask("LIST");
        return parseServers(list == null ? "" : list, 0x8000, "Local");
    }

    /** Entries of a list of [id=]name@address, separated by commas. */
    static Vector parseServers(String list, int flags, String status) {
        Vector servers = new Vector();
        for (String item : list.split(",")) {
            int eq = item.indexOf('='), at = item.lastIndexOf('@');
            if (at > eq + 1)
                servers.add(new ServerEntry(item.substring(eq + 1, at).trim(), eq < 0 ? "" : item.substring(0, eq).trim(),
                        flags, item.substring(at + 1).trim(), status));
        }
        return servers;
    }

    /** Listens on 127.0.0.1:port and relays each client to the device configured for id. */
    public void startEmbedded(int id, int port) {
        activeId = id;
        String address = "";
        for (Object o : listDevices(true))
            if (((ServerEntry) o).id.equals("" + id))
                address = ((ServerEntry) o).ip;
        final String deviceAddress = address;
        try {
            final ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
            relays.put(id, server);
            Thread acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        try {
                            Socket device = connect(deviceAddress);
                            pipe(client, device);
                            pipe(device, client);
                        } catch (IOException | RuntimeException e) {
                            client.close();
                        }
                    } catch (IOException e) {
                        break;
                    }
                }
            }, "redirector " + id);
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            AppContext.getInstance().getLogger().error("Cannot start the redirector: " + e);
        }
    }

    public void stopEmbedded(int id) {
        activeId = -1;
        ServerSocket server = relays.remove(id);
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
        }
    }

    /** The local port of the device's redirector, or 0 when none could be attached. */
    public int attach(String name, int id) {
        try {
            int port = Integer.parseInt(ask("ATTACH " + id).trim());
            if (port > 0)
                activeId = id;
            return port;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void detach(int id) {
        activeId = -1;
        ask("DETACH " + id);
    }

    String config(String key) {
        return AppContext.getInstance().getConfig().get(key, "");
    }

    /** One request line to the redirector service and its one answer line, or null. */
    String ask(String request) {
        try (Socket socket = connect(config("redirector.service"))) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(request);
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A connection to host:port. */
    static Socket connect(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        return new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    /** Copies from one socket to the other until either ends, then closes both. */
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
