package com.obterel.javaclient;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Connect( login ) screen
*/
public class ServerConnectFrame extends ServerListFrame {
    private JPanel serverPanel;
    JButton loginButton;
    private JLabel ipLabel;
    private JLabel portLabel;
    private JButton remoteViewButton;
    JComboBox addressBox;
    private JTable serverTable;
    /**
     * Header titles handed to initServerTable.
     */
    final String[] columnNames = {"Name", "IP", "Status"};
    private JLabel serverListLabel;
    private JScrollPane tableScroll;
    private JList logList;
    private JScrollPane listScroll;
    JTextField portField;

    /**
     * Oldest host first, newest last; init replaces it with the list from settings, and the combo
     * box shows it reversed, with the newest at the top.
     */
    Vector recentHosts = new Vector();
    /**
     * Current link state; setConnected compares against it to log a drop, so callers that set it
     * first suppress the "Network disconnect." line.
     */
    boolean connected;
    private DefaultListModel logModel;
    boolean launchedLocally = false;

    /**
     * Order matters: buildLayout creates every component, so the steps after it, and appendLog,
     * only work once it has run.
     */
    public void init() {
        // Runs before buildLayout, which installs the inherited tableModel on the new table.
        super.initServerTable( columnNames );
        buildLayout();

        // Message log list
        logModel = new DefaultListModel();
        // logModel is only created here, so appendLog called before this line would throw
        // NullPointerException.
        logList.setModel(logModel);

        tableScroll.getViewport().setBackground(Color.white);
        serverTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serverTable.setColumnSelectionAllowed(false);
        ListSelectionModel rowSelectionModel = serverTable.getSelectionModel();
        rowSelectionModel.addListSelectionListener(
            new ServerListSelectionListener(this));

        // Restrict port to 5 chars
        portField.setDocument(new LimitedDocument(5, 2));

        // Fill combo choices
        recentHosts = client.getSettings().getRecentHosts();
        // Walks from the end so the newest host becomes item 0, which the next line selects.
        for (int i = recentHosts.size() - 1; i >= 0; i--)
            addressBox.addItem(recentHosts.get(i));
        if (recentHosts.size() > 0)
            addressBox.setSelectedIndex(0);
        addressBox.setFont(portField.getFont());

        // Default port
        String sPort = client.getSettings().getPort();
        // An unset or empty setting falls back to port 9000.
        if (sPort == null || sPort.length() == 0)
            sPort = "9000";
        portField.setText(sPort);

        // Set default action button
        getRootPane().setDefaultButton(loginButton);
        loginButton.requestFocus();

        // Connect action for the server table and the port field
        ConnectAction connectAction = new ConnectAction(this);
        // The table and the port field share one ConnectAction, which checks the Login button,
        // host and port before connecting.
        bindConnectAction(serverTable,
                                 connectAction,
                                 portField, true );

        // connected starts false, so this only sets the disconnected labels and buttons and logs
        // no drop.
        setConnected(false);
    }


    /**
     * Creates every component. The server panel uses absolute bounds, and the content pane uses
     * GroupLayout with the table on top and the server panel beside the log list below it.
     */
    private void buildLayout() {
        serverListLabel = new JLabel();
        tableScroll = new JScrollPane();
        serverTable = new JTable();
        serverPanel = new JPanel();
        loginButton = new JButton();
        ipLabel = new JLabel();
        portLabel = new JLabel();
        portField = new JTextField();
        remoteViewButton = new JButton();
        addressBox = new JComboBox();
        listScroll = new JScrollPane();
        logList = new JList();

        setDefaultCloseOperation( javax.swing.
                                  WindowConstants.
                                  EXIT_ON_CLOSE );

        serverListLabel.setText("Server List:");

        tableScroll.setBorder(BorderFactory.createEtchedBorder());
        tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.
                                                 HORIZONTAL_SCROLLBAR_NEVER);
        serverTable.setModel(tableModel);
        serverTable.setShowHorizontalLines( false );
        serverTable.setShowVerticalLines( false );
        serverTable.getTableHeader().setReorderingAllowed( false );
        tableScroll.setViewportView(serverTable);

        serverPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
            createEtchedBorder(), "Server"));
        // No layout manager, so the setBounds calls below fix each control's position.
        serverPanel.setLayout(null);

        loginButton.setFont(loginButton.getFont());
        loginButton.setText("Login");
        getRootPane().setDefaultButton( loginButton );
        // Both the Login button and ConnectAction end in handleConnect, so one click connects or
        // disconnects depending on connected.
        loginButton.addActionListener(new LoginListener(this));
        serverPanel.add(loginButton);
        loginButton.setBounds(20, 90, 130, 23);

        ipLabel.setText("IP:");
        serverPanel.add(ipLabel);
        ipLabel.setBounds(20, 20, 60, 14);

        portLabel.setText("Port:");
        serverPanel.add(portLabel);
        portLabel.setBounds(20, 50, 70, 14);
        serverPanel.add(portField);
        portField.setBounds(90, 50, 220, 20);

        remoteViewButton.setFont(remoteViewButton.getFont());
        remoteViewButton.setText("Remote View");
        // Stays disabled until setConnected(true) finds privilege 2 granted.
        remoteViewButton.setEnabled(false);
        remoteViewButton.addActionListener(new RemoteViewListener(this));
        serverPanel.add(remoteViewButton);
        remoteViewButton.setBounds(160, 90, 140, 23);

        addressBox.setEditable(true);
        serverPanel.add(addressBox);
        addressBox.setBounds(90, 20, 220, 20);
        listScroll.setViewportView(logList);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout( layout );
        layout.setHorizontalGroup(layout.createParallelGroup( GroupLayout.LEADING )
                 .add( layout.createSequentialGroup()
                    .addContainerGap()
                    .add( layout.createParallelGroup( GroupLayout.LEADING )
                       .add( serverListLabel, GroupLayout.
                          PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE )
                       .add( layout.createParallelGroup( GroupLayout.TRAILING,
                                     false )
                          .add( GroupLayout.LEADING,
                             layout.createSequentialGroup()
                             .add( serverPanel,
                                GroupLayout.PREFERRED_SIZE,
                                326, GroupLayout.PREFERRED_SIZE )
                             .addPreferredGap( LayoutStyle.UNRELATED )
                             .add( listScroll,
                                0,
                                0, Short.MAX_VALUE ) )
                          .add( tableScroll,
                             GroupLayout.PREFERRED_SIZE,
                             499, GroupLayout.PREFERRED_SIZE ) ) )
                    .addContainerGap() ) );

        layout.setVerticalGroup(
                 layout.createParallelGroup( GroupLayout.LEADING )
                 .add( layout.createSequentialGroup()
                    .addContainerGap()
                    .add( serverListLabel )
                    .addPreferredGap( LayoutStyle.RELATED )
                    .add( tableScroll,
                       GroupLayout.PREFERRED_SIZE, 166,
                       GroupLayout.PREFERRED_SIZE )
                    .add( layout.createParallelGroup( GroupLayout.LEADING )
                       .add( layout.createSequentialGroup()
                          .addPreferredGap( LayoutStyle.UNRELATED )
                          .add( serverPanel,
                             GroupLayout.PREFERRED_SIZE,
                             130, GroupLayout.PREFERRED_SIZE ) )
                       .add( layout.createSequentialGroup()
                          .add( listScroll,
                             0,
                             0, Short.MAX_VALUE ) ) )
                    .addContainerGap() ) );
        pack();
    }

    /**
     * Moves ip to the newest slot with no duplicates, compared ignoring case. The cap check runs
     * before the add, so the list holds at most 17 entries.
     */
    private void addRecentHost(String ip) {
        // Remove host if it is in the recent list already
        int size = recentHosts.size();
        // Only the first case-insensitive match is removed, which is enough while the list holds
        // no duplicates.
        for (int i = 0; i < size; i++) {
            String host = (String)recentHosts.get(i);
            if (host.equalsIgnoreCase(ip)) {
                recentHosts.remove(i);
                break;
            }
        }
        // Example: with 17 hosts, a new host drops the oldest and is appended, keeping 17.
        // Re-adding an existing host first removes its old slot, leaving 16, so nothing is
        // dropped.
        if (recentHosts.size() > 16)
            recentHosts.remove(0);  // Remove oldest host
        recentHosts.add(ip);        // Add it to the end of the recents

        // Fill combo choices
        addressBox.removeAllItems();
        // The combo box is rebuilt newest first, so the host just appended becomes the selected
        // item 0.
        for (int i = recentHosts.size() - 1; i >= 0; i--)
            addressBox.addItem(recentHosts.get(i));
        addressBox.setSelectedIndex(0);
    }

    /**
     * Selecting the last row marks the newest message.
     */
    void appendLog(String message) {
        logModel.addElement(message);
        logList.setSelectedIndex(logModel.getSize() - 1);
    }

    /**
     * connected is set before setConnected, so a false value skips the "Network disconnect." line
     * and only "Link closed by user." is logged; a true value logs "Server is ready." first.
     */
    public void onLinkClosed(boolean bNormal) {
        connected = bNormal;
        setConnected(bNormal);
        appendLog("Link closed by user.");
    }

    /**
     * Each call with true logs "Server is ready." again, even when already connected; the drop
     * message appears only on a change from true to false.
     */
    @Override
    public void setConnected(boolean bNetworkConnected) {
        if (connected == true && bNetworkConnected == false)
            appendLog("Network disconnect.");
        connected = bNetworkConnected;

        if (connected) {
            appendLog("Server is ready.");
            // Remote View is offered only when privilege 2 is granted.
            if (Privileges.isGranted(2))
                remoteViewButton.setEnabled(true);
            else
                remoteViewButton.setEnabled(false);

            // Change status display
            loginButton.setText("Disconnect");
            Dialogs.setDefaultButtons(getRootPane(),
                          remoteViewButton,
                          loginButton);
        }
        else
        {
            remoteViewButton.setEnabled(false);
            loginButton.setText("Connect");
            Dialogs.setDefaultButtons(getRootPane(), loginButton, null);
        }
    }

    /**
     * Stops the embedded redirector for the active id, clears connected so setConnected logs no
     * drop, then leaves the rest to the superclass.
     */
    @Override
    public void stopSession() {
        if (useEmbeddedRedirectors) {
            RedirectorManager.getInstance().stopEmbedded(RedirectorManager.getInstance().activeId);
        }
        connected = false;
        setConnected(false);
        super.stopSession();
    }

    /**
     * Passes a null event, which handleConnect never reads.
     */
    @Override
    void connectNow() {
        handleConnect(null);
    }

    /**
     * The event is not used; the connected field alone picks between the connect and disconnect
     * paths.
     */
    void handleConnect(ActionEvent evt) {
        if (!connected) {
            String sHost = (String)addressBox.getEditor().getItem();
            String sPort = portField.getText();
            String sFullName = null;
            launchedLocally = false;

            // Check if server is present in known servers list
            int serverIndex = -1;
            int retries = 0;
            // Non-USB names get one pass. A host starting with "usb mass storage", in any case, is
            // searched again after each 200 ms sleep while not found, up to 26 sleeps (about 5
            // seconds). After that serverIndex stays -1 and the typed text is used as the host.
            do {
                for (int i = 0; i < servers.size(); i++) {
                    if (((ServerEntry)servers.get(i)).name.equals( sHost )) {
                        serverIndex = i;
                        break;
                    }
                }
                // If USB storage, it could take time to get a selection
                // Pause and try again
                if (sHost.toLowerCase().startsWith("usb mass storage")) {
                    if (serverIndex < 0) {
                        Dialogs.sleep(200L);
                        retries++;
                    }
                    else // Found server entry
                        break;
                }
                else // Not USB storage
                    break;
            } while ( retries > 0 && retries <= 25 );   // If USB storage, could take up to 5 secs.

            // Entries with bit 0x8000 set in flags are reached through a redirector: either the
            // embedded one, started on a newly allocated port, or an external one attached by name
            // and id. server.id must parse as an int.
            if (serverIndex >= 0) {
                ServerEntry server = (ServerEntry)servers.get(serverIndex);
                // A Local device?
                if ((server.flags & 0x8000) != 0) {
                    int nPort;

                    if (useEmbeddedRedirectors) {
                        nPort = Dialogs.allocatePort();
                        RedirectorManager.getInstance().startEmbedded(Integer.parseInt(server.id), nPort);
                    } else {
                        // Attach to redirector first
                        nPort = RedirectorManager.getInstance().attach(server.name, Integer.parseInt(server.id));
                        // A zero or negative port ends the attempt silently, before
                        // launchedLocally is set and with no log line.
                        if (nPort <= 0) {
                            return; // Could not attach to a redirector
                        }
                    }
                    // From here the connection goes to the redirector on the loopback address, and
                    // the server's name is passed on as the display name.
                    launchedLocally = true;

                    // Now try direct connect to local redirector
                    sHost = "127.0.0.1";
                    sPort = "" + nPort;
                    sFullName = server.name;  // Use label from redirector list
                }
            }

            // Check for encryption
            final boolean bEncrypted = AppContext.isEncryptionEnabled();

            // 0 means success; on failure only -2 is logged here, and other codes leave the log
            // untouched.
            int ret = connectToServer(sHost, sPort,
                bEncrypted, sFullName, null, null);
            if (ret == 0) {
                if (!launchedLocally) {
                    addRecentHost(sHost);
                    client.getSettings().setRecentHosts(recentHosts);
                    client.getSettings().setPort(sPort);
                }

                setConnected(true);
            }
            else {  // Failed
                // Releases whichever kind of redirector the attempt used, via the active id.
                if (launchedLocally) {
                    if (useEmbeddedRedirectors) {
                        RedirectorManager.getInstance().stopEmbedded(RedirectorManager.getInstance().activeId);
                    }
                    else
                    {
                        RedirectorManager.getInstance().detach(RedirectorManager.getInstance().activeId);
                    }
                }
                if (ret == -2)
                    appendLog("Cannot connect to server!");
            }
        }
        else { // Connected, do disconnect
            // onLinkClosed runs first, so the log shows "Link closed by user." and the
            // setConnected(false) inside stopSession finds no drop to log.
            onLinkClosed( false );
            stopSession();
        }
    }

    /**
     * The event is ignored; openRemoteView does the work.
     */
    void handleRemoteView(ActionEvent evt) {
        openRemoteView();
    }
}
