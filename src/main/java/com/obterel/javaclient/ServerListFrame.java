package com.obterel.javaclient;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * Connect screen base: the server list, the connect and login path with its wait dialog, and the
 * remote view that a connection opens.
 */
public class ServerListFrame extends ServerDialogBase {
    Vector servers = new Vector();
    DefaultTableModel tableModel;
    boolean useEmbeddedRedirectors;
    AppContext client = AppContext.getInstance();
    DeviceLink link;
    String serverName;
    ClientSession session;

    public ServerListFrame() {
        useEmbeddedRedirectors = Boolean.parseBoolean(client.getConfig().get("redirector.embedded", "true"));
        servers.addAll(RedirectorManager.parseServers(client.getConfig().get("servers", ""), 0, "Network"));
    }

    public void setupWindow() {
        init();
        setLocationRelativeTo(null);
        Thread watcher = new Thread(this::watchLocalDevices, "local devices");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Reads the redirector side's devices every second while the window exists and adds the new
     * ones, so a device that appears late (a USB one) joins the list while connecting waits.
     */
    void watchLocalDevices() {
        while (isDisplayable()) {
            for (Object o : RedirectorManager.getInstance().listDevices(useEmbeddedRedirectors)) {
                final ServerEntry server = (ServerEntry) o;
                boolean known = false;
                for (Object s : servers)
                    known |= ((ServerEntry) s).name.equals(server.name);
                if (!known) {
                    servers.add(server);
                    SwingUtilities.invokeLater(() -> tableModel.addRow(new Object[] { server.name, server.ip, server.status }));
                }
            }
            Dialogs.sleep(1000);
        }
    }

    public void init() {
    }

    void initServerTable(String[] columnNames) {
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (Object entry : servers) {
            ServerEntry server = (ServerEntry) entry;
            tableModel.addRow(new Object[] { server.name, server.ip, server.status });
        }
    }

    /** Enter in the table or the field runs the action; a double-click on a row connects. */
    void bindConnectAction(JTable table, Action action, JTextField field, boolean doubleClickConnects) {
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter, "connect");
        table.getActionMap().put("connect", action);
        field.getInputMap().put(enter, "connect");
        field.getActionMap().put("connect", action);
        if (doubleClickConnects)
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2)
                        connectNow();
                }
            });
    }

    /**
     * Connects and logs in; a null user asks for user name and password. A wait dialog shows while
     * connecting, and its Cancel stops the attempt. Returns 0, -1 (login refused), -2 (cannot
     * connect) or -3 (cancelled).
     */
    int connectToServer(String host, String port, boolean encrypted, String fullName, String user, String password) {
        if (user == null) {
            String[] login = askLogin();
            if (login == null)
                return -3;
            user = login[0];
            password = login[1];
        }
        final int nPort;
        try {
            nPort = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return -2;
        }
        final DeviceLink newLink = new DeviceLink();
        final String u = user, p = password;
        final int[] result = { 1 };
        final WaitDialog wait = new WaitDialog(this, true);
        wait.showAsync();
        // The dialog is shown from its own thread: it is closed once it is up and the attempt has
        // ended. On the event thread a secondary loop keeps events going meanwhile, so the
        // dialog paints and its Cancel works.
        final SecondaryLoop loop = EventQueue.isDispatchThread()
                ? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null;
        Timer poll = new Timer(50, e -> {
            if (wait.isCancelled())
                newLink.close();
            if (wait.isCancelled() || (result[0] != 1 && wait.isShowing())) {
                wait.dispose();
                ((Timer) e.getSource()).stop();
                if (loop != null)
                    loop.exit();
            }
        });
        poll.start();
        if (loop != null) {
            new Thread(() -> result[0] = newLink.open(host, nPort, encrypted, u, p)).start();
            loop.enter();
        } else
            result[0] = newLink.open(host, nPort, encrypted, u, p);
        if (wait.isCancelled()) {
            newLink.close();
            return -3;
        }
        if (result[0] == -1)
            appendLog("Login refused: wrong user name or password.");
        if (result[0] == 0) {
            link = newLink;
            serverName = fullName != null ? fullName : host;
        }
        return result[0];
    }

    String[] askLogin() {
        JTextField userField = new JTextField(12);
        JPasswordField passwordField = new JPasswordField(12);
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.add(new JLabel("User name:"));
        panel.add(userField);
        panel.add(new JLabel("Password:"));
        panel.add(passwordField);
        int answer = JOptionPane.showConfirmDialog(this, panel, "Login", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION)
            return null;
        return new String[] { userField.getText(), new String(passwordField.getPassword()) };
    }

    void appendLog(String message) {
    }

    public void setConnected(boolean connected) {
    }

    void connectNow() {
    }

    public void stopSession() {
        if (session != null)
            session.close();
        session = null;
        if (link != null)
            link.close();
        link = null;
    }

    void openRemoteView() {
        if (session != null && session.isOpen())
            return;
        session = new ClientSession(link, serverName, false);
        session.onLinkLost = () -> {
            setConnected(false);
            stopSession();
        };
        session.open();
    }
}
