package com.obterel.javaclient;

/**
 * Single sign-on launch: logs in with the host, port, user and password of the launch arguments
 * and opens the remote view directly. launch returns 0, -1 when the login is refused, -2 when
 * there is no connection.
 */
public class SsoLauncher {
    final LaunchParams params;
    final java.awt.Frame owner;
    ClientSession session;

    public SsoLauncher(LaunchParams params, java.awt.Frame owner) {
        this.params = params;
        this.owner = owner;
    }

    public int launch(LaunchArguments args) {
        AppContext.Config config = AppContext.getInstance().getConfig();
        String host = config.get("host", params.host);
        String user = config.get("user", params.user);
        String password = config.get("password", params.password);
        int port;
        try {
            port = Integer.parseInt(config.get("port", params.port));
        } catch (RuntimeException e) {
            return -2;
        }
        if (host == null || user == null || password == null)
            return -2;
        DeviceLink link = new DeviceLink();
        int ret = link.open(host, port, AppContext.isEncryptionEnabled(), user, password);
        if (ret != 0)
            return ret;
        session = new ClientSession(link, host, true);
        session.open();
        return 0;
    }
}
